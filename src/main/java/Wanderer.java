/*
 * Wanderer is an actor that keeps walking, ignores hits and never counts as alive. Each update it
 * sets its facing side from its direction and takes a nonzero frame value as its speed. It then
 * calls onIdle for actions 0 to 14. onIdle moves the actor by stats[2] and now and then reverses
 * its direction.
 */
import javax.microedition.lcdui.Graphics;

public final class Wanderer extends Actor {

	/**
	 * There are fifteen rows, one for each action id 0 to 14 that update handles. From action 9
	 * onward the frame index skips 9, e.g. action 9 shows frame 10.
	 */
	private static short[][] actionTable = new short[][] {
		{ 0 },
		{ 1 },
		{ 2 },
		{ 3 },
		{ 4 },
		{ 5 },
		{ 6 },
		{ 7 },
		{ 8 },
		{ 10 },
		{ 11 },
		{ 12 },
		{ 13 },
		{ 14 },
		{ 15 }
	};
	
	public final void init() {
		stats = new short[19];
		stats[2] = (short) getFrameCount();
	}
	
	public final boolean update() {
		// Directions 0, 4 and 6 face side 0, and 1, 5 and 7 face side 1; other directions leave
		// the side unchanged.
		switch(attrs[15]) {
			case 0 :
			case 4 :
			case 6 :
				attrs[16] = 0;
				break;
			case 1 :
			case 5 :
			case 7 :
				attrs[16] = 1;
				break;
		}
		if(isAnimDone()) {
			// A zero frame value keeps the previous speed.
			if(getFrameValue() != 0) {
				stats[2] = (short) getFrameValue();
			}
		}
		if(updateIfReady()) {
			return false;
		}
		switch(attrs[3]) {
		case 0 :
		case 1 :
		case 2 :
		case 3 :
		case 4 :
		case 5 :
		case 6 :
		case 7 :
		case 8 :
		case 9 :
		case 10 :
		case 11 :
		case 12 :
		case 13 :
		case 14 :
			onIdle();
			break;
		}
		return false;
	}

	public final void onAction() {
		super.setFrameIndex(actionTable[attrs[3]][0]);									// uses first index by default
	}

	public final boolean takeHit(Actor other, int damage) {
		return false;
	}
	
	// walks on, occasionally turning around
	public final void onIdle() {
		stateTimer++;
		int interval = 15;
		// About every sixteenth tick it rolls a 30 chance to reverse. A speed of 0 blocks the
		// turn, and any direction other than 0 becomes 0.
		if(stateTimer > interval) {
			stateTimer = 0;
			int chance = 30;
			if(Util.chance(chance) && stats[2] != 0) {
				if(attrs[15] == 0) {
					attrs[15] = 1;
				} else {
					attrs[15] = 0;
				}
			}
		}
		moveBy(attrs[15], stats[2], stats[2]);
	}
	
	public final boolean isAlive() {
		return false;
	}
	
	public final byte[][] getFrames() {
		return null;
	}

	public final void paint(Graphics g, int sx, int sy) {
		SpriteSet mgr = getSpriteSet();
		if(mgr == null) {
			return;
		}
		// Terrain flag 4 switches to the paintWithFrames drawing path.
		if(hasTerrainFlag(4)) {
			mgr.paintWithFrames(g, attrs[7], animFrame[0], sx, sy, attrs[16] == 0, null);
		} else {
			mgr.paintParts(g, attrs[7], animFrame[0], sx, sy, attrs[16] == 0);
		}
		if(!hasFlag(8192)) {
			paintPopups(g, sx, sy);
			paintBubble(g, sx, sy - 50);
			paintStatus(g, sx, sy - 55);
		}
	}
}
// end Wanderer
