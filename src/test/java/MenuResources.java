/*
 * Builds the boot and menu resources into the directory named by the first argument. It writes a
 * 12-pixel bitmap font taken from the string literals of the Java sources in the sibling "java"
 * directory, a sprite and layout table (ud.bin) with its PNG store (ur.bin), standalone
 * placeholder PNGs and short MIDI tunes. Each img call appends a PNG record to the shared ur
 * stream and a sprite entry to the shared sprites list, while pan appends an entry with no image.
 * Sprite numbers are list positions, so the order of the img and pan calls fixes the numbers that
 * the layouts use.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

/** Writes the boot and menu resources (font.bin, ud.bin, ur.bin, PNG placeholders, MIDI) into args[0]. */
public class MenuResources {
    /**
     * Output root that put resolves every name against; it stays null until main assigns it, so
     * put cannot run before main.
     */
    static Path out;
    /**
     * Image records of ur.bin (id short, length int, PNG bytes), written through urd and copied
     * into ur.bin after its header.
     */
    static ByteArrayOutputStream ur = new ByteArrayOutputStream();
    static DataOutputStream urd = new DataOutputStream(ur);
    /**
     * Sprite table in index order: img adds five shorts (image id, 0, 0, w, h), pan adds six
     * starting with -1.
     */
    static java.util.List<short[]> sprites = new ArrayList<>();
    /**
     * Count of PNGs added so far; img uses it as the next image id and then increments it, so ids
     * run 0, 1, 2 in call order.
     */
    static int images;
    // palette: dark blue background, steel-blue bars, yellow highlight, red title, green/red on/off
    static final int BG = 0xFF101830, PANEL = 0xFF283858, BAR = 0xFF3C5078, EDGE = 0xFF6080B0,
            HI = 0xFFF8D040, HI2 = 0xFFFFF4B0, RED = 0xFF902020, ON = 0xFF40E040, OFF = 0xFFE04040, DIM = 0xFF404858;

