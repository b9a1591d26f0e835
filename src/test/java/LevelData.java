import java.io.*;
import java.util.*;

/**
 * Writes the plain level data into the folder args[0] (src/main/resources):
 * cfg.bin, ani.bin (SpriteSets), img.bin (sprite ImageBanks), map.bin (TileMap),
 * lvl.bin (actors and scripts) and flyer.bin (Monster flight paths).
 * All art is solid coloured rectangles. Run: java LevelData src/main/resources
 */
public class LevelData {
    /**
     * A big-endian writer over a byte buffer. s, y and i write shorts, bytes and ints and return
     * this for chaining. Values are cut to their low bits, so -1 becomes 0xFF or 0xFFFF.
     */
    static class W extends DataOutputStream {
        W() { super(new ByteArrayOutputStream()); }
        byte[] b() { return ((ByteArrayOutputStream) out).toByteArray(); }
        W s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
        W y(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
        W i(int... v) throws IOException { for (int x : v) writeInt(x); return this; }
        W a(byte[] d) throws IOException { write(d); return this; }
    }

    /** count (byte or short), int off[n+1] (relative to the end of the table), records. */
    static byte[] table(boolean byteCount, List<byte[]> r) throws IOException {
        W w = new W();
        if (byteCount) w.y(r.size()); else w.s(r.size());
        int o = 0;
        // Offsets are running record ends after a leading 0. For example, records of 3 and 5 bytes
        // give 0, 3, 8.
        w.i(0);
        for (byte[] x : r) w.i(o += x.length);
        for (byte[] x : r) w.a(x);
        return w.b();
    }

    /** ImageBank record; f = {w, h, colour ARGB4444} per frame; frame k is solid palette colour k+1. */
    static byte[] bank(int... f) throws IOException {
        // One frame per {w, h, colour} triple. f.length must be a multiple of 3.
        int n = f.length / 3;
        W w = new W(), d = new W();
        w.y(0).s(n);
        for (int k = 0; k < n; k++) w.s(f[3 * k], f[3 * k + 1]);
        w.y(1).s(n + 1).y(4).s(0);
        for (int k = 0; k < n; k++) w.s(f[3 * k + 2]);
        w.i(0);
        for (int k = 0; k < n; k++) {
            // One byte per run of up to 16 pixels: the high nibble holds length - 1 and the low
            // nibble the palette index k + 1. A 16x32 frame (512 px) takes 32 bytes. k + 1 must
            // fit in 4 bits.
            for (int p = f[3 * k] * f[3 * k + 1]; p > 0; p -= 16) d.y((Math.min(p, 16) - 1) << 4 | (k + 1));
            // Each frame is followed by the end offset of its pixel data.
            w.i(d.size());
        }
        return w.a(d.b()).b();
    }

    // Animation types, one letter per animation index:
    // I idle, W walk, R run, A attack (hit frame f3=2), C creature attack (f3=1), H hurt (knockback step),
    // K knockdown, D death, X guard explosion (f2=1: drops the item), E effect, L loading.
    static final String TYPES = "IWRACHKDXEL";
    // per type: {sequence, duration, subframe word} per frame
    static final int[][] FR = {
        {0, 6, 0}, {0, 3, 0, 3, 3, 0}, {0, 2, 0, 3, 2, 0}, {0, 2, 0, 1, 3, 0x2000, 0, 2, 0},
        {0, 6, 0, 1, 3, 0x1000, 0, 6, 0}, {2, 3, 0, 2, 3, 0}, {2, 4, 0, 2, 4, 0, 2, 4, 0},
        {2, 4, 0, 2, 4, 0, 2, 4, 0}, {2, 3, 0, 2, 3, 0x100, 2, 3, 0}, {0, 2, 0, 3, 2, 0},
        {5, 2, 0, 2, 2, 0, 4, 2, 0}};
    // movement state per type: 0 none, 1 walk, 2 run, 3 knockback
    static final int[] ST = {0, 1, 2, 0, 0, 3, 3, 0, 0, 0, 0};

