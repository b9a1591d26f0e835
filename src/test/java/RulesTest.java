import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the play jobs rest on. The first tests run the game classes on the plain test classpath (static logic
 * only); the others ask the level the emulator plays (level 1 of LevelData).
 */
public class RulesTest {

    /** Trigger conditions compare counts: mode 0 equal, 1 at least, 2 at most, any other mode never holds. */
    @Test
    public void checkRangeModes() {
        // Arguments are (value, mode, bound); mode 1 holds when value >= bound.
        assertTrue(Game.checkRange(3, 0, 3));
        assertFalse(Game.checkRange(4, 0, 3));
        assertTrue(Game.checkRange(3, 1, 3));
        assertFalse(Game.checkRange(2, 1, 3));
        assertTrue(Game.checkRange(3, 2, 3));
        assertFalse(Game.checkRange(4, 2, 3));
        assertFalse(Game.checkRange(3, 3, 3));
    }

    /** Boxes are {left, top, right, bottom} with inclusive edges; no walkable area means everywhere. */
    @Test
    public void boxEdgesAreInclusive() {
        short[] r = {10, 20, 30, 40};
        // Boxes that share only the corner (30, 40) still overlap.
        assertTrue(Util.rectsOverlap(r, new short[] {30, 40, 50, 60}));
        assertFalse(Util.rectsOverlap(r, new short[] {31, 20, 50, 40}));
        assertFalse(Util.rectsOverlap(r, new short[] {10, 41, 30, 60}));
        assertTrue(Util.pointInRect(10, 40, r));
        assertFalse(Util.pointInRect(9, 30, r));
        assertFalse(Util.pointInRect(20, 41, r));
        // With a null walkable box, every point is walkable.
        assertTrue(Util.isWalkable(-5, 999, null));
        assertFalse(Util.isWalkable(31, 30, r));
    }

    /** The HUD keeps the last three pickup notices, each with its label. */
    @Test
    @SuppressWarnings("unchecked")
    public void pickupNoticesKeepTheLastThree() throws Exception {
        Field f = Game.class.getDeclaredField("pickups");
        f.setAccessible(true);
        Vector<String> pickups = (Vector<String>) f.get(null);
        // pickups is static and shared by all tests, so it is cleared first.
        pickups.clear();
        // Message type 0 adds the "分数" label; the fourth notice pushes out the first.
        for (int i = 1; i <= 4; i++) Game.addMessage(0, ":" + i);
        assertEquals("[分数:2, 分数:3, 分数:4]", pickups.toString());
    }