    /** PNG of w x h (transparent), filled by (argb, x, y, w, h) rectangles. */
    static byte[] png(int w, int h, int... r) throws IOException {
        // ARGB pixels start with alpha 0, so any area no rectangle covers stays transparent.
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        // r is read five ints at a time; a length that is not a multiple of five throws
        // ArrayIndexOutOfBoundsException on the last group.
        for (int i = 0; i < r.length; i += 5) {
            // The true flag keeps the alpha byte of the argb int, so the 0xFF-prefixed palette
            // colours paint opaque.
            g.setColor(new Color(r[i], true));
            g.fillRect(r[i + 1], r[i + 2], r[i + 3], r[i + 4]);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(b, "png", o);
        return o.toByteArray();
    }

    static void put(String name, byte[] data) throws IOException {
        Path p = out.resolve(name);
        // Creates subfolders such as gplus before the write; without it, nested names would fail
        // with NoSuchFileException.
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** A framed box: edge colour, then the inner fill inset by t. */
    static int[] box(int w, int h, int edge, int fill, int t) {
        // Later rectangles paint over earlier ones, so box(180, 24, EDGE, BAR, 2) fills 180x24
        // with EDGE and then 176x20 at (2, 2) with BAR, which leaves a 2-pixel border.
        return new int[] {edge, 0, 0, w, h, fill, t, t, w - 2 * t, h - 2 * t};
    }

    /** Adds an ur.bin image and its sprite entry; returns the sprite index. */
    static int img(int w, int h, int... r) throws IOException {
        byte[] p = png(w, h, r);
        urd.writeShort(images);
        urd.writeInt(p.length);
        urd.write(p);
        // The entry stores the image id, not the sprite index, and the two drift apart once pan
        // entries interleave: pMenu is sprite 0 and bg is sprite 1 but image 0.
        sprites.add(new short[] {(short) images++, 0, 0, (short) w, (short) h});
        return sprites.size() - 1;
    }

    /** Adds a panel (negative) sprite entry; returns the sprite index. */
    static int pan(int w, int h) {
        // The leading -1 marks an entry with no image, and it makes the entry six shorts long
        // where an img entry has five.
        sprites.add(new short[] {-1, 0, 0, 0, (short) w, (short) h});
        return sprites.size() - 1;
    }

    /** Standard MIDI file, format 0: notes of a quarter beat each on channel ch. */
    static byte[] midi(int ch, int... notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Per note: delta 0, note-on at velocity 100, then after 48 ticks a note-off at velocity
        // 0; with the division of 96 set below, that is half of 96.
        for (int n : notes) t.write(new byte[] {0, (byte) (0x90 | ch), (byte) n, 100, 48, (byte) (0x80 | ch), (byte) n, 0});
        // End-of-track meta event (FF 2F 00) at delta 0, which ends the track chunk.
        t.write(new byte[] {0, -1, 0x2F, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeBytes("MThd");
        d.writeInt(6);
        // One int writes the format short 0 and the track count short 1 together.
        d.writeInt(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        // The chunk header needs the track length first, which is why the events are collected in
        // t before anything is written.
        d.writeInt(t.size());
        t.writeTo(d);
        return o.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        out = Paths.get(args[0]);
        // Sources are read beside the output directory: for an output a/resources, font scans
        // a/java.
        font(out.resolveSibling("java"));

        // ---- ud.bin / ur.bin ----
        int pMenu = pan(184, 240), bg = img(240, 320, BG, 0, 0, 240, 320, RED, 20, 6, 200, 28, PANEL, 20, 36, 200, 258);
        int bar = img(180, 24, box(180, 24, EDGE, BAR, 2)), mark = img(188, 28, box(188, 28, HI, HI2, 4));
        int pIcon = pan(64, 40), setBox = img(200, 120, PANEL, 0, 0, 200, 120, RED, 0, 0, 200, 20);
        int onSel = img(64, 40, box(64, 40, HI, ON, 4)), onDim = img(64, 40, box(64, 40, DIM, 0xFF206020, 4));
        int offSel = img(64, 40, box(64, 40, HI, OFF, 4)), offDim = img(64, 40, box(64, 40, DIM, 0xFF602020, 4));
        int pFull = pan(240, 320), pTitle = pan(200, 24), pText = pan(204, 240), pBack = pan(40, 20);
        int frame = img(216, 252, RED, 0, 0, 216, 3, RED, 0, 249, 216, 3, RED, 0, 0, 3, 252, RED, 213, 0, 3, 252);
        int pNo = pan(140, 36), noBox = img(140, 36, box(140, 36, EDGE, PANEL, 3));
        int pDlg = pan(232, 80), dlg = img(232, 80, box(232, 80, EDGE, PANEL, 3));
        int pSmall = pan(160, 60), small = img(160, 60, box(160, 60, EDGE, PANEL, 3));

        // Ten (sprite, dx, dy) triples: the menu panel, the background, then the eight bars; the
        // offsets left at 0 stay centred.
        int[] mv = new int[30];
        short[][] marks = new short[8][];
        mv[0] = pMenu;
        mv[3] = bg;
        for (int i = 0; i < 8; i++) { // row i centred at dy = -105 + 30 i
            mv[6 + 3 * i] = bar;
            // Row 0 sits at dy -105 and row 7 at dy 105.
            mv[8 + 3 * i] = -105 + 30 * i;
            // Each highlight is a separate layout, so one row's highlight can be chosen by its
            // index.
            marks[i] = s(mark, 0, -105 + 30 * i);
        }
        // Nesting is layout group, then layout, then placement list; each list is a short[] of
        // (sprite, dx, dy) triples.
        short[][][][] layouts = {
            {   {s(mv)},
                marks,
                // 0x200 settings (panels 0/1 = on/off), 513 on+selected, 514 off+selected, 515 on, 516 off
                {s(pIcon, -50, 0, pIcon, 50, 0, setBox, 0, 0), s(onSel, 0, 0), s(offSel, 0, 0), s(onDim, 0, 0), s(offDim, 0, 0)},
                // 0x300 about/help: fill, title, text box, "返回" corner, then a frame around the text box
                {s(pFull, 0, 0, pTitle, 0, -135, pText, 0, 10, pBack, 100, 150, frame, 0, 10)}},
            {   {s(pNo, 0, -4, noBox, 0, -4)},
                {s(pDlg, 0, 116, dlg, 0, 116), s(pSmall, 0, 0, small, 0, 0)}}};

        ByteArrayOutputStream ud = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ud);
        // ud.bin layout: sprite count, then each entry length-prefixed; then group count, layouts
        // per group, lists per layout and each list length-prefixed, all big-endian shorts.
        d.writeShort(sprites.size());
        for (short[] e : sprites) shorts(d, e);
        d.writeShort(layouts.length);
        for (short[][][] a : layouts) {
            d.writeShort(a.length);
            for (short[][] b : a) {
                d.writeShort(b.length);
                for (short[] c : b) shorts(d, c);
            }
        }
        put("ud.bin", ud.toByteArray());
        ByteArrayOutputStream u = new ByteArrayOutputStream();
        DataOutputStream ud2 = new DataOutputStream(u);
        // The image count is written twice before the records.
        ud2.writeShort(images);
        ud2.writeShort(images);
        ur.writeTo(ud2);
        put("ur.bin", u.toByteArray());

        // ---- boot screen (LogoCanvas) and named images ----
        put("gplus/star.png", png(24, 12, HI, 1, 1, 10, 10, DIM, 13, 1, 10, 10));
        put("gplus/gameLogo.png", png(160, 60, box(160, 60, HI, RED, 4)));
        put("gplus/soundAsk.png", png(240, 24, PANEL, 0, 0, 240, 24, ON, 4, 4, 40, 16, OFF, 196, 4, 40, 16));
        int[] lc = {0xFFE04040, 0xFFE0A040, 0xFF40A0E0, 0xFF40E080, 0xFFC060E0, 0xFFE0E0E0};
        for (int i = 0; i < 6; i++) put("gplus/logo" + i + ".png", png(40, 40, box(40, 40, EDGE, lc[i], 3)));
        put("gplus/bg.png", png(240, 320, BG, 0, 0, 240, 320, PANEL, 0, 120, 240, 80));
        put("gplus/logo51.png", png(24, 24, box(24, 24, EDGE, ON, 3)));
        put("gplus/logo52.png", png(24, 24, box(24, 24, EDGE, OFF, 3)));
        put("gplus/moreGame.png", png(240, 320, BG, 0, 0, 240, 320, RED, 20, 20, 200, 40, BAR, 20, 80, 200, 60,
                BAR, 20, 160, 200, 60, ON, 4, 296, 40, 20, OFF, 196, 296, 40, 20));
        int[] r = new int[60];
        // Twelve 3x7 cells, 4 px apart, fill the 48x7 strip; the loop below overwrites all 60 ints
        // for 7x10 cells 8 px apart across 96 px.
        for (int i = 0; i < 12; i++) System.arraycopy(new int[] {0xFFF0F0F0, 4 * i, 0, 3, 7}, 0, r, 5 * i, 5);
        put("shizi.png", png(48, 7, r));
        for (int i = 0; i < 12; i++) System.arraycopy(new int[] {0xFFFF6040, 8 * i, 0, 7, 10}, 0, r, 5 * i, 5);
        put("font.png", png(96, 10, r));
        put("gplus/sound1.mid", midi(0, 60, 64, 67, 72));
        put("m14.mid", midi(0, 57, 60, 64, 60, 57, 60, 64, 67));
        put("m15.mid", midi(0, 62, 65, 69, 65, 62, 65, 69, 74));
        put("s2.mid", midi(9, 38));
    }

    /**
     * Narrows each int to short; values outside -32768..32767 wrap.
     */
    static short[] s(int... v) {
        short[] a = new short[v.length];
        for (int i = 0; i < v.length; i++) a[i] = (short) v[i];
        return a;
    }

    static void shorts(DataOutputStream d, short[] a) throws IOException {
        d.writeShort(a.length);
        for (short v : a) d.writeShort(v);
    }

    /** font.bin: 12 px glyphs of ASCII 0x20-0x7E plus every non-ASCII char of the string literals in src. */
    static void font(Path src) throws Exception {
        TreeSet<Short> codes = new TreeSet<>(); // signed order, as FontRenderer's binary search wants
        // All 95 printable ASCII codes are included whether or not the sources use them.
        for (char c = 0x20; c < 0x7F; c++) codes.add((short) c);
        // esc matches unicode escapes with one or more u's and is applied first, so escaped
        // characters count as literal text. lit also matches comments and char literals so that
        // quotes inside them never open a string, and only the matches that begin with a double
        // quote are scanned.
        Pattern esc = Pattern.compile("\\\\u+([0-9a-fA-F]{4})"),
                lit = Pattern.compile("\"(\\\\.|[^\"\\\\\\n])*\"|//[^\\n]*|/\\*[\\s\\S]*?\\*/|'(\\\\.|[^'\\\\\\n])+'");
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(src, "*.java")) {
            for (Path f : ds) {
                String t = esc.matcher(Files.readString(f))
                        .replaceAll(x -> Matcher.quoteReplacement("" + (char) Integer.parseInt(x.group(1), 16)));
                for (Matcher m = lit.matcher(t); m.find(); )
                    if (m.group().charAt(0) == '"')
                        for (char c : m.group().toCharArray()) if (c >= 0x7F) codes.add((short) c);
            }
        }
        // Fixed system font path; createFonts throws if the file is absent, and then no font.bin
        // is written.
        Font[] fs = Font.createFonts(new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"));
        Font f = fs[fs.length - 1].deriveFont(12f); // the Mono face: ASCII is 6 px wide
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        // Header: glyph height 12, code count, the sorted codes, then 12 row shorts per glyph in
        // the same order.
        d.writeByte(12);
        d.writeShort(codes.size());
        for (short c : codes) d.writeShort(c);
        for (short c : codes) {
            // A one-bit image, so each pixel is either set or clear with no antialiased greys.
            BufferedImage b = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = b.createGraphics();
            g.setFont(f);
            g.drawString("" + (char) c, 0, c >= 0 && c < 0x7F ? 9 : 10); // CJK spans 11 rows, ASCII 12 with descenders
            for (int y = 0; y < 12; y++) {
                int row = 0;
                // Bit 15 is x 0, so only the top 12 bits are used: pixels at x 0 and x 11 give
                // 0x8000 | 0x0010 = 0x8010.
                for (int x = 0; x < 12; x++) if ((b.getRGB(x, y) & 0xFFFFFF) != 0) row |= 0x8000 >> x;
                d.writeShort(row);
            }
        }
        put("font.bin", o.toByteArray());
        System.out.println("font.bin: " + codes.size() + " chars");
    }
}
