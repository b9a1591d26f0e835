/*
 * Abstract base for objects the game moves, animates and draws. setAttrs installs the attrs array,
 * registers the object with Game and calls init(); until then attrs is null and nearly every
 * method fails. Each frame, update() dispatches on attrs[3] to the on* hooks, updateAnim() ticks
 * animFrame through the SpriteSet, and moveBy() checks tiles, the hitboxes of Game.hero and
 * Game.actors, and walkable areas before it changes position. Scripted scenes use updateFrame()
 * instead, which reads nine-byte events and interpolates position. The option flags and spawnCount
 * are static, so all actors share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏中的角色基类。
 * <p>
 * 每个角色拥有一个属性数组 {@link #attrs}（类别、位置、动画、状态等）
 * 和一组数值 {@link #stats}（步长、hp、mp 等）。
 * <p>
 * 子类通过实现抽象方法 {@link #getFrames()}、{@link #init()}、
 * {@link #onAction()} 完成定制；{@link #update()} 按状态分发，
 * {@link #moveBy(int,int,int)} 处理移动与碰撞，{@link #updateAnim()} 驱动帧动画，
 * {@link #setAction(short)} 切换动作状态。
 */
abstract public class Actor {

    /**
     * Mirrors the latest value passed to setAction; attrs[3] holds the same state and is what
     * update() dispatches on.
     */
    public int state;
    /**
     * Value attrs[3] had before the last setAction call; savedState receives the same value.
     */
    public int prevState;
    public short[] attrs;		//角色属性
    /*
     * attrs 索引定义：
     * [0] classID
     * [1] actorID
     * [2] 标志位
     * [3] state
     * [6] spriteSet (<0 表示没有)
     * [7] 动画索引
     * [8] x
     * [9] y
     * [10]-[13] rect
     * [15] 方向
     * [16] 左右朝向
     **/
    public short[] stats;		//角色属性
    /*
     * stats[]:
     * [2] 移动步长, [4] hp, [5] hp 上限, [6] mp, [7] mp 上限
     */
    public short			targetX,targetY;
    public short             savedState;
    /**
     * Reset to 0 by every setAction call.
     */
    public short             stateTimer;
    /**
     * Playback pair: [0] is the frame within animation attrs[7], [1] the tick within that frame.
     * SpriteSet.advanceFrame advances it and wraps both to 0 after the last frame.
     */
    public short[] animFrame = new short[2];
    /**
     * moveDx, moveDy, moveSteps and moveTimer are written by startDying, with moveTimer starting
     * at 0.
     */
    public short             moveDx,moveDy;
    public short             moveSteps;
    public int           moveTimer;
    /**
     * Static, so one count is shared by all actors; as a byte it wraps from 127 to -128 on the
     * next increment.
     */
    public static  byte             spawnCount;        // startDying() 调用次数
    
    /** 角色包围盒 [x1,y1,x2,y2]。 */
    private short[] rect = new short[4];

    /** 存放需要在角色头顶显示的浮动文字。 */
    Vector messages = new Vector();
    /**
     * 气泡对话框的编号，-1表示当前不显示。
     */
    private int bubbleId = -1;
    /** 碰撞盒 [left, top, right, bottom]。 */
    private short[] hitbox = new short[4];
    public byte[][] frames;
    public byte[][] frameData;
    public short width;
    public short flagZ = 0;
    public byte[] rawData;
    /**
     * updateIfReady returns true only when this is false before Game.stepActor and true after it.
     */
    public boolean                active;
    /**
     * When set, paintStatus draws a hint bubble while the hero is close; clearMessages resets it.
     */
    public boolean hasMessages;
    /**
     * Each element is a String holding a decimal index into Game.popupStates; paintStatus parses
     * it and drops entries whose state is 100.
     */
    public Vector popups = new Vector();
    /**
     * Staged side and direction, copied into attrs[16] and attrs[15] only by syncSide and
     * syncDirection.
     */
    public short pendingSide;
    public short             pendingDirection;
    boolean dirty = false;

    public static final byte[]           DEFAULT_FRAME      = {  2,   3,   4,
            7,   8,   9,
            15 };
    /**
     * Index of this actor's event row in Game.frameScripts[Game.curScript]; updateFrame sets it to
     * -1 when an event carries flag 8.
     */
    int layer;
    /**
     * Current event in that row; event n starts at byte n*9, and updateFrame moves it forward or
     * back to match Game.gameTime.
     */
    int frameIndex = 0;

    /**
     * Fixed nine slots; a null slot is free, and addEffect fills the lowest one.
     */
    public Effect effects[] = new Effect[9];
    /**
     * These flags are static and shared by all actors: toggleOption flips them, resetFlags clears
     * them all, and updateFrame also writes optionN directly for Hero instances.
     */
    private static boolean optionD;
    private static boolean optionE;
    public static  boolean optionL;
    public static  boolean optionM;
    public static  boolean optionN;
    public static  boolean optionO;
    public static  boolean optionP;

    static String[] bubbleTexts;

    static {
        bubbleTexts = new String[] {
                "被打成茄子了。",//IDX=0
                "给点阳光我就腐烂!",
                "妞，大爷给你笑一个。",
                "跌倒了，爬起来再哭！",
                "只要锄头舞的好，那有墙角挖不倒？",
                "砸锅卖铁奔小康！",
                "别这样，我是个纯洁的人。",//IDX=6
                "出来混，老婆迟早是要换的！",
                "不要和地球人一般见识。",
                "我是一只披着羊皮的狼！",
                "长个包子样就别怨狗跟着。",
                "出来混就没有怕的！",
                "曾哥不发威，当我凯蒂猫啊。",//IDX=12
                "别打我脸，我是靠脸混饭吃的！",
        };
        String bubbleTexts2[] = {
                "你让我滚，我滚了。",
                " 思想有多远，我就可以滚多远!",
        };
    }
    

    /**
     * attrs stays null here; setAttrs must run before any method that reads it.
     */
    public Actor() {

    }

