/*
 * Runs the whole game on one thread: the constructor starts run(), which each tick polls keys,
 * dispatches on gameState to boot, menu, loading or play logic, then repaints and sleeps to hold
 * tickDelay. A level from lvl.bin is built in four loader steps into shared static tables, such as
 * actors indexed by attrs[1], per-kind id lists and frame scripts. play() and updateCamera() walk
 * those tables every tick, and paint() draws the map and HUD from the same state. While curScript
 * is set, script tracks drive their actors and the camera may follow activeCamera. Settings,
 * progress and rankings persist in record store "sav".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布：游戏循环、资源载入、角色表、镜头、HUD、存档。
 * gameState: 0 启动, 2 菜单, 3 载入关卡, 4 游戏中(6 同 4), 7 暂停菜单。
 */
public class Game extends Canvas implements Runnable {

    // ---- 循环 ----
    public static long tickDelay = 70L;        // 每帧毫秒数
    public static int frameTick;               // 全局帧计数
    public static int frameCounter, gameTime;  // 脚本时钟, gameTime = frameCounter / 3
    public static int speedLevel;
    public static int gameState;
    private static boolean running = true, destroyed;
    /**
     * Keys pressed since the last poll. A key released before that poll is parked in
     * pendingRelease, so it still reads as down for one poll.
     */
    private static int pressedSincePoll, pendingRelease;

    // ---- 载入 ----
    public static int tileSetCount, loadingAnimation;
    /**
     * Index of the sprite set that drawLoading uses for the loading animation.
     */
    public static short effectSprites;
    public static SpriteSet[] spriteSets;
    public static byte[] classKinds, terrainFlags;
    /**
     * Starts at 100 so nothing reports as loading before the first startLoading. loadStepIndex
     * picks the next loadStep case.
     */
    private static int progress = 100, loadStepIndex;
    private static long loadUntil;
    /**
     * Timer pair passed to the loading animation's paint call.
     */
    private static short[] loadState = new short[2];
    /**
     * One short array per actor record of the current level. Field 0 picks the class, and the
     * array is handed to setAttrs.
     */
    private static short[][] records;
    private static int levelCount, background, modeA, modeB;

    // ---- 角色表 ----
    public static Actor[] actors = new Actor[0];
    /**
     * Slot 0 holds the hero once one registers.
     */
    public static Actor[] secondaryActors = new Actor[1];
    /**
     * Per-kind actor id lists, each filled from index 0 by register and counted by the matching
     * Count field.
     */
    public static short[] actorIds, enemyIds, propIds, nearIds, itemIds, monsterIds, creatureIds, guardIds;
    public static int actorCount, enemyCount, propCount, nearCount, itemCount, monsterCount, creatureCount, guardCount;
    public static Hero hero;
    public static ScriptCamera activeCamera;
    public static Actor activeTrigger;
    public static TileMap tileMap;
    public static Vector drawQueue = new Vector();
    public static short[] popupStates = new short[0];

    // ---- 脚本 ----
    public static byte[][][] frameScripts = new byte[0][][];
    /**
     * For each script, the actor id driving each track; the track index becomes that actor's
     * layer.
     */
    private static short[][] trackActors;
    /**
     * Script length in gameTime units, that is, ticks divided by 3.
     */
    private static short[] scriptLength;
    /**
     * -1 means no script is playing.
     */
    public static int curScript = -1, scriptArg = -1;