    private static void set(Class<?> c, Object o, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** A pixel lies in column x / tile width and row y / tile height, also where the tiles are not square. */
    @Test
    public void cellsOfNonSquareTiles() throws Exception {
        TileMap map = new TileMap();
        set(TileMap.class, null, "tileWidth", (byte) 16);
        set(TileMap.class, null, "tileHeight", (byte) 8);
        set(TileMap.class, map, "width", (short) 4);
        // 4 columns x 3 rows. The cell index is row * width + column: 1 * 4 + 1 = 5.
        byte[] blocks = new byte[12], states = new byte[12];
        java.util.Arrays.fill(states, (byte) -1);
        blocks[5] = 1; // column 1, row 1: x 16..31, y 8..15
        set(TileMap.class, map, "blockLayer", blocks);
        set(TileMap.class, map, "stateLayer", states);
        set(TileMap.class, map, "tileIdLayer", new byte[12]);
        assertTrue(map.isBlocked(20, 10));
        // (10, 20) is column 0, row 2: cell 8, which is free.
        assertFalse(map.isBlocked(10, 20));
        assertEquals(1, map.getLayerValue((byte) 2, 20, 10));
        assertEquals(5, map.markTile((byte) 1, 20, 10, (byte) 0));
    }

    /** A character the font lacks has no glyph (drawn blank), not the glyph the search probed last. */
    @Test
    public void aCharacterOutsideTheFontHasNoGlyph() throws Exception {
        set(FontRenderer.class, null, "charCodes", new short[] {' ', 'A', '~'});
        Method find = FontRenderer.class.getDeclaredMethod("findCharIndex", short.class);
        find.setAccessible(true);
        // charCodes must be sorted by signed value for the search.
        assertEquals(1, find.invoke(null, (short) 'A'));
        assertEquals(-1, find.invoke(null, (short) 'B'));
    }

    /** Level 1 playing: the one a previous rule test started, else a new game. */
    private static void level1() {
        // The running level is reused, so the rule tests skip a new start when they can.
        if (Emulator.destroyed() || Emulator.gameState() != 4 || Level.num("Game", "level") != 0) Level.start(0);
    }

    /** Out of the map and wall tiles block; a floor tile blocks only while its state cell is taken (not -1). */
    @Test
    public void blockedTiles() {
        level1();
        Object map = Emulator.get("Game", "tileMap");
        assertEquals(true, Emulator.invoke(map, "isBlocked", 464, 60));
        assertEquals(false, Emulator.invoke(map, "isBlocked", 463, 60));
        // y -20 and y 320 lie outside the map.
        assertEquals(true, Emulator.invoke(map, "isBlocked", 100, -20));
        assertEquals(true, Emulator.invoke(map, "isBlocked", 100, 320));
        // Cell (2, 2) covers pixels 32..47, so 40, 40 falls inside it.
        Emulator.invoke(map, "setTile", (byte) 1, 2, 2, (byte) 0);
        assertEquals(true, Emulator.invoke(map, "isBlocked", 40, 40));
        Emulator.invoke(map, "setTile", (byte) 1, 2, 2, (byte) -1);
        assertEquals(false, Emulator.invoke(map, "isBlocked", 40, 40));
    }

    /** An actor's script is the one with a track for it: the ScriptCamera (10) and the Npc (11), not the hero. */
    @Test
    public void scriptForFindsTheTrackedActor() {
        level1();
        assertEquals(0, Emulator.call("Game", "scriptFor", 10));
        assertEquals(0, Emulator.call("Game", "scriptFor", 11));
        assertEquals(-1, Emulator.call("Game", "scriptFor", 0));
    }

    /** A drop is a copy of its template in the highest free slot, registered as an item; the next goes below it. */
    @Test
    public void resolveActorClonesIntoTheHighestFreeSlot() {
        level1();
        Object[] actors = (Object[]) Emulator.get("Game", "actors");
        int slot = actors.length - 1;
        while (actors[slot] != null) slot--;
        Object template = Level.actor(6);
        Object drop = Emulator.call("Game", "resolveActor", template, false);
        assertNotSame(template, drop);
        assertSame(drop, actors[slot]);
        short[] a = Level.attrs(slot), t = Level.attrs(6);
        // attrs[1] holds the actor's own id; apart from that the clone equals its template.
        assertEquals(slot, a[1]);
        assertEquals(6, t[1]);
        a[1] = 6;
        assertArrayEquals(t, a);
        int items = Level.num("Game", "itemCount");
        assertEquals(slot, ((short[]) Emulator.get("Game", "itemIds"))[items - 1]);
        Emulator.call("Game", "resolveActor", template, false);
        // The next drop takes the slot just below.
        assertEquals(slot - 1, ((short[]) Emulator.get("Game", "itemIds"))[items]);
    }

    /** A drop on the bottom wall, with the map's edge below it, lands on the free tile right above and beside it. */
    @Test
    public void aDropOnAWallLandsOnTheNearestFreeTile() {
        level1();
        Object drop = Emulator.call("Game", "resolveActor", Level.actor(6), false);
        // Centre of the tile column at mid-screen: with cameraX 0, 120 / 16 * 16 + 8 = 120.
        int x = (Level.num("Game", "cameraX") + 120) / 16 * 16 + 8;
        Emulator.invoke(drop, "setPos", (short) x, (short) 312);
        short[] a = (short[]) Emulator.get(drop.getClass(), drop, "attrs");
        assertEquals(x + 16, a[8]);
        // y 312 is in the bottom row (304..319). The drop moves one tile up (296) and one column
        // east.
        assertEquals(296, a[9]);
    }

    /** A popup that has risen 30 px leaves the queue, and the one behind it still rises in that frame. */
    @Test
    public void aFinishedPopupLeavesAndTheNextStillRises() {
        level1();
        Object m = Level.actor(13); // hidden (no flag 16): the game does not paint it meanwhile
        Vector<?> messages = (Vector<?>) Emulator.get(m.getClass(), m, "messages");
        messages.clear();
        Emulator.invoke(m, "addPopup", 0, "+1", 0);
        Emulator.invoke(m, "addPopup", 0, "+2", 0);
        ((String[]) messages.elementAt(0))[1] = "28";
        int next = Integer.parseInt(((String[]) messages.elementAt(1))[1]);
        Emulator.invoke(m, "paintPopups", null, 0, 0);
        assertEquals(1, messages.size());
        assertEquals(String.valueOf(next + 2), ((String[]) messages.elementAt(0))[1]);
    }
}