    /**
     * Keeps the caller's array itself, not a copy, so later writes through attrs change that
     * array. The state slot is forced to 0 before Game.register, and init() runs last, once attrs
     * is in place.
     */
    public void setAttrs(short[] initAttrs) {
        attrs = initAttrs;
        attrs[3] = 0; // 初始状态为 Idle
        
        //把新角色放入全局索引表
        Game.register(this);
        init();
    }

    /** 清空 popup 队列。 */
    public final void clearMessages() {
        // Only popups and hasMessages are cleared; the floating-text queue messages keeps its
        // entries.
        hasMessages = false;
        popups.removeAllElements();
    }

    abstract public byte[][] getFrames();

    
    // ---- 状态标志快捷方法 ----
    public final void setFlag(int flag){
        // attrs[2] is a bit set. In this class 8 and 16 go together in the hidden-flag helpers, 16
        // also makes an actor an obstacle in tryAxisMove, 256 and 512 make isBusy true, 2048 is
        // set by startDying, 4096 stops updateAnim, and 8192 suppresses the overhead text in
        // paint.
        attrs[2] |= flag;
    }
    public final void clearFlag(int flag) {
        attrs[2] &= ~flag;
    }
    public final boolean hasFlag(int flag)
    {
        // With a multi-bit mask this is true when any one of the bits is set.
        if((attrs[2] & flag) != 0)
            return true;
        return false;
    }

    public final boolean hasTerrainFlag(int flag) {
        // Reads per-class bits from Game.terrainFlags indexed by attrs[0], so every actor of one
        // class shares them. Bit 1 stops updateAnim, bit 2 makes the class take part in actor
        // collisions, and bit 4 sends paint through the layer-mapped path.
        if((Game.terrainFlags[attrs[0]] & flag) != 0)
            return true;
        return false;
    }

    /**
     * 获取当前角色的动画对象（按 attrs[6] 从 Game 中取），未载入时输出诊断日志并返回 null。
     */
    public final SpriteSet getSpriteSet() {
        // Three outcomes: a negative attrs[6] returns null quietly; a null entry in
        // Game.spriteSets prints a diagnostic naming actorID and classID and returns null; any
        // exception, such as an index past the array end, is printed and returns null because la
        // is still unset.
        SpriteSet la = null;
        try {
            short spriteId;
            if ((spriteId = attrs[6]) < 0)
                return null;
            if ((la = Game.spriteSets[spriteId]) != null)
                return la;
            System.out.println(">>ERROR：动画资源没有载入 =null!! getAnimation(): Cant paint! " +
                    "maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont" +
                    " select this animation into this scene! Or has error in load animation" +
                    "\n\tactorID=" + attrs[1] + "\n\tclassID=" + attrs[0]);
            return null;
        } catch (Exception error) {
            error.printStackTrace();
            return la;
        }
    }

    /** 返回角色包围盒 [x1, y1, x2, y2]，格式为 {left, top, right, bottom}。 */
    public final short[] getRect() {
        // Copies attrs[10..13] into one reused array, so a caller that keeps the result sees it
        // change on the next call.
        rect[0] = attrs[10];
        rect[1] = attrs[11];
        rect[2] = attrs[12];
        rect[3] = attrs[13];
        return rect;
    }

    /** 将 hitbox 的 left/right 和 top/bottom 分别加上 dx/dy 偏移。 */
    private void shiftHitbox(int dx, int dy) {
        // X: offset hitbox[0] (left), hitbox[2] (right)
        hitbox[0] += dx;
        hitbox[2] += dx;
        // Y: offset hitbox[1] (top), hitbox[3] (bottom)
        hitbox[1] += dy;
        hitbox[3] += dy;
    }


    public final boolean updateIfReady() {
        // Steps the actor through Game.stepActor only when attrs[5] is not negative, it is not yet
        // active, and the animation sits at frame 0 tick 0; the result tells whether that step
        // made it active.
        if(attrs[5] >= 0 && !active && isFrameDone()){
            Game.stepActor(this);
            if(active){
                return true;
            }
        }
        return false;
    }
    
    /**
     * With bit 16 clear, other actors' tryAxisMove no longer treats this actor as an obstacle.
     */
    public final void clearHiddenFlags(){
        clearFlag(16);
        clearFlag(8);
    }

    public final void setHiddenFlags(){
        setFlag(16);
        setFlag(8);
    }

