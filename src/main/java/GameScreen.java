/*
 * Drives the game's front-end screens: main menu, delete-save prompt, settings, help, about,
 * leaderboard, exit and pause. It also holds the sprite and layout tables those screens draw with.
 * loadData reads the tables and precomputes screen rectangles into a cache, and setState switches
 * screens and runs each screen's setup. Each frame, update reads keys for the current state and
 * render draws it. Layout ids pack group, frame and part as group<<16 | frame<<8 | part, so 0x300
 * is group 0, frame 3, part 0. Images must be brought in by loadMissingImages before drawSprites
 * uses them.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	
	/**
	 * Indexed by image id; the length comes from the first short of ur.bin, and entries stay null
	 * until loaded or after being unloaded.
	 */
	private static Image[] images;
	/**
	 * One row per sprite id. Index 0 is an image id, or negative for a rectangle-only entry. Image
	 * rows pass 1..4 to Game.drawImage, with 3 and 4 used as width and height, plus an optional
	 * flip at 5. Rectangle rows are read with width at 4 and height at 5.
	 */
	private static short[][] spriteTable;
	/**
	 * layouts[group][frame][part] is a flat run of triples (spriteId, dx, dy), with offsets
	 * measured from a centre point.
	 */
	private static short[][][][] layouts;
	/**
	 * Maps the decimal string of a packed layout id to int[][] rows of {id, left, top, width,
	 * height}.
	 */
	private static Hashtable spriteCache;
	/**
	 * Rectangles of the current screen's layout; the main menu render depends on setState(0)
	 * having filled this.
	 */
	private static int[][] panels;
	/**
	 * Same {id, left, top, width, height} shape as cached rows, spanning the whole 240x320 screen
	 * so drawAt centres on (120,160).
	 */
	private static int[] screenRect = { 0, 0, 0, 240, 320 };
	private static int prevState = -1;
	private static int state = -1;
	private static int[] cooldowns = new int[15];
	/**
	 * Cursor as {index, itemCount, orientation}; orientation 0 moves on keys 4/8, orientation 1 on
	 * keys 1/2.
	 */
	public static byte[] selector = new byte[3];
	/**
	 * The main menu stores selection+1 here; the loading state uses it as a one-update gate before
	 * starting the game.
	 */
	private static short subState;
	private static boolean noSaveShown = false;

	/**
	 * Counts updates down from 10 while the no-save notice is shown.
	 */
	private static int noSaveTimer = 0;
	private static int selectedIndex;
	private static int[] menuRect = { FontStrings.wideCharWidth << 1, 
			  FontStrings.fontHeight << 2, 
			  240 - ( FontStrings.wideCharWidth << 2), 
			  320 - ( FontStrings.fontHeight << 3 ) + 18 };
	private static int helpScroll;
	private static int scrollOffset;
	private static int aboutScroll = 0;
	/**
	 * Four values: x, y, width, height. setState(9) seeds helpScroll from the height at index 3.
	 */
	private static int[] defaultRect = { FontStrings.wideCharWidth << 1, 
			  FontStrings.fontHeight << 2, 
			  240 - ( FontStrings.wideCharWidth << 2), 
			  320 - ( FontStrings.fontHeight << 3 ) + 18 };
	private static int menuIndex;
	/**
	 * True while the pause menu waits for a yes/no on returning to the main menu.
	 */
	private static boolean confirmPending;
	/**
	 * Loaded on each entry to the main menu and used to draw leaderboard scores.
	 */
	private static Image digitImage;

	
	

	/**
	 * Each array in ud.bin is prefixed by a short count: sprites nest two levels, layouts four.
	 * Any exception is swallowed, and the state and cache setup after the try still runs.
	 */
	public static void loadData() {
		try {
			DataInputStream dis = Game.openResource("ud.bin");
			spriteTable = new short[dis.readShort()][];
			for (int i = 0; i < spriteTable.length; i++) {
				spriteTable[i] = new short[dis.readShort()];
				for (int j = 0; j < spriteTable[i].length; j++) {
					spriteTable[i][j] = dis.readShort();
				}
			}
			layouts = new short[dis.readShort()][][][];
			for (int i = 0; i < layouts.length; i++) {
				layouts[i] = new short[dis.readShort()][][];
				for (int j = 0; j < layouts[i].length; j++) {
					layouts[i][j] = new short[dis.readShort()][];
					for (int k = 0; k < layouts[i][j].length; k++) {
						layouts[i][j][k] = new short[dis.readShort()];
						for (int l = 0; l < layouts[i][j][k].length; l++) {
							layouts[i][j][k][l] = dis.readShort();
						}
					}
				}
			}
			dis.close();
		
			// Only the image count is read here; image bytes are decoded later by loadImageFile.
			dis = Game.openResource("ur.bin");
			images = new Image[dis.readShort()];
			dis.close();
		} catch (Exception e) {
		}
		state = -1;
		prevState = -1;
		for (int i = cooldowns.length - 1; i >= 0; i--) {
			cooldowns[i] = -1;
		}
		spriteCache = new Hashtable();
		Hashtable rectSprites = new Hashtable();
		// Collects sprites with a negative image id, keyed by the string of their index; these
		// mark positions and sizes rather than drawing anything.
		for (int i = 0; i < spriteTable.length; i++) {
			if (spriteTable[i][0] < 0) {
				rectSprites.put(String.valueOf(i), spriteTable[i]);
			}
		}
		// With no rectangle sprites the cache stays empty, so getSprites returns null for every
		// id.
		if (rectSprites.size() == 0) {
			return;
		}
		for (int i = 0; i < layouts.length; i++) {
			for (int j = 0; j < layouts[i].length; j++) {
				for (int k = 0; k < layouts[i][j].length; k++) {
					Vector rects = new Vector();
					int entryCount = layouts[i][j][k].length / 3;
					if (entryCount == 0) {
						entryCount = 1;
					}
					for (int l = 0; l < entryCount; l++) {
						String key = String.valueOf(layouts[i][j][k][l * 3]);
						if (!rectSprites.containsKey(key)) {
							continue;
						}
						short[] sprite = (short[]) rectSprites.get(key);
						short id = sprite[0];
						short w = sprite[4];
						short h = sprite[5];
						short x = layouts[i][j][k][l * 3 + 1];
						short y = layouts[i][j][k][l * 3 + 2];
						// Layout offsets are relative to the screen centre (120,160) and are
						// shifted by half the size to get a top-left corner. Example: width 100,
						// height 40 at (0,0) gives left 70, top 140.
						rects.addElement(new int[] { id,
								 x - ( w >> 1 ) + 120,
								 y - ( h >> 1 ) + 160,
								w, h });
					}
					if (rects.size() == 0) {
						continue;
					}
					int[][] rectArray = new int[rects.size()][5];
					for (int idx = 0; idx < rectArray.length; idx++) {
						rectArray[idx] = (int[]) rects.elementAt(idx);
					}
					// Key example: group 0, frame 3, part 0 packs to 768, which is what
					// getSprites(0x300) looks up.
					spriteCache.put(String.valueOf((i << 16 | j << 8 | k)), rectArray);
				}
			}
		}
	}

	/**
	 * The file layout is a leading short that is skipped, an image count, then per image an id, an
	 * int length and the bytes. Only ids listed in onlyIds are decoded (null means all). Errors
	 * are swallowed, and images decoded before a failure stay loaded.
	 */
	private static void loadImageFile(String file, int[] onlyIds) {
		try {
			DataInputStream dis = Game.openResource(file);
			dis.readShort();
			short imageCount = dis.readShort();
			for (int i = 0; i < imageCount; i++) {
				short imageId = dis.readShort();
				int dataLength =  dis.readInt() ;
				boolean wanted = false;
				if (onlyIds != null) {
					for (int j = 0; j < onlyIds.length; j++) {
						if (onlyIds[j] == imageId) {
							wanted = true;
							break;
						}
					}
				} else {
					wanted = true;
				}
				// Images already present are skipped past rather than decoded again, so repeated
				// calls cost only the file read.
				if (wanted && images[imageId] == null) {
					byte[] array = new byte[dataLength];
					dis.readFully(array);
					images[imageId] = Image.createImage(array, 0, array.length);
				} else {
					dis.skip(dataLength);
				}
			}
			dis.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Walks every triple in the chosen group (-1 means all groups) and collects ids of image
	 * sprites not yet loaded. It then makes one pass over ur.bin to load them. An id repeated in
	 * the list is harmless, since loadImageFile only tests membership and skips loaded images.
	 */
	public static void loadMissingImages(int layoutGroup, int n2, int n3) {
		Vector vector = new Vector();
		for (int i = 0; i < layouts.length; i++) {
			if (i == layoutGroup || layoutGroup == -1) {
				short[][][] array = layouts[i];
				for (int j = 0; j < array.length; j++) {
					short[][] array2 = array[j];
					for (int k = 0; k < array2.length; k++) {
						short[] array3 = array2[k];
						for (int l = 0; l < array3.length; l += 3) {
							short spriteId = array3[l];
							short imageId;
							if ((imageId = spriteTable[spriteId][0]) < 0) {
								continue;
							}
							if (images[imageId] == null) {
								vector.addElement(new int[] { imageId });
							}
						}
					}
				}
			}
		}
		int[] array4 = new int[vector.size()];
		for (int i = 0; i < array4.length; i++) {
			array4[i] = ((int[]) vector.elementAt(i))[0];
		}
		loadImageFile("ur.bin", array4);
	}

	/**
	 * Clears the image references used by the group's image sprites. An image shared with another
	 * group is dropped too, so it must be loaded again before that group draws.
	 */
	public static void unloadImages(int layoutGroup, int n2, int n3) {
		for (int i = 0; i < layouts.length; i++) {
			if (i == layoutGroup || layoutGroup == -1) {
				short[][][] array = layouts[i];
				for (int j = 0; j < array.length; j++) {
					short[][] array2 = array[j];
					for (int k = 0; k < array2.length; k++) {
						short[] array3 = array2[k];
						for (int l = 0; l < array3.length; l += 3) {
							short spriteId = array3[l];
							short imageId;
							if ((imageId = spriteTable[spriteId][0]) < 0) {
								continue;
							}
							if (images[imageId] != null) {
								images[imageId] = null;
							}						
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null for layouts that held no rectangle sprites.
	 */
	public static int[][] getSprites(int layoutId) {
		return (int[][]) spriteCache.get(String.valueOf(layoutId));
	}

	/**
	 * Unpacks the layout id into its three indices and walks the triples. Rectangle sprites are
	 * stepped over. Image sprites are drawn with their centre at (x+dx, y+dy) by subtracting half
	 * the source width and height; anchor 20 is TOP|LEFT in MIDP Graphics.
	 */
	public static void drawSprites(Graphics g, int layoutId, int x, int y) {
		short[] layoutData = layouts[layoutId >> 16 & 0xFF][layoutId >> 8 & 0xFF][layoutId & 0xFF];
		for (int i = layoutData.length, j = 0; j < i;) {
			short spriteId = layoutData[j++];
			short[] array;
			if ((array = spriteTable[spriteId])[0] < 0) {
				// Steps past this entry's dx and dy, which rectangle sprites do not use.
				++j;
				++j;
			} else {
				short flip = 0;
				if (array.length > 5) {
					flip = array[5];
				}
				short dx = layoutData[j++];
				short dy = layoutData[j++];
				Game.drawImage(g, images[array[0]], array[1], array[2],
						 array[3], array[4],
						x + dx - ( array[3] >> 1),
						y + dy - ( array[4] >> 1),
						 20, flip);
			}
		}
	}

	/**
	 * Passes the centre of the rectangle as the draw point, e.g. screenRect gives (0+120, 0+160).
	 */
	private static void drawCentered(Graphics g, int spriteID, int[] dimensions) {
		drawSprites(g, spriteID, dimensions[1] + ( dimensions[3] >> 1),
				dimensions[2] + ( dimensions[4] >> 1));
	}

	public static void drawAt(Graphics g, int spriteID) {
		drawCentered(g, spriteID, screenRect);
	}



	
	/**
	 * Breaks text at '&', at '$' and where the running width would pass the box width. A '$' also
	 * switches to the highlight colour for the lines that follow it. Lines are 15 px apart and
	 * clipped to the box. The returned height lets callers decide whether scrolling is needed.
	 */
	public static int drawWrappedText(Graphics g, String text, int scrollOffset, int[] bounds, int align) {
		int left = bounds[1];
		int top = bounds[2];
		int boxW = bounds[3];
		int boxH = bounds[4];
		int x = left;
		int y = top;
		int bottom = 0;
		int lineStart = 0;
		int x2 = 0;

		String line = null;
		boolean highlightLine = false;

		int savedColor = g.getColor();
		int highlightColor = 3353554; // color used for lines after a '$' marker

		// iterate through characters
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The width grows with every character, markers included, and is reset at each break.
			x2 += Paginator.charWidth(c);

			// line break
			if (c == '&') {
				line = text.substring(lineStart, i);
				lineStart = i + 1;
				x2 = 0;
			}
			// color switch marker
			else if (c == '$') {
				highlightLine = true;
				line = text.substring(lineStart, i);
				lineStart = i + 1;
				x2 = 0;
			}
			// line exceeds box width — force wrap
			else if (x2 > boxW) {
				// Steps back so the character that overflowed starts the next line; the loop's i++
				// revisits it. With boxW 100 and 12 px characters, eight fit (96) and the ninth
				// (108) begins a new line.
				i--;
				line = text.substring(lineStart, i + 1);
				x2 = 0;
				lineStart = i + 1;
			}
			// last character of text
			else if (i == text.length() - 1) {
				line = text.substring(lineStart, i + 1);
				x2 = 0;
			}

			// render line when we have one
			if (line != null) {
				g.setClip(left, top, boxW, boxH);

				switch (align) {
				// 17 is HCENTER|TOP; x moves to the box centre and then falls through to the same
				// draw call. Other align values draw nothing but still advance y.
				case 17: // centered (falls through to draw)
					x = left + boxW / 2;
				case 20: // top-left
					Paginator.drawString(g, line, x, y + scrollOffset, align, savedColor);
					break;
				}

				y += 15;
				bottom = y;
				line = null;
				// The colour change takes effect after the line before the '$' has been drawn, so
				// only later lines use the highlight.
				if (highlightLine) {
					savedColor = highlightColor;
				}
				g.setClip(0, 0, 240, 320);
			}
		}
		// For example, three lines give 45.
		return bottom - top;
	}

	private static void setCursor(int numItems, int direction) {
		selector[1] = (byte) numItems;
		selector[2] = (byte) direction;
	}


	/**
	 * Wraps at both ends. With 8 items, moving back from 0 gives 7 and moving forward from 7 gives
	 * 0.
	 */
	private static int moveCursor(byte[] cursor) {
		if (cursor[2] == 0 && KeyInput.wasJustPressed(4)
				|| cursor[2] == 1 && KeyInput.wasJustPressed(1)) {
			// previous item, wrapping to the last
			cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1)
					: cursor[0];
		}
		if (cursor[2] == 0 && KeyInput.wasJustPressed(8)
				|| cursor[2] == 1 && KeyInput.wasJustPressed(2)) {
			// next item, wrapping to the first
			cursor[0] = ++cursor[0] > cursor[1] - 1 ? 0 : cursor[0];
		}

		return cursor[0];
	}


	public static void update() {
		switch (state) {
		case 0: { // main menu
			// The main menu reads the cursor every update, before any confirm key is checked.
			subState = (short) ((selectedIndex = moveCursor(selector)) + 1);
			if (KeyInput.wasJustPressed(16384 | 4096 | 128)) {
				switch (selectedIndex) {
				case 0: { // new game
					Game.loadSave();

					// An existing save leads first to the delete-save prompt (state 11); otherwise
					// state 9 starts a fresh game.
					if (Game.savedLevel > 0) {
						setState(11);
						break;
					}
					setState(9);
				}
					break;
				case 1: { // resume game
					Game.loadSave();
					if (Game.savedLevel <= 0) {
						// Shows the notice for 10 updates and skips this update's countdown;
						// pressing again while it is up hides it.
						noSaveShown = !noSaveShown;
						noSaveTimer = 10;
						return;
					}
					prevState = state;
					Game.startGame(Game.savedLevel);
				}
					break;
				case 2: { // more games
					LogoCanvas.launchMoreGames(true);
				}
					break;
				case 3: { // settings
					prevState = state;
					setState(5);
				}
					break;
				case 4: { // help
					prevState = state;
					setState(4);
				}
					break;
				case 5: { // about
					prevState = state;
					setState(3);
				}
					break;
				case 6: { // leaderboard
					prevState = state;
					setState(6);
				}
					break;
				case 7: { // exit game
					prevState = state;
					setState(7);
				}
					break;
				}
			}
			// The timer passes below zero on the eleventh update after it was set, which hides the
			// notice.
			if (noSaveShown && --noSaveTimer < 0) {
				noSaveShown = !noSaveShown;
			}
		}
			return;
		
		case 11: { // delete save prompt
			if (KeyInput.wasJustPressed(16384 | 4096 | 128)) {
				// Confirming overwrites the save with level 0, 5 lives and score 0 and persists it
				// before starting.
				Game.savedLevel = 0;
				Game.savedLives = 5;
				Game.savedScore = 0;
				Game.saveProgress();
				setState(9);
				return;
			}
			if (KeyInput.wasJustPressed(32768 | 8192)) {
				setState(0);
			}
		}
			break;
		// The first update only sets the gate and returns, so render can draw the loading screen
		// once before the game starts on the next update.
		case 10: {
			if (subState != 1) {
				subState = 1;
				return;
			}
			prevState = state;
			Game.savedLevel = 0;
			Game.startGame(0);
		}
		return;

		case 9: {
			prevState = state;
			Game.savedLevel = 0;
			Game.startGame(0);
		}
			return;
		
		case 6: { // leaderboard
			// Grows by 10 each update until it passes 240; from 0 it stops at 250 after 25
			// updates.
			if (scrollOffset <= 240) {
				scrollOffset += 10;
			}
			if (!KeyInput.wasJustPressed(32768 | 8192)) {
				break;
			}
			setState(0);
		}
			return;


		case 3: { // about
			if (!KeyInput.wasJustPressed(32768 | 8192)) {
				break;
			}
			setState(0);
		}
			return;
		case 4: { // help
			if (scrollOffset <= 240) {
				scrollOffset += 10;
			}
			if (!KeyInput.wasJustPressed(32768 | 8192)) {
				break;
			}
			// Help returns to the main menu when entered from it, otherwise to the pause menu.
			setState(prevState == 0 ? 0 : 8);
		}
			return;

		case 8: { // pause menu
			// In confirmation mode a confirm key hands control back through Game.setGameState(2),
			// and a back key only cancels.
			if (confirmPending) {
				if (!KeyInput.wasJustPressed(16384 | 4096 | 128)) {
					if (!KeyInput.wasJustPressed(32768 | 8192)) {
						return;
					}
					confirmPending = false;
					return;
				}
				confirmPending = false;
				Game.setGameState(2);
				return;
			}
			menuIndex = moveCursor(selector);
			if (!KeyInput.wasJustPressed(16384 | 4096 | 128)) {
				return;
			}
			switch (menuIndex) {
			case 0: { // resume
				// Clearing the state makes update and render do nothing for this screen while the
				// game resumes.
				reset();
				Game.setGameState(4);
			}
				return;
			case 1: { // help
				setState(4);
			}
				return;
			case 2: { // return to menu
				confirmPending = true;
			}
				return;
			}
		}
			return;
		
		case 5: { // settings
			// Left or right toggles sound. Key 4096 keeps the change through Game.confirmSettings
			// and key 8192 discards it through Game.cancelSettings.
			if (KeyInput.wasJustPressed(4)
					|| KeyInput.wasJustPressed(8)) {
				Game.soundOn = !Game.soundOn;
			}
			if (KeyInput.wasJustPressed(4096)) {
				Game.confirmSettings();
				setState(0);
			} else if (KeyInput.wasJustPressed(8192)) {
				Game.cancelSettings();
				setState(0);
			}
			if (scrollOffset <= 240) {
				scrollOffset += 10;
			}
		}
			return;

		case 7: { // exit
			// Once the more-games page is up, 4096 opens it and 8192 quits. KeyInput.reset
			// consumes the press so the next screen does not see it.
			if (Game.showMoreGames) {
				if (KeyInput.wasJustPressed(4096)) {
					KeyInput.reset();
					LogoCanvas.launchMoreGames(true);
				} else if (KeyInput.wasJustPressed(8192)) {
					KeyInput.reset();
					Game.quit();
				}
				return;
			}
			if (KeyInput.wasJustPressed(16384 | 4096 | 128)) {
				KeyInput.reset();
				Game.showMoreGames = true;
				return;
			}
			if (!KeyInput.wasJustPressed(32768 | 8192)) {
				return;
			}
			KeyInput.reset();
			setState(0);
			return;
		}

		default:
			break;
		}
	}

	public static void render(Graphics g) {
		switch (state) {
		case 0: { // main menu
			if (state == 0) {
				Graphics graphics2 = g;
				drawAt(g, 0);
				// Highlight layout 256+index is group 0, frame 1, part index, centred on the first
				// rectangle of the menu layout.
				drawCentered(
						graphics2,
						 256 + selectedIndex,
						panels[ 0 ]);


				
				Util.drawOutlinedString(graphics2, "确定", 1, 320 - 2, 36, 16579514, 6369797);
				if (noSaveShown) {
					// Layout 0x10000 is group 1, frame 0, part 0, drawn full-screen behind the
					// notice text.
					drawAt(graphics2, 0x10000);
					Paginator.drawString(graphics2, "没有存档!", 120, 150, 0x11, 16360448);
				}
			}
		}
			break;
		case 3: { // about
			if (state == 3) {
				Graphics graphics3 = g;
				panels = getSprites(0x300);
				graphics3.setColor(16575624);
				graphics3.fillRect(panels[0][1],panels[0][2],panels[0][3],panels[0][4]);
				Paginator.drawString(graphics3, "关于", panels[1][1] + panels[1][3] / 2, panels[1][2] + 5, 24, 5314065);
				drawAt(graphics3, 0x300);
				graphics3.setColor(5314065);
				int txtH;
				// Scrolls only when the text is taller than the box, moving up 2 px per frame.
				// Once the offset drops below -(txtH+22), it jumps to the box height so the text
				// re-enters from the bottom; with txtH 300 that happens below -322.
				if ((txtH = drawWrappedText(
						graphics3,
						"开发商：示例游戏工作室&客服电话：4000000000&客服邮箱：support@studio.example&&示例游戏工作室为<<噬魂者>>游戏软件著作权人，在中国大陆从事本游戏的商业运营，同时负责处理本游戏运营的相关服务和技术支持。",
						aboutScroll, panels[2], 20)) > panels[2][4]
						&& (aboutScroll -= 2) < -txtH - 10 - 12) {
					aboutScroll = panels[2][4];
				}
				Paginator.drawString(graphics3, "返回", panels[3][1] + panels[3][3],
						panels[3][2] + panels[3][4], 40, 5314065);
			}
		}
			break;
		case 6: { // leaderboard
			if (state == 6) {
				Graphics graphics4 = g;
				Game.drawBackground(g, 0);
				Util.drawOutlinedString(graphics4, "排行榜", 120, 10, 0x11, 16579514, 6369797);
				
				byte rowCount = Game.rankPager.getItemsOnPage();
				// One row per item on the current page, 20 px apart from y=70, showing rank, name
				// and score.
				for (int index = 0; index < rowCount; index++) {	
					graphics4.setColor(0xffffff);
					Util.drawOutlinedString(graphics4, ""+(index+1)+" ", 50, 70+index*20, 0, 16579514, 6369797);
					Game.drawRankName(graphics4, Game.rankings[index][1], new int[] { 0, 80, 70+index*20, 55, 12 }, 0);
					Util.drawNumber(graphics4, digitImage, Game.rankings[index][2],new int[] { 0,120, 70+index*20, 55, 12 }, 4, 7);

				}
				Paginator.drawString(graphics4, FontStrings.softKeyLabels[1], 240 - 2,
						320 - 1, 40, 0xFFFFFF);
				graphics4.setClip(0, 0, 240, 320);
			}
		}
			break;
		case 7: { // exit
			if (state == 7) {
				Graphics graphics5 = g;
				if (Game.showMoreGames) {
					LogoCanvas.paintMoreGame(graphics5, 240, 320);
					return;
				}
				Game.drawBackground(g, 0);
				Paginator.drawString(graphics5, "确定退出游戏吗？", 120, 160, 0x11, 16575624);
				Paginator.drawString(graphics5, FontStrings.softKeyLabels[0], 0,
						320, 36, 16575624);
				Paginator.drawString(graphics5, FontStrings.softKeyLabels[1],
						240, 320, 40, 16575624);
			}
		}
			break;
		
		case 8: { // pause menu
			if (state == 8) {
				drawPauseMenu(g);
			}
		}
			return;
		case 9: { // game start
			if (state == 9) {
				return;
			}
		}
			break;
		case 10: { // loading
			if (state == 10) {
				Graphics graphics8 = g;
				ImageBank[] array5 = SpriteSet.getBanks();
				SpriteSet.setBanks(array5);
				Game.drawLoading(graphics8);
			}
		}
			break;
		case 5: { // settings
			if (state == 5) {
				Graphics graphics6 = g;
				Game.drawBackground(g, 0);
				panels = getSprites(0x200);
				drawAt(graphics6, 512);
				// Each sound setting draws a different pair of sprites into the two panels to show
				// which option is active.
				if (Game.soundOn) {
					drawCentered(graphics6, 513, panels[0]);
					drawCentered(graphics6, 516, panels[1]);
				} else {
					drawCentered(graphics6, 515, panels[0]);
					drawCentered(graphics6, 514, panels[1]);
				}
				Util.drawOutlinedString(graphics6, "确定", 1, 320 - 2, 36, 16579514, 6369797);
				Util.drawOutlinedString(graphics6, "返回", 240 - 1, 320 - 2, 40, 16579514, 6369797);
			}
		}
			break;

		
		case 4: { // help
			if (state == 4) {
				Graphics graphics7 = g;
				Game.drawBackground(g, 0);
				panels = getSprites(0x300);
				graphics7.setColor(16575624);
				graphics7.fillRect(panels[0][1],panels[0][2],panels[0][3],panels[0][4]);
				Paginator.drawString(graphics7, "帮助", panels[1][1] + panels[1][3] / 2, panels[1][2] + 5, 24, 5314065);
				drawAt(graphics7, 0x300);
				graphics7.setColor(5314065);
				int txtH;
				if ((txtH = drawWrappedText(
						graphics7,
						"菜单操作：&方向键:&移动选项&左软键:&确定&右软键:&返回&&游戏操作：&方向键或(2,4,6,8键):&控制主角移动&连续按2下方向键或(连续按2下2,4,6,8键):&可增加主角移动速度&中间键或(5键):&攻击和对话&&左软键：&调出菜单。&游戏中得到的物品：&可以加生命值，或分数。",
						helpScroll, panels[2], 20)) > panels[2][4]
						&& (helpScroll -= 2) < -txtH - 10 - 12) {
					helpScroll = panels[2][4];
				}
				Paginator.drawString(graphics7, "返回", panels[3][1] + panels[3][3],
						panels[3][2] + panels[3][4], 40, 5314065);
			}
		}
			break;
	
		case 11: {
			if (state == 11) {
				Graphics graphics9 = g;
				Game.drawBackground(g, 0);
				Paginator.drawString(graphics9, "是否删除存档？", 120, 150,
						0x11, 16360448);
				Util.drawOutlinedString(graphics9, "确定", 1, 320 - 2, 36, 16579514, 6369797);
				Util.drawOutlinedString(graphics9, "返回", 240 - 1, 320 - 2, 40, 16579514, 6369797);
				g.setClip(0, 0, 240, 320);
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Records the previous state and clears the about scroll when leaving the about screen. It
	 * then runs the target's setup. Most targets reset KeyInput so the key that caused the switch
	 * is not read again by the new screen.
	 */
	public static void setState(int s) {
		prevState = state;
		state = s;
		switch (prevState) {
		case 3: { // about
			aboutScroll = 0;
		}
			break;
		default:
			break;
		}
		switch (s) {
		case 0: { // main menu
			KeyInput.reset();
			digitImage = Util.loadImage("shizi");
			Game.fontImage = Util.loadImage("font");
			 setCursor(  FontStrings.mainMenuItems.length,
					 
					0);
			panels = getSprites(0x0000);
		}
			return;
		
		case 6: { // leaderboard
			KeyInput.reset();
			Game.loadRankings();
			// Rankings are paged ten per page.
			Game.rankPager = new Paginator(Game.rankings.length, 10);
			scrollOffset = 0;
		}
			return;
		
		case 3: { // about
			KeyInput.reset();
			aboutScroll = 0;
		}
			return;
		case 4: { // help
			KeyInput.reset();
			helpScroll = menuRect[3];
			scrollOffset = 0;
			// Help text starts 10 px below the top of its box.
			helpScroll = 10;
		}
			return;
		case 5: { // settings
			KeyInput.reset();
		}
			return;
		case 7: { // exit
			KeyInput.reset();
		}
			return;

		case 8: { // pause menu
			KeyInput.reset();
			// When Game.gameState is 7, the pause cursor setup is skipped.
			if (Game.gameState == 7) {
				return;
			}
			 setCursor(  FontStrings.pauseMenuItems.length,
					 
					 1);
		}
			return;
			
		case 9: { // game start
			KeyInput.reset();
			helpScroll = defaultRect[3];
			scrollOffset = 0;
		}
			return;
		case 10: { // loading
			Game.startLoading(1, 2000);
			// Clearing subState makes the loading state wait one update before starting the game.
			subState = 0;
		}
		}
	}


	/**
	 * A state of -1 falls to the default branch in both update and render.
	 */
	public static void reset() {
		state = -1;
		prevState = -1;
	}


	/**
	 * Draws an overlay chosen by Game.frameStyle: styles 0 and 1 draw layout 65792 (group 1, frame
	 * 1), style 3 draws 65536 (group 1, frame 0), and other styles draw nothing. The caller's
	 * colour is restored afterwards.
	 */
	public static final void drawFrame(Graphics g, int n) {
		int n2 = g.getColor();
		getFrames(n);
		try {
			switch (Game.frameStyle ) {
			case 0:
			case 1:
				drawAt(g, (65536 | 256));
				break;
			case 3:
				drawAt(g, 65536);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		g.setColor(n2);
	}

	/**
	 * Maps the listed ids to cached rectangles. 327682 (group 5, frame 0, part 2) returns the
	 * rectangles of 65792, and any other id returns null.
	 */
	public static final int[][] getFrames(int n) {
		switch (n) {

	case 65536: {
 		return getSprites(65536);
 	}
	case 65792: {
 		return getSprites(65792);
 	}
	case 65793: {
 		return getSprites(65793);
 	}
	case 327682: {
 		return getSprites(65792);
 	}
		default:
			break;
		}
		return null;
	}


	private static final void drawPauseMenu(Graphics g) {
		Graphics graphics10 = g;
		Game.drawBackground(g, 0);
	
		if (confirmPending) {
			Game.drawBackground(g, 0);
			g.setColor(0xffffff);
			Paginator.drawString(graphics10, "是否返回主菜单？", 120, 150, 0x11,
					16777215);
			Paginator.drawString(graphics10, FontStrings.softKeyLabels[0], 1,
					320 - 1, 36, 0xFFFFFF);
			Paginator.drawString(graphics10, FontStrings.softKeyLabels[1], 240 - 1,
					320 - 1, 40, 16777215);
			return;

		}
		// Items are stacked and centred vertically. With 3 items and a 20 px font the top is
		// (320-60)/2 = 130, so items sit at 130, 150 and 170; the selected one is drawn in the
		// brighter colour.
		for (int i = 0; i < FontStrings.pauseMenuItems.length; i++) {
			Util.drawOutlinedString(graphics10, FontStrings.pauseMenuItems[i], 120, (320 - FontStrings.pauseMenuItems.length * FontStrings.fontHeight) / 2
			+ i * FontStrings.fontHeight, 0x11, menuIndex == i ? 16579514 : 10987431, 6369797 );
		}
		Paginator.drawString(graphics10, FontStrings.softKeyLabels[0], 1, 320 - 1,
				36, 0xFFFFFF);
		g.setClip(0, 0, 240, 320);
	
	}
}
