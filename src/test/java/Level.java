import java.util.function.BooleanSupplier;

/**
 * Test helper (not a test): a level played in the emulator started by {@link Emulator}; its actors (by id, as
 * LevelData writes them) and keys held on the Game canvas. Positions set here are set while the actor is left out
 * of the game loop (flag 8 off for two ticks), so the game's own update cannot overwrite them.
 */
final class Level {
    /**
     * Canvas key codes from Emulator, not KeyInput bits.
     */
    static final int LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT, FIRE = Emulator.FIRE;

    /** Writes the progress record {level, lives, score} through Game.saveProgress. */
    static void save(int level, int lives, int score) {
        Emulator.set("Game", "savedLevel", level);
        Emulator.set("Game", "savedLives", lives);
        Emulator.set("Game", "savedScore", score);
        Emulator.call("Game", "saveProgress");
    }

    /** From the main menu: row 0 (new game, no save) or row 1 (continue), then waits until the level plays. */
    static void start(int row) {
        Emulator.menu();
        // An all-zero save means new game starts straight away, without the delete-save question
        // (screen 11).
        if (row == 0) save(0, 5, 0);
        Emulator.select(row);
        Emulator.press(FIRE);
        // The 20 s covers loading (gameState 3) before play starts (gameState 4).
        await("level playing", () -> Emulator.gameState() == 4, 20000);
    }

    static void await(String what, BooleanSupplier c, long ms) {
        Emulator.waitFor(what, c, ms);
    }

    static Object actor(int id) {
        // The index is the id LevelData writes into each actor record.
        return ((Object[]) Emulator.get("Game", "actors"))[id];
    }

    static short[] attrs(int id) {
        Object a = actor(id);
        return (short[]) Emulator.get(a.getClass(), a, "attrs");
    }

    static short[] stats(int id) {
        Object a = actor(id);
        return (short[]) Emulator.get(a.getClass(), a, "stats");
    }

    static int x(int id) {
        // attrs[8] and attrs[9] are x and y, as place writes them.
        return attrs(id)[8];
    }

    static boolean has(int id, int flag) {
        return (attrs(id)[2] & flag) != 0;
    }

    static int num(String cls, String field) {
        return (Integer) Emulator.get(cls, field);
    }

    /** Waits until n more game ticks have run. */
    static void ticks(int n) {
        int t = num("Game", "frameTick");
        // Waits for n ticks beyond the count read when the call starts.
        await(n + " ticks", () -> num("Game", "frameTick") >= t + n, 5000);
    }

    /** Takes actors out of the game loop (flag 8): they stay on the map but neither move nor count as alive. */
    static void freeze(int... ids) {
        // Clears only flag 8 and keeps the other flags. Nothing here sets it again.
        for (int id : ids) attrs(id)[2] &= ~8;
    }

    /** Puts the actor at x,y, facing (and set to face again after each action) east (dir 1) or west (dir 0). */
    static void place(int id, int x, int y, int dir) throws ReflectiveOperationException {
        Object o = actor(id);
        short[] a = attrs(id);
        // Remembered so that only an actor that was active is put back into the loop.
        int active = a[2] & 8;
        a[2] &= ~8;
        // Two ticks let an update already running for this actor finish before the position is
        // written.
        ticks(2);
        a[8] = (short) x;
        a[9] = (short) y;
        // Both facing slots and both pending fields get dir, so the actor's next action does not
        // turn it.
        a[15] = a[16] = (short) dir;
        // getField finds public fields only, looked up on the Actor class from the MIDlet's
        // loader.
        for (String f : new String[] {"pendingSide", "pendingDirection"}) Emulator.cls("Actor").getField(f).setShort(o, (short) dir);
        a[2] |= active;
    }

    static void hold(int key) {
        Emulator.invoke(Emulator.get("CMIDlet", "game"), "keyPressed", key);
    }

    static void release(int key) {
        Emulator.invoke(Emulator.get("CMIDlet", "game"), "keyReleased", key);
    }

    /** Deals the actor a deadly blow through its own damage path (takeHit, by the hero) until it is gone (flag 8192). */
    static void kill(int id) {
        Object o = actor(id);
        short[] a = attrs(id); // kept: the last death may end the level and replace the actor table
        // At most 5 blows. After each one the flag gets up to 3 s to appear.
        for (int i = 0; i < 5 && (a[2] & 8192) == 0; i++) {
            Emulator.invoke(o, "takeHit", Emulator.get("Game", "hero"), 10000);
            // waitUntil rather than waitFor: a timeout leads to another blow instead of failing.
            Emulator.waitUntil(() -> (a[2] & 8192) != 0, 3000);
        }
        if ((a[2] & 8192) == 0) throw new AssertionError("actor " + id + " did not die");
    }
}
