/*
 * Creature is an Actor that copies its combat settings from attrs into stats in init, then runs a
 * state machine on the action id in attrs[3] during each update. In state 2 it counts stats[21]
 * down and switches to 3, the attack. On the attack frame it hits the hero and any nearby Monster
 * or Guard whose hitbox overlaps its own. Hurt and dodge states return to 2 when their frame ends;
 * death runs 6, then 7, then sets flag 8192. takeHit decides between death, dodging and the two
 * hurt states.
 */
import javax.microedition.lcdui.Graphics;

// creatures have extra health state and special attack mechanics
public final class Creature extends Actor {

	private boolean attacked;											// if attack connected

	// actions:
	// 3: attacking
	// 6: died
	// 8: dodged
	private static short[][] actionTable = new short[][] {
		{ 0 },
		{ 1 },
		{ 2 },
		{ 3 },
		{ 4 },
		{ 5 },
		{ 1 },
		{ 6 },
		{ 7 }
	};
	
	public Creature() {
		attacked = false;
	}
	
	public final void init() {
		stats = new short[23];
		pendingDirection = attrs[15];
		pendingSide = attrs[16];
		stats[8] = attrs[22];																		// attack power
		stats[4] = attrs[21];																		// health
		stats[5] = stats[4];																		// max health
		stats[18] = attrs[23];																		// dodge chance
		stats[19] = attrs[24];
		// A zero stats[19] starts the creature already waiting to attack; otherwise it starts in
		// action 0.
		if(stats[19] == 0) {
			setAction((short) 2);
		} else {
			setAction((short) 0);
		}
		stats[20] = attrs[25];
		stats[21] = attrs[26];																		// attack countdown
		
	}

	public final void setAttrs(short[] src) {
		super.setAttrs(src);
	}
	
	public final void onAction() {
		// Action 100 has no table row, so it keeps its current frame.
		if(attrs[3] == 100) {
			return;
		}
		super.setFrameIndex(actionTable[attrs[3]][0]);
	}
	
	public final boolean update() {
		if(updateIfReady()) {
			return false;
		}
		super.update();
		// The countdown drops on every tick whatever the state, so onAction1 fires as soon as it
		// reaches zero or below.
		stats[21]--;
		stateTimer++;
		if(isAnimDone()) {
			stepByFrame();
		}
		switch(attrs[3]) {
			case 2 :																			// waiting to attack
				onAction1();
				break;
			case 3 : {																			// attacking
				
				if(isAnimDone() && isAttackFrame()) {
					int dmgMultiplier = 0;
					// A sub-frame flag above 1 also switches Game.gameState to 6, whether or not
					// anything is hit.
					if((dmgMultiplier = Game.spriteSets[attrs[6]].getSubFrameFlag3(attrs[7], animFrame[0])) > 1) {
						Game.gameState = 6;
					}
					attacked = false;
					short[] attackBounds = getHitbox();

					if(Game.hero != null && !Game.hero.hasFlag(8192) && Game.hero.isAlive() && isNear(Game.hero) && Util.rectsOverlap(attackBounds, Game.hero.getHitboxAlt())) {
						Game.hero.pendingDirection = compareGreater(Game.hero.attrs[8], attrs[8]);
						// The hero's reaction action is 23 plus this creature's frame time, so a
						// later attack frame gives a higher action id.
						Game.hero.setAction((short) (23 + getFrameTime()));
						Game.hero.takeHit(this, stats[8]);
						attacked = true;
					}
					int idx = 0;

					for (idx = 0; idx < Game.actorCount; idx++) {
						Actor actor = Game.getActor(Game.actorIds[idx]);
						if (actor==null){
							continue;
						}
						if (actor.hasFlag(8192) || !actor.isAlive()) {
							continue;
						}

						if (isNear(actor)){
							
							if (Util.rectsOverlap(attackBounds, actor.getHitboxAlt())){
								// Only Monsters and Guards take damage here; any other overlapping
								// actor is ignored. Guards get no reaction action.
								if(actor instanceof Monster) {
									actor.pendingDirection = compareGreater(actor.attrs[8], attrs[8]);
									actor.setAction((short) (13 + getFrameTime()));
									actor.takeHit(this, stats[8]);
									attacked = true;
								}
								if(actor instanceof Guard) {
									actor.pendingDirection = compareGreater(actor.attrs[8], attrs[8]);
									actor.takeHit(this, stats[8]);
									attacked = true;
								}
							}						
						}
					}
				}
				
				if(isFrameDone()) {																// done attacking, reset
					// Reloads the countdown from attrs[26] so the next attack waits the full
					// interval again.
					stats[21] = attrs[26];
					setAction((short) 2);
				}
				// stats[2] holds the frame count set by setAction, used here as the step size.
				moveBy(attrs[15], stats[2], stats[2]);
				break;
			}
			case 4 :																			// hurt
			case 5 :
			case 8 :																			// dodged
				if(isFrameDone()) {
					setAction((short) 2);
				}
				break;
			case 6 :																			// died
				if(isFrameDone()) {
					setAction((short) 7);
				}
				break;
			case 7 :																			// dying, leaves the map
				if(isFrameDone()) {
					clearHiddenFlags();
					setFlag(8192);
				}
				break;
		}
		if(isAnimDone() && !attacked) {														// animation is done
			animFrame[1] += getFrameCount2();
		}
		return false;
	}