    /**
     * 按当前脚本时间推进帧事件，并在两个事件之间插值坐标。
     * 每个事件 9 字节：[0-1] 时间, [2] 帧, [3] 参数, [4-5] x, [6-7] y, [8] 标志。
     */
    final void updateFrame() {
        byte[] frameEvent;
        // Events are nine bytes each, so maxFrame is the event count; a 45-byte row holds 5
        // events.
        int maxFrame = (frameEvent = Game.frameScripts[Game.curScript][this.layer]).length / 9;
        int base;
        while (true) {
            base = frameIndex * 9;
            byte eventFlags = frameEvent[base + 8];
            // The event at frameIndex matches the current time exactly; it is applied only when
            // Game.frameCounter is a multiple of 3, but the loop ends either way.
            if (Game.gameTime == Game.decodeTime(frameEvent[base], frameEvent[base + 1])) {
                // 每 3 帧处理一次事件
                if (Game.frameCounter % 3 == 0) {
                    if (!(this instanceof ScriptCamera)) {
                        // Flags without bit 2 or 4 set bit 16; otherwise bit 16 is cleared, and
                        // bit 4 also clears bit 8.
                        if ((eventFlags & 2) != 2 && (eventFlags & 4) != 4) {
                            setFlag(16);
                        } else {
                            clearFlag(16);
                            if ((eventFlags & 4) == 4)
                                clearFlag(8);
                        }
                        // Bit 1 selects direction and side 1, its absence 0; both are staged and
                        // synced before onAction runs, so the hook sees the new facing.
                        if ((eventFlags & 1) == 1) {
                            pendingDirection = 1;
                            syncDirection();
                            pendingSide = 1;
                            syncSide();
                            onAction();
                        } else {
                            pendingDirection = 0;
                            syncDirection();
                            pendingSide = 0;
                            syncSide();
                            onAction();
                        }
                    }
                    // Bit 8 ends the script for this actor: layer becomes -1 and the rest of the
                    // event is not applied.
                    if ((eventFlags & 8) == 8) {
                        layer = -1;
                        return;
                    }
                    int frameId = frameEvent[base + 2] & 0xff;
                    // Coordinates use the same two-byte decode as event times; bytes 4-5 give x
                    // and bytes 6-7 give y.
                    attrs[8] = Game.decodeTime(frameEvent[base + 4], frameEvent[base + 4 + 1]);
                    attrs[9] = Game.decodeTime(frameEvent[base + 6], frameEvent[base + 6 + 1]);
                    // For Hero instances optionN becomes true only for frame ids 11 and 13.
                    if (this instanceof Hero) {
                        if (frameId != 13 && frameId != 11)
                            optionN = false;
                        else
                            optionN = true;
                    }
                    byte arg;
                    // Byte 3 is the event argument; for classes whose Game.classKinds entry is 46
                    // it goes to Game.scriptArg, with negative values stored as -1.
                    boolean hasArg = (arg = frameEvent[base + 3]) >= 0;
                    if (Game.classKinds[attrs[0]] == 46) {
                        if (hasArg)
                            Game.scriptArg = arg;
                        else
                            Game.scriptArg = -1;
                    }
                    setFrameIndex((short) frameId);
                }
                break;
            }
            // Stops when time is past the last event, or strictly between this event and the next.
            // The first test short-circuits, so the read of the following event never runs past
            // the last one.
            if (Game.gameTime > Game.decodeTime(frameEvent[frameEvent.length - 9], frameEvent[(frameEvent.length - 9) + 1])
                    || Game.gameTime > Game.decodeTime(frameEvent[base], frameEvent[base + 1]) && Game.gameTime
                    < Game.decodeTime(frameEvent[base + 9], frameEvent[base + 9 + 1])) {
                break;
            }
            // Time earlier than this event steps back one event; stepping below the first clears
            // bit 16, resets the index to 0 and returns without interpolating.
            if (Game.gameTime < Game.decodeTime(frameEvent[base], frameEvent[base + 1])) {
                // 时间倒退，回到前一项
                frameIndex--;
                if (frameIndex < 0) {
                    clearFlag(16);
                    frameIndex = 0;
                    return;
                }
                continue;
            }

            // Time at or after the next event moves one event forward, and the loop tests again.
            if (Game.gameTime >= Game.decodeTime(frameEvent[base + 9], frameEvent[base + 9 + 1])) {
                frameIndex++;
            }
        }
        // Between two events the position is interpolated linearly at three frameCounter ticks per
        // time unit. Example: event at time 10 with x 100, next at time 12 with x 160,
        // frameCounter 33: intervalTime 6, currentTime 3, x = 100 + 60*3/6 = 130. The last event
        // gets no interpolation.
        if (frameIndex < maxFrame - 1) {
            int startX = Game.decodeTime(frameEvent[base + 4], frameEvent[base + 4 + 1]);
            int startY = Game.decodeTime(frameEvent[base + 6], frameEvent[base + 6 + 1]);
            int endX = Game.decodeTime(frameEvent[base + 4 + 9], frameEvent[base + 4 + 9 + 1]);
            int endY = Game.decodeTime(frameEvent[base + 6 + 9], frameEvent[base + 6 + 9 + 1]);
            int intervalTime = (Game.decodeTime(frameEvent[base + 9], frameEvent[base + 9 + 1])
                    - Game.decodeTime(frameEvent[base], frameEvent[base + 1])) * 3;
            int currentTime = Game.frameCounter - Game.decodeTime(frameEvent[base], frameEvent[base + 1]) * 3;
            attrs[8] = (short) (startX + (endX - startX) * currentTime / (intervalTime));
            attrs[9] = (short) (startY + (endY - startY) * currentTime / (intervalTime));
        }
    }

    /**
     * 将角色图形绘制到 Graphics 上。类别带标志 4 时使用带额外参数的绘制方式。
     * 若角色没有 8192 标志，额外绘制头顶文字和气泡。
     */
    public void paint( Graphics graphics, int x, int y) {
    	SpriteSet anim;
        // Nothing is drawn without a loaded sprite set. The sprite is mirrored when attrs[16] is
        // 0; terrain flag 4 goes through paintWithFrames with a null mapping, which SpriteSet
        // replaces with its default.
        if ((anim = getSpriteSet()) == null) return;
        if (hasTerrainFlag(4))
            anim.paintWithFrames(graphics, attrs[7], animFrame[0], x, y, attrs[16] == 0, null);
        else
            anim.paintParts(graphics, attrs[7], animFrame[0], x, y, attrs[16] == 0);
        
    	// Overhead layers stack: floating text from y, the bubble 50 pixels up, the status bubble
    	// 55 pixels up.
    	if (!hasFlag(8192)) {
            paintPopups(graphics, x, y);
            paintBubble(graphics, x, y - 50);
            paintStatus(graphics, x, y - 55);
        }
    }
    
    /**
     * 设置气泡显示状态
     */
    public final void setBubbleId(int newId) {
        // Setting the same id again does nothing.
        if (this.bubbleId == newId)
        	return;
        this.bubbleId = newId;
    }
    
    /** 绘制头顶气泡，成功绘制后将 bubbleId 重置为 -1。 */
    public final void paintBubble(Graphics graphics, int screenX, int screenY) {
        if (bubbleId == -1)
        	return;
		// The bubble stays set and is tried again on each paint until Game.drawBubble reports
		// success, which clears it to -1.
		if (Game.drawBubble(graphics, (byte) 0, bubbleId, screenX, screenY))
	        setBubbleId(-1);
		return;
    }