    /**
     * SpriteSet record. Bank frames: 0 body w*h, 1 weapon, 2 hurt body. Actor x,y = feet centre.
     * Sequences: s0 body, s1 body+weapon (attack box), s2 hurt body, s3 body 2px up, s4/s5 hurt body +-14 px.
     */
    static byte[] set(int bank, int w, int h, int ww, int pad, int walk, int run, String an) throws IOException {
        W o = new W();
        // The origin is the feet centre. The hero's 16x32 gives x = -8, y = -32.
        int x = -w / 2, y = -h;
        o.s(1, bank, 0).y(0);
        o.s(3).i(bank << 16, bank << 16 | 1, bank << 16 | 2);
        // Each triple is {bank frame, dx, dy}. Sequence 1 adds the weapon frame beside the body.
        int[][] q = {{0, x, y}, {0, x, y, 1, w / 2 - 4, -h * 2 / 3}, {2, x, y}, {0, x, y - 2}, {2, x + 14, y}, {2, x - 14, y}};
        o.s(q.length).y(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0);
        for (int[] s : q) o.y(s.length / 3);
        int t = 0;
        for (int[] s : q) { o.s(t); t += s.length / 3; }
        o.s(t).s(t);
        // Packs the frame into bits 18 and up, and dx and dy into 9 bits each in two's complement.
        // Offsets must therefore lie in -256..255.
        for (int[] s : q) for (int k = 0; k < s.length; k += 3) o.i(s[k] << 18 | (s[k + 1] & 511) << 9 | (s[k + 2] & 511));
        int[] st = new int[FR.length];
        int f = 0;
        // st[k] is the first frame of type k in FR laid end to end. f ends as the total frame
        // count.
        for (int k = 0; k < FR.length; k++) { st[k] = f; f += FR[k].length / 3; }
        o.s(an.length());
        // A letter missing from TYPES gives index -1 and throws.
        for (char c : an.toCharArray()) o.y(ST[TYPES.indexOf(c)]);
        for (char c : an.toCharArray()) o.y(FR[TYPES.indexOf(c)].length / 3);
        // Offsets are doubled because each frame is written as two shorts below.
        for (char c : an.toCharArray()) o.s(2 * st[TYPES.indexOf(c)]);
        o.s(2 * f).s(f);
        // The sequence goes in the low 10 bits and the duration above them.
        for (int[] r : FR) for (int k = 0; k < r.length; k += 3) o.s(r[k] | r[k + 1] << 10, r[k + 2]);
        // hurt box A0 (body, widened by pad); attack boxes B0 = body, B1 = body + weapon reach (facing right)
        o.s(1, 2, x - pad, y - pad, -x + pad, pad, x, y, -x, 0, 0, y, w / 2 - 4 + ww, 0);
        return o.s(4).y(0, 0, 0, 0, 0, walk, 0, 0, 0, 0, run, 0, 0, 0, 0, 2, 0, 0, 0, 0).b();
    }

    static String rep(String s, int n) { return s.repeat(n); }

