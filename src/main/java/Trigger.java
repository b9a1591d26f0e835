/**
 * Trigger is an invisible actor (flag 16 cleared, never alive) that checks win and loss conditions
 * on each update. Init copies four success pairs into stats[24..31] and four failure pairs into
 * stats[33..40]. Each pair is either a timer or a count of live monsters, creatures or guards, and
 * it is tested with Game.checkRange. A condition set to -1 is disabled. When either side passes,
 * update records the result in the shared lastResult, calls clearHiddenFlags and returns true.
 * Otherwise it returns false.
 */
public final class Trigger extends Actor {

	private static final byte EVENT_NONE = 0;
	private static final byte EVENT_SUCCESS = 1;
	private static final byte EVENT_FAILURE = -1;
	
	/**
	 * Static, so every Trigger shares the most recent outcome.
	 */
	private static byte lastResult;
	
	public final void init() {
		stats = new short[42];
		stats[19] = attrs[15];
		stats[20] = attrs[16];
		stats[21] = attrs[17];
		stats[22] = attrs[18];
		stats[23] = 0;
		
		// success conditions
		stats[24] = attrs[19];
		// Scales attrs[20] by 60000 and divides by the tick delay, e.g. 2 with tickDelay 100 gives
		// 1200; results above 32767 wrap when cast to short.
		stats[25] = (short) (attrs[20] * 60000 / Game.tickDelay);
		stats[26] = attrs[21];
		stats[27] = attrs[22];
		stats[28] = attrs[23];
		stats[29] = attrs[24];
		stats[30] = attrs[25];
		stats[31] = attrs[26];
		stats[32] = 0;

		// failure conditions
		stats[33] = attrs[27];
		stats[34] = (short) (attrs[28] * 60000 / Game.tickDelay);
		stats[35] = attrs[29];
		stats[36] = attrs[30];
		stats[37] = attrs[31];
		stats[38] = attrs[32];
		stats[39] = attrs[33];
		stats[40] = attrs[34];
		
		clearFlag(16);
	}

	public final void onAction() {
		
	}
	
	public final boolean update() {
		lastResult = EVENT_NONE;
		if(lastResult != EVENT_FAILURE) {
			// Success needs the hero not to have flag 8192.
			boolean passed = !Game.hero.hasFlag(8192);
			// If all four success conditions are disabled, success never fires.
			if(stats[24] == -1 && stats[26] == -1 && stats[28] == -1 && stats[30] == -1) {
				passed = false;
			}
			if(passed && stats[24] != -1) {
				passed &= Game.checkRange(0, stats[24], stats[25]);
			}
			if(passed && stats[26] != -1) {
				// Counts only entries that are non-null and lack flag 8192; these are the live
				// monsters.
				int count = 0;
				for(int idx = 0; idx < Game.monsterCount; idx++) {
					Actor actor = Game.actors[Game.monsterIds[idx]];
					if(actor == null) {
						continue;
					}
					if(actor.hasFlag(8192)) {
						continue;
					}
					count++;
				}
				passed &= Game.checkRange(count, stats[26], stats[27]);
			}
			if(passed && stats[28] != -1) {
				int count = 0;
				for(int idx = 0; idx < Game.creatureCount; idx++) {
					Actor actor = Game.actors[Game.creatureIds[idx]];
					if(actor == null) {
						continue;
					}
					if(actor.hasFlag(8192)) {
						continue;
					}
					count++;
				}
				passed &= Game.checkRange(count, stats[28], stats[29]);
			}
			if(passed && stats[30] != -1) {
				int count = 0;
				for(int idx = 0; idx < Game.guardCount; idx++) {
					// An exception while reading a guard slot prints its index and leaves that
					// slot out of the count.
					try {
					Actor actor = Game.actors[Game.guardIds[idx]];
					if(actor == null) {
						continue;
					}
					if(actor.hasFlag(8192)) {
						continue;
					}
					count++;
					} catch(Exception e) {
						System.out.println("" + idx);
					}
				}
				passed &= Game.checkRange(count, stats[30], stats[31]);
			}
			if(passed) {
				lastResult = EVENT_SUCCESS;
				clearHiddenFlags();
				return true;
			}
		}
		
		if(lastResult != EVENT_SUCCESS) {
			// Failure is checked only when success did not return early. Failure fires if the hero
			// has flag 8192 or if any one enabled condition passes, so the checks are ORed.
			boolean passed = Game.hero.hasFlag(8192);
			if(!passed && stats[33] != -1) {
				// As on the success side, the timer condition passes 0 as the value to checkRange.
				passed |= Game.checkRange(0, stats[33], stats[34]);
			}
			if(!passed && stats[35] != -1) {
				int count = 0;
				for(int idx = 0; idx < Game.monsterCount; idx++) {
					Actor actor = Game.actors[Game.monsterIds[idx]];
					if(actor == null) {
						continue;
					}
					if(actor.hasFlag(8192)) {
						continue;
					}
					count++;
				}
				passed |= Game.checkRange(count, stats[35], stats[36]);
			}
			if(!passed && stats[37] != -1) {
				int count = 0;
				for(int idx = 0; idx < Game.creatureCount; idx++) {
					Actor actor = Game.actors[Game.creatureIds[idx]];
					if(actor == null) {
						continue;
					}
					if(actor.hasFlag(8192)) {
						continue;
					}
					count++;
				}
				passed |= Game.checkRange(count, stats[37], stats[38]);
			}
			if(!passed && stats[39] != -1) {
				int count = 0;
				for(int idx = 0; idx < Game.guardCount; idx++) {
					Actor actor = Game.actors[Game.guardIds[idx]];
					if(actor == null) {
						continue;
					}
					if(actor.hasFlag(8192)) {
						continue;
					}
					count++;
				}
				passed |= Game.checkRange(count, stats[39], stats[40]);
			}
			if(passed) {
				lastResult = EVENT_FAILURE;
				clearHiddenFlags();
				return true;
			}
		}
		return false;
	}
	
	public final byte[][] getFrames() {
		return null;
	}
	
	public final boolean isAlive() {
		return false;
	}
	
}
