public final class Hero2 extends Actor2 {
	private boolean forced;
	
	@Override
	public void init() {
		
	}

	@Override
	public void onAction() {
		
	}
	
	@Override
	public boolean update() {
			if (Game.activeHero != this) {
    			short[]  bound = null;
				bound = getRect();
                Actor2 subject = Game.hero;
    			if (forced || Util.pointInRect(subject.attrs[8], subject.attrs[9], bound)) {
					if(Game.activeHero != null && Game.activeHero != this){
						Game.activeHero.layer = -1;
						Game.activeHero.setFlag(8192);
						Game.activeHero.clearFlag(8);
						Game.activeHero.clearFlag(16);
					}
					Game.curScript = Game.scriptFor(this.attrs[1]);
                	Game.activeHero = this;
                	return true;
    			}
    		}
        return false;
	}

	@Override
	public byte[][] getFrames() {
		return new byte[][]{Actor2.DEFAULT_FRAME, new byte[0]};
	}

    @Override
	public boolean isAlive() {
		return false;
	}

	public final void force() {
		forced = true;
	}

}
