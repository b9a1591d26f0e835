/*
 * Each test starts a level, places or freezes actors, holds or releases keys, then polls the
 * running game with Level.await until a condition on its fields holds or the time limit passes.
 * Values are read live from the game's own arrays (attrs, stats, path), so two reads can differ,
 * and the flyer test compares two snapshots before trusting one. No test relies on another: each
 * starts its own level, and the level 2 test first returns to the menu and saves.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Scripted and self-moving actors, through the game's own loop. Level 1: 10 ScriptCamera
 * (rect 360,16,400,304; script 0 moves it and Npc 11), 12 WaveSpawner (rect 480,16,624,304; monster 13 at once,
 * 14 after 3 s), 15 flyer on path 0, 16 Wanderer. Level 2: Npc 5 with event script 0.
 */
public class ScriptTest {
    static final int LEFT = Level.LEFT, RIGHT = Level.RIGHT;

    /**
     * Index of the script the game is running; the script-over waits treat -1 as none.
     */
    static int curScript() {
        return Level.num("Game", "curScript");
    }

    @Test
    public void heroInTheCameraRectPlaysTheCutscene() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3);
        Level.place(0, 352, 160, 1);
        Level.hold(RIGHT);
        Level.await("script 0", () -> curScript() == 0, 3000);
        assertSame(Level.actor(10), Emulator.get("Game", "activeCamera"));
        // x is taken once the script has begun; the hero must keep it while RIGHT stays held, as
        // checked below.
        int x = Level.x(0);
        Level.await("npc on its way", () -> Level.x(11) > 420 && Level.x(11) < 580, 3000);
        // A cameraX of 400 puts the view's left edge 160 px left of the ScriptCamera at 560.
        Level.await("camera on the ScriptCamera at 560", () -> Level.num("Game", "cameraX") == 400, 5000);
        Level.await("the ScriptCamera's caption", () -> Level.num("Game", "scriptArg") == 6, 3000);
        assertEquals("the hero waits, RIGHT held", x, Level.x(0));
        Level.await("script over", () -> curScript() == -1, 15000);
        assertEquals(580, Level.x(11));
        Level.await("the hero walks again", () -> Level.x(0) > x, 2000);
        Level.release(RIGHT);
    }

    @Test
    public void level2NpcEventScriptStartsWithTheLevel() {
        Emulator.menu();
        Level.save(1, 5, 0);
        Level.start(1);
        Object npc = Level.actor(5);
        Level.await("script 0", () -> curScript() == 0, 2000);
        assertEquals(true, Emulator.get(npc.getClass(), npc, "active"));
        Level.await("npc moving", () -> Level.x(5) > 150, 2000);
        assertTrue(Level.has(6, 16));
        Level.await("script over", () -> curScript() == -1, 10000);
        assertEquals(300, Level.x(5));
        // Actor 6 carries flag 16 while the Npc walks; once the script ends it has neither 16 nor
        // 8.
        assertFalse(Level.has(6, 16) || Level.has(6, 8));
    }

    @Test
    public void heroInTheWaveRectStartsAWaveThatEnds() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3, 15);
        Object spawner = Level.actor(12);
        Level.place(0, 500, 160, 0);
        Level.await("wave", () -> Emulator.get("Game", "activeTrigger") == spawner, 2000);
        long start = System.currentTimeMillis();
        assertArrayEquals(new short[] {480, 16, 624, 304}, (short[]) Emulator.get("Game", "walkable"));
        // Both bits 8 and 16 are set on monster 13 as soon as the wave starts, while monster 14
        // lacks bit 8 until its delay passes.
        assertEquals(24, Level.attrs(13)[2] & 24);
        assertFalse(Level.has(14, 8));
        Level.hold(LEFT);
        Level.await("at the wave's west edge", () -> Level.x(0) <= 484, 2000);
        Level.ticks(5);
        Level.release(LEFT);
        // After five more ticks of pushing west, the hero must still be at or right of the wave
        // rect's left edge at 480.
        assertTrue(Level.x(0) + " should stay in the wave rect", Level.x(0) >= 480);
        Level.await("monster 14 released", () -> Level.has(14, 8), 10000);
        // The bound is 2.5 s, below the 3 s delay, because start is taken only after the wave is
        // seen.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals(24, Level.attrs(14)[2] & 24);
        Level.kill(13);
        Level.kill(14);
        assertNotNull("the wave ends after its delay", Emulator.get("Game", "walkable"));
        Level.await("wave over", () -> Emulator.get("Game", "walkable") == null
                && Emulator.get("Game", "activeTrigger") == null, 5000);
        // Flag 8192 is set on the spawner once its wave is over.
        assertTrue(Level.has(12, 8192));
    }

    /** Path 0 is flyer row 0 (4 steps of dx -3, dy 0) 12 times, then row 1; consistent snapshots only. */
    @Test
    public void theFlyerFollowsItsPath() {
        Level.start(0);
        Object m = Level.actor(15);
        short[][] path = (short[][]) Emulator.get(m.getClass(), m, "path");
        short[] a = Level.attrs(15), s = Level.stats(15);
        List<String> seen = new ArrayList<>();
        for (; s[42] == 0 && s[40] == 0; Emulator.sleep(5)) {
            short[] one = {a[8], a[9], s[40], path[0][2], path[0][3]};
            short[] two = {a[8], a[9], s[40], path[0][2], path[0][3]};
            // Skips snapshots that differ between the two reads, and any taken while s[40] is not
            // 0.
            if (!Arrays.equals(one, two) || two[2] != 0) continue;
            int steps = two[3] * 4 + two[4] - 1; // passes done, step in the pass
            // For example, pass 2 and step 3 give 2 * 4 + 3 - 1 = 10 steps, so x must be 600 - 30
            // = 570.
            assertEquals("x after " + steps + " steps", 600 - 3 * steps, two[0]);
            assertEquals(150, two[1]);
            if (!seen.contains(two[0] + "")) seen.add(two[0] + "");
        }
        // At least ten distinct x values show the flyer was sampled moving along row 0.
        assertTrue("positions seen on row 0: " + seen, seen.size() >= 10);
        Level.await("path flown", () -> s[42] == 1, 5000);
    }

    @Test
    public void theWandererWalksTurnsAndStopsAtWalls() throws Exception {
        Level.start(0);
        Level.place(16, 462, 280, 1); // the wall column starts at x 464
        short[] a = Level.attrs(16);
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Emulator.sleep(10)) {
            int x = a[8]; // read before the direction: a turn is made before the step west
            // The loop ends at the first read where a[15] is no longer 1; until then the wanderer
            // must stay at 462.
            if (a[15] != 1) break;
            assertEquals(462, x);
        }
        Level.await("a turn", () -> a[15] == 0, 40000);
        // After turning to direction 0 it must reach x 440 or less, 22 px west of its start.
        Level.await("walking west", () -> a[8] <= 440, 3000);
    }
}
