import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs and the pause menu, each reached with keys on the Game canvas as a player does.
 * The two tests that end the MIDlet run last (y..., z...); the next test that needs the game starts a new emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, SOFT_L = Emulator.SOFT_L, SOFT_R = Emulator.SOFT_R;

    @Before
    public void atMainMenu() {
        // Each test starts at the main menu, and a new emulator is booted if an earlier test ended
        // the MIDlet.
        Emulator.menu();
    }

    /** Writes the progress record (record store "sav", record 1) through Game.saveProgress. */
    private static void save(int level, int lives, int score) {
        Emulator.set("Game", "savedLevel", level);
        Emulator.set("Game", "savedLives", lives);
        Emulator.set("Game", "savedScore", score);
        Emulator.call("Game", "saveProgress");
    }

    /** The progress record as Game.loadSave reads it: {level, lives, score}. */
    private static int[] loadSave() {
        Emulator.call("Game", "loadSave");
        return new int[] {(Integer) Emulator.get("Game", "savedLevel"), (Integer) Emulator.get("Game", "savedLives"),
                (Integer) Emulator.get("Game", "savedScore")};
    }

    private static void choose(int row) {
        Emulator.select(row);
        Emulator.press(FIRE);
    }

    private static void waitForState(int gameState, long ms) {
        Emulator.waitFor("gameState " + gameState, () -> Emulator.gameState() == gameState, ms);
    }

    /** A new game from the menu, playing, then paused with the left soft key. */
    private static void playThenPause() {
        // No save, so row 0 starts the game without the delete question.
        save(0, 5, 0);
        choose(0);
        waitForState(4, 20000);
        Emulator.press(SOFT_L);
        // Checked right after press returns, with no wait: the pause happens within the key's
        // hold.
        assertEquals(7, Emulator.gameState());
        assertEquals(8, Emulator.screen());
    }

    @Test
    public void newGameWithoutSaveLoadsThenPlaysLevel0() {
        save(0, 5, 0);
        choose(0);
        // Up to 2 s to begin loading (3), then up to 20 s to load.
        waitForState(3, 2000);
        waitForState(4, 20000);
        assertEquals(0, Emulator.get("Game", "level"));
        assertNotNull(Emulator.get("Game", "hero"));
    }

    /** With a save, new game asks first: the right soft key keeps the save, the left soft key clears it and starts. */
    @Test
    public void newGameWithSaveAsksToDeleteIt() {
        save(1, 3, 1234);
        choose(0);
        // A non-zero save makes new game open the delete question (screen 11).
        assertEquals(11, Emulator.screen());
        Emulator.press(SOFT_R);
        assertEquals(0, Emulator.screen());
        // Keeping the save leaves the record exactly as written.
        assertArrayEquals(new int[] {1, 3, 1234}, loadSave());
        // The cursor is still on row 0, so FIRE asks again.
        Emulator.press(FIRE);
        assertEquals(11, Emulator.screen());
        Emulator.press(SOFT_L);
        waitForState(3, 2000);
        // After deleting, the record reads as the new-game values 0, 5, 0.
        assertArrayEquals(new int[] {0, 5, 0}, loadSave());
        waitForState(4, 20000);
        assertEquals(0, Emulator.get("Game", "level"));
    }

    @Test
    public void continueStartsTheSavedLevelWithSavedLivesAndScore() {
        save(1, 3, 1234);
        choose(1);
        waitForState(4, 20000);
        assertEquals(1, Emulator.get("Game", "level"));
        assertEquals(1, Emulator.get("Game", "continueMode"));
        Object hero = Emulator.get("Game", "hero");
        // stats[20] holds the lives.
        assertEquals(3, ((short[]) Emulator.get(hero.getClass(), hero, "stats"))[20]);
        assertEquals(1234, Emulator.get("Hero", "totalScore"));
    }

    @Test
    public void continueWithoutSaveShowsNoSaveAndStaysInMenu() {
        save(0, 5, 0);
        choose(1);
        // noSaveShown is a passing notice: set within 1 s and cleared within 3 s, while the menu
        // state stays unchanged.
        assertTrue(Emulator.waitUntil(() -> (Boolean) Emulator.get("GameScreen", "noSaveShown"), 1000));
        assertEquals(2, Emulator.gameState());
        assertEquals(0, Emulator.screen());
        assertTrue(Emulator.waitUntil(() -> !(Boolean) Emulator.get("GameScreen", "noSaveShown"), 3000));
    }

    /** LEFT/RIGHT toggle the sound; the left soft key stores it (record 2), the right soft key restores it. */
    @Test
    public void settingsKeepOrRestoreTheSound() throws Exception {
        choose(3);
        assertEquals(5, Emulator.screen());
        boolean before = (Boolean) Emulator.get("Game", "soundOn");
        Emulator.press(RIGHT);
        assertEquals(!before, Emulator.get("Game", "soundOn"));
        Emulator.press(SOFT_L);
        assertEquals(0, Emulator.screen());
        // Record 2 starts with the sound flag.
        assertEquals(!before, ((DataInputStream) Emulator.call("Game", "readRecord", 2)).readBoolean());
        // FIRE reopens settings, since row 3 is still selected, and LEFT toggles the sound back.
        Emulator.press(FIRE, LEFT);
        assertEquals(before, Emulator.get("Game", "soundOn"));
        // Leaving with the right soft key restores the stored value instead of the one just
        // toggled.
        Emulator.press(SOFT_R);
        assertEquals(0, Emulator.screen());
        assertEquals(!before, Emulator.get("Game", "soundOn"));
        assertEquals(!before, ((DataInputStream) Emulator.call("Game", "readRecord", 2)).readBoolean());
    }

    @Test
    public void helpAndAboutGoBackToTheMainMenu() {
        choose(4);
        assertEquals(4, Emulator.screen());
        Emulator.press(SOFT_R);
        assertEquals(0, Emulator.screen());
        choose(5);
        assertEquals(3, Emulator.screen());
        Emulator.press(SOFT_R);
        assertEquals(0, Emulator.screen());
    }

    /** 10 rows of defaults on an empty leaderboard; a score Game records comes first when it is shown again. */
    @Test
    public void leaderboardShowsRecordedScores() {
        // An empty record 3 shows as the default leaderboard.
        Emulator.call("Game", "writeRecord", 3, new byte[0]);
        choose(6);
        assertEquals(6, Emulator.screen());
        String[][] rows = (String[][]) Emulator.get("Game", "rankings");
        assertEquals(10, rows.length);
        for (int i = 0; i < 10; i++) assertArrayEquals(new String[] {"" + (i + 1), "---", "0"}, rows[i]);
        Emulator.press(SOFT_R);
        // Recorded while on the main menu. FIRE then reopens the leaderboard from the same row.
        Emulator.call("Game", "addRanking", 4321);
        Emulator.press(FIRE);
        rows = (String[][]) Emulator.get("Game", "rankings");
        assertArrayEquals(new String[] {"1", "玩家", "4321"}, rows[0]);
        assertArrayEquals(new String[] {"2", "---", "0"}, rows[1]);
        Emulator.press(SOFT_R);
        assertEquals(0, Emulator.screen());
    }

    /** The pause menu's 3 rows move with UP/DOWN and wrap; help goes back to it; row 0 resumes. */
    @Test
    public void pauseMenuHelpThenResume() {
        playThenPause();
        Emulator.select(0);
        // UP from row 0 wraps to row 2, and DOWN wraps back.
        Emulator.press(UP);
        assertEquals(2, Emulator.row());
        Emulator.press(DOWN);
        assertEquals(0, Emulator.row());
        choose(1);
        assertEquals(4, Emulator.screen());
        Emulator.press(SOFT_R);
        assertEquals(8, Emulator.screen());
        assertEquals(7, Emulator.gameState());
        choose(0);
        assertEquals(4, Emulator.gameState());
    }

    /** Row 2 asks first: the right soft key cancels, a confirmation returns to the main menu. */
    @Test
    public void pauseMenuReturnsToMainMenuAfterConfirming() {
        playThenPause();
        choose(2);
        assertEquals(true, Emulator.get("GameScreen", "confirmPending"));
        Emulator.press(SOFT_R);
        assertEquals(false, Emulator.get("GameScreen", "confirmPending"));
        assertEquals(7, Emulator.gameState());
        // The first FIRE asks again from row 2, and the second confirms.
        Emulator.press(FIRE, FIRE);
        assertEquals(2, Emulator.gameState());
        assertEquals(0, Emulator.screen());
    }

    /** Exit asks (right soft key goes back), then shows the more-games page, whose right soft key ends the MIDlet. */
    @Test
    public void zExitShowsMoreGamesThenQuits() {
        choose(7);
        assertEquals(7, Emulator.screen());
        Emulator.press(SOFT_R);
        assertEquals(0, Emulator.screen());
        // FIRE reopens the exit question from row 7, and the second FIRE confirms.
        Emulator.press(FIRE, FIRE);
        assertEquals(true, Emulator.get("Game", "showMoreGames"));
        Emulator.press(SOFT_R);
        // The MIDlet has ended here, so the next test's menu() boots a new emulator.
        assertTrue(Emulator.waitUntil(Emulator::destroyed, 5000));
    }

    /** More games asks the platform to open the games page (the game prints the URL), then ends the MIDlet. */
    @Test
    public void yMoreGamesOpensThePageThenEnds() {
        choose(2);
        assertTrue(Emulator.waitUntil(Emulator::destroyed, 5000));
        // The log holds the game's own output, including the line it prints before asking the
        // platform to open the page.
        assertTrue(Emulator.log.toString().contains(">>..URL:http://games.example/gamecms/go/jpgd"));
    }
}
