/*
 * Shows a start-up splash on a full-screen MIDP canvas and then hands the display back to the
 * caller's screen. The constructor reads application properties, loads images, prepares an audio
 * player, makes the canvas current and starts a thread running run(). run() steps through three
 * phases: a timed logo splash, an optional sound prompt, and a scripted logo animation. The phases
 * are driven by static flags that keyPressed(), paint() and hideNotify() also change. paint()
 * reads the same flags and frameIndex to choose what to draw, and the thread's finally block
 * restores returnDisplayable and frees resources.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class LogoCanvas extends Canvas implements Runnable {

	// 控制
	private MIDlet midlet;
	private Displayable returnDisplayable;
	/**
	 * Static phase flags shared by every instance; splashActive stays false once a splash has
	 * finished, so a later instance skips straight past it.
	 */
	static boolean soundOn = false; private static boolean logoPlaying = false, splashActive = true, askingSound, largeScreen;
	private int soundType = 0;
	private static Player player;

	// 资源
	private static int screenWidth, screenHeight;
	private Image bgImage, logoSmall, logos[], gameLogo, soundAskImage, starImage, logo51, logo52;
	private static Image moreGameImage;

	// 布局
	private int starsX, starsY, starGap, starCount, animOffsetY, animOffsetZ;
	private static boolean showStars = true;

	// 播放
	private static boolean paused = false, animationStarted = false;
	private volatile Thread thread;
	private long lastFrameTime = 0;
	private static int frameDelay = 40;
	private static long mediaPosition = 0;
	private static int frameIndex = 0;

	// 帧定义
	private int[] logoX = { 35, 88, 140 };
	/**
	 * Vertical offsets that frameScript adds to the base y of 100 + animOffsetY.
	 */
	private int[] frameOffsets = { 16, 14, 5, 1, -3, -2, 2 };
	/**
	 * With image index 5, the paired value picks what paint() draws: frameCodes[0] draws logo51,
	 * [1] draws logos[5], [2] draws logo52, and [3] matches no branch, so nothing is drawn.
	 */
	private int[] frameCodes = { 0x12, 0xF, -2, 0 };

	// 每行：三组(图片索引, 偏移)，第7项为该帧延时(ms)
	private int[][] frameScript = {
			{ 2, frameOffsets[6], 0, frameOffsets[6], 1, frameOffsets[6], 500 },
			{ 2, frameOffsets[2], 0, frameOffsets[2], 1, frameOffsets[2], frameDelay },
			{ 2, frameOffsets[1], 0, frameOffsets[1], 1, frameOffsets[1], frameDelay },
			{ 2, frameOffsets[0], 0, frameOffsets[0], 1, frameOffsets[0], frameDelay, 2 },

			{ -1, frameCodes[0], -1, frameCodes[0], -1, frameCodes[0], frameDelay },
			{ -1, frameCodes[0], 5, frameCodes[0], -1, frameCodes[0], frameDelay },
			{ -1, frameCodes[0], 5, frameCodes[1], -1, frameCodes[0], frameDelay },
			{ -1, frameCodes[0], 5, frameCodes[2], -1, frameCodes[0], frameDelay },
			{ -1, frameCodes[0], 5, frameCodes[3], -1, frameCodes[0], frameDelay },

			{ -1, frameCodes[0], 5, frameCodes[0], -1, frameCodes[0], frameDelay },
			{ -1, frameCodes[0], 5, frameCodes[1], 5, frameCodes[0], frameDelay, 1 },
			{ -1, frameCodes[0], 5, frameCodes[2], 5, frameCodes[1], frameDelay },
			{ 5, frameCodes[0], 5, frameCodes[3], 5, frameCodes[2], frameDelay },
			{ 5, frameCodes[1], 5, frameCodes[0], 5, frameCodes[3], frameDelay },

			{ 5, frameCodes[2], 5, frameCodes[1], 5, frameCodes[0], frameDelay },
			{ 5, frameCodes[3], 5, frameCodes[2], 5, frameCodes[1], frameDelay },
			{ 5, frameCodes[0], 5, frameCodes[3], 5, frameCodes[2], frameDelay },
			{ 5, frameCodes[1], 5, frameCodes[0], 5, frameCodes[3], frameDelay },

			{ 5, frameCodes[2], 2, frameOffsets[0], 5, frameCodes[0], frameDelay },
			{ 5, frameCodes[3], 2, frameOffsets[1], 5, frameCodes[1], frameDelay },
			{ 5, frameCodes[0], 2, frameOffsets[2], 5, frameCodes[2], frameDelay },
			{ 5, frameCodes[1], 2, frameOffsets[3], 5, frameCodes[3], frameDelay },
			{ 5, frameCodes[2], 2, frameOffsets[4], 5, frameCodes[0], frameDelay },
			{ 5, frameCodes[3], 2, frameOffsets[5], 5, frameCodes[1], frameDelay },

			{ 3, frameOffsets[0], 2, frameOffsets[6], 5, frameCodes[2], frameDelay },
			{ 3, frameOffsets[1], 2, frameOffsets[6], 5, frameCodes[3], frameDelay },
			{ 3, frameOffsets[2], 2, frameOffsets[6], 5, frameCodes[0], frameDelay },
			{ 3, frameOffsets[3], 2, frameOffsets[6], 5, frameCodes[1], frameDelay },
			{ 3, frameOffsets[4], 2, frameOffsets[6], 5, frameCodes[2], frameDelay },
			{ 3, frameOffsets[5], 2, frameOffsets[6], 5, frameCodes[3], frameDelay },

			{ 4, frameOffsets[0], 2, frameOffsets[6], 3, frameOffsets[6], frameDelay },
			{ 4, frameOffsets[1], 2, frameOffsets[6], 3, frameOffsets[6], frameDelay },
			{ 4, frameOffsets[2], 2, frameOffsets[6], 3, frameOffsets[6], frameDelay },
			{ 4, frameOffsets[6], 2, frameOffsets[6], 3, frameOffsets[6], 1000 }
	};

	/**
	 * Parses the star and sound properties, loads images, and starts the player thread last, after
	 * the canvas is current.
	 */
	public LogoCanvas(MIDlet midlet, Displayable returnDisplayable, int screenW, int screenH, boolean soundAsk) {
		GameState.displaySwitching = true;
		setFullScreenMode(true);

		this.midlet = midlet;
		this.returnDisplayable = returnDisplayable;
		this.askingSound = soundAsk;

		// 读取star属性
		String starAttr = midlet.getAppProperty("gplus-star");
		if (starAttr != null) {
			starCount = Integer.parseInt(starAttr.trim());
		}
		else {
			starCount = 0;
		}

		// A zero or missing star count turns the rating row off; the field is static and never set
		// back to true.
		if (starCount == 0) {
			showStars = false;
		}
		String soundSAttr = midlet.getAppProperty("gplus-sound");
		if (soundSAttr != null) {
			soundType = Integer.parseInt(soundSAttr.trim());
		}

		// The size is fixed at 240x320, so largeScreen is true here and loadImages() uses its
		// 304/320 layout.
		screenWidth = 240;
		screenHeight = 320;
		largeScreen = screenHeight > 203;

		loadImages();

		// The player is only realized and prefetched here; startPlayer() starts it at the first
		// animation frame. Any exception is swallowed, so the animation can still run with no
		// sound.
		if (this.askingSound && largeScreen) {// 创建播放器，只创建不播放
			try {
				switch (soundType) {
				case 0:
					player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gplus/sound1.mid"), "audio/midi");
					break;
				case 1:
					player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gplus/sound1.wav"), "audio/x-wav");
					break;
				case 2:
					player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gplus/sound1.mp3"), "audio/mpeg");
					break;
				default:
					break;
				}
				player.realize();
				player.prefetch();
			}
			catch (Exception ex) {
			}
		}

		// 设置该Canvas为当前屏幕
		Display.getDisplay(this.midlet).setCurrent(this);

		thread = new Thread(this);
		thread.start();
	}

	protected final void pointerReleased(int x, int y) {
		KeyInput.reset();
	}

	/**
	 * While paused, the listed keys resume playback and unpause. While the prompt is up, the first
	 * key group sets soundOn to largeScreen and the second to its inverse. Both groups end run()'s
	 * prompt loop by clearing askingSound and setting logoPlaying.
	 */
	public final void keyPressed(int keyCode) {
		if (paused) {
			if ((keyCode == -5) || (keyCode == -20) || (keyCode == 20) || (keyCode == 53)) {
				startPlayer();
				paused = false;
			}
		}
		else if (askingSound) {
			if ((keyCode == -6) || (keyCode == -5) || (keyCode == -21) || (keyCode == 53) || (keyCode == 21)) {
				soundOn = largeScreen;
				logoPlaying = true;
				askingSound = false;
				KeyInput.reset();
			}
			else if ((keyCode == -7) || (keyCode == -22) || (keyCode == 22)) {
				soundOn = !largeScreen;
				logoPlaying = true;
				askingSound = false;
				KeyInput.reset();
			}
		}
	}

	/**
	 * A second hide while already paused returns early so the stored media position is kept.
	 * showNotify() does nothing, so the canvas stays paused until a resume key is pressed.
	 */
	public final void hideNotify() {
		if (paused) {
			return;
		}

		// 记录播放位置并停止播放器
		if (soundOn && largeScreen) {
			try {
				if (player != null) {
					if (mediaPosition > 0) {
						mediaPosition = 0;
					}
					mediaPosition = player.getMediaTime();
					player.stop();
				}
			}
			catch (Exception ex) {
			}
		}
		paused = true;
	}

	public final void showNotify() {
	}

	public final void paint(Graphics g) {
		if (paused) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			// Proportional, bold, medium-size font.
			g.setFont(Font.getFont(32, 1, 0));
			g.drawString("按5键或中间键继续", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			return;
		}

		if (splashActive || askingSound) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Shift binds looser than minus, so x is (screenWidth - width) / 2 and y is
			// (screenHeight/2 - height) / 2. For a 40-pixel-high logo this gives (160 - 40) >> 1 =
			// 60.
			g.drawImage(gameLogo, screenWidth - gameLogo.getWidth() >> 1, screenHeight / 2 - gameLogo.getHeight() >> 1, 20);
			if (showStars) {
				g.drawImage(largeScreen ? logos[2] : logoSmall, starsX, starsY, 20);
				// starImage holds two star halves side by side. Each star clips to one half-width
				// cell and shifts the image left by a half width when i >= starCount. With
				// starCount 3, stars 0 to 2 show the first half and stars 3 and 4 show the second.
				int starY = starsY + ((largeScreen ? logos[2].getHeight() : logoSmall.getHeight()) - starImage.getHeight() >> 1);
				for (int i = 0; i < 5; i++) {
					int starX = starsX + (largeScreen ? logos[2].getWidth() : logoSmall.getWidth()) + starGap + i * (starGap + (starImage.getWidth() >> 1));
					int offset = (i >= starCount) ? (starImage.getWidth() >> 1) : 0;
					g.setClip(starX, starY, starImage.getWidth() >> 1, starImage.getHeight());
					g.drawImage(starImage, starX - offset, starY, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			else {
				g.drawImage(largeScreen ? logos[2] : logoSmall, screenWidth / 2, starsY, 17);
			}
			if (askingSound) {
				g.drawImage(soundAskImage, 0, screenHeight - soundAskImage.getHeight(), 20);
			}
			else {
				// Setting logoPlaying during the splash makes run() enter the animation loop
				// straight after the splash when no prompt is shown.
				logoPlaying = true;
			}
		}
		else if (logoPlaying) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (largeScreen) {
				g.drawImage(bgImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				for (int i = 0; i < 3; i++) {
					// Each frameScript row holds three (image index, offset) pairs read at i<<1
					// and (i<<1)+1. An index of -1 leaves that slot empty. Indices 3 and 4 are
					// pinned to the left and right columns whatever slot they sit in.
					if (frameScript[frameIndex][i << 1] != -1) {
						int currentX = logoX[i];
						if (frameScript[frameIndex][i << 1] == 3) {
							currentX = logoX[0];
						}
						else if (frameScript[frameIndex][i << 1] == 4) {
							currentX = logoX[2];
						}
						if (frameScript[frameIndex][i << 1] == 5) {
							// Moves logo51 and logo52 one pixel left in the second and third
							// slots.
							int soundX[] = { 0, -1, -1 };
							if (frameScript[frameIndex][(i << 1) + 1] == frameCodes[0]) {
								g.drawImage(logo51, currentX + soundX[i], 73 + animOffsetZ, 17);
							}
							else if (frameScript[frameIndex][(i << 1) + 1] == frameCodes[1]) {
								g.drawImage(logos[frameScript[frameIndex][i << 1]], currentX, 100 + animOffsetY, 3);
							}
							else if (frameScript[frameIndex][(i << 1) + 1] == frameCodes[2]) {
								g.drawImage(logo52, currentX + soundX[i], 72 + animOffsetZ, 17);
							}
						}
						else {
							g.drawImage(logos[frameScript[frameIndex][i << 1]], currentX, 100 + animOffsetY + frameScript[frameIndex][(i << 1) + 1], 3);
						}
					}
				}
			}
			else {
				// Small screens show one whole logo image per frame, centred.
				g.drawImage(logos[frameIndex], screenWidth - logos[frameIndex].getWidth() >> 1, screenHeight - logos[frameIndex].getHeight() >> 1, 20);
			}
		}
		else {
			g.setColor(0x000000);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
	}

	private synchronized void stopThread() {
		if (thread != null) {
			thread = null;
		}
	}

	/**
	 * serviceRepaints() inside repaintScreen() blocks until paint() has run, so flags that paint()
	 * sets are visible to the next loop test. The finally block runs on normal end and on any
	 * exception, and only switches screens and frees resources when returnDisplayable is non-null.
	 */
	public final void run() {
		try {
			int count = 0;
			// Only unpaused 500 ms ticks count, so the splash lasts three visible ticks, about 1.5
			// s: count goes 1, 2, then 3, which ends the loop.
			while (splashActive) {
				repaintScreen(-1);
				Thread.sleep(500);
				if (!paused) {
					count++;
				}
				splashActive = count < 3;
			}

			while (askingSound) {
				repaintScreen(-1);
				Thread.sleep(200);
			}

			while (logoPlaying) {
				if (!animationStarted) {
					animationStarted = true;
				}
				if (largeScreen) {
					// startPlayer() is called on every pass while frameIndex is 0, including
					// passes that repeat while paused.
					if (frameIndex == 0) {
						startPlayer();
					}
					repaintScreen(-1);
					java.lang.Thread.sleep(frameScript[frameIndex][6]);

					if (!paused) {
						frameIndex++;
					}
					long currentTime;
					// After the row's own delay, this sleeps out any remainder so ticks are at
					// least frameDelay apart. For example, if 25 ms have passed since the last
					// tick, it sleeps 15 more.
					if ((lastFrameTime != 0) && ((currentTime = System.currentTimeMillis() - lastFrameTime) < frameDelay)) {
						java.lang.Thread.sleep(frameDelay - currentTime);
					}
					lastFrameTime = System.currentTimeMillis();
					if (frameIndex >= frameScript.length) {
						logoPlaying = false;
					}
				}
				else {
					repaintScreen(-1);
					java.lang.Thread.sleep(1000);

					if (!paused) {
						frameIndex++;
					}
					if (frameIndex >= logos.length) {
						logoPlaying = false;
					}
				}
			}
		}
		catch (Exception ex) {
		}
		finally {
			stopThread();
			GameState.logoActive = false;
			if (returnDisplayable != null) {
				GameState.displaySwitching = true;
				Display.getDisplay(midlet).setCurrent(returnDisplayable);
				GameState.displaySwitching = false;
				releaseResources();
			}
		}
	}

	/**
	 * Depends on largeScreen already being set, since that picks six or three logo images. The
	 * first failing load skips every later load and leaves those fields null.
	 */
	private void loadImages() {
		try {
			starImage = Image.createImage("/gplus/star.png");
			gameLogo = Image.createImage("/gplus/gameLogo.png");

			if (!GameState.soundAskDisabled) {
				soundAskImage = Image.createImage("/gplus/soundAsk.png");
			}

			logos = new Image[largeScreen ? 6 : 3];
			for (int i = 0; i < logos.length; i++) {
				logos[i] = Image.createImage("/gplus/logo" + i + ".png");
			}

			if (largeScreen) {
				bgImage = Image.createImage("/gplus/bg.png");

				logo51 = Image.createImage("/gplus/logo51.png");
				logo52 = Image.createImage("/gplus/logo52.png");

				switch (screenHeight) {
				case 208:
					if (screenWidth == 208) {
						logoX[0] = 49;
						logoX[1] = 102;
						logoX[2] = 156;
					}
					break;
				case 240:
					logoX[0] = 106;
					logoX[1] = 160;
					logoX[2] = 212;
					animOffsetY = 16;
					break;
				case 304:
				case 320:
					logoX[0] = 49;
					logoX[1] = 120;
					logoX[2] = 192;
					animOffsetY = 58;
					animOffsetZ = 38;
					break;
				}
			}
			else {
				logoSmall = Image.createImage("/gplus/logoo.png");
			}

			starGap = 2;
			// Centres a row made of a logo, a gap, and five half-width stars each followed by a
			// gap. With a 20-pixel star image and a 60-pixel logo: 5*(2+10)+60+2 = 122, so starsX
			// = (240-122)>>1 = 59.
			starsX = (screenWidth - (5 * (starGap + (starImage.getWidth() / 2)) + logos[2].getWidth() + starGap)) >> 1;
			starsY = screenHeight >> 1;
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Sets the volume to its maximum level of 100 and resumes from the position hideNotify()
	 * stored, if any. Thread.yield() gives playback a chance to begin.
	 */
	private static void startPlayer() {
		if (soundOn && largeScreen) {
			try {
				if (player != null) {
					VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
					if (vc != null) {
						vc.setLevel(100);
					}
					if (mediaPosition > 0) {
						player.setMediaTime(mediaPosition);
					}
					player.start();
					Thread.yield();
				}
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Closes and clears the static player, so a later instance must create its own.
	 */
	private void releaseResources() {
		gameLogo = null;
		soundAskImage = null;
		starImage = null;
		bgImage = null;
		for (int i = 0; i < logos.length; i++) {
			logos[i] = null;
		}
		logos = null;
		logo51 = null;
		logo52 = null;
		logoSmall = null;
		if (player != null) {
			try {
				player.stop();
				player.close();
				player = null;
			}
			catch (Exception ex) {
			}
		}
	}

	private void repaintScreen(int flushGraphicsStatus) {
		repaint(0, 0, screenWidth, screenHeight);
		serviceRepaints();
	}

	/**
	 * Draws on a caller's Graphics. moreGameImage is loaded once and kept in a static field for
	 * later calls.
	 */
	public static void paintMoreGame(Graphics g, int width, int height) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		if (moreGameImage == null) {
			try {
				moreGameImage = Image.createImage("/gplus/moreGame.png");
			}
			catch (Exception ex) {
			}
		}
		g.drawImage(moreGameImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void launchMoreGames(boolean asThread) {
		new UrlLauncher(true).start();
	}
}
