/*
 * Runs one computer-controlled actor each tick. It first walks a scripted path built from
 * FlyerLoader tables, then switches to a decision loop that picks an intent code in action from
 * distance to Game.hero, probe-box overlaps and random rolls. update turns that intent into
 * pendingDirection and then advances the state held in attrs[3]. Every state change goes through
 * setAction, which zeroes stateTimer, resyncs facing, picks a frame through onAction and
 * frameTable, and stores the frame count in stats[2] as the step size for moveBy. attackPlayer and
 * spreadAttack deal hits, takeHit applies incoming damage, and paint draws the sprite, popups and
 * an optional health bar.
 */
import javax.microedition.lcdui.Graphics;

/**
 * stats is allocated only in init, and setAttrs writes stats[42] and reads stats[43], so init must
 * have run before setAttrs, update or takeHit touch stats.
 */
public final class Monster extends Actor {
	/**
	 * Indexed by the state in attrs[3], and onAction uses element 0 as the frame index. Rows 11
	 * and 21 are empty, so those states must never reach onAction. Indexes run up to 26, and state
	 * 100 is handled before this table is read.
	 */
	private static short[][] frameTable = { { 0 }, { 0 }, { 1 }, { 2 }, { 3 }, { 4 },
			{ 5 }, { 6 }, { 7 }, { 8 }, { 9 }, new short[0], { 11 }, { 12 },
			{ 13 }, { 14 }, { 17 }, { 15 }, { 16 }, { 17 }, { 18 }, new short[0],
			{ 20 }, { 21 }, { 22 }, { 24 }, { 24 } };
	/**
	 * Intent for this tick: 0 idle, 1–8 and 9–16 two sets of eight facings, 17 leads to state 8,
	 * 18 to states 4–6 and 19 to state 24.
	 */
	private int action;
	/**
	 * Set when pendingDirection is the exact opposite of the current facing attrs[15]. States 2
	 * and 3 then drop back to state 1 instead of moving.
	 */
	private boolean reversing = false;
	/**
	 * 0, 1 or 2 from Util.randomBelow(3). State 1 turns action 18 into state 4 + variant, so state
	 * 4, 5 or 6, and leaving state 1 resets it to 0.
	 */
	private int variant = 0;
	/**
	 * The six direction and behaviour timers use -1 for off. Starting a behaviour loads its timer
	 * (15, 5, 2 or 1), and each later tick that behaviour is chosen counts it down by one. Most
	 * branches in update set every other timer to -1, and a timer that is the only one running
	 * keeps its branch selected until it drops below 0.
	 */
	private int leftTimer = -1;
	private int upTimer = -1;
	private int downTimer = -1;
	private int rightTimer = -1;
	private int jumpTimer = -1;
	private int guardTimer = -1;
	private int swingTimer = -1;
	/**
	 * takeHit refills the stagger pool stats[20] from stats[19] only when more than 5 update ticks
	 * passed since the previous hit.
	 */
	private int ticksSinceHit = 0;
	/**
	 * Static, so it is shared by every Monster. paint clears it after the first one-off health bar
	 * is drawn.
	 */
	public static boolean showHint = true;
	/**
	 * While positive, isAlive reports false. update lowers it by one each tick.
	 */
	private int pauseTicks = 0;
	// Rows: pattern index, repeat count, repeats done, current step, frame index.
	private short[][] path;
	/**
	 * Extra passes over path already made when stats[41] limits the number of passes.
	 */
	private int loops = 0;
	private int lastSector = -1;
	/**
	 * Set when attackPlayer connects with the hero. While set, the frame advance at the end of
	 * update is skipped, until the next attack frame resets it.
	 */
	private boolean attackLanded = false;

	/**
	 * Copies configuration from attrs into stats. In hard mode both current and max values of
	 * stats[4]/[5] and stats[20]/[19] are doubled, so attrs[25] = 300 gives 600.
	 */
	public final void init() {
		// 46 slots cover indices 0 to 45, the highest used below.
		this.stats = new short[46];
		this.pendingDirection = this.attrs[15];
		this.pendingSide = this.attrs[16];
		this.stats[8] = this.attrs[26];
		if (Game.hardMode) {
			// The doubled value is cast back to short, so an attrs[25] or attrs[28] above 16383
			// wraps negative.
			this.stats[4] = this.stats[5] = (short) (2 * this.attrs[25]);
			this.stats[20] = this.stats[19] = (short) (2 * this.attrs[28]);
		} else {
			this.stats[4] = this.stats[5] = this.attrs[25];
			this.stats[20] = this.stats[19] = this.attrs[28];
		}
		this.stats[21] = this.attrs[29];
		this.stats[22] = this.attrs[30];
		this.stats[23] = this.attrs[31];
		this.stats[24] = this.attrs[32];
		this.stats[25] = this.attrs[33];
		this.stats[26] = this.attrs[34];
		this.stats[27] = this.attrs[35];
		this.stats[28] = this.attrs[36];
		this.stats[29] = this.attrs[37];
		this.stats[30] = this.attrs[38];
		this.stats[31] = this.attrs[39];
		this.stats[32] = this.attrs[40];
		this.stats[33] = this.attrs[41];
		this.stats[36] = this.attrs[44];
		this.stats[37] = this.attrs[45];
		this.stats[34] = this.attrs[42];
		this.stats[35] = this.attrs[43];
		this.stats[18] = this.attrs[27];
		this.stats[38] = this.attrs[46];
		this.stats[39] = this.attrs[47];
		this.stats[43] = this.attrs[48];
		this.stats[44] = this.attrs[21];
		this.stats[45] = this.attrs[22];
		// Every behaviour timer starts off, so the first AI tick chooses fresh.
		this.leftTimer = -1;
		this.upTimer = -1;
		this.downTimer = -1;
		this.rightTimer = -1;
		this.jumpTimer = -1;
		this.guardTimer = -1;
		this.swingTimer = -1;
		addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
	}

