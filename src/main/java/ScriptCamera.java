/**
 * An actor that makes itself the active camera when force() has been called or the hero's attrs[8]
 * and attrs[9] fall inside its rect, then loads the script picked by its attrs[1].
 */
public final class ScriptCamera extends Actor {
	private boolean forced;
	
	@Override
	public void init() {
		
	}

	@Override
	public void onAction() {
		
	}
	
	@Override
	public boolean update() {
			if (Game.activeCamera != this) {
    			short[]  bound = getRect();
                Actor subject = Game.hero;
    			if (forced || Util.pointInRect(subject.attrs[8], subject.attrs[9], bound)) {
					// When no camera is active yet, there is nothing to reset.
					if(Game.activeCamera != null && Game.activeCamera != this){
						Game.activeCamera.layer = -1;
						Game.activeCamera.setFlag(8192);
						Game.activeCamera.clearFlag(8);
						Game.activeCamera.clearFlag(16);
					}
					Game.curScript = Game.scriptFor(this.attrs[1]);
                	Game.activeCamera = this;
                	// Only the switching update returns true; once active, later updates return
                	// false.
                	return true;
    			}
    		}
        return false;
	}

	@Override
	public byte[][] getFrames() {
		return new byte[][]{Actor.DEFAULT_FRAME, new byte[0]};
	}

    @Override
	public boolean isAlive() {
		return false;
	}

	/**
	 * Once set, forced is never cleared, so every later update skips the hero check.
	 */
	public final void force() {
		forced = true;
	}

}
