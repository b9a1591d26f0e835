/*
 * JUnit tests that drive the game through the Emulator and Level helpers, starting from the menu
 * or a level, placing actors, holding or pressing keys and reading game fields by name. They check
 * movement, the camera, combat, drops, notices, saves, rankings and game over. The small static
 * helpers wrap reads that several tests share. The tests rely on the fixed Level 1 actor ids in
 * the class comment, and they poll with Level.await, which takes a description, a condition and a
 * timeout.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Playing a level, through the game's own loop. Each test starts a game from the menu, then holds keys
 * on the Game canvas. Level 1 actors by id: 0 hero, 1-3 monsters, 4 Creature, 5 Guard (drops a clone of item 6),
 * 7 potion, 8 money, 9 Trigger, 13-14 wave monsters, 15 flyer. Monsters 1-3 are frozen where they are not the subject.
 */
public class PlayTest {
    /**
     * Key codes used by hold, release and press.
     */
    static final int LEFT = Level.LEFT, RIGHT = Level.RIGHT, FIRE = Level.FIRE;

    static int heroX() {
        return Level.x(0);
    }

    static int score() {
        return Level.num("Hero", "totalScore");
    }

    static Vector<?> pickups() {
        return (Vector<?>) Emulator.get("Game", "pickups");
    }

    static String[] topRanking() {
        // loadRankings refreshes the rankings field first; row 0 is the top entry, compared as
        // {rank, name, score}.
        Emulator.call("Game", "loadRankings");
        return ((String[][]) Emulator.get("Game", "rankings"))[0];
    }

    static int[] loadSave() {
        // loadSave runs first so that the saved fields reflect the stored record; the result is
        // {level, lives, score}.
        Emulator.call("Game", "loadSave");
        return new int[] {Level.num("Game", "savedLevel"), Level.num("Game", "savedLives"), Level.num("Game", "savedScore")};
    }

    /** Level 2 opens with Npc 5's event script; waits until it has played (actors are not updated meanwhile). */
    static void afterIntro() {
        Object npc = Level.actor(5);
        // The intro counts as played once Npc 5 is active and no script is running (curScript -1).
        Level.await("intro played", () -> (Boolean) Emulator.get(npc.getClass(), npc, "active")
                && Level.num("Game", "curScript") == -1, 10000);
    }

    /** The hero, placed 20 px west of the target and facing it, swings once (FIRE). */
    static void strike(int target) throws Exception {
        short[] m = Level.attrs(target);
        // Attrs 8 and 9 are the target's x and y: a target at x 150 puts the hero at 130.
        Level.place(0, m[8] - 20, m[9], 1);
        Emulator.press(FIRE);
    }

    @Test
    public void newGameLoadsThenPlaysWithTheCameraOnTheMap() throws Exception {
        Emulator.menu();
        // A save of level 0 with 5 lives and score 0, so the new game starts from a known record.
        Level.save(0, 5, 0);
        Emulator.select(0);
        Emulator.press(FIRE);
        // State 3 is loading, and progress below 100 shows that it has not finished; state 4 is
        // play.
        assertEquals(3, Emulator.gameState());
        assertTrue((Integer) Emulator.call("Game", "getProgress") < 100);
        Level.await("play", () -> Emulator.gameState() == 4, 20000);
        assertEquals(0, Level.num("Game", "cameraX")); // hero at x 48: clamped at the west edge
        // The camera's largest x is the map width less the 240-pixel screen.
        int max = (Integer) Emulator.call("TileMap", "getPixelWidth") - 240;
        Level.place(0, 630, 180, 1);
        Level.await("camera at the east edge", () -> Level.num("Game", "cameraX") == max, 2000);
        // A few more ticks check that the camera stays clamped at max and does not pass it.
        Level.ticks(3);
        assertEquals(max, Level.num("Game", "cameraX"));
    }