	/**
	 * With attrs[23] other than -1 the monster starts in path mode (stats[42] = 0). Each triple
	 * (segment, repeat count, frame) from FlyerLoader.flightPaths becomes a row with 0 repeats
	 * done and current step 1. Otherwise it starts in AI mode in the state given by stats[43].
	 */
	public final void setAttrs(short[] attrs) {
		super.setAttrs(attrs);
		Monster self = this;
		if (self.attrs[23] != -1) {
			short[][][] triples = FlyerLoader.flightPaths;
			self.path = new short[triples[self.attrs[23]].length][5];
			for (int i = 0; i < self.path.length; i++) {
				for (int j = 0; j < self.path[0].length; j++) {
					self.path[i][0] = triples[self.attrs[23]][i][0];
					self.path[i][1] = triples[self.attrs[23]][i][1];
					self.path[i][2] = 0;
					// Step starts at 1, so update never applies offset pair 0 of a segment.
					self.path[i][3] = 1;
					self.path[i][4] = triples[self.attrs[23]][i][2];
				}
			}
			self.setFrameIndex(self.path[0][4]);
			self.stats[42] = 0;
		} else {
			self.stats[42] = 1;
			self.setAction(self.stats[43]);
		}
	}

	/**
	 * Called by setAction after attrs[3] holds the new state, so the frame matches it. State 100
	 * keeps whatever frame is already set.
	 */
	public final void onAction() {
		if (this.attrs[3] == 100)
			return;
		if (this.attrs[3] == 24)
			System.out.println();
		super.setFrameIndex(frameTable[this.attrs[3]][0]);
	}