    // ---- 镜头与绘制 ----
    public static int cameraX, cameraY, shakeTimer, alertLevel, stage, frameStyle;
    /**
     * viewRect is the screen's world rectangle as left, top, right, bottom. walkable is the area
     * set by notifyRect, and null means no limit, as in Util.isWalkable.
     */
    public static short[] viewRect = new short[4], heroHitbox = new short[4], walkable;
    public static Image fontImage;
    /**
     * Indexed by the low three bits of a flip code in drawImage.
     */
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90 };

    // ---- 提示信息 ----
    private static final String[] LABELS = { "分数", "生命", "", "生命值", "连击奖励", "魔法值", "无法使用", "", "能量不足" };
    private static String notice;
    /**
     * Both count down in ticks; each notice and each pickup line lasts 20 ticks.
     */
    private static int noticeTimer, pickupTimer;
    private static Vector pickups = new Vector();

    // ---- 进度、设置、排行 ----
    public static int level, savedLevel, savedLives = 5, savedScore, continueMode, maxCombo;
    public static boolean hardMode, soundOn, showMoreGames;
    /**
     * Sound choice last confirmed, restored by cancelSettings.
     */
    private static boolean committedSound;
    public static String[][] rankings;
    public static Paginator rankPager;
    private static Player music;
    /**
     * Selects resource "/m<track>.mid"; 14 is the track used before any setMusic.
     */
    private static int musicTrack = 14;

    /**
     * The new thread runs boot on its first tick, since gameState is 0.
     */
    public Game() {
        setFullScreenMode(true);
        gameState = 0;
        new Thread(this).start();
    }

    // ================= 按键 =================
    private static int norm(int k) {
        // Both soft-key code pairs fold to 21 and 22. Any other code becomes positive, so -5 maps
        // to 5 before the mask lookup.
        if (k == -6 || k == -21) return 21;
        if (k == -7 || k == -22) return 22;
        return Math.abs(k);
    }

    protected void keyPressed(int k) {
        int m = KeyInput.keyToMask(norm(k));
        KeyInput.keyBits |= m;
        pressedSincePoll |= m;
    }

    protected void keyReleased(int k) {
        int m = KeyInput.keyToMask(norm(k));
        // 两次轮询之间按下又松开的键保留到下一次轮询
        if ((pressedSincePoll & m) != 0) pendingRelease |= m;
        else KeyInput.keyBits &= ~m;
    }

    protected void hideNotify() {
        // Losing the screen mid-level pauses the game unless GameState.displaySwitching is set.
        if (!GameState.displaySwitching && (gameState == 4 || gameState == 6)) pause();
    }

    // ================= 循环 =================
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Releases are applied only after the poll, so a key tapped entirely between two polls
            // is still seen down once.
            KeyInput.poll();
            KeyInput.keyBits &= ~pendingRelease;
            pendingRelease = pressedSincePoll = 0;
            try {
                // An exception in a tick is printed, and the loop goes on to the next frame.
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            frameTick++;
            repaint();
            serviceRepaints();
            // Sleeps the rest of the frame budget, at least 1 ms. With tickDelay 70, a 50 ms tick
            // sleeps 20 ms and an 80 ms tick sleeps 1 ms.
            long wait = tickDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 1 ? 1 : wait);
            } catch (InterruptedException e) {
            }
        }
    }

    private void tick() throws Exception {
        switch (gameState) {
        case 0:
            boot();
            break;
        case 2:
        case 7:
            // Menu logic waits until loading, including its minimum display time, reports 100.
            if (getProgress() >= 100) GameScreen.update();
            break;
        case 3:
            if (getProgress() >= 100) {
                // A failed load clears hero in loadStep, so the player lands back in the menu
                // instead of play.
                if (hero == null) setGameState(2);
                else gameState = 4;
            }
            break;
        case 4:
        case 6:
            play();
            break;
        }
        if (noticeTimer > 0) noticeTimer--;
        // Pickup lines expire oldest first, one every 20 ticks.
        if (pickups.size() > 0 && --pickupTimer <= 0) {
            pickups.removeElementAt(0);
            pickupTimer = 20;
        }
    }

    private void boot() throws Exception {
        while (!isShown()) Thread.sleep(20);
        // Runs only once the canvas is shown. The result is true only if a sound setting was
        // stored; in that case the logo screen is told not to ask about sound.
        boolean saved = loadSettings();
        GameState.soundAskDisabled = saved;
        new LogoCanvas(CMIDlet.instance, this, 240, 320, !saved);
        // cfg.bin holds the tile set, sprite set and image bank counts, the loading sprite set and
        // animation, the class count, then a kind byte and a terrain byte per class.
        DataInputStream d = openResource("cfg.bin");
        tileSetCount = d.readShort();
        spriteSets = new SpriteSet[d.readShort()];
        ImageBank[] banks = new ImageBank[d.readShort()];
        effectSprites = d.readShort();
        loadingAnimation = d.readShort();
        classKinds = new byte[d.readShort()];
        terrainFlags = new byte[classKinds.length];
        for (int i = 0; i < classKinds.length; i++) {
            classKinds[i] = d.readByte();
            terrainFlags[i] = d.readByte();
        }
        d = openResource("ani.bin");
        // Skips the offset table, a count short followed by count+1 ints; count 3 skips 16 bytes.
        // The sprite sets that follow are read back to back.
        d.skip(4 * (d.readShort() + 1));
        for (int i = 0; i < spriteSets.length; i++) spriteSets[i] = SpriteSet.read(d);
        d = openResource("img.bin");
        d.skip(4 * (d.readShort() + 1));
        for (int i = 0; i < banks.length; i++) banks[i] = ImageBank.read(d);
        SpriteSet.setBanks(banks);
        FontRenderer.loadFont();
        FlyerLoader.load();
        GameScreen.loadData();
        GameScreen.loadMissingImages(-1, 0, 0);
        while (GameState.logoActive) Thread.sleep(50);
        // After the logo screen ends, its sound choice applies only when no setting was stored.
        if (!saved) soundOn = LogoCanvas.soundOn;
        committedSound = soundOn;
        playMusic();
        setGameState(2);
    }

    // ================= 关卡进行 =================
    private static void play() {
        // Mask 4096 is the pause key, and pausing ends the tick early.
        if (KeyInput.wasJustPressed(4096)) {
            pause();
            return;
        }
        // The hero's input patterns run only when no script is playing.
        if (curScript < 0) hero.updatePatterns();
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[actorIds[i]];
            if (a == null || a.hasFlag(8192)) continue;
            if (a.hasFlag(16)) a.updateAnim();
            // While a script plays, actors on a track (layer 0 and up) only step their frames, and
            // all other update logic is skipped.
            if (curScript >= 0) {
                if (a.layer >= 0) a.updateFrame();
                continue;
            }
            // Only actors with flag 8 update, and the type checks run only when update() returns
            // true.
            if (!a.hasFlag(8) || !a.update()) continue;
            if (a instanceof ScriptCamera) {
                // curScript was -1 when this loop began, so this starts a script only if the
                // update itself set curScript.
                if (curScript >= 0) startScript(curScript);
            } else if (a instanceof WaveSpawner) {
                activeTrigger = null;
                walkable = null;
            } else if (a instanceof Trigger) {
                // A finished trigger ends the level: game over if the hero has flag 8192,
                // otherwise the level is cleared.
                if (hero.hasFlag(8192)) gameOver();
                else levelCleared();
                return;
            }
        }
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[actorIds[i]];
            // An idle spawner, with neither flag 8 nor 8192, starts its wave once the hero's point
            // attrs[8], attrs[9] lies inside its rectangle, edges included.
            if (curScript < 0 && a instanceof WaveSpawner && !a.hasFlag(8) && !a.hasFlag(8192)
                    && Util.pointInRect(hero.attrs[8], hero.attrs[9], a.getRect())) {
                ((WaveSpawner) a).startWave();
            }
        }
        if (hero.hasFlag(8192)) {
            gameOver();
            return;
        }
        if (curScript >= 0) {
            // Script time advances one unit every three ticks. At the script's length all tracks
            // are released and the script ends.
            gameTime = ++frameCounter / 3;
            if (gameTime >= scriptLength[curScript]) {
                for (int i = 0; i < actorCount; i++) actors[actorIds[i]].layer = -1;
                curScript = scriptArg = -1;
            }
        }
        updateCamera();
    }

    private static void updateCamera() {
        // During a script the script camera is followed if one is set; otherwise the camera
        // follows the hero.
        Actor f = curScript >= 0 && activeCamera != null ? (Actor) activeCamera : hero;
        // Keeps the target 120 px from the left and 180 px from the top of the 240x320 view,
        // clamped to the map. On a 500 px wide map, hero x 50 gives 0 and hero x 450 gives 260.
        cameraX = clamp(f.attrs[8] - 120, TileMap.getPixelWidth() - 240);
        cameraY = clamp(f.attrs[9] - 180, TileMap.getPixelHeight() - 320);
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + 320);
        System.arraycopy(hero.getHitboxAlt(), 0, heroHitbox, 0, 4);
        // Shake and alert counters run down here once per tick, and paint jitters the map while
        // either is positive.
        if (shakeTimer > 0) shakeTimer--;
        if (alertLevel > 0) alertLevel--;
        drawQueue.removeAllElements();
        // Insertion sort by attrs[9], so lower y draws first. The strict > keeps actors with equal
        // y in actor-list order.
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[actorIds[i]];
            if (!a.hasFlag(16) || a.hasFlag(8192)) continue;
            int j = drawQueue.size();
            while (j > 0 && ((Actor) drawQueue.elementAt(j - 1)).attrs[9] > a.attrs[9]) j--;
            drawQueue.insertElementAt(a, j);
        }
    }

    private static int clamp(int v, int max) {
        // A negative max, which means the map is smaller than the screen, yields 0.
        return v > max ? (max < 0 ? 0 : max) : (v < 0 ? 0 : v);
    }

    private static void pause() {
        GameScreen.setState(8);
        gameState = 7;
    }

    private static void levelCleared() {
        // Lives and score carry into the next level through savedLives and savedScore.
        savedLives = hero.stats[20];
        savedScore = Hero.totalScore;
        // After the last level, the save points back to level 0 and the run ends as a game over,
        // which records the score.
        if (level + 1 < levelCount) {
            savedLevel = level + 1;
            saveProgress();
            startGame(level + 1);
            return;
        }
        savedLevel = 0;
        saveProgress();
        gameOver();
    }

    private static void gameOver() {
        // Every game over, including finishing the last level, offers the score to the rankings.
        addRanking(Hero.totalScore);
        setGameState(2);
    }

    // ================= 状态切换 =================
    public static void setGameState(int s) {
        KeyInput.reset();
        if (s == 2) {
            // Returning to the menu always frees the current level first.
            freeLevel();
            GameScreen.setState(0);
        }
        gameState = s;
    }

    public static void startGame(int lvl) {
        level = lvl;
        // Any level past the first is flagged as a continue, and the score resets only when
        // starting at level 0.
        continueMode = lvl > 0 ? 1 : 0;
        if (lvl == 0) savedScore = 0;
        GameScreen.reset();
        KeyInput.reset();
        gameState = 3;
        // The loading screen shows for at least 2000 ms even if the steps finish sooner.
        startLoading(1, 2000);
    }

    public static void quit() {
        shutdown();
    }

    public static void shutdown() {
        running = false;
        stopMusic();
        // Makes sure notifyDestroyed runs once even if shutdown is called again.
        if (destroyed) return;
        destroyed = true;
        CMIDlet.instance.notifyDestroyed();
    }

    // ================= 载入 =================
    public static DataInputStream openResource(String name) {
        try {
            // Reads the whole resource into memory so callers can skip and read freely. On any
            // failure, such as a missing resource, it logs the name and returns null.
            InputStream in = Game.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops at end of stream, where read returns -1.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            in.close();
            return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        } catch (Exception e) {
            System.out.println("资源载入失败: " + name);
            return null;
        }
    }

    public static void startLoading(int kind, int minMillis) {
        progress = loadStepIndex = 0;
        loadUntil = System.currentTimeMillis() + minMillis;
        new LoadThread().start();
    }

    public static int getProgress() {
        // Keeps reporting 99 until loadUntil. Steps done after 500 ms with a 2000 ms minimum show
        // 99 for the remaining 1500 ms.
        return progress >= 100 && System.currentTimeMillis() < loadUntil ? 99 : progress;
    }

    /** 载入关卡 level 的下一步：释放旧关卡, 读关卡数据, 地图, 角色, 脚本。 */
    public static void loadStep() {
        try {
            // Each call performs one step and raises progress by 25, so progress reaches 100 once
            // case 3 is done; later calls only sleep.
            switch (loadStepIndex) {
            case 0:
                freeLevel();
                readLevel();
                break;
            case 1:
                TileMap.tileSets = new ImageBank[tileSetCount];
                tileMap = TileMap.loadMap(stage);
                TileMap.loadBackground(background);
                TileMap.initOverlay();
                break;
            case 2:
                // Twenty slots beyond the level's records stay free for actors copied in by
                // resolveActor. Every id list gets the same size as actors.
                actors = new Actor[records.length + 20];
                actorIds = new short[actors.length];
                enemyIds = new short[actors.length];
                propIds = new short[actors.length];
                nearIds = new short[actors.length];
                itemIds = new short[actors.length];
                monsterIds = new short[actors.length];
                creatureIds = new short[actors.length];
                guardIds = new short[actors.length];
                // All actors are created before spawns are linked, so a record can name a spawner
                // that appears later in the list.
                for (int i = 0; i < records.length; i++) newActor(records[i][0]).setAttrs(records[i]);
                for (int i = 0; i < records.length; i++) {
                    // A record longer than 20 fields uses field 20 as the id of a WaveSpawner,
                    // which gets the actor in slot i added to its spawns.
                    if (records[i].length > 20 && getActor(records[i][20]) instanceof WaveSpawner)
                        ((WaveSpawner) getActor(records[i][20])).addSpawn(actors[i]);
                }
                break;
            case 3:
                updateCamera();
                break;
            default:
                Thread.sleep(50);
                return;
            }
            loadStepIndex++;
            progress = loadStepIndex * 25;
        } catch (Exception e) {
            e.printStackTrace();
            hero = null;
            loadStepIndex = 4;
            progress = 100;
        }
    }

    private static void readLevel() throws Exception {
        DataInputStream d = openResource("lvl.bin");
        // lvl.bin starts with a level count byte and count+1 int offsets. A level's data begins
        // off[level] bytes after that table.
        levelCount = d.readByte();
        int[] off = new int[levelCount + 1];
        for (int i = 0; i < off.length; i++) off[i] = d.readInt();
        d.skip(off[level]);
        stage = d.readByte();
        background = d.readByte();
        modeA = d.readByte();
        modeB = d.readByte();
        // Actor records come as a count, then each record as a length followed by that many
        // shorts.
        records = new short[d.readShort()][];
        for (int i = 0; i < records.length; i++) {
            records[i] = new short[d.readShort()];
            for (int j = 0; j < records[i].length; j++) records[i][j] = d.readShort();
        }
        // Scripts come as a count byte. Each has a length short and a track count byte. Each track
        // has an actor id short and a key count short, then 9 bytes per key, so 4 keys read 36
        // bytes.
        int n = d.readByte();
        frameScripts = new byte[n][][];
        trackActors = new short[n][];
        scriptLength = new short[n];
        for (int s = 0; s < n; s++) {
            scriptLength[s] = d.readShort();
            frameScripts[s] = new byte[d.readByte()][];
            trackActors[s] = new short[frameScripts[s].length];
            for (int t = 0; t < frameScripts[s].length; t++) {
                trackActors[s][t] = d.readShort();
                frameScripts[s][t] = new byte[d.readShort() * 9];
                d.readFully(frameScripts[s][t]);
            }
        }
    }

    private static void freeLevel() {
        // Resets every per-level table and all script state, so a new level or the menu starts
        // empty.
        if (tileMap != null) tileMap.clearLayers();
        tileMap = null;
        hero = null;
        actors = new Actor[0];
        actorCount = enemyCount = propCount = nearCount = itemCount = monsterCount = creatureCount = guardCount = 0;
        drawQueue.removeAllElements();
        curScript = scriptArg = -1;
        activeCamera = null;
        activeTrigger = null;
        walkable = null;
        shakeTimer = alertLevel = 0;
        Actor.resetFlags();
    }

    private static Actor newActor(int classId) {
        // The class's kind byte from cfg.bin chooses the type, and unlisted kinds become Npc.
        switch (classKinds[classId]) {
        case 1: return new Hero();
        case 2: return new Monster();
        case 3: return new Creature();
        case 4: return new Guard();
        case 5: return new Wanderer();
        case 6: return new ItemDrop();
        case 7: return new Trigger();
        case 8: return new WaveSpawner();
        case 9: return new HeroOverlay();
        case 46: return new ScriptCamera();
        default: return new Npc();
        }
    }

    // ================= 角色表 =================
    /** 把角色登记到全局表, 在 init() 之前调用。 */
    public static void register(Actor a) {
        // attrs[1] is the actor's slot in actors and must be below actors.length.
        short id = a.attrs[1];
        actors[id] = a;
        actorIds[actorCount++] = id;
        if (a instanceof Hero) {
            hero = (Hero) a;
            secondaryActors[0] = a;
        } else if (a instanceof Monster) {
            enemyIds[enemyCount++] = id;
            nearIds[nearCount++] = id;
            monsterIds[monsterCount++] = id;
        } else if (a instanceof Creature || a instanceof Guard) {
            propIds[propCount++] = id;
            nearIds[nearCount++] = id;
            if (a instanceof Creature) creatureIds[creatureCount++] = id;
            else guardIds[guardCount++] = id;
        } else if (a instanceof ItemDrop) {
            itemIds[itemCount++] = id;
        }
    }

    public static Actor getActor(int id) {
        // Out-of-range ids, including -1, give null rather than an exception.
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    /** 复制模板角色到空闲槽位, 用于掉落物品。 */
    public static Actor resolveActor(Actor template, boolean b) {
        // Searches down from the last slot for a free one. At least one slot must be null, or the
        // index runs below zero.
        int id = actors.length;
        while (actors[--id] != null) ;
        short[] at = new short[template.attrs.length];
        System.arraycopy(template.attrs, 0, at, 0, at.length);
        // The copy takes the free slot as its id, and its class comes from the template's
        // attrs[0].
        at[1] = (short) id;
        Actor a = newActor(at[0]);
        a.setAttrs(at);
        return a;
    }

    /** 角色的事件脚本 attrs[5]：没有脚本在播放时开始播放, 之后脚本接管角色。 */
    public static void stepActor(Actor a) {
        // Starts a script only when none is playing and attrs[5] is below the script count;
        // otherwise the call does nothing.
        if (curScript < 0 && a.attrs[5] < frameScripts.length) {
            startScript(a.attrs[5]);
            a.active = true;
        }
    }

    // ================= 脚本 =================
    private static void startScript(int s) {
        curScript = s;
        gameTime = frameCounter = 0;
        // All actors are released first so only this script's tracks move. Track t's actor gets
        // layer t and restarts at frame 0, and missing actors are skipped.
        for (int i = 0; i < actorCount; i++) actors[actorIds[i]].layer = -1;
        for (int t = 0; t < trackActors[s].length; t++) {
            Actor a = getActor(trackActors[s][t]);
            if (a == null) continue;
            a.layer = t;
            a.frameIndex = 0;
        }
    }

    public static int scriptFor(int actorId) {
        // Returns the first script with a track for the actor, or -1.
        for (int s = 0; s < trackActors.length; s++)
            for (int t = 0; t < trackActors[s].length; t++)
                if (trackActors[s][t] == actorId) return s;
        return -1;
    }

    public static short decodeTime(byte hi, byte lo) {
        // Builds a big-endian signed 16-bit value, with lo masked so its sign does not spread. hi
        // 1 and lo (byte)0x90 give 256 + 144 = 400.
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    /** mode 0: value == ref, 1: value >= ref, 2: value <= ref。 */
    public static boolean checkRange(int value, int mode, int ref) {
        switch (mode) {
        case 0: return value == ref;
        case 1: return value >= ref;
        case 2: return value <= ref;
        }
        // Any other mode yields false.
        return false;
    }

    public static boolean hasMode(byte m) {
        // The mode bits come from the level header read by readLevel.
        return (modeA & m) != 0;
    }

    public static boolean hasModeB(byte m) {
        return (modeB & m) != 0;
    }

    /** 波次开始：主角被限制在波次区域内。 */
    public static void notifyRect(short[] rect, int v) {
        // The rectangle is copied, so later changes to rect do not move the area.
        walkable = new short[] { rect[0], rect[1], rect[2], rect[3] };
    }

    // ================= 绘制 =================
    protected void paint(Graphics g) {
        // Clears the whole 240x320 screen every frame before drawing the current state.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (gameState) {
        case 2:
        case 7:
            GameScreen.render(g);
            break;
        case 3:
            drawLoading(g);
            break;
        case 4:
        case 6:
            if (tileMap == null || hero == null) break;
            // While shake or alert runs, the map shifts -3 px horizontally on even ticks and +3 px
            // on odd ticks.
            tileMap.render(g, cameraX + (shakeTimer > 0 || alertLevel > 0 ? (frameTick % 2) * 6 - 3 : 0), cameraY);
            drawHud(g);
            break;
        }
    }

    private static void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Red bar shows stats[4] out of stats[5], and blue shows stats[6] out of stats[7].
        // stats[20] is the lives count that levelCleared saves.
        drawBar(g, 4, 4, 80, hero.stats[4], hero.stats[5], 0xE02020);
        drawBar(g, 4, 13, 80, hero.stats[6], hero.stats[7], 0x2060E0);
        // Anchor 20 is TOP|LEFT, 24 is TOP|RIGHT and 17 is TOP|HCENTER.
        Paginator.drawString(g, "生命:" + hero.stats[20], 92, 3, 20, 0xFFFFFF);
        Paginator.drawString(g, "分数:" + Hero.totalScore, 236, 3, 24, 0xFFFFFF);
        for (int i = 0; i < pickups.size(); i++) Paginator.drawString(g, (String) pickups.elementAt(i), 4, 24 + i * 14, 20, 0xFFFF80);
        if (noticeTimer > 0) Util.drawOutlinedString(g, notice, 120, 100, 17, 0xFFFF00, 0);
        // During a script, scriptArg picks a caption from Actor.bubbleTexts, drawn on a black
        // strip at the bottom; out-of-range values show none.
        if (curScript >= 0 && scriptArg >= 0 && scriptArg < Actor.bubbleTexts.length) {
            g.setColor(0);
            g.fillRect(0, 280, 240, 40);
            Paginator.drawString(g, Actor.bubbleTexts[scriptArg], 120, 294, 17, 0xFFFFFF);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int w, int v, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, 6);
        g.setColor(color);
        // Fill width scales with v and is capped at max: w 80, v 30 and max 120 fill 20 px. A max
        // or v of zero or less leaves the bar empty.
        if (max > 0 && v > 0) g.fillRect(x, y, w * (v > max ? max : v) / max, 6);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, 6);
    }

    public static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int flip) {
        // Null images are skipped, and only the low three bits of flip choose the transform.
        if (img != null) g.drawRegion(img, sx, sy, w, h, TRANSFORMS[flip & 7], x, y, anchor);
    }

    public static void drawBackground(Graphics g, int style) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x102030);
        g.fillRect(0, 0, 240, 320);
    }

    /** 头顶气泡, 画完即返回 true。 */
    public static boolean drawBubble(Graphics g, byte kind, int id, int x, int y) {
        g.setColor(0xFFFFFF);
        // Always draws the same dotted box above x, y and reports true.
        g.fillRect(x - 10, y - 12, 20, 12);
        g.setColor(0);
        g.drawRect(x - 10, y - 12, 20, 12);
        Paginator.drawString(g, "...", x, y - 12, 17, 0);
        return true;
    }

    /** 怪物(或生物)的血条, 画在屏幕下方。 */
    public static void drawHealthBar(Graphics g, int classId, int hp, int maxHp, boolean empty) {
        // empty forces a zero-length fill while the frame is still drawn.
        drawBar(g, 20, 306, 200, empty ? 0 : hp, maxHp, 0xE08000);
    }

    /** 主角持有物品的图标与剩余时间。 */
    public static void drawItem(Graphics g, int classId, int remaining, int total, boolean f) {
        g.setColor(0xFFE040);
        g.fillRect(212, 22, 12, 12);
        drawBar(g, 200, 38, 36, remaining, total, 0xFFE040);
    }

    public static void drawLoading(Graphics g) {
        // The animation is drawn only once sprite sets are loaded. The bar follows getProgress, so
        // it waits at 99 through the minimum time.
        if (spriteSets != null && spriteSets[effectSprites] != null)
            spriteSets[effectSprites].paint(g, loadingAnimation, loadState, 120, 160, false);
        drawBar(g, 40, 220, 160, getProgress(), 100, 0x40C040);
        Paginator.drawString(g, "载入中...", 120, 240, 17, 0xFFFFFF);
    }

    public static void drawRankName(Graphics g, String name, int[] rect, int style) {
        // rect is {unused, x, y, w, h}, as in Util.drawNumber. The name is clipped to it, and the
        // full-screen clip is restored afterwards.
        g.setClip(rect[1], rect[2], rect[3], rect[4]);
        Paginator.drawString(g, name, rect[1], rect[2], 20, 0xFFFFFF);
        g.setClip(0, 0, 240, 320);
    }

    // ================= 提示信息 =================
    public static void showMessage(int kind, String text) {
        // kind indexes LABELS, which is put in front of the text. The notice shows for 20 ticks
        // and replaces any current one.
        notice = LABELS[kind] + text;
        noticeTimer = 20;
    }

    public static void addMessage(int kind, String text) {
        pickups.addElement(LABELS[kind] + text);
        // Keeps at most three pickup lines by dropping the oldest, and each add restarts the
        // 20-tick timer.
        if (pickups.size() > 3) pickups.removeElementAt(0);
        pickupTimer = 20;
    }

    // ================= 声音 =================
    public static void setMusic(int track) {
        musicTrack = track;
        playMusic();
    }

    private static void playMusic() {
        // Any current player is closed first, so with sound off this call leaves music silent.
        stopMusic();
        if (!soundOn) return;
        try {
            music = Manager.createPlayer(Game.class.getResourceAsStream("/m" + musicTrack + ".mid"), "audio/midi");
            // Loops without end. Any failure leaves music null and the game silent.
            music.setLoopCount(-1);
            music.start();
        } catch (Throwable e) {
            music = null;
        }
    }

    private static void stopMusic() {
        try {
            if (music != null) music.close();
        } catch (Throwable e) {
        }
        music = null;
    }

    public static void confirmSettings() {
        committedSound = soundOn;
        // Record 2 holds one byte, 1 for sound on, and music restarts to match.
        writeRecord(2, new byte[] { (byte) (soundOn ? 1 : 0) });
        playMusic();
    }

    public static void cancelSettings() {
        // Only the flag reverts, because music changes only when settings are confirmed.
        soundOn = committedSound;
    }

    // ================= 记录存储 "sav": 1 进度, 2 声音, 3 排行 =================
    private static DataInputStream readRecord(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("sav", true);
            // Record ids start at 1, and a missing or empty record reads as null.
            byte[] b = rs.getNumRecords() >= id ? rs.getRecord(id) : null;
            rs.closeRecordStore();
            return b == null || b.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(b));
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(int id, byte[] b) {
        try {
            // Pads a fresh store with three empty records so setRecord can address ids 1 to 3.
            RecordStore rs = RecordStore.openRecordStore("sav", true);
            while (rs.getNumRecords() < 3) rs.addRecord(null, 0, 0);
            rs.setRecord(id, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean loadSettings() {
        try {
            // A missing record gives null and the read throws, which is reported as false, meaning
            // no stored setting.
            soundOn = readRecord(2).readBoolean();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void loadSave() {
        savedLevel = savedScore = 0;
        savedLives = 5;
        try {
            // Defaults stay for any field not read, and a short record keeps what it did read.
            DataInputStream d = readRecord(1);
            savedLevel = d.readInt();
            savedLives = d.readInt();
            savedScore = d.readInt();
        } catch (Exception e) {
        }
    }

    public static void saveProgress() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeInt(savedLevel);
            d.writeInt(savedLives);
            d.writeInt(savedScore);
        } catch (Exception e) {
        }
        // Writes three ints, 12 bytes, in level, lives, score order, matching loadSave.
        writeRecord(1, b.toByteArray());
    }

    /** 排行榜固定 10 行: {名次, 名字, 分数}, 没有记录的行为 "---" 和 0。 */
    public static void loadRankings() {
        rankings = new String[10][];
        int n = 0;
        try {
            DataInputStream d = readRecord(3);
            // Record 3 is a count byte, then a name and a score per row. Rows past the stored
            // count or past a failed read become placeholders.
            for (int c = d.readByte(); n < c; n++) rankings[n] = new String[] { String.valueOf(n + 1), d.readUTF(), String.valueOf(d.readInt()) };
        } catch (Exception e) {
        }
        for (; n < 10; n++) rankings[n] = new String[] { String.valueOf(n + 1), "---", "0" };
    }

    private static void addRanking(int score) {
        loadRankings();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeByte(10);
            boolean placed = false;
            // i walks the old rows while n counts the ten written. The new score goes before the
            // first lower score, ties go below older entries, and the old tenth row drops. Scores
            // 500 and 300 plus a new 400 write 500, 400, 300.
            for (int i = 0, n = 0; n < 10; n++) {
                if (!placed && score > Integer.parseInt(rankings[i][2])) {
                    // Inserted entries use a fixed name, and a score of 0 or less never beats the
                    // placeholders.
                    d.writeUTF("玩家");
                    d.writeInt(score);
                    placed = true;
                    continue;
                }
                d.writeUTF(rankings[i][1]);
                d.writeInt(Integer.parseInt(rankings[i++][2]));
            }
        } catch (Exception e) {
        }
        writeRecord(3, b.toByteArray());
    }
}
