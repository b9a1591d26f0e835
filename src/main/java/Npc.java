/**
 * An actor with no frames that reports itself as not alive; each update runs updateIfReady and
 * returns false.
 */
public final class Npc extends Actor {

	@Override
	public boolean update() {
		this.updateIfReady();
		return false;
	}

	@Override
	public void init() {
		
	}
	
	@Override
	public byte[][] getFrames() {
		return null;
	}

	@Override
	public boolean isAlive() {
		return false;
	}

	@Override
	public void onAction() {
		// Npc by default does nothing
	}
}