    /** 绘制状态气泡：优先按 popup 状态绘制，无则在靠近主角时绘制提示气泡。 */
    public final void paintStatus(Graphics graphics, int x, int y){
    	boolean drawn = false;
    	// Scans from the end so removeElementAt does not skip an entry. Entries whose
    	// Game.popupStates value is 100 are removed, and the largest remaining state is kept.
    	// Integer.parseInt throws NumberFormatException for an entry that is not a decimal number.
    	if (popups.size() > 0) {
            short maxState = -1;
            int i = popups.size();
            while (--i >= 0) {
                short state;
                if ((state = Game.popupStates[Integer.parseInt((String) popups.elementAt(i))]) == 100) {
                    popups.removeElementAt(i);
                } else if(state > maxState) maxState = state;
            }
            // Any maxState other than -1 counts as drawn, which suppresses the hint bubble below.
            if (maxState != -1) {
            	drawn = true;
                if (maxState == 0) {
                    Game.drawBubble(graphics,  (byte)0,  -1, x, y);
                } else if (maxState > 0 && maxState < 99) {
                    Game.drawBubble(graphics,  (byte)0,  -1, x, y);
                } else if (maxState == 99) {
                    Game.drawBubble(graphics,  (byte)0,  -1, x, y);
                }
            }
        }
    	// The hint bubble appears only when no popup was drawn, hasMessages is set, and the
    	// Manhattan distance to Game.hero is under 104: dx 60 and dy 40 sum to 100, so it draws,
    	// five pixels lower than a popup bubble.
    	if(!drawn && (hasMessages && 
                (Math.abs(Game.hero.attrs[8] - this.attrs[8]) + Math.abs(Game.hero.attrs[9] - this.attrs[9])) < 104))
            Game.drawBubble(graphics,  (byte)0,  -1, x, y + 5);
    }


    /** 绘制头顶浮动文字，每帧上移，偏移达到 30 后移除。 */
    public final void paintPopups(Graphics graphics, int x, int y){
    	int popupY = 0;
        for (int idx = 0; idx < this.messages.size(); idx++) {
            String[] entry;
            // Each entry is {text, offset}, with the upward drift stored as a decimal string.
            popupY = Integer.parseInt((entry = (String[]) this.messages.elementAt(idx))[1]);

            // Text starting with '-' rises 2 per paint and is drawn as a number four pixels wide
            // per character: for "-25" width is 12, so the box starts 12 left of x and is 24 wide.
            if (entry[0].startsWith("-")) {
            	popupY += 2;
                int width = entry[0].length() << 2;
                Util.drawNumber(graphics, Game.fontImage, entry[0], new int[]{
                                0, x - width, y - 50 - popupY - 8, width << 1, 8
                        }, 8,
                        10);
            }
            else if (entry[0].startsWith("+")) {
            	// Text starting with '+' rises 2 per paint but is not drawn here.
            	popupY += 2;
            } else {
                // Other text rises 1 per paint and is drawn only once the offset is above 0, so
                // entries queued with a negative offset stay hidden at first.
                popupY++;
                if (popupY > 0) {
                    Util.drawOutlinedString(graphics, entry[0], x, y - 20 - popupY, Graphics.BOTTOM|Graphics.HCENTER, 15776265, 0 );
                }
            }

            // The entry is removed and, while its offset is under 30, put back at the same index
            // with the new offset; otherwise it is dropped and idx steps back so the element that
            // moved into its place is not skipped. Starting from 0, plain text lasts 30 paints and
            // '-' text 15.
            messages.removeElementAt(idx);
            if (popupY < 30) {
                entry[1] = String.valueOf(popupY);
                messages.insertElementAt(entry, idx);
            } else {
                idx--;
            }
        }
    }

    /**
     * Called once by setAttrs, after attrs is installed and Game.register has run.
     */
    abstract public void init();

    /** 子类实现，返回角色是否存活。 */
    abstract public boolean isAlive();
    
    /**
     * By default every hit is accepted without changing any state.
     */
    public boolean takeHit(Actor attacker, int damage) {
        return true;
    }

