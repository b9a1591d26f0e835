import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Util {
	private static final Random random = new Random();
	// atan(i/16) in 1/4096 turns, i = 0..16
	private static final short[] atanTable = { 0, 41, 81, 121, 160, 197, 234, 269, 302, 334, 364, 393, 419, 445, 469, 491, 512 };
	private static final String digits = "0123456789-+";
	private static Player sound;

	private Util() {
	}

	// Floor integer square root; 0 for v <= 0.
	public static int sqrt(int v) {
		if (v <= 0)
			return 0;
		int r = 0;
		int bit = 1 << 30;
		while (bit > v)
			bit >>= 2;
		while (bit != 0) {
			if (v >= r + bit) {
				v -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return r;
	}

	// Binary angle 0..255 of (dx, dy), y pointing down: 0 = E, 64 = S, 128 = W, 192 = N.
	public static int angle(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		if (ax == 0 && ay == 0)
			return 0;
		int a = ay <= ax ? atan(ay, ax) : 64 - atan(ax, ay);
		if (dx < 0)
			a = 128 - a;
		if (dy < 0)
			a = 256 - a;
		return a & 255;
	}

	// atan(n / d) in 1/256 turns, rounded, for 0 <= n <= d, d > 0.
	private static int atan(int n, int d) {
		long t = (long) n << 4;
		int i = (int) (t / d);
		if (i >= 16)
			return 32;
		return (atanTable[i] + (int) ((atanTable[i + 1] - atanTable[i]) * (t - (long) i * d) / d) + 8) >> 4;
	}

	public static int randomBelow(int n) {
		if (n <= 0)
			return 0;
		return (random.nextInt() >>> 1) % n;
	}

	public static boolean chance(int percent) {
		return randomBelow(100) < percent;
	}

	public static boolean roll(int n, int outOf) {
		return randomBelow(outOf) < n;
	}

	// r = {left, top, right, bottom}, edges inclusive.
	public static boolean pointInRect(int x, int y, short[] r) {
		return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
	}

	public static boolean rectsOverlap(short[] a, short[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static void offsetRect(short[] r, int dx, int dy) {
		r[0] += dx;
		r[2] += dx;
		r[1] += dy;
		r[3] += dy;
	}

	// A null area means everywhere is walkable.
	public static boolean isWalkable(int x, int y, short[] area) {
		return area == null || pointInRect(x, y, area);
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	// Plays "/s<id>.mid" once if sound is on; never throws.
	public static void playSound(int id) {
		if (!Game.soundOn)
			return;
		try {
			if (sound != null) {
				sound.close();
				sound = null;
			}
			InputStream in = Util.class.getResourceAsStream("/s" + id + ".mid");
			if (in == null)
				return;
			sound = Manager.createPlayer(in, "audio/midi");
			sound.start();
		} catch (Throwable t) {
		}
	}

	public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
		FontRenderer.drawText(g, s, x, y, anchor, color, outline, (byte) 1);
	}

	// Image font: a strip of cellW x cellH cells in the order "0123456789-+"; rect = {unused, x, y, w, h}.
	public static void drawNumber(Graphics g, Image font, String text, int[] rect, int cellW, int cellH) {
		if (font == null || text == null)
			return;
		int x = rect[1];
		for (int i = 0; i < text.length(); i++) {
			int cell = digits.indexOf(text.charAt(i));
			if (cell < 0)
				continue;
			g.setClip(x, rect[2], cellW, cellH);
			g.drawImage(font, x - cell * cellW, rect[2], Graphics.TOP | Graphics.LEFT);
			x += cellW;
		}
		g.setClip(0, 0, 240, 320);
	}
}
