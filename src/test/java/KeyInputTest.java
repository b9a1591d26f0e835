import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** KeyInput's rules, on the plain test classpath (no emulator): Game sets keyBits and polls once a tick. */
public class KeyInputTest {
    /**
     * KeyInput's key bits, not canvas key codes. FIRE is bit 14.
     */
    static final int LEFT = 4, RIGHT = 8, FIRE = 16384;

    @Before
    public void clear() {
        // KeyInput's state is static, so each test starts from a reset.
        KeyInput.reset();
    }

    /** A key is pressed on the first poll that sees it, then only held until it is let go. */
    @Test
    public void pressThenHoldThenRelease() {
        poll(FIRE);
        assertTrue(KeyInput.wasJustPressed(FIRE));
        assertTrue(KeyInput.isHeld(FIRE));
        assertFalse(KeyInput.wasJustPressed(LEFT | RIGHT));
        poll(FIRE);
        assertFalse(KeyInput.wasJustPressed(FIRE));
        assertTrue(KeyInput.isHeld(FIRE));
        poll(0);
        assertFalse(KeyInput.isHeld(FIRE));
    }

    /** The same key tapped again 5 polls after the first tap is a double tap for one poll; 6 polls after, or another key, is not. */
    @Test
    public void doubleTapOnlyWithinSixPolls() throws Exception {
        // Taps fall on poll 1 and poll 6, with four empty polls between them.
        assertEquals(LEFT, tapAgainAfter(5, LEFT));
        poll(LEFT);
        // The double tap lasts for one poll only.
        assertEquals(0, doubleTap());
        assertEquals(0, tapAgainAfter(6, LEFT));
        assertEquals(0, tapAgainAfter(2, RIGHT));
    }

    /** Taps LEFT, then taps key the given number of polls later; the double-tap keys after that poll. */
    private static int tapAgainAfter(int polls, int key) throws Exception {
        KeyInput.reset();
        poll(LEFT);
        // Runs polls - 1 empty polls, so the second tap comes exactly polls polls after the first.
        // For example, 6 gives 5 empty polls.
        for (int i = 1; i < polls; i++) poll(0);
        poll(key);
        return doubleTap();
    }

    private static void poll(int keys) {
        KeyInput.keyBits = keys;
        KeyInput.poll();
    }

    private static int doubleTap() throws Exception {
        // Read by reflection because the test cannot reach doubleTapKeys directly.
        java.lang.reflect.Field f = KeyInput.class.getDeclaredField("doubleTapKeys");
        f.setAccessible(true);
        return f.getInt(null);
    }
}