    /**
     * 尝试移动角色。
     * <p>
     * 若 direction != -1，沿该方向按 stats[2] 步长推进坐标(targetX/targetY)；
     * 若 direction == -1，则直接使用传入的 dx/dy 偏移量，并限制在地图像素范围内。
     * <p>
     * 随后分轴检测碰撞：地形阻挡(Game.tileMap.isBlocked)、与主角及其他角色的 hitbox 重叠，
     * 以及主角的行走区域(Util.isWalkable)。被阻挡的轴不更新坐标。
     *
     * @param direction 移动方向: 0=West, 1=East, 2=North, 3=South, 4-7 为斜向，-1 表示直接使用 dx/dy
     * @param dx        横向偏移量(direction=-1 时使用)
     * @param dy        纵向偏移量(direction=-1 时使用)
     * @return          只要有一个轴未被阻挡就返回 true
     */
    public final boolean moveBy(int direction, int dx, int dy) {
    	//先从起始位置取值
        short startX = targetX = this.attrs[8];
        short startY = targetY = this.attrs[9];
    	// The layer-1 tile value at the start position is read and set to -1 while the checks
    	// below run, then written back to the same start cell before returning, even if the actor
    	// moved.
    	int oldValue = Game.tileMap.getLayerValue((byte) 1, targetX, targetY);
    	Game.tileMap.markTile((byte) 1, targetX, targetY, (byte) -1);
    	if (direction != -1) {
            // A step is taken only if it stays inside the map with room to spare: with stepSize 4,
            // x 4 cannot step west and x 476 cannot step east on a 480-pixel-wide map. Diagonals
            // test each axis alone, so one axis can move when the other is at an edge. A direction
            // outside 0 to 7 leaves the target unchanged.
            short stepSize = stats[2];
            switch (direction) {
                case 0: // W
                    if (targetX > stepSize) targetX -= stepSize;
                    break;
                case 1: // E
                    if (targetX < TileMap.getPixelWidth() - stepSize)
                    	targetX = (short) (targetX + stepSize);
                    break;
                case 2: // N
                    if (targetY > stepSize) targetY -= stepSize;
                    break;
                case 3: // S
                    if (targetY < TileMap.getPixelHeight() - stepSize)
                    	targetY = (short) (targetY + stepSize);
                    break;
                case 4: // NW
                    if (targetY > stepSize) targetY -= stepSize;
                    if (targetX > stepSize) targetX -= stepSize;
                    break;
                case 5: // NE
                    if (targetY > stepSize) targetY -= stepSize;
                    if (targetX < TileMap.getPixelWidth() - stepSize)
                    	targetX = (short) (targetX + stepSize);
                    break;
                case 6: // SW
                    if (targetY < TileMap.getPixelHeight() - stepSize)
                    	targetY = (short) (targetY + stepSize);
                    if (targetX > stepSize) targetX -= stepSize;
                    break;
                case 7: // SE
                    if (targetY < TileMap.getPixelHeight() - stepSize)
                    	targetY = (short) (targetY + stepSize);
                    if (targetX < TileMap.getPixelWidth() - stepSize)
                    	targetX = (short) (targetX + stepSize);
                    break;
            }
        } else {
            // Direct delta mode (no direction-based movement)
            targetX += dx;
            targetY += dy;

            // 限制在地图范围内
            if (targetX <= 0)
            	targetX = 8;
            else if (targetX >= TileMap.getPixelWidth())
            	targetX = (short) (TileMap.getPixelWidth() - 8);
            if (targetY <= 0)
            	targetY = 8;
            else if (targetY >= TileMap.getPixelHeight())
            	targetY = (short) (TileMap.getPixelHeight() - 8);
        }
    	boolean blockedX = false;
        boolean blockedY = false;
        // Actors whose attrs[4] is 100 skip both tile and actor collision; only the Hero walkable
        // test below can still block them.
        if (this.attrs[4] != 100) {
            // Each axis is tested against the other axis' start value, so a diagonal move blocked
            // on one axis still slides along the other. An axis that did not change is never
            // tested.
            if (targetX != this.attrs[8]) {
                if (Game.tileMap.isBlocked(targetX, startY)) {
                    blockedX = true;
                } else {
                    blockedX = tryAxisMove(true, targetX - this.attrs[8]);
                }
            }
            if (targetY != this.attrs[9]) {
                if (Game.tileMap.isBlocked(startX, targetY)) {
                    blockedY = true;
                } else {
                    blockedY = tryAxisMove(false, targetY - this.attrs[9]);
                }
            }
        }

        // Hero movement must also land on a walkable point of Game.walkable; failure blocks both
        // axes.
        if(this instanceof Hero){
	        if(!Util.isWalkable(targetX, targetY, Game.walkable))
	        {
	            blockedX = true;
	            blockedY = true;
	        }
        }
        
        // X is applied first, so the Y update keeps the new x. The result is true when either axis
        // was not blocked, including when neither coordinate changed.
        if (!blockedX) {
            setPos(targetX, this.attrs[9]);
        }
        if (!blockedY) {
            setPos(this.attrs[8], targetY);
        }
        Game.tileMap.markTile((byte) 1, startX, startY, (byte) oldValue);
        return !blockedX || !blockedY;
    }

    /**
     * 沿指定轴移动 hitbox，并检测碰撞。
     * <p>
     * 若角色类别没有标志 2 则直接返回 false。随后将 hitbox 沿指定轴偏移，
     * 与主角(player)和场上其他角色进行重叠检测。若检测到碰撞则恢复 hitbox 位置并返回 true。
     *
     * @param isXAxis 是否沿 X 轴(横向)移动，否则沿 Y 轴(纵向)
     * @param offset  该轴的偏移量
     * @return        true 表示碰撞(移动无效)，false 表示可移动
     */
    private boolean tryAxisMove(boolean isXAxis, int offset) {
    	// Classes without terrain flag 2 never collide with actors.
    	if (!hasTerrainFlag(2))
            return false;
    	
        boolean collided = false;
        Actor hero = Game.hero;
        // shift hitbox on axis
        System.arraycopy(getHitboxAlt(), 0, hitbox, 0, 4);
        shiftHitbox(isXAxis ? offset : 0, isXAxis ? 0 : offset);
        // The hero counts as an obstacle only with flag 16 and terrain flag 2, the same test used
        // for the other actors below.
        if (hero != null && hero != this && hero.hasFlag(16)
                && hero.hasTerrainFlag(2)
                && Util.rectsOverlap(hitbox, hero.getHitboxAlt()))
            collided = true;

        if (!collided) {
            int i = Game.actors.length;
            // Scans Game.actors from the last slot down to slot 1 and stops at the first overlap.
            while (--i > 0) {
                Actor other;
                if ((other =
                        Game.actors[i]) != null &&
                        other != this &&
                        other.hasFlag(16) && other.hasTerrainFlag(2)
                ) {
                    if (Util.rectsOverlap(this.hitbox, other.getHitboxAlt()))
                        collided = true;
                    if (collided)
                        break;
                }
            }
        }

        // On a collision the box is shifted back to the current position, and the true result
        // marks this axis as blocked.
        if (collided) {
            // restore
            shiftHitbox( isXAxis ? -offset : 0, isXAxis ? 0 : -offset);
        }
        return collided;
    }

    /**
     * 在角色头顶弹出浮动文字。
     * <p>
     * text 为 null 时显示 "0"。每条消息存为 [text, offset] 推入 messages 队列；
     * 队列非空时新消息的初始偏移为 -FontStrings.fontHeight，否则为 0。
     *
     * @param objId  对象参数(未使用)
     * @param text   弹出显示的文本
     * @param value  数值参数(未使用)
     */
    public final void addPopup(int objId, String text, int value) {
        // A null text is shown as "0". When other messages are queued the new one starts at minus
        // FontStrings.fontHeight, so plain text stays hidden for that many paints in paintPopups
        // and trails the earlier entries.
        if (text == null)
            text = String.valueOf(0);
        int popupOffset = 0;
        if (messages.size() > 0) {
            popupOffset = 0 - FontStrings.fontHeight;
        } else {
            popupOffset = 0;
        }
        messages.addElement(new String[]{
                text, String.valueOf(popupOffset)});
    }

