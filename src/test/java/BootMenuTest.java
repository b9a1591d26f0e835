import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The boot through the logo screen to the main menu, and the menu cursor. */
public class BootMenuTest {

    /** The harness answered the logo's sound question; the game then reached its menu with the font loaded. */
    @Test
    public void bootsThroughTheLogoToTheMainMenu() {
        Emulator.menu();
        // gameState 2 is the menu; screen 0 is the main menu set by setGameState.
        assertEquals(2, Emulator.gameState());
        assertEquals(0, Emulator.screen());
        assertEquals(12, ((Number) Emulator.get("FontRenderer", "fontSize")).intValue());
        assertEquals(false, Emulator.get("GameState", "logoActive"));
        MIDlet m = (MIDlet) Emulator.get("CMIDlet", "instance");
        // The game canvas must be current again once the logo screen has gone.
        assertSame(Emulator.get("CMIDlet", "game"), Display.getDisplay(m).getCurrent());
    }

    /** The main menu's 8 rows move with LEFT/RIGHT only and wrap at both ends. */
    @Test
    public void mainMenuCursorMovesWithLeftRightAndWraps() {
        Emulator.menu();
        Emulator.select(0);
        // Vertical keys leave this menu's cursor where it was.
        Emulator.press(Emulator.DOWN, Emulator.UP);
        assertEquals(0, Emulator.row());
        // LEFT from the first row wraps to the last of the 8 rows.
        Emulator.press(Emulator.LEFT);
        assertEquals(7, Emulator.row());
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.row());
        // RIGHT steps forward one row without wrapping away from the start.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.row());
    }
}
