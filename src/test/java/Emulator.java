import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Test helper (not a test): the game started the way the host loads it, in MicroEmulator's headless host in this
 * JVM. The game's classes live in MicroEmulator's MIDletClassLoader, so they are reached by reflection through it.
 * Methods are called through method handles: Java 17's generated reflection accessors cannot be defined under
 * that loader. A test that ends the MIDlet leaves the next {@link #menu()} to start a new emulator.
 */
final class Emulator {
    /**
     * Canvas key codes, passed as they are to the game's keyPressed and keyReleased. They are
     * negative, unlike the bit values KeyInput works with.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    /** Everything the game and the host logged (the game's System.out goes to MicroEmulator's Logger). */
    static final StringBuffer log = new StringBuffer();
    /**
     * The MIDlet this class last started, or null before the first boot. It is kept after the
     * MIDlet ends so the next boot can wait out its threads.
     */
    private static MIDlet midlet;

    /** The game at its main menu (gameState 2, GameScreen state 0), started first if it is not running. */
    static synchronized void menu() {
        if (destroyed()) boot();
        // A level that is still loading is left to finish before anything else is tried.
        if (gameState() == 3) waitFor("level loaded", () -> gameState() != 3, 20000);
        // In gameState 4 or 6 the left soft key pauses the game first (gameState 7), and only then
        // is the menu state set.
        if (gameState() == 4 || gameState() == 6) {
            press(SOFT_L);
            waitFor("pause", () -> gameState() == 7, 2000);
        }
        // Skipped when the game is already at the main menu, so the menu's cursor and other state
        // are left as they are.
        if (gameState() != 2 || screen() != 0) call("Game", "setGameState", 2);
    }

    /** Whether the game's MIDlet has ended (or was never started). */
    static boolean destroyed() {
        // Also true once the bridge reports another MIDlet, or none, after a test ended this one.
        return midlet == null || MIDletBridge.getCurrentMIDlet() != midlet;
    }

    private static void boot() {
        System.setProperty("java.awt.headless", "true");
        // The appender is installed once per JVM, so every later boot adds to the same log.
        if (midlet == null) { // keep the host's log, less its class-loading chatter
            Logger.removeAllAppenders();
            Logger.addAppender(e -> {
                String m = String.valueOf(e.getMessage());
                log.append(m).append('\n');
                // Still added to log, but not printed.
                if (m.startsWith("Loading MIDlet class")) return;
                System.out.println(m);
                if (e.getThrowable() != null) e.getThrowable().printStackTrace(System.out);
            });
        }
        // The new MIDlet must differ from this one, so a leftover current MIDlet is not taken for
        // the new start.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) // the host ends an ended MIDlet's threads within 5 s; a new MIDlet started sooner may hang
            waitFor("the ended MIDlet's threads", () -> MIDletBridge.getMIDletContext(midlet) == null && Thread
                    .getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MIDletThreadsTerminator")), 15000);
        // The wait below does not assume the MIDlet is current when this call returns.
        Headless.main(new String[] {"--rms", "memory", "CMIDlet"});
        waitFor("MIDlet started", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != old && m != null && m.getClass().getName().equals("CMIDlet");
        }, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The condition presses the key itself, so the sound question is answered once, on the
        // first poll that sees LogoCanvas.
        waitFor("sound question on the logo screen", () -> {
            Object c = Display.getDisplay(midlet).getCurrent();
            if (c == null || !c.getClass().getName().equals("LogoCanvas")) return false;
            invoke(c, "keyPressed", SOFT_L);
            return true;
        }, 10000);
        waitFor("main menu after the logo", () -> gameState() == 2 && screen() == 0, 30000);
    }

    /** A game class, as loaded in the running MIDlet. */
    static Class<?> cls(String name) {
        try {
            // Goes through the MIDlet's loader. The same name on the test classpath is a different
            // class with its own statics.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * A static field, looked up in the class and then its superclasses.
     */
    static Object get(String cls, String field) {
        return get(cls(cls), null, field);
    }

    /**
     * Only looks in the class itself, not its superclasses. The value must be the field's boxed
     * type, for example an Integer for an int field.
     */
    static void set(String cls, String field, Object value) {
        try {
            Field f = cls(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    /** A field of an object (or a static one when o is null) declared in c or its superclasses. */
    static Object get(Class<?> c, Object o, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (NoSuchFieldException e) {
            // Climbs one superclass at a time. When no class declares the field, the exception
            // names it.
            if (c.getSuperclass() != null) return get(c.getSuperclass(), o, field);
            throw new IllegalArgumentException(field, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of a game class, private ones too (the first with that name and argument count). */
    static Object call(String cls, String method, Object... args) {
        return call(cls(cls), null, method, args);
    }

    static Object invoke(Object target, String method, Object... args) {
        return call(target.getClass(), target, method, args);
    }

    /**
     * The subclass is searched before its superclasses. Among same-named overloads with an equal
     * argument count, getDeclaredMethods order decides which one runs, and that order is
     * unspecified.
     */
    private static Object call(Class<?> c, Object target, String name, Object... args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        // Unreflecting after setAccessible gives a handle with no access checks,
                        // so private methods can be called.
                        var h = MethodHandles.lookup().unreflect(m);
                        // invokeWithArguments unboxes each argument to its parameter type, for
                        // example an Integer 2 for an int.
                        return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new IllegalStateException(e);
                    }
                }
        throw new IllegalArgumentException(name);
    }

    static int gameState() {
        return (Integer) get("Game", "gameState");
    }

    /** GameScreen's private state: 0 main menu, 3 about, 4 help, 5 settings, 6 leaderboard, 7 exit, 8 pause, 11 delete save. */
    static int screen() {
        return (Integer) get("GameScreen", "state");
    }

    /** The menu's cursor row. */
    static int row() {
        // selector[0] is the cursor row. select reads selector[2] to tell which menu is showing.
        return ((byte[]) get("GameScreen", "selector"))[0];
    }

    /** Presses and releases each key on the Game canvas, holding it across two game ticks (70 ms each). */
    static void press(int... keys) {
        Object canvas = get("CMIDlet", "game");
        for (int k : keys) {
            invoke(canvas, "keyPressed", k);
            // A 150 ms hold spans two 70 ms ticks (140 ms). The 100 ms after release lets a tick
            // see the key go up before the next key is pressed.
            sleep(150);
            invoke(canvas, "keyReleased", k);
            sleep(100);
        }
    }

    /** Moves the cursor to a row the way a player does: RIGHT in the main menu, DOWN in the pause menu. */
    static void select(int row) {
        // selector[2] == 0 is treated as the main menu.
        int key = ((byte[]) get("GameScreen", "selector"))[2] == 0 ? RIGHT : DOWN;
        // Steps forward only, at most 8 presses, and relies on the menu wrapping to reach rows
        // behind the cursor.
        for (int i = 0; i < 8 && row() != row; i++) press(key);
        if (row() != row) throw new AssertionError("cursor stuck at row " + row() + ", wanted " + row);
    }

    /** Polls the condition every 10 ms; false if it did not hold within timeoutMs. */
    static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before the deadline, so one that already holds returns true
        // even with a timeout of 0.
        for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean(); sleep(10))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        if (!waitUntil(condition, timeoutMs)) throw new AssertionError("timed out waiting for: " + what);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of thrown. The sleep then returns early, and
            // the polling loops carry on.
            Thread.currentThread().interrupt();
        }
    }
}