    @Test
    public void holdingRightWalksTheHeroAndTheCameraFollows() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3);
        Level.place(0, 200, 150, 1);
        Level.hold(RIGHT);
        Level.await("walking", () -> heroX() >= 240, 3000);
        Level.release(RIGHT);
        assertEquals(1, Level.attrs(0)[15]);
        Level.ticks(3);
        // The camera centres the hero on the 240-pixel view: hero x 250 gives camera 130.
        assertEquals(heroX() - 120, Level.num("Game", "cameraX"));
    }

    @Test
    public void doubleTapRightRuns() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3);
        Level.place(0, 200, 150, 1);
        Level.hold(RIGHT);
        // Hold, release and hold again, 80 ms apart, to make the double tap.
        Emulator.sleep(80);
        Level.release(RIGHT);
        Emulator.sleep(80);
        Level.hold(RIGHT);
        // Measured only after the second press, so the walking of the first tap is not counted.
        int x0 = heroX();
        Level.ticks(5);
        int dx = heroX() - x0;
        Level.release(RIGHT);
        assertEquals(2, Level.attrs(0)[3]); // running
        // Walking covers 20 px in 5 ticks, so anything more means running.
        assertTrue("run distance " + dx + " in 5 ticks, walking makes 20", dx > 20);
    }

    @Test
    public void aWallTileStopsTheHero() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3);
        Level.place(0, 440, 60, 1);
        Level.hold(RIGHT);
        // The hero stops short of the wall; the five extra ticks with RIGHT still held check that
        // it does not creep through.
        Level.await("at the wall", () -> heroX() >= 456, 3000);
        Level.ticks(5);
        Level.release(RIGHT);
        Object map = Emulator.get("Game", "tileMap");
        assertEquals(true, Emulator.invoke(map, "isBlocked", 464, 60)); // the wall column x 464..479
        assertTrue(heroX() + " should stay west of 464", heroX() < 464);
    }

    @Test
    public void theSolidGuardStopsTheHero() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3);
        // terrainFlags is indexed by the Guard's class (attrs 0); bit 2 marks a solid body.
        assertEquals(2, ((byte[]) Emulator.get("Game", "terrainFlags"))[Level.attrs(5)[0]] & 2);
        Level.place(0, 100, 100, 1); // the Guard's body spans x 140..160 at y 100
        Level.hold(RIGHT);
        Level.await("at the guard", () -> heroX() >= 124, 3000);
        Level.ticks(5);
        Level.release(RIGHT);
        // heroX + 8 is the hero's east edge, which must stay west of the Guard body's x 140.
        assertTrue(heroX() + 8 + " should stay west of the guard", heroX() + 8 < 140);
        // The Guard is not pushed either: it stays at x 150.
        assertEquals(150, Level.x(5));
    }

    @Test
    public void monstersApproachTheHero() {
        Level.start(0);
        // No freeze here, so all three monsters may move toward the hero.
        int before = closestMonster();
        Level.await("a monster 60 px closer than " + before, () -> closestMonster() <= before - 60, 10000);
    }

    static int closestMonster() {
        int d = Integer.MAX_VALUE;
        for (int id = 1; id <= 3; id++)
            d = Math.min(d, Math.abs(Level.x(id) - heroX()) + Math.abs(Level.attrs(id)[9] - Level.attrs(0)[9]));
        return d;
    }

    /** Hits in reach hurt monster 1 until it is gone; given item 6 as a sure drop (attrs 21, 22), it leaves a clone of it. */
    @Test
    public void fireHurtsAMonsterInReachUntilItIsGone() throws Exception {
        Level.start(0);
        Level.freeze(2, 3);
        // The loops read hp[4] without fetching again, so they rely on this being the live stats
        // array.
        short[] hp = Level.stats(1);
        Level.attrs(1)[21] = 6;
        Level.attrs(1)[22] = 100;
        int items = Level.num("Game", "itemCount");
        // At most 10 swings until a hit lands, then at most 30 more until hp reaches 0.
        for (int i = 0; i < 10 && hp[4] == 120; i++) strike(1);
        assertTrue(hp[4] + " hp", hp[4] < 120);
        for (int i = 0; i < 30 && hp[4] > 0; i++) strike(1);
        Level.await("the killed monster gone (flag 8192)", () -> Level.has(1, 8192), 3000);
        // The new drop is listed at index items in itemIds, so that index gives its actor id;
        // class 39 is item 6's class.
        assertEquals(items + 1, Level.num("Game", "itemCount"));
        assertEquals(39, Level.attrs(((short[]) Emulator.get("Game", "itemIds"))[items])[0]);
    }

    /** A hit Creature (actor 4) attacks again once its hurt animation has played; a killed one leaves the map. */
    @Test
    public void aHitCreatureAttacksAgainAndAKilledOneIsGone() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3);
        // a[3] is the state: 3 attacking, 2 waiting, 7 after the kill.
        short[] a = Level.attrs(4), hp = Level.stats(4);
        for (int i = 0; i < 10 && hp[4] == 100; i++) strike(4);
        assertTrue(hp[4] + " hp", hp[4] < 100);
        Level.await("attacking again", () -> a[3] == 3, 3000);
        Level.await("waiting after its attack", () -> a[3] == 2, 3000);
        Level.kill(4);
        assertEquals(7, a[3]);
        // Flag 8 is cleared when the killed Creature leaves the map.
        assertFalse(Level.has(4, 8));
    }

    @Test
    public void aHitShowsADamagePopup() throws Exception {
        Level.start(0);
        Level.freeze(2, 3);
        Object m = Level.actor(1);
        Vector<?> messages = (Vector<?>) Emulator.get(m.getClass(), m, "messages");
        for (int i = 0; i < 10 && Level.stats(1)[4] == 120; i++) strike(1);
        // Messages are String[] rows; a damage popup's first field is a minus sign and digits,
        // such as -12.
        assertTrue(messages.stream().anyMatch(e -> ((String[]) e)[0].matches("-\\d+")));
    }

    @Test
    public void theKilledGuardDropsACloneOfItsItem() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3);
        int items = Level.num("Game", "itemCount");
        for (int i = 0; i < 20 && !Level.has(5, 8192); i++) strike(5);
        Level.await("guard gone", () -> Level.has(5, 8192), 3000);
        assertEquals(items + 1, Level.num("Game", "itemCount"));
        int id = ((short[]) Emulator.get("Game", "itemIds"))[items];
        // A clone with a new id, not actor 6 itself, placed at the Guard's x 150 and y 100.
        assertNotEquals(6, id);
        assertEquals("ItemDrop", Level.actor(id).getClass().getName());
        short[] a = Level.attrs(id);
        assertEquals(39, a[0]); // the template's class: big potion
        assertEquals(150, a[8]);
        assertEquals(100, a[9]);
        // Both bits 8 and 16 of attrs 2 are set on the drop.
        assertEquals(24, a[2] & 24);
    }

    /** Standing on an item, FIRE uses it (Hero case 18 → ItemDrop.applyTo). */
    @Test
    public void fireOnAnItemAppliesItWithAPickupNotice() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3);
        int score = score();
        // The money item (actor 8) lies at 60, 60, so FIRE there uses it for 500 points.
        Level.place(0, 60, 60, 1);
        Emulator.press(FIRE);
        assertEquals(score + 500, score());
        assertTrue(Level.has(8, 8192));
        assertTrue(pickups().contains("分数:500"));
        // Lowering hp to 100 lets the potion at 100, 270 heal by 100, up to 200.
        Level.stats(0)[4] = 100;
        Level.place(0, 100, 270, 1);
        // FIRE is pressed only once the hero is idle, so that the press uses the item.
        Level.await("hero idle", () -> Level.attrs(0)[3] == 0, 3000);
        Emulator.press(FIRE);
        assertEquals(200, Level.stats(0)[4]);
        assertTrue(pickups().contains("生命值:100"));
    }

    /** A life at 30000 points shows a notice (showMessage); a potion at full hp scores (addMessage); both expire. */
    @Test
    public void hudNoticesAppearThenExpire() throws Exception {
        Level.start(0);
        Level.freeze(1, 2, 3);
        Level.place(0, 100, 270, 1);
        // Reaching 30000 points grants a life: lives (stats 20) go from 5 to 6.
        Emulator.set("Hero", "totalScore", 30000);
        Level.await("life notice", () -> "生命:1".equals(Emulator.get("Game", "notice")), 2000);
        assertTrue(Level.num("Game", "noticeTimer") > 0);
        assertEquals(6, Level.stats(0)[20]);
        Level.await("hero idle", () -> Level.attrs(0)[3] == 0, 3000);
        Emulator.press(FIRE);
        // At full hp the potion scores 1000 instead: 30000 becomes 31000.
        assertEquals(31000, score());
        assertEquals("[分数:1000]", pickups().toString());
        Level.await("notices gone", () -> Level.num("Game", "noticeTimer") == 0 && pickups().isEmpty(), 5000);
    }

    @Test
    public void clearingTheFirstLevelSavesAndLoadsTheSecond() {
        Level.start(0);
        // Bits 8 and 16 mark the wave monsters as released, so they can be killed with the rest.
        Level.attrs(13)[2] |= 24; // the wave's monsters, released
        Level.attrs(14)[2] |= 24;
        Emulator.set("Hero", "totalScore", 777);
        for (int id : new int[] {1, 2, 3, 13, 14, 15}) Level.kill(id);
        // Level index 1 is the second level.
        Level.await("level 2 playing", () -> Level.num("Game", "level") == 1 && Emulator.gameState() == 4, 20000);
        // The save holds level 1, 5 lives and the score of 777 carried over.
        assertArrayEquals(new int[] {1, 5, 777}, loadSave());
        assertEquals(777, score());
    }

    @Test
    public void clearingTheLastLevelRanksTheScoreAndReturnsToTheMenu() {
        Emulator.menu();
        // Record 3 is overwritten with no bytes before the run, so the top ranking row comes from
        // this game.
        Emulator.call("Game", "writeRecord", 3, new byte[0]);
        Level.save(1, 5, 4321);
        Level.start(1);
        afterIntro();
        // Killing monsters 1 and 2 clears the last level.
        Level.kill(1);
        Level.kill(2);
        Level.await("menu", () -> Emulator.gameState() == 2 && Emulator.screen() == 0, 5000);
        assertArrayEquals(new String[] {"1", "玩家", "4321"}, topRanking());
        // After the last level the save returns to level 0.
        assertEquals(0, loadSave()[0]);
    }

    /** takeDamage takes the amount from the hero's hp; the rest of it kills the hero. */
    @Test
    public void takeDamageTakesItsAmountAndKillsAtZero() {
        Level.start(0);
        Object hero = Level.actor(0);
        short[] hp = Level.stats(0);
        int before = hp[4];
        Emulator.invoke(hero, "takeDamage", 10);
        assertEquals(before - 10, hp[4]);
        // Damage equal to the remaining hp; state 33 and flag 16384 then mark the hero as dead.
        Emulator.invoke(hero, "takeDamage", (int) hp[4]);
        assertEquals(33, Level.attrs(0)[3]);
        assertTrue(Level.has(0, 16384));
    }

    @Test
    public void gameOverRanksTheScoreThenContinueResumesTheSavedLevel() {
        Emulator.menu();
        Emulator.call("Game", "writeRecord", 3, new byte[0]);
        Level.save(1, 3, 555);
        Level.start(1);
        afterIntro();
        // Stats 20 holds the lives, so this kill ends the game.
        Level.stats(0)[20] = 1; // the last life
        Level.kill(0);
        Level.await("menu", () -> Emulator.gameState() == 2 && Emulator.screen() == 0, 5000);
        assertArrayEquals(new String[] {"1", "玩家", "555"}, topRanking());
        // Continue resumes from the save: level 1, 3 lives and score 555.
        Level.start(1);
        assertEquals(1, Level.num("Game", "level"));
        assertEquals(3, Level.stats(0)[20]);
        assertEquals(555, score());
    }
}