    /**
     * 调整 hp 当前值并限制在 [0, hp_max] 范围内。
     */
    public final void addHp(int delta) {
        // stats is a short array, so the sum is narrowed to short before clamping. With hp 100 and
        // maximum 150, addHp(80) gives 180, clamped to 150; addHp(-200) gives -100, clamped to 0.
        stats[4] += delta;
        clampStats();
    }

    /**
     * 调整 mp 当前值并限制在 [0, mp_max] 范围内。
     */
    public final void addMp(int delta) {
        stats[6] += delta;
        clampStats();
    }

    /**
     * 将 hp/mp 当前值限制在各自的最大值范围内，溢出时截断至最大值或零。
     */
    public final void clampStats() {
        // stats[5] and stats[7] are the caps for hp and mp, and 0 is the floor for both.
        if (stats[4] < 0)
            stats[4] = 0;
        else if (stats[4] > stats[5])
            stats[4] = stats[5];

        if (stats[6] < 0)
            stats[6] = 0;
        else if (stats[6] > stats[7])
            stats[6] = stats[7];
    }

    /**
     * 切换到新动作状态：保存旧状态，切换新状态，重置状态计时，回调 onAction()。
     * @param newState 新的状态常量
     */
    public void setAction(short newState) {
        // Order matters: prevState and savedState copy the old attrs[3] before it is overwritten,
        // and onAction runs last, so it sees the new state with stateTimer at 0. Going from state
        // 1 to setAction(6) leaves prevState 1 and attrs[3] 6.
        this.state = newState;
        this.prevState = this.attrs[3];
        this.savedState = this.attrs[3];
        this.attrs[3] = newState;
        this.stateTimer = 0;
        onAction();
    }

    /**
     * 切换角色朝向，同时更新左右朝向 attrs[16]，并回调 onAction()。
     */
    public final void setDirection(short newDir) {
        // The side follows toSide: direction 5 gives side 1, direction 2 gives side 0.
        this.attrs[15] = newDir;
        this.attrs[16] = toSide(newDir);
        onAction();
    }

    /**
     * 动作切换回调，由 setAction() 等触发。
     */
    abstract public void onAction();

    /**
     * 设置当前动画索引 (attrs[7])，并将动画帧计数器清零。
     */
    public final void setFrameIndex(short frameIdx) {
        // Clearing flag 4096 lifts the hold set by setAnimFrame, so updateAnim advances the new
        // animation again from frame 0 tick 0.
        if (hasFlag(4096))
            clearFlag(4096);
        attrs[7] = frameIdx;
        animFrame[1] = 0;                         // subframe counter reset
        animFrame[0] = 0;                         // reset current frame
    }

    /**
     * 判断动画当前帧及子帧是否已完成（均为 0 时为 true）。
     */
    public final boolean isFrameDone() {
        // True right after setFrameIndex and each time advanceFrame wraps past the last frame,
        // since both leave frame and tick at 0.
        if (animFrame[0] == 0 && animFrame[1] == 0) return true;
        else
            return false;
    }

    /**
     * 比较当前动画帧是否等于指定值。
     */
    public final boolean isFrame(short frameVal) {
        if (animFrame[0] == frameVal)
            return true;
        else
            return false;
    }

    // ========== 坐标/状态修改 ==========
    public void setPos(short x, short y) {
        // moveBy calls this once per unblocked axis, so an override sees the x and y changes as
        // separate calls.
        attrs[8] = x;
        attrs[9] = y;
    }

    /**
     * 将动画帧设为当前动画的最后一帧，并设置标志 4096。
     */
    public final void setAnimFrame(boolean d1) {
    	SpriteSet set;
    	// Jumps to the last frame with its tick at duration minus 1, then sets flag 4096 so
    	// updateAnim stops and the final pose is held. With 5 frames and a last duration of 3,
    	// animFrame becomes {4, 2}. The sprite set must be loaded, because its result is used
    	// without a null check.
    	int frameCount = (set = getSpriteSet()).getAnimFrameCount(attrs[7]);
        short lastTick = (short) (set.getFrameDuration(attrs[7], frameCount - 1)
                - 1);
        short lastFrame = (short) (frameCount - 1);
        animFrame[0] = lastFrame;
        animFrame[1] = lastTick;
        setFlag(4096);
    }

    // =============================
    // Animation
    // ===================================

    /**
     * 更新角色的帧动画状态。
     * 类别带标志 1 或角色带标志 4096 时不推进；否则交给动画对象推进 animFrame。
     */
    public void updateAnim() {
    	// Terrain flag 1 on the class or flag 4096 on this actor freezes the animation. A negative
    	// sprite set or animation index, or a sprite set that is not loaded, also makes this a
    	// no-op, without the diagnostic getSpriteSet prints.
    	if(hasTerrainFlag(1))
	    	return;
    	if(hasFlag(0x1000))
    		return;
    	
    	short bankIdx = attrs[6];
        short frame = attrs[7];

        if (bankIdx < 0 || frame < 0) {
            return;
        }
        SpriteSet anim;
        if ((anim = Game.spriteSets[bankIdx]) == null) {
            return;
        }
        anim.advanceFrame(frame, animFrame);
    }


    // ========== 方向工具 ==========
    /**
     * 方向取反: 0(West)↔1(East), 2(North)↔3(South)
     */
    static public final byte opposite(int direction) {
        // Only the four straight directions have an opposite; diagonals and other values give -1.
        switch (direction) {
            case 0: return 1;
            case 1: return 0;
            case 2: return 3;
            case 3: return 2;
            default: return -1;
        }
    }