    // sprite sets (= bank index): w, h, weaponW, pad, walk, run, body, weapon, hurt colours
    static final int HERO = 0, MON = 1, CRE = 2, GUA = 3, GOLD = 4, POT = 5, WAN = 6, NPC = 7, OVERLAY = 8, FX = 9;
    /**
     * Row k is sprite set k and bank k. main builds the weapon frame ww x 6 pixels.
     */
    static final int[][] SETS = {
        {16, 32, 20, 0, 4, 7, 0xF24C, 0xFDDF, 0xFAAF}, {18, 28, 16, 0, 2, 3, 0xFC22, 0xFFA0, 0xFF88},
        {20, 24, 16, 0, 2, 3, 0xF2A2, 0xF8F8, 0xFCFC}, {20, 20, 4, 0, 0, 0, 0xF888, 0xF888, 0xFCCC},
        {12, 12, 4, 6, 0, 0, 0xFFE0, 0xFFE0, 0xFFF8}, {12, 12, 4, 6, 0, 0, 0xFF4A, 0xFF4A, 0xFFAC},
        {14, 26, 4, 0, 2, 3, 0xF949, 0xF949, 0xFCAC}, {14, 28, 4, 0, 2, 3, 0xF2CC, 0xF2CC, 0xFAEE},
        {16, 32, 4, 0, 0, 0, 0xFEEE, 0xFEEE, 0xFFFF}, {16, 4, 8, 0, 0, 0, 0xFA84, 0xFFF4, 0xFFFF}};
    /**
     * ANIMS[k] belongs to set k, one letter per animation index. The hero's string has 45 letters.
     */
    static final String[] ANIMS = {
        "IWRIIAAAAAIAAAI" + rep("I", 8) + "HHIIHIIIHIID" + rep("I", 10),   // Hero 0..44
        "IWRAAAAAIIIDHHKHHKKIIIAID" + rep("I", 20),                         // Monster 0..44
        "IDICHHDH", "IHX", "IEE" + rep("I", 42), "IEE" + rep("I", 42),      // Creature, Guard, 2 ItemDrop
        "IW" + rep("I", 14), "IW", "III", rep("I", 6) + "EE" + rep("I", 23) + "EL"}; // Wanderer, Npc, HeroOverlay, effects

    // classIds: 0 Hero, 1 Monster, 2 Creature, 3 Guard, 4 Wanderer, 5 Trigger, 6 WaveSpawner, 7 HeroOverlay,
    // 8 ScriptCamera, 9 Npc, 34..40 ItemDrop (34 money, 36 small potion, 39 big potion); kind codes as Game.newActor
    static final int[] KINDS = {1, 2, 3, 4, 5, 7, 8, 9, 46, 0};

    /**
     * The current level's actors. A takes each id from its size, so it is replaced for each level.
     */
    static List<short[]> L;

    /** actor record (49 shorts); kv = index, value pairs */
    static short[] A(int cls, int flags, int set, int anim, int x, int y, int face, int... kv) {
        short[] r = new short[49];
        // r[1] = L.size() makes the id equal to the record's index in the level, which Level.actor
        // relies on.
        int[] v = {cls, L.size(), flags, 0, 1, -1, set, anim, x, y};
        for (int k = 0; k < v.length; k++) r[k] = (short) v[k];
        r[15] = r[16] = (short) face;
        r[20] = -1;
        // Pairs are applied after the defaults, so they can override any index, including class
        // and id.
        for (int k = 0; k < kv.length; k += 2) r[kv[k]] = (short) kv[k + 1];
        L.add(r);
        return r;
    }

    /** Monster: hp 120, attack 6, stagger 50; approach range 200x120 (30%), lunge range 48x24 (5%), first action 1 */
    static short[] M(int flags, int x, int y, int... kv) {
        short[] r = A(1, flags, MON, 0, x, y, 0, 21, -1, 23, -1, 24, -1, 25, 120, 26, 6, 28, 50,
            29, 200, 30, 120, 35, 48, 36, 24, 41, 30, 42, 5, 47, 20, 48, 1);
        // The caller's pairs are applied last, over M's defaults.
        for (int k = 0; k < kv.length; k += 2) r[kv[k]] = (short) kv[k + 1];
        return r;
    }

    static void hero(int x, int y) { A(0, 24, HERO, 0, x, y, 1, 21, 300, 22, 20); }

    /** Trigger: success = Monster group alive count == 0; failure = hero dead (built in) */
    static void trigger() {
        A(5, 8, -1, 0, 0, 0, 0, 19, -1, 21, 0, 22, 0, 23, -1, 25, -1, 27, -1, 29, -1, 31, -1, 33, -1);
    }