	/**
	 * Returns false on every path.
	 */
	public final boolean update() {
		if (this.pauseTicks > 0)
			this.pauseTicks--;
		// stats[42] == 0 means path mode. It ends when the path runs out, on any takeHit, or on
		// entering state 10.
		if (this.stats[42] == 0) {
			// Follow the scripted path until it has been walked the configured number of times.
			Monster self = this;
			if (this.stats[42] != 1) {
				short[][] offsets = FlyerLoader.pathSegments;
				// stats[40] is the current path row and step indexes pairs of (dx, dy) offsets in
				// the segment.
				short segment = self.path[self.stats[40]][0];
				short step = self.path[self.stats[40]][3];
				// Offsets are added to the current position each tick, so a pair (3, -2) moves
				// from (100, 50) to (103, 48).
				int x = self.attrs[8] + offsets[segment][step << 1];
				int y = self.attrs[9] + offsets[segment][(step << 1) + 1];
				// Keeps the monster inside the map. x at or below 0 snaps to half a tile, and x at
				// or past the pixel width snaps to the width minus half a tile. With 16-px tiles,
				// x = -3 becomes 8.
				if (x <= 0) {
					x = TileMap.getTileWidth() >> 1;
				} else if (x >= TileMap.getPixelWidth()) {
					x = TileMap.getPixelWidth() - (TileMap.getTileWidth() >> 1);
				}

				if (y <= 0) {
					y = TileMap.getTileHeight() >> 1;
				} else if (y >= TileMap.getPixelHeight()) {
					y = TileMap.getPixelHeight() - (TileMap.getTileHeight() >> 1);
				}

				self.setPos((short) x, (short) y);
				// A segment of 10 shorts has 5 pairs, so steps 1 to 4 are used before the repeat
				// counter rises.
				++self.path[self.stats[40]][3];
				if (self.path[self.stats[40]][3] >= offsets[self.path[self.stats[40]][0]].length / 2) {
					++self.path[self.stats[40]][2];
					// The same segment is replayed from step 1 until it has run the number of
					// times in column 1.
					if (self.path[self.stats[40]][2] < self.path[self.stats[40]][1]) {
						self.path[self.stats[40]][3] = 1;
					} else {
						++self.stats[40];
						// Moving to the next row resets its repeat counter and swaps in that row's
						// frame.
						if (self.stats[40] < self.path.length) {
							self.path[self.stats[40]][2] = 0;
							self.setFrameIndex(self.path[self.stats[40]][4]);
						} else if (self.stats[41] == -1) {
							self.stats[40] = 0;

							for (int row = 0; row < self.path.length; ++row) {
								for (int col = 0; col < self.path[0].length; ++col) {
									self.path[row][2] = 0;
									self.path[row][3] = 1;
								}
							}
						} else if (self.stats[41] > self.loops + 1) {
							self.stats[40] = 0;

							for (int row = 0; row < self.path.length; ++row) {
								for (int col = 0; col < self.path[0].length; ++col) {
									self.path[row][2] = 0;
									self.path[row][3] = 1;
								}
							}

							++self.loops;
						} else {
							// Path finished, so the monster hands over to the AI in the start
							// state from stats[43].
							self.stats[42] = 1;
							self.setAction(self.stats[43]);
						}
					}
				}
			}
			return false;
		}

		// When updateIfReady returns true, the AI and state machine are skipped for this tick.
		if (updateIfReady()) {
			return false;
		}

		this.stateTimer++;
		this.ticksSinceHit++;
		Monster self = this;
		// Reset each tick, so any branch that sets nothing leaves the intent idle.
		this.action = 0;
		// Straight-line distance to the hero via integer square root. dyAbs is kept separately for
		// the "same row" tests below.
		int distance = Util.sqrt(Math.abs((self.attrs[8] - Game.hero.attrs[8]) * (self.attrs[8] - Game.hero.attrs[8])
				+ (self.attrs[9] - Game.hero.attrs[9]) * (self.attrs[9] - Game.hero.attrs[9])));
		int dyAbs = Math.abs(self.attrs[9] - Game.hero.attrs[9]);
		// Off-screen test against the view rectangle with its entries 0 and 2 pushed out by 10 px.
		// Off screen, the monster moves toward the hero regardless of the probes.
		if (!Util.pointInRect(self.attrs[8], self.attrs[9],
				new short[] { (short) (Game.viewRect[0] - 10), Game.viewRect[1], (short) (Game.viewRect[2] + 10), Game.viewRect[3] })) {
			self.leftTimer = -1;
			self.downTimer = -1;
			self.rightTimer = -1;
			self.jumpTimer = -1;
			self.swingTimer = -1;
			self.guardTimer = -1;
			if (self.upTimer < 0) {
				self.upTimer = 15;
			} else if (self.upTimer >= 0) {
				--self.upTimer;
			}

			// Sector of the hero as seen from the monster, 0–7.
			short sector = self.angleSector(Game.hero.attrs[8], Game.hero.attrs[9], 8);
			// Most of the time it heads toward the hero using the 9–16 set, which state 1 turns
			// into state 3. Otherwise it uses the 1–8 set, and if both rolls fail it jumps with
			// action 18.
			if (Util.roll(80, 100)) {
				if (Game.tileMap.isBlocked(self.attrs[8] + 16, self.attrs[9]) || Game.tileMap.isBlocked(self.attrs[8] - 16, self.attrs[9])) {
					self.action = 2;
				}

				switch (sector) {
				case 0:
					self.action = 11;
					break;
				case 1:
					self.action = 12;
					break;
				case 2:
					self.action = 9;
					break;
				case 3:
					self.action = 10;
					break;
				case 4:
					self.action = 13;
					break;
				case 5:
					self.action = 14;
					break;
				case 6:
					self.action = 15;
					break;
				case 7:
					self.action = 16;
				}
			} else if (Util.roll(80, 100)) {
				switch (sector) {
				case 0:
					self.action = 3;
					break;
				case 1:
					self.action = 4;
					break;
				case 2:
					self.action = 1;
					break;
				case 3:
					self.action = 2;
					break;
				case 4:
					self.action = 5;
					break;
				case 5:
					self.action = 6;
					break;
				case 6:
					self.action = 7;
					break;
				case 7:
					self.action = 8;
				}
			} else {
				self.action = 18;
			}
		} else if (self.upTimer >= 0 && self.leftTimer < 0 && self.rightTimer < 0 && self.jumpTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0
				|| Util.rectsOverlap(new short[] { (short) (Game.hero.attrs[8] - 5), (short) (Game.hero.attrs[9] - 20), (short) (Game.hero.attrs[8] + 5),
						Game.hero.attrs[9] }, new short[] { (short) (self.attrs[8] - self.stats[21] / 2), (short) (self.attrs[9] - self.stats[22] / 2),
								(short) (self.attrs[8] + self.stats[21] / 2), (short) (self.attrs[9] + self.stats[22] / 2) })
				&& Util.chance(self.stats[33])
				&& self.leftTimer < 0 && self.downTimer < 0 && self.rightTimer < 0 && self.jumpTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0) {
			// Reached when the up timer alone runs or, since && binds tighter than ||, when the
			// hero's box (x±5, y-20..y) overlaps a stats[21]×stats[22] probe around the monster,
			// Util.chance(stats[33]) passes and no timer runs. Further than 48 px or 8 px apart
			// vertically, it approaches; otherwise a rare jump.
			if (distance > 48 || dyAbs > 8) {
				self.leftTimer = -1;
				self.rightTimer = -1;
				self.jumpTimer = -1;
				self.swingTimer = -1;
				self.guardTimer = -1;
				if (self.upTimer < 0) {
					self.upTimer = 15;
				} else if (self.upTimer >= 0) {
					--self.upTimer;
				}

				short sector = self.angleSector(Game.hero.attrs[8], Game.hero.attrs[9], 8);
				switch (sector) {
				case 0:
					self.action = 3;
					break;
				case 1:
					self.action = 4;
					break;
				case 2:
					self.action = 1;
					break;
				case 3:
					self.action = 2;
					break;
				case 4:
					self.action = 5;
					break;
				case 5:
					self.action = 6;
					break;
				case 6:
					self.action = 7;
					break;
				case 7:
					self.action = 8;
				}
			} else if (Util.chance(10)) {
				self.upTimer = -1;
				self.leftTimer = -1;
				self.rightTimer = -1;
				self.guardTimer = -1;
				self.swingTimer = -1;
				if (self.jumpTimer < 0) {
					self.jumpTimer = 1;
				} else if (self.jumpTimer >= 0) {
					--self.jumpTimer;
				}

				self.action = 18;
				// Variant picks which of states 4, 5 or 6 the jump becomes.
				self.variant = Util.randomBelow(3);
			}
		} else if (self.leftTimer >= 0 && self.upTimer < 0 && self.rightTimer < 0 && self.jumpTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0
				|| Util.rectsOverlap(new short[] { (short) (Game.hero.attrs[8] - 5), (short) (Game.hero.attrs[9] - 20), (short) (Game.hero.attrs[8] + 5),
						Game.hero.attrs[9] }, new short[] { (short) (self.attrs[8] - self.stats[23] / 2), (short) (self.attrs[9] - self.stats[24] / 2),
								(short) (self.attrs[8] + self.stats[23] / 2), (short) (self.attrs[9] + self.stats[24] / 2) })
				&& Util.chance(self.stats[36])
				&& self.upTimer < 0 && self.downTimer < 0 && self.rightTimer < 0 && self.jumpTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0) {
			// Left-timer branch, with probe stats[23]×stats[24] and chance stats[36]. It walks in
			// the sector returned by opposite(sector) for up to 16 ticks.
			self.upTimer = -1;
			self.rightTimer = -1;
			self.jumpTimer = -1;
			self.guardTimer = -1;
			self.swingTimer = -1;
			if (self.leftTimer < 0) {
				self.leftTimer = 15;
			} else if (self.leftTimer >= 0) {
				--self.leftTimer;
			}

			short sector = self.angleSector(Game.hero.attrs[8], Game.hero.attrs[9], 8);
			byte direction = opposite(sector);
			switch (direction) {
			case 0:
				self.action = 3;
				break;
			case 1:
				self.action = 4;
				break;
			case 2:
				self.action = 1;
				break;
			case 3:
				self.action = 2;
				break;
			case 4:
				self.action = 5;
				break;
			case 5:
				self.action = 6;
				break;
			case 6:
				self.action = 7;
				break;
			case 7:
				self.action = 8;
			}
		} else if (self.jumpTimer >= 0 && self.leftTimer < 0 && self.rightTimer < 0 && self.upTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0
				|| Util.rectsOverlap(new short[] { (short) (Game.hero.attrs[8] - 5), (short) (Game.hero.attrs[9] - 20), (short) (Game.hero.attrs[8] + 5),
						Game.hero.attrs[9] }, new short[] { (short) (self.attrs[8] - self.stats[25] / 2), (short) (self.attrs[9] - self.stats[26] / 2),
								(short) (self.attrs[8] + self.stats[25] / 2), (short) (self.attrs[9] + self.stats[26] / 2) })
				&& Util.chance(self.stats[37])
				&& self.leftTimer < 0 && self.downTimer < 0 && self.rightTimer < 0 && self.upTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0) {
			// Jump branch, with probe stats[25]×stats[26] and chance stats[37]. At range it jumps
			// with a 5-tick timer; within 16 px and 4 px vertically it starts the left timer
			// instead and leaves the intent idle.
			if (distance > 16 || dyAbs > 4) {
				self.upTimer = -1;
				self.leftTimer = -1;
				self.downTimer = -1;
				self.rightTimer = -1;
				self.guardTimer = -1;
				self.swingTimer = -1;
				if (self.jumpTimer < 0) {
					self.jumpTimer = 5;
				} else if (self.jumpTimer >= 0) {
					--self.jumpTimer;
				}

				self.action = 18;
				self.variant = Util.randomBelow(3);
			} else {
				self.upTimer = -1;
				self.rightTimer = -1;
				self.jumpTimer = -1;
				self.guardTimer = -1;
				self.swingTimer = -1;
				if (self.leftTimer < 0) {
					self.leftTimer = 15;
				} else if (self.leftTimer >= 0) {
					--self.leftTimer;
				}
			}
		} else if (self.rightTimer >= 0 && self.leftTimer < 0 && self.jumpTimer < 0 && self.upTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0
				|| Util.rectsOverlap(new short[] { (short) (Game.hero.attrs[8] - 5), (short) (Game.hero.attrs[9] - 20), (short) (Game.hero.attrs[8] + 5),
						Game.hero.attrs[9] }, new short[] { (short) (self.attrs[8] - self.stats[27] / 2), (short) (self.attrs[9] - self.stats[28] / 2),
								(short) (self.attrs[8] + self.stats[27] / 2), (short) (self.attrs[9] + self.stats[28] / 2) })
				&& Util.chance(self.stats[34])
				&& self.leftTimer < 0 && self.jumpTimer < 0 && self.upTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0) {
			// Right-timer branch, with probe stats[27]×stats[28] and chance stats[34]. The aim is
			// taken only when the timer starts, so it stays fixed for the remaining ticks; action
			// 17 leads to state 8.
			self.upTimer = -1;
			self.leftTimer = -1;
			self.jumpTimer = -1;
			self.guardTimer = -1;
			self.swingTimer = -1;
			if (self.rightTimer < 0) {
				self.pendingDirection = self.angleSector(Game.hero.attrs[8], Game.hero.attrs[9], 8);
				self.rightTimer = 5;
			} else if (self.rightTimer >= 0) {
				--self.rightTimer;
			}

			self.action = 17;
		} else if (self.leftTimer < 0 && self.rightTimer < 0 && self.jumpTimer < 0 && self.upTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0
				|| Util.rectsOverlap(new short[] { (short) (Game.hero.attrs[8] - 5), (short) (Game.hero.attrs[9] - 20), (short) (Game.hero.attrs[8] + 5),
						Game.hero.attrs[9] }, new short[] { (short) (self.attrs[8] - self.stats[29] / 2), (short) (self.attrs[9] - self.stats[30] / 2),
								(short) (self.attrs[8] + self.stats[29] / 2), (short) (self.attrs[9] + self.stats[30] / 2) })
				&& Util.chance(self.stats[35])
				&& self.leftTimer < 0 && self.rightTimer < 0 && self.jumpTimer < 0 && self.upTimer < 0 && self.swingTimer < 0 && self.guardTimer < 0) {
			// With none of these six timers running, this branch is always chosen. At range it
			// approaches with the 9–16 set and records the sector; close in, only an occasional
			// jump.
			if (distance > 16 || dyAbs > 4) {
				self.upTimer = -1;
				self.leftTimer = -1;
				self.jumpTimer = -1;
				self.rightTimer = -1;
				self.guardTimer = -1;
				self.swingTimer = -1;
				self.lastSector = self.angleSector(Game.hero.attrs[8], Game.hero.attrs[9], 8);
				switch (self.lastSector) {
				case 0:
					self.action = 11;
					break;
				case 1:
					self.action = 12;
					break;
				case 2:
					self.action = 9;
					break;
				case 3:
					self.action = 10;
					break;
				case 4:
					self.action = 13;
					break;
				case 5:
					self.action = 14;
					break;
				case 6:
					self.action = 15;
					break;
				case 7:
					self.action = 16;
				}
			} else if (Util.chance(10)) {
				self.upTimer = -1;
				self.leftTimer = -1;
				self.rightTimer = -1;
				self.guardTimer = -1;
				self.swingTimer = -1;
				if (self.jumpTimer < 0) {
					self.jumpTimer = 1;
				} else if (self.jumpTimer >= 0) {
					--self.jumpTimer;
				}

				self.action = 18;
				self.variant = Util.randomBelow(3);
			}
		} else if (self.swingTimer >= 0 && self.leftTimer < 0 && self.jumpTimer < 0 && self.upTimer < 0 && self.rightTimer < 0 && self.guardTimer < 0
				|| Util.rectsOverlap(new short[] { (short) (Game.hero.attrs[8] - 5), (short) (Game.hero.attrs[9] - 20), (short) (Game.hero.attrs[8] + 5),
						Game.hero.attrs[9] }, new short[] { (short) (self.attrs[8] - self.stats[31] / 2), (short) (self.attrs[9] - self.stats[32] / 2),
								(short) (self.attrs[8] + self.stats[31] / 2), (short) (self.attrs[9] + self.stats[32] / 2) })
				&& Util.chance(self.stats[38])
				&& self.leftTimer < 0 && self.jumpTimer < 0 && self.upTimer < 0 && self.rightTimer < 0 && self.guardTimer < 0) {
			// Swing branch: aims at the hero every tick and sets action 19, which leads to state
			// 24.
			self.upTimer = -1;
			self.leftTimer = -1;
			self.jumpTimer = -1;
			self.guardTimer = -1;
			self.rightTimer = -1;
			if (self.swingTimer < 0) {
				self.swingTimer = 5;
			} else if (self.swingTimer >= 0) {
				--self.swingTimer;
			}

			self.pendingDirection = self.angleSector(Game.hero.attrs[8], Game.hero.attrs[9], 8);
			self.action = 19;
		} else if (distance > 16 || dyAbs > 4) {
			// Fallback when several timers overlap: at range it idles on a 2-tick guard timer, and
			// close in it starts the left timer.
			self.upTimer = -1;
			self.leftTimer = -1;
			self.jumpTimer = -1;
			self.swingTimer = -1;
			self.rightTimer = -1;
			if (self.guardTimer < 0) {
				self.guardTimer = 2;
			} else if (self.guardTimer >= 0) {
				--self.guardTimer;
			}

			self.action = 0;
		} else {
			self.upTimer = -1;
			self.rightTimer = -1;
			self.jumpTimer = -1;
			self.guardTimer = -1;
			self.swingTimer = -1;
			if (self.leftTimer < 0) {
				self.leftTimer = 15;
			} else if (self.leftTimer >= 0) {
				--self.leftTimer;
			}
		}

		// Recomputed every tick from this tick's intent only.
		this.reversing = false;
		self.pendingSide = toSide(self.angleSector(Game.hero.attrs[8], Game.hero.attrs[9], 8));
		// Undoes the sector-to-action switches above: sector s gives action a, and a gives back
		// direction s. For example, sector 2 gives action 1 or 9, which gives direction 2. Actions
		// 0, 17, 18 and 19 keep the existing pendingDirection.
		switch (self.action) {
		case 1:
		case 9:
			self.pendingDirection = 2;
			break;
		case 2:
		case 10:
			self.pendingDirection = 3;
			break;
		case 3:
		case 11:
			self.pendingDirection = 0;
			break;
		case 4:
		case 12:
			self.pendingDirection = 1;
			break;
		case 5:
		case 13:
			self.pendingDirection = 4;
			break;
		case 6:
		case 14:
			self.pendingDirection = 5;
			break;
		case 7:
		case 15:
			self.pendingDirection = 6;
			break;
		case 8:
		case 16:
			self.pendingDirection = 7;
		}

		// Opposite pairs are 2/3, 0/1, 4/7 and 5/6.
		if (self.pendingDirection == 2 && self.attrs[15] == 3) {
			self.reversing = true;
		} else if (self.pendingDirection == 3 && self.attrs[15] == 2) {
			self.reversing = true;
		} else if (self.pendingDirection == 0 && self.attrs[15] == 1) {
			self.reversing = true;
		} else if (self.pendingDirection == 1 && self.attrs[15] == 0) {
			self.reversing = true;
		} else if (self.pendingDirection == 4 && self.attrs[15] == 7) {
			self.reversing = true;
		} else if (self.pendingDirection == 7 && self.attrs[15] == 4) {
			self.reversing = true;
		} else if (self.pendingDirection == 5 && self.attrs[15] == 6) {
			self.reversing = true;
		} else if (self.pendingDirection == 6 && self.attrs[15] == 5) {
			self.reversing = true;
		}

		if (this.isAnimDone()) {
			this.stepByFrame();
		}

		switch (this.attrs[3]) {
		// State 0 waits 40 ticks and then hands over to state 1.
		case 0: {
			Monster current = this;
			if (current.stateTimer > 40) {
				current.setAction((short) 1);
			}
			break;
		}
		// State 1 is the decision hub. An idle intent waits 40 ticks and then picks state 2 or
		// state 23 by roll. Intents 1–8 first turn until attrs[15] matches pendingDirection, then
		// enter state 2.
		case 1: {
			Monster current = this;
			switch (current.action) {
			case 0:
				if (current.stateTimer > 40) {
					if (Util.roll(70, 100)) {
						current.setAction((short) 2);
					} else {
						current.setAction((short) 23);
					}
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (current.attrs[15] != current.pendingDirection) {
					current.syncSide();
					current.syncDirection();
				} else {
					current.setAction((short) 2);
				}
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				current.setAction((short) 3);
				break;
			case 17:
				current.setAction((short) 8);
				break;
			case 18:
				current.setAction((short) (4 + current.variant));
				break;
			case 19:
				current.setAction((short) 24);
			}
			break;
		}
		case 2:
			this.onAction1();
			break;
		// Like onAction1 except that intents 9–16 also move here and intent 18 goes to state 7.
		case 3: {
			Monster current = this;
			if (this.reversing) {
				current.setAction((short) 1);
			} else {
				switch (current.action) {
				case 0:
					current.setAction((short) 1);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					if (current.attrs[15] != current.pendingDirection) {
						current.syncSide();
						current.syncDirection();
					}
					// For attrs[0] of 10 or 60, facing 0 or 1 also forces attrs[16] to the same
					// value.
					if (current.attrs[0] == 10 || current.attrs[0] == 60) {
						if (current.attrs[15] == 0) {
							current.attrs[16] = 0;
						} else if (current.attrs[15] == 1) {
							current.attrs[16] = 1;
						}
					}
					// The step size stats[2] is the frame count recorded by setAction.
					current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					if (current.attrs[15] != current.pendingDirection) {
						current.syncSide();
						current.syncDirection();
					}
					current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
					break;
				case 17:
					current.setAction((short) 8);
					break;
				case 18:
					current.setAction((short) 7);
					break;
				case 19:
					current.setAction((short) 24);
				}
			}
			break;
		}
		case 4:
		case 5:
		case 6: {
			Monster current = this;
			// States 4–6 keep facing the side in attrs[16], move, steer, strike on attack frames,
			// and leave by intent once the frame ends.
			this.pendingDirection = toBit1(current.attrs[16]);
			current.syncDirection();
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			current.steerTowardPlayer();
			if (current.isAnimDone()) {
				current.attackPlayer();
			}
			switch (current.action) {
			case 0:
				if (current.isFrameDone()) {
					current.setAction((short) 1);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (current.isFrameDone()) {
					current.setAction((short) 2);
				}
				if (current.attrs[15] != current.pendingDirection) {
					current.syncSide();
					current.syncDirection();
				}
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				if (current.isFrameDone()) {
					current.setAction((short) 3);
				}
				if (current.attrs[15] != current.pendingDirection) {
					current.syncSide();
					current.syncDirection();
				}
				break;
			case 17:
				current.setAction((short) 8);
				break;
			case 18:
				if (current.isFrameDone()) {
					current.setAction((short) 1);
				}
				break;
			case 19:
				current.setAction((short) 24);
			}
			break;
		}
		// State 7 moves and strikes until its frame ends, then returns to state 1.
		case 7: {
			Monster current = this;
			if (this.isFrameDone()) {
				current.setAction((short) 1);
			}
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			if (current.isAnimDone()) {
				current.attackPlayer();
			}
			break;
		}
		case 8: {
			Monster current = this;
			if (this.isFrameDone()) {
				current.setAction((short) 1);
			}
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			current.steerTowardPlayer();
			if (current.isAnimDone()) {
				current.attackPlayer();
			}
			break;
		}
		// State 9 faces the hero's side. At frame end, a passed Util.chance(stats[39]) tries three
		// rolls in turn, each gated on a non-zero stats[37] or stats[34]. If all three fail no
		// state is set this tick; a failed chance returns to state 1.
		case 9: {
			Monster current = this;
			this.pendingDirection = toBit1(toSide(current.angleSector(Game.hero.attrs[8], Game.hero.attrs[9], 8)));
			current.syncDirection();
			if (current.isFrameDone()) {
				if (Util.chance(current.stats[39])) {
					if (Util.roll(30, 100) && current.stats[37] != 0) {
						current.setAction((short) 4);
					} else if (Util.roll(30, 100) && current.stats[37] != 0) {
						current.setAction((short) 5);
					} else if (Util.roll(30, 100) && current.stats[34] != 0) {
						current.setAction((short) 8);
					}
				} else {
					current.setAction((short) 1);
				}
			}
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			break;
		}
		case 10: {
			Monster current = this;
			// Also resets the hero to state 0 on leaving, after 30 ticks or once
			// Game.hero.targetIndex is -1.
			if (stateTimer > 30 || Game.hero.targetIndex == -1) {
				current.setAction((short) 1);
				Game.hero.setAction((short) 0);
			}
			break;
		}
		// Dying states.
		case 12:
		case 26:
			this.onAction8();
			break;
		case 13: {
			Monster current = this;
			if (this.isFrameDone()) {
				current.setAction((short) 1);
			}
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			break;
		}
		case 14: {
			Monster current = this;
			if (this.isFrameDone()) {
				current.setAction((short) 1);
			}
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			break;
		}
		// States 15, 16, 19 and 20 all move along the facing; 15, 16 and 20 also damage nearby
		// actors through spreadAttack.
		case 15: {
			Monster current = this;
			if (this.isFrameDone()) {
				current.setAction((short) 22);
			}
			current.spreadAttack();
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			break;
		}
		case 16: {
			Monster current = this;
			if (this.isFrameDone()) {
				current.setAction((short) 22);
			}
			current.spreadAttack();
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			break;
		}
		// States 17 and 18 lead to state 10 once their frame ends.
		case 17:
		case 18: {
			Monster current = this;
			if (this.isFrameDone()) {
				current.setAction((short) 10);
			}
			break;
		}
		case 19: {
			Monster current = this;
			if (this.isFrameDone()) {
				current.setAction((short) 22);
			}
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			break;
		}
		case 20: {
			Monster current = this;
			if (current.isFrameDone()) {
				// Health at or below zero at the end of state 20 goes to the dying state 26,
				// because takeHit skips state 12 while in state 20.
				if (current.stats[4] <= 0) {
					current.setAction((short) 26);
					current.setFlag(16384);
				} else {
					current.setAction((short) 22);
				}
			}
			current.spreadAttack();
			current.moveBy(current.attrs[15], current.stats[2], current.stats[2]);
			break;
		}
		case 22: {
			Monster current = this;
			if (this.isFrameDone()) {
				current.setAction((short) 1);
			}
			break;
		}
		case 23: {
			Monster current = this;
			if (current.stateTimer > 40) {
				current.setAction((short) 1);
			}
			break;
		}
		// On an attack frame with a negative attrs[24] it strikes the hero, and it returns to
		// state 1 at frame end.
		case 24: {
			Monster current = this;
			if (current.isAnimDone()) {
				if (current.attrs[24] >= 0) {
					current.getHitbox();
					current.getHitbox();
				} else {
					current.attackPlayer();
				}
			}
			if (current.isFrameDone()) {
				current.setAction((short) 1);
			}
			break;
		}
		case 100:
			this.onAction100();
		}

		// Skipped while attackLanded is set, so a landed hit holds the animation until the next
		// attack frame clears it.
		if (this.isAnimDone() && !this.attackLanded) {
			this.animFrame[1] += this.getFrameCount2();
		}

		// dirty makes the entry effect fire only once per visit to layer-2 value 3. Outside that
		// area the effect is reset every tick.
		if (Game.tileMap.getLayerValue((byte) 2, this.attrs[8], this.attrs[9]) == 3) {
			if (!this.dirty) {
				this.dirty = true;
				setEffect(0, Game.effectSprites, (short) 6, this.attrs[8], this.attrs[9], false, (byte) -1);
			}
		} else {
			this.dirty = false;
			setEffect(0, Game.effectSprites, (short) 6, this.attrs[8], this.attrs[9], false, (byte) 0);
		}

		return false;
	}

	/**
	 * State 2 handler. It moves along the facing for intents 1–8 and switches state for every
	 * other intent. A reversal or an idle intent returns to state 1.
	 */
	public final void onAction1() {
		if (this.reversing) {
			this.setAction((short) 1);
		} else {
			switch (this.action) {
			case 0:
				this.setAction((short) 1);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (this.attrs[15] != this.pendingDirection) {
					this.syncSide();
					this.syncDirection();
				}
				if (this.attrs[0] == 10 || this.attrs[0] == 60) {
					if (this.attrs[15] == 0) {
						this.attrs[16] = 0;
					} else if (this.attrs[15] == 1) {
						this.attrs[16] = 1;
					}
				}
				this.moveBy(this.attrs[15], this.stats[2], this.stats[2]);
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				this.setAction((short) 3);
				break;
			case 17:
				this.setAction((short) 8);
				break;
			case 18:
				this.setAction((short) (4 + this.variant));
				break;
			case 19:
				this.setAction((short) 24);
			}
		}
	}

	/**
	 * Dying handler. update has already incremented stateTimer and this adds one more, so after
	 * setAction zeroes it the value is 2 on the first tick, and the drop roll fires exactly once.
	 */
	public final void onAction8() {
		++this.stateTimer;
		// Rolls Util.chance(attrs[22]) for the actor attrs[21]; init copies these into
		// stats[45]/stats[44], which takeHit also rolls on the kill.
		if (this.stateTimer == 2 && Util.chance(this.attrs[22])) {
			Actor dropSource = Game.getActor(this.attrs[21]);
			if (dropSource instanceof ItemDrop) {
				ItemDrop drop;
				(drop = (ItemDrop) Game.resolveActor(dropSource, false)).setPos(this.attrs[8], this.attrs[9]);
			}
		}

		// At the end of the dying animation, flag 8192 is set and flags 16 and 8 are cleared, so
		// isAlive turns false, takeHit ignores hits and paint drops popups.
		if (this.isFrameDone()) {
			this.setFlag(8192);
			this.clearFlag(16);
			this.clearFlag(8);
		}

		this.moveBy(this.attrs[15], this.stats[2], this.stats[2]);
	}

	/**
	 * Walks toward (targetX, targetY), one axis at a time, x first. It picks direction 1 when x is
	 * below target, 0 above, and 3 or 2 for y.
	 */
	public final void onAction100() {
		Monster self = this;
		int dir = 1;
		if (self.attrs[8] < self.targetX) {
			dir = 1;
		} else if (self.attrs[8] > self.targetX) {
			dir = 0;
		} else if (self.attrs[9] < self.targetY) {
			dir = 3;
		} else if (self.attrs[9] > self.targetY) {
			dir = 2;
		}

		if (dir != self.attrs[15]) {
			self.setDirection((short) dir);
			self.pendingSide = toSide((short) dir);
			self.syncSide();
		}

		// Each failed move counts toward giving up after 4 failures.
		if (!self.moveBy(self.attrs[15], 0, 0)) {
			++self.moveTimer;
		}

		// Once moveDx or moveDy has passed the target in the direction of travel, the coordinate
		// snaps exactly onto it.
		switch (self.attrs[15]) {
		case 0:
			if (self.moveDx < self.targetX) {
				self.attrs[8] = self.targetX;
			}
			break;
		case 1:
			if (self.moveDx > self.targetX) {
				self.attrs[8] = self.targetX;
			}
			break;
		case 2:
			if (self.moveDy < self.targetY) {
				self.attrs[9] = self.targetY;
			}
			break;
		case 3:
			if (self.moveDy > self.targetY) {
				self.attrs[9] = self.targetY;
			}
		}

		// On arrival or after 4 failed moves, returns to state 1 facing moveSteps. The 2048 flag
		// is cleared before spawnCount drops, so the count is lowered only once.
		if (self.moveTimer >= 4 || self.attrs[8] == self.targetX && self.attrs[9] == self.targetY) {
			self.setAction((short) 1);
			self.setDirection(self.moveSteps);
			self.pendingSide = toSide(self.moveSteps);
			self.syncSide();
			if (self.hasFlag(2048)) {
				self.clearFlag(2048);
				spawnCount--;
			}
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		SpriteSet animation;
		// Without a sprite set nothing is drawn, effects included.
		if ((animation = this.getSpriteSet()) == null) {
			return;
		}

		animation.paintParts(graphics, this.attrs[7], this.animFrame[0], x, y, this.attrs[16] == 0);
		// Popups, bubble and status are hidden once the death flag 8192 is set.
		if (!this.hasFlag(8192)) {
			this.paintPopups(graphics, x, y);
			this.paintBubble(graphics, x, y - 50);
			this.paintStatus(graphics, x, y - 55);
		}

		// The thresholds double in hard mode just as init doubles stats[5], so the same base
		// health of 2500 qualifies in both modes.
		if (this.stats[5] >= 2500 && !Game.hardMode || this.stats[5] >= 5000 && Game.hardMode) {
			Game.drawHealthBar(graphics, this.attrs[0], this.stats[4], this.stats[5], this.stats[4] <= 0);
		} else if ((this.attrs[3] == 13 || this.attrs[3] == 14 || this.attrs[3] == 15 || this.attrs[3] == 16 || this.attrs[3] == 9 || this.attrs[3] == 12
				|| this.attrs[3] == 17 || this.attrs[3] == 18 || this.attrs[3] == 20) && showHint) {
			showHint = false;
			Game.drawHealthBar(graphics, this.attrs[0], this.stats[4], this.stats[5], this.stats[4] <= 0);
		}

		this.effects[0].updateAndDraw(graphics, x, y, 100);
	}

	public final byte[][] getFrames() {
		return null;
	}

	public final boolean isAlive() {
		// stats[4] == -1 or a running pause also count as not alive.
		if (this.stats != null && this.stats[4] == -1) {
			return false;
		} else if (this.pauseTicks > 0) {
			return false;
		} else if (this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.attrs[3] != 12
				&& (this.attrs[3] != 13 || this.getFrameLength() - this.getFrameIdx() < 8)
				&& (this.attrs[3] != 14 || this.getFrameLength() - this.getFrameIdx() < 8)
				&& (this.attrs[3] != 15 || this.getFrameLength() - this.getFrameIdx() < 8)
				&& (this.attrs[3] != 16 || this.getFrameLength() - this.getFrameIdx() < 8) && this.attrs[3] != 22 && this.attrs[3] != 26
				&& this.attrs[3] != 20) {
			return true;
		} else {
			return false;
		}
	}

	public final void setAction(short newAction) {
		// A new 13, 14 or 15 during state 15 restarts state 15.
		if ((newAction == 13 || newAction == 14 || newAction == 15) && this.attrs[3] == 15) {
			newAction = 15;
		}

		// The order matters. attrs[3] must hold the new state before onAction picks its frame, and
		// stats[2] is read only after that frame is set.
		this.savedState = this.attrs[3];
		this.attrs[3] = newAction;
		this.stateTimer = 0;
		this.syncSide();
		this.syncDirection();
		// Leaving state 1 clears the jump variant chosen there.
		switch (this.savedState) {
		case 1:
			this.variant = 0;
			break;
		default:
			break;
		}
		switch (this.attrs[3]) {
		case 10:
			// Entering state 10 forces AI mode even if the path was unfinished.
			this.stats[42] = 1;
			break;
		default:
			break;
		}
		this.onAction();
		this.stats[2] = (short) this.getFrameCount();
		// While standing in the effect area, states 1 and 2 use effect 6 and every other state
		// uses effect 7.
		if (this.dirty) {
			int idleEffect = 0;
			switch (this.attrs[3]) {
			case 1:
			case 2:
				idleEffect = 1;
				break;
			default:
				break;
			}

			if (idleEffect != 0) {
				setEffect(0, Game.effectSprites, (short) 6, this.attrs[8], this.attrs[9], false, (byte) -1);
				return;
			}
			setEffect(0, Game.effectSprites, (short) 7, this.attrs[8], this.attrs[9], false, (byte) -1);
		}
	}

	private void spreadAttack() {
		// Strikes every other enemy that is near, busy and alive and whose box overlaps on an
		// attack frame, pushing it away by position.
		if (this.isAnimDone() && this.isAttackFrame()) {
			for (int i = 0; i < Game.enemyCount; ++i) {
				Actor other;
				if ((other = Game.actors[Game.enemyIds[i]]) != null && other != this && this.isNear(other) && other.isBusy() && other.isAlive()
						&& Util.rectsOverlap(this.getHitbox(), other.getHitboxAlt())) {
					other.pendingDirection = compareGreater(other.attrs[8], this.attrs[8]);
					other.setAction((short) (13 + this.getFrameTime()));
					// Monster.takeHit removes attacker stats[8] plus the bonus. With stats[8] = 40
					// the bonus is -35, so a Monster victim loses 5.
					other.takeHit(this, -(this.stats[8] - 5));
				}
			}

			this.hitNearbyProps();
		}
	}

	/**
	 * Props take a hit with bonus 0.
	 */
	private void hitNearbyProps() {
		for (int i = 0; i < Game.propCount; ++i) {
			Actor other;
			if ((other = Game.actors[Game.propIds[i]]) != null && this.isNear(other) && other.isAlive()
					&& Util.rectsOverlap(this.getHitbox(), other.getHitboxAlt())) {
				other.takeHit(this, 0);
			}
		}
	}

	private void attackPlayer() {
		if (this.isAnimDone() && this.isAttackFrame()) {
			// Cleared on every attack frame, so a miss lets the animation advance again.
			this.attackLanded = false;
			if (Game.hero != null && Game.hero.isAlive() && this.isNear(Game.hero) && Util.rectsOverlap(this.getHitbox(), Game.hero.getHitboxAlt())) {
				Game.hero.pendingDirection = compareGreater(Game.hero.attrs[8], this.attrs[8]);
				Game.hero.pendingSide = isZero(this.attrs[16]);
				Game.hero.setAction((short) (23 + this.getFrameTime()));
				// The hit strength comes from the current sub-frame. Strength 3 adds (3-1)*20 = 40
				// to the damage and sets Game.alertLevel to 6, while strength 1 adds nothing.
				int strength = Game.spriteSets[this.attrs[6]].getSubFrameFlag3(this.attrs[7], this.animFrame[0]);
				Game.hero.takeHit(this, (strength - 1) * 20);
				if (strength > 2) {
					Game.alertLevel = 6;
				}

				this.attackLanded = true;
			}

			this.hitNearbyProps();
		}
	}

	public final boolean takeHit(Actor attacker, int bonus) {
		// Returns false only when the death flag is set; every other hit returns true.
		if (this.hasFlag(8192)) {
			return false;
		} else {
			// Any hit ends path mode.
			if (this.stats[42] == 0) {
				this.stats[42] = 1;
			}

			// With attacker stats[8] = 30 and bonus 40, health drops by 70 and the popup reads
			// "-70".
			this.stats[4] -= attacker.stats[8] + bonus;
			this.addPopup(0, "-" + (attacker.stats[8] + bonus), 0);
			Hero.debugFlag = true;
			if (this.stats[4] <= 0) {
				Hero.killCount++;
				Actor dropSource;
				if (Util.chance(this.stats[45])) {
					dropSource = Game.getActor(this.stats[44]);
					if (dropSource instanceof ItemDrop) {
						ItemDrop drop;
						(drop = (ItemDrop) Game.resolveActor(dropSource, false)).setPos(this.attrs[8], this.attrs[9]);
					}
				}

				// setAction(12) runs before the stagger check, so its attrs[3] == 12 blocks state
				// 15 on the killing blow.
				if (this.attrs[3] != 20) {
					this.setAction((short) 12);
					this.setFlag(16384);
				}
			}

			// The pool refills only after a 5-tick lull, so rapid hits accumulate. With stats[19]
			// = 50 and attacker stats[8] = 30, the first hit leaves 20 and a second within 5 ticks
			// leaves -10, giving state 15.
			if (this.ticksSinceHit > 5) {
				this.stats[20] = this.stats[19];
			}

			this.ticksSinceHit = 0;
			this.stats[20] -= attacker.stats[8];
			if (this.stats[20] <= 0 && this.attrs[3] != 12 && this.attrs[3] != 17 && this.attrs[3] != 18 && this.attrs[3] != 20) {
				this.setAction((short) 15);
			}

			return true;
		}
	}

	// Maps the angle towards (i, j) to one of eight direction sectors; always uses eight sectors.
	private short angleSector(int i, int j, int sectorCount) {
		int dx = i - this.attrs[8];
		int dy = j - this.attrs[9];
		int sectors = 8;
		// 32-wide angle windows: (16,48] gives 7, (48,80] gives 3, (80,112] gives 6, (112,144]
		// gives 0, (144,176] gives 4, (176,208] gives 2 and (208,240] gives 5. Anything else,
		// including angles up to 16 and above 240, gives 1, so an angle of 100 gives 6.
		int angle = Util.angle(dx, dy);
		switch (sectors) {
		case 8:
			if (16 < angle && angle <= 48)
				return 7;
			if (48 < angle && angle <= 80)
				return 3;
			if (80 < angle && angle <= 112)
				return 6;
			if (112 < angle && angle <= 144)
				return 0;
			if (144 < angle && angle <= 176)
				return 4;
			if (176 < angle && angle <= 208)
				return 2;
			if (208 < angle && angle <= 240)
				return 5;
			return 1;
		}
		return -1;
	}

	private void steerTowardPlayer() {
		// Only attrs[0] of 10 or 23, and only in states 6 or 8.
		if ((this.attrs[0] != 10 && this.attrs[0] != 23) || this.attrs[3] != 6 && this.attrs[3] != 8) {
			return;
		}

		// Horizontal tracking moves 5 px toward the hero on every call.
		if (this.attrs[8] > Game.hero.attrs[8]) {
			this.attrs[8] -= 5;
		} else if (this.attrs[8] < Game.hero.attrs[8]) {
			this.attrs[8] += 5;
		}

		// Vertical tracking moves 1 px, and only while frame 11, 12 or 13 is showing.
		if (!this.isFrame((short) 11) && !this.isFrame((short) 12) && !this.isFrame((short) 13)) {
			return;
		}

		if (this.attrs[9] > Game.hero.attrs[9]) {
			--this.attrs[9];
		} else if (this.attrs[9] < Game.hero.attrs[9]) {
			++this.attrs[9];
		}
	}
}