    /**
     * 获取当前帧的包围框(类型 2)，根据 attrs[16] 执行左右翻转，并偏移到角色坐标。
     */
    public short[] getHitbox() {
        short[] pal;
        // The type-2 box is SpriteSet's static scratch array, so the result changes on the next
        // getHitbox call for any actor. When the side is 0, left and right are negated and
        // swapped: [-5, -20, 10, 0] becomes [-10, -20, 5, 0]. This is skipped only when left and
        // right are both 0. Util.offsetRect then applies the actor's position.
        pal = Game.spriteSets[attrs[6]].getFrameBox((byte) 2, attrs[7],
                animFrame[0]);
        if (pal[0] != 0 || pal[0] != pal[2]) {
            if (attrs[16] == 0) {
                short t = pal[0];
                pal[0] = (short) -pal[2];
                pal[2] = (short) -t;
            }
        }
        Util.offsetRect(pal, attrs[8], attrs[9]);
        return pal;
    }

    /**
     * 获取当前帧的包围框(类型 1)，根据 attrs[16] 执行左右翻转，并偏移到角色坐标。
     */
    public short[] getHitboxAlt() {
        short[] pal;
        // Type-1 box, the one tryAxisMove uses for collisions; it lives in a separate static
        // scratch array from getHitbox's.
        pal = Game.spriteSets[attrs[6]].getFrameBox((byte) 1, attrs[7],
                animFrame[0]);
        if (pal[0] != 0 || pal[0] != pal[2]) {
            if (attrs[16] == 0) {
                short t = pal[0];
                pal[0] = (short) -pal[2];
                pal[2] = (short) -t;
            }
        }
        Util.offsetRect(pal, attrs[8], attrs[9]);
        return pal;
    }

    /**
     * 获取角色当前动画的帧数值。
     */
    public int getFrameCount() {
    	// Returns byte 0 of the five-byte state record that the current animation points to, not
    	// the animation's frame total.
    	return Game.spriteSets[attrs[6]].getStateValue(attrs[7]);
    }

    /**
     * 当前子帧满足 hasSubFrame 且子帧计数为 0 时返回 true。
     */
    public boolean isAnimDone() {
        // True at tick 0 of a frame whose second frame-table word is nonzero, so it fires once on
        // each entry into such a frame.
        boolean hasSub = Game.spriteSets[attrs[6]].hasSubFrame(attrs[7], animFrame[0]);
        if (animFrame[1] == 0 && hasSub)
            return true;
        return false;
    }

    /**
     * 获取当前子帧的参数 0。
     */
    public int getFrameTime() {
        // Bits 0-3 of the current frame's second frame-table word; getFrameCount2, getFrameValue
        // and isAttackFrame read bits 4-7, 8-11 and 12-15.
        return Game.spriteSets[attrs[6]].getSubFrameFlag0(attrs[7],
                animFrame[0]);
    }

    /**
     * 获取当前子帧的参数 1。
     */
    public final int getFrameCount2() {
        return Game.spriteSets[attrs[6]].getSubFrameFlag1(attrs[7], animFrame[0]);
    }

    /**
     * 获取当前子帧的参数 2。
     */
    public int getFrameValue() {
        // Range 0 to 15; stepByFrame uses it as a step size.
        return Game.spriteSets[attrs[6]].getSubFrameFlag2(attrs[7], animFrame[0]);
    }

    /**
     * 获取动画总时长。
     */
    public final int getFrameLength() {
        // Sum of the durations of all frames: durations 3, 3 and 4 give 10.
        return Game.spriteSets[attrs[6]].getTotalDuration(attrs[7]);
    }

    /**
     * 获取当前帧在动画中已经过的时长。
     */
    public final int getFrameIdx() {
        // Durations of the frames before the current one plus the current tick: with durations 3,
        // 3, 4 and animFrame {2, 1}, the result is 3 + 3 + 1 = 7.
        return Game.spriteSets[attrs[6]].getElapsedDuration(attrs[7], animFrame);
    }


    /**
     * 按当前子帧的参数 3 切换开关，子帧计数为 0 且该值在 (0, 8) 之间时返回 true。
     */
    public boolean isAttackFrame() {
        int value;
        // toggleOption runs on every call, not only at tick 0, with a value from 0 to 15: 8 sets
        // Game.speedLevel and 9 to 15 flip an option each time, so calls on several ticks of one
        // frame flip the same option several times. The result is true only at tick 0 for values 1
        // to 7.
        toggleOption(value = Game.spriteSets[attrs[6]].getSubFrameFlag3(attrs[7], animFrame[0]));
        if (animFrame[1] == 0 && value > 0 && value < 8)
            return true;
        else
            return false;
    }


    /**
     * 以当前子帧的参数 2 作为步长，沿当前朝向移动一次。
     */
    public final void stepByFrame() {
        short speed;
        // A zero value means no movement. Otherwise stats[2] is swapped for the frame value,
        // moveBy steps along attrs[15], and the original step size is put back.
        if ((speed = (short) getFrameValue()) != 0) {
            short savedStep = this.stats[2];
            this.stats[2] = speed;
            moveBy(this.attrs[15], 0, 0); // face
            this.stats[2] = savedStep;
        }
    }



    /**
     * 设置移动参数并切换到状态 100，同时设置标志 2048 并累加 spawnCount。
     */
    public final void startDying(int dx, int dy, int steps, boolean playDeadAnim) {
        // setAction(100) runs before flag 2048 is set and spawnCount is incremented, so onAction
        // sees state 100 without that flag yet.
        moveDx = (short) dx;
        moveDy = (short) dy;
        moveSteps = (short) steps;
        moveTimer = 0;
        setAction((short) 100);
        setFlag(2048);
        spawnCount++;
    }

    final public boolean isBusy() {
        // True when bit 256 or bit 512 is set in attrs[2].
        if (hasFlag(256) || hasFlag(512)) return true;
        else return false;
    }