    /** ItemDrop, instant: effect 2 = hp, 4 = score */
    static void item(int cls, int flags, int set, int x, int y, int effect, int amount) {
        A(cls, flags, set, 0, x, y, 1, 21, 0, 22, -1, 23, 1, 33, effect, 34, amount);
    }

    static W ev(W w, int t, int anim, int x, int y, int fl) throws IOException { return w.s(t).y(anim, -1).s(x, y).y(fl); }

    static byte[] level(int stage, byte[] scripts) throws IOException {
        W w = new W();
        // Actor count, then each record as its length (49) followed by the shorts.
        w.y(stage, -1, 0, 0).s(L.size());
        for (short[] r : L) { w.s(r.length); for (short v : r) w.s(v); }
        return w.a(scripts).b();
    }

    /** map record: border walls plus wall rects {x0, y0, x1, y1} in tiles (inclusive) */
    static byte[] map(int mw, int mh, int... rects) throws IOException {
        W w = new W();
        w.s(mw, mh).y(16, 16, 0, 0);
        byte[] wall = new byte[mw * mh];
        for (int y = 0; y < mh; y++) for (int x = 0; x < mw; x++) {
            // The outer ring of tiles is always wall.
            boolean b = x == 0 || y == 0 || x == mw - 1 || y == mh - 1;
            for (int k = 0; k < rects.length; k += 4)
                b |= x >= rects[k] && y >= rects[k + 1] && x <= rects[k + 2] && y <= rects[k + 3];
            wall[y * mw + x] = (byte) (b ? 1 : 0);
        }
        // Walls are 1 and floor alternates 0 and 2 by (x + y) & 1 (+ binds tighter than &). Tile
        // x=3, y=4 gives 7 & 1 = 1, so 2.
        for (int k = 0; k < wall.length; k++) w.y(wall[k] == 1 ? 1 : (k % mw + k / mw & 1) * 2);
        // The second layer is all -1.
        for (int k = 0; k < wall.length; k++) w.y(-1);
        return w.a(wall).b();
    }

    static void put(File dir, String name, byte[] b) throws IOException {
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) { o.write(b); }
        System.out.println(name + " " + b.length);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        List<byte[]> sets = new ArrayList<>(), banks = new ArrayList<>();
        for (int k = 0; k < SETS.length; k++) {
            int[] s = SETS[k];
            sets.add(set(k, s[0], s[1], s[2], s[3], s[4], s[5], ANIMS[k]));
            // Bank frames: body w x h, weapon ww x 6, and hurt w x h, in the order set expects.
            banks.add(bank(s[0], s[1], s[6], s[2], 6, s[7], s[0], s[1], s[8]));
        }
        put(dir, "ani.bin", table(false, sets));
        put(dir, "img.bin", table(false, banks));

        W c = new W();
        c.s(1, SETS.length, SETS.length, FX, 32, 41);
        // Ids 0..9 come from KINDS, 34..40 get 6, and the rest get 0.
        for (int k = 0; k < 41; k++) c.y(k < KINDS.length ? KINDS[k] : k >= 34 ? 6 : 0, k == 0 || k == 3 ? 2 : 0); // hero and guard are solid
        put(dir, "cfg.bin", c.b());

        // map.bin: no header table, 2 maps, one tile anim set (bank 0: floor, wall, floor 2), empty object set, tile bank
        W m = new W();
        // With 16 px tiles, 40x20 tiles is level 1's 640x320 and 30x20 is level 2's 480x320. Wall
        // rects are inclusive tile ranges.
        m.y(0).i(0).a(table(true, List.of(map(40, 20, 8, 3, 9, 4, 18, 13, 19, 15, 29, 1, 29, 6, 29, 13, 29, 18),
            map(30, 20, 10, 3, 11, 5, 10, 14, 11, 16))));
        W an = new W();
        an.y(1).s(0).s(0).y(3, 0, 0, 0, 1, 0, 2).y(3, 0, 0, 1, 0, 2, 0);
        m.a(table(true, List.of(an.b()))).a(table(true, List.of(new byte[3])));
        byte[] tiles = bank(16, 16, 0xF463, 16, 16, 0xF863, 16, 16, 0xF573);
        put(dir, "map.bin", m.i(0, tiles.length).a(tiles).b());