	public final void onAction1() {
		if(stats[21] <= 0) {
			setAction((short) 3);
		}
	}
	
	/**
	 * Turns toward (moveDx, moveDy), checking x before y. moveTimer counts failed moves. After
	 * four failures or on arrival, it goes back to action 0 and restores direction moveSteps.
	 */
	public final void onAction100() {															// moving to pixel target	
		int newDir = 1;
		if(attrs[8] < moveDx) {
			newDir = 1;
		} else if(attrs[8] > moveDx) {
			newDir = 0;
		} else if(attrs[9] < moveDy) {
			newDir = 3;
		} else if(attrs[9] > moveDy) {
			newDir = 2;
		}
		if(newDir != attrs[15]) {
			setDirection((short) newDir);
			pendingSide = toSide((short) newDir);
			syncSide();
		}
		if(!moveBy(attrs[15], 0, 0)) {
			moveTimer++;
		}
		// Snaps the coordinate on the current axis to the target once targetX or targetY passes
		// it.
		switch(attrs[15]) {																		// force move to target
			case 0 :
				if(targetX < moveDx) {
					attrs[8] = moveDx;
				}
				break;
			case 1 :
				if(targetX > moveDx) {
					attrs[8] = moveDx;
				}
				break;
			case 2 :
				if(targetY < moveDy) {
					attrs[9] = moveDy;
				}
				break;
			case 3 :
				if(targetY > moveDy) {
					attrs[9] = moveDy;
				}
				break;
		}
		if(moveTimer >= 4 || (attrs[8] == moveDx && attrs[9] == moveDy)) {
			setAction((short) 0);
			setDirection(moveSteps);
			pendingSide = toSide(moveSteps);
			syncSide();
			// Flag 2048 is cleared only once, and it lowers the shared spawnCount by one.
			if(hasFlag(2048)) {
				clearFlag(2048);
				spawnCount--;			
			}
		}
	}

	public final void paint(Graphics g, int sx, int sy) {
		SpriteSet mgr = getSpriteSet();
		if(mgr == null) {
			return;
		}
		mgr.paintParts(g, attrs[7], animFrame[0], sx, sy, attrs[16] == 0);
		if(!hasFlag(8192)) {
			paintPopups(g, sx, sy);
			paintBubble(g, sx, sy - 50);
			paintStatus(g, sx, sy - 55);
		}
		// The health bar appears only while hurt, dodging or dying; the last argument is true only
		// in state 7.
		if(attrs[3] == 4 || attrs[3] == 5 || attrs[3] == 8 || attrs[3] == 7) {
			Game.drawHealthBar(g, attrs[0], stats[4], stats[5], attrs[3] == 7);
		}
	}
	
	public final byte[][] getFrames() {
		return null;
	}
	
	public final boolean isAlive() {
		if(stats != null) {
			if(stats[4] == -1) {
				return false;
			}
		}
		// Hurt states 4 and 5 count as alive only near their end, e.g. with length 8, frame
		// indexes 6 and 7 give a gap under 3.
		return(hasFlag(16) && hasFlag(8) && !hasFlag(8192) && attrs[3] != 1 && attrs[3] != 6 && attrs[3] != 7 && (attrs[3] != 4 || getFrameLength() - getFrameIdx() < 3) && (attrs[3] != 5 ||  getFrameLength() - getFrameIdx() < 3));
	}

	public final void setAction(short id) {
		// onAction must set the new frame index before stats[2] is read, so the step size matches
		// the new action.
		savedState = attrs[3];
		attrs[3] = id;
		stateTimer = 0;
		syncSide();
		syncDirection();
		onAction();
		stats[2] = (short) getFrameCount();
	}

	// takes a hit from another actor
	public final boolean takeHit(Actor other, int damage) {
		if(hasFlag(8192)) {
			return false;
		}
		// With health already negative, nothing changes, yet the method still returns true.
		if(stats[4] >= 0) {
			// The attacker's own stats[8] is added to damage, e.g. power 5 with damage 3 removes
			// 8.
			stats[4] -= other.stats[8] + damage;
			if(stats[4] <= 0) {
				setAction((short) 6);
			} else {
				// A creature in action 0 goes to action 1 with no dodge roll and no turn.
				if(attrs[3] == 0) {
					setAction((short) 1);
				} else {
					pendingDirection = compareGreater(attrs[8], other.attrs[8]);
					syncDirection();
					// A dodge is rolled against stats[18] out of 100; otherwise an attacker frame
					// time under 2 picks hurt 4, and a later one picks 5.
					if(Util.roll(stats[18], 100)) {
						setAction((short) 8);
					} else {
						if(other.getFrameTime() < 2) {
							setAction((short) 4);
						} else {
							setAction((short) 5);
						}
					}
				}
			}
		}
		return true;
	}
	
}
// end Creature