    /**
     * These helpers turn a test into a short 1 or 0.
     */
    public static short isZero(short v){return v == 0? (short)1 : 0;}

    public static short isNotZero(short v){return v != 0 ? (short)1 : 0;}

    public static short toBit1(short v){return v == 1 ? (short)1 : 0;}

    /**
     * 根据方向值返回左右侧: 0/4/6 映射 0, 1/5/7 映射 1, 其他为 0
     */
    static public short toSide(short direction) {
        // West-side directions 0, 4, 6 give 0 and east-side 1, 5, 7 give 1; the vertical
        // directions 2 and 3 and any other value also give 0.
        int r = 0;
        switch (direction) {
            case 0: case 4: case 6: r = 0; break;
            case 1: case 5: case 7: r = 1; break;
        }
        return (short) r;
    }

    /**
     * 比较 Y 轴距离是否在 18 以内
     */
    public final boolean isNear(Actor other) {
        // Only vertical distance counts and x is ignored: y 100 against 118 is near, against 119
        // is not.
        if (Math.abs(other.attrs[9] - this.attrs[9]) <= 18)
            return true;
        return false;
    }

    /**
     * 比较 Y 轴距离是否在 25 以内(threshold 未使用)
     */
    public final boolean isNearWithin(Actor other, int threshold) {
        // Uses a fixed, inclusive 25-pixel vertical limit.
        if (Math.abs(other.attrs[9] - this.attrs[9]) <= 25) {
            return true;
        }
        return false;
    }

    /**
     * Unlike setDirection, the sync helpers do not call onAction.
     */
    public final void syncSide() {
        this.attrs[16] = this.pendingSide;
    }

    public final void syncDirection() {
        this.attrs[15] = this.pendingDirection;
    }

    public final short getStat8() {
        return this.stats[8];
    }

    public static short compareGreater(int a, int b) {
        return a > b ? (short) 1 : 0;
    }

    /**
     * 角色每帧更新，按 attrs[3]（当前状态 ID）分发：
     * <ul>
     *   <li>状态 0 → {@link #onIdle()}</li>
     *   <li>状态 1 → {@link #onAction1()}</li>
     *   <li>状态 6 → {@link #onAction6()}</li>
     *   <li>状态 8 → {@link #onAction8()}</li>
     *   <li>状态 100 → {@link #onAction100()}</li>
     * </ul>
     * 子类通过重写对应的 onXxx() 方法定义自己的行为。
     *
     * @return 基类总是返回 false
     */
    public boolean update() {
        // States other than 0, 1, 6, 8 and 100 do nothing, and every path returns false.
        switch (this.attrs[3]) {
            case 0:   onIdle();      return false;
            case 1:   onAction1();   return false;
            case 6:   onAction6();   return false;
            case 8:   onAction8();   return false;
            case 100: onAction100(); return false;
        }
        return false;
    }

    /** 状态 0。 */
    public void onIdle() {}

    /** 状态 1。 */
    public void onAction1() {}

    /** 状态 100。 */
    public void onAction100() {}

    /** 状态 6。 */
    public void onAction6() {}

    /** 状态 8。 */
    public void onAction8() {}

    /**
     * 在 effects 数组中找到空槽位并创建特效对象（参数为固定值，传入的其余参数未使用）。
     *
     * @return 索引，未找到空槽位返回 -1
     */
    public final int addEffect(short spriteSet, short frame, int spawnX, int spawnY, int frameIndex, int particleType,
                               boolean speed, byte repeats, int repeatCount) {
        // Returns the slot index 0 to 8, or -1 when all nine are taken; setEffect can then give
        // that slot its bank, frame and position.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                effects[i] = new Effect(spriteSet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
                return i;
            }
        }
        return -1;
    }

    /**
     * 重用指定索引处的特效对象，设置新的参数并重置其状态。
     */
    public final void setEffect(int index, short spriteSet, short frame, int spawnX, int spawnY, boolean speed, byte repeats) {
        // An index of -1 or an empty slot is ignored, and an index above 8 throws. Position,
        // screen-offset flag and repeats are written after reset(), so they keep these values
        // whatever reset() does.
        if (index != -1 && effects[index] != null) {
            Effect effect = effects[index];
            effect.bankIndex = spriteSet;
            effect.frame = frame;
            effect.reset();
            effect.posX = spawnX;
            effect.posY = spawnY;
            effect.useScreenOffset = false;
            effect.repeats = repeats;
        }
    }

    /**
     * 重置开关 optionD/E/L/M/N/O/P；optionD 原为开启时恢复 tickDelay。
     */
    public static void resetFlags() {
        // tickDelay goes back to 70 only if optionD was on before the reset.
        if (Actor.optionD)
            Game.tickDelay = 70L;
        Actor.optionD = false;
        Actor.optionE = false;
        Actor.optionL = false;
        Actor.optionM = false;
        Actor.optionN = false;
        Actor.optionO = false;
        Actor.optionP = false;
    }

    /**
     * 按编号切换开关：8 设置 speedLevel，9-15 切换对应开关，16 重置全部开关。
     */
    public static void toggleOption(int index) {
        // Values outside 8 to 16 do nothing. Turning optionD off restores Game.tickDelay to 70;
        // turning it on leaves tickDelay unchanged here.
        switch (index) {
            case 8:
                Game.speedLevel = 6;
                break;
            case 9:
                Actor.optionD = !Actor.optionD;
                if (!Actor.optionD)
                    Game.tickDelay = 70L;
                break;
            case 10:
                Actor.optionE = !Actor.optionE;
                break;
            case 11:
                Actor.optionL = !Actor.optionL;
                break;
            case 12:
                Actor.optionM = !Actor.optionM;
                break;
            case 13:
                Actor.optionN = !Actor.optionN;
                break;
            case 14:
                Actor.optionO = !Actor.optionO;
                break;
            case 15:
                Actor.optionP = !Actor.optionP;
                break;
            case 16:
                resetFlags();
                break;
        }
    }
}