        // flyer.bin: rows 0 (left 12 px per pass) and 1 (zigzag left 8 px); path 0 = row 0 x12 then row 1 x6 (anim 2)
        W fl = new W();
        fl.s(0, 0, 0, 2, 5).y(0, 0, -3, 0, -3, 0, -3, 0, -3, 0).s(5).y(0, 0, -2, -2, -2, -2, -2, 2, -2, 2);
        put(dir, "flyer.bin", fl.s(1, 2, 0, 12, 2, 1, 6, 2).b());

        List<byte[]> lv = new ArrayList<>();
        // level 1: 640x320; west arena (fight), door in the x=464 wall at y 112..207, east wave area
        L = new ArrayList<>();
        hero(48, 180);                                                           // 0
        M(280, 220, 200); M(280, 260, 250); M(280, 240, 120);                    // 1-3 (flags 8|16|256)
        A(2, 24, CRE, 2, 250, 60, 0, 21, 100, 22, 8, 26, 20);                   // 4 Creature
        A(3, 24, GUA, 0, 150, 100, 1, 21, 6, 22, 100, 23, 60);                  // 5 Guard, drops 6
        // Starts off the map with no flags. The guard's drop field points at it.
        item(39, 0, POT, -64, -64, 2, 200);                                      // 6 hidden drop template
        item(36, 24, POT, 100, 270, 2, 100);                                     // 7 small potion
        item(34, 24, GOLD, 60, 60, 4, 500);                                      // 8 money
        trigger();                                                               // 9
        A(8, 8, -1, 0, 380, 160, 0, 10, 360, 11, 16, 12, 400, 13, 304);          // 10 ScriptCamera
        A(9, 24, NPC, 0, 420, 80, 1);                                            // 11 Npc
        A(6, 0, -1, 0, 552, 160, 0, 10, 480, 11, 16, 12, 624, 13, 304, 21, 1);   // 12 WaveSpawner
        M(768, 560, 120, 20, 12);                                                // 13 released at wave start
        M(768, 580, 220, 17, 3, 18, 3, 20, 12);                                  // 14 released 3 s later
        M(280, 600, 150, 7, 2, 23, 0);                                           // 15 flyer path 0
        A(4, 24, WAN, 1, 300, 280, 1);                                           // 16 Wanderer
        W sc = new W();
        sc.y(1).s(24).y(2).s(10, 3);
        ev(ev(sc, 0, 0, 380, 160, 0).s(10).y(0, 6).s(560, 160).y(0), 20, 0, 380, 160, 0); // caption 6 from t=10
        ev(ev(sc.s(11, 2), 0, 1, 420, 80, 1), 20, 0, 580, 80, 1);
        lv.add(level(0, sc.b()));
        // level 2: 480x320
        L = new ArrayList<>();
        hero(48, 160);
        M(280, 330, 100); M(280, 360, 230);
        item(36, 24, POT, 200, 280, 2, 100);
        trigger();
        A(9, 24, NPC, 0, 150, 60, 1, 5, 0);                                      // 5 Npc with event script 0
        A(7, 0, OVERLAY, 0, 48, 160, 1);                                             // 6 HeroOverlay, drawn over the hero
        W sc2 = new W();
        sc2.y(1).s(12).y(2);
        ev(ev(sc2.s(5, 2), 0, 1, 150, 60, 1), 10, 0, 300, 60, 1);
        ev(ev(sc2.s(6, 2), 0, 1, 48, 160, 1), 10, 0, 48, 160, 4);
        lv.add(level(1, sc2.b()));
        put(dir, "lvl.bin", table(true, lv));
    }
}
