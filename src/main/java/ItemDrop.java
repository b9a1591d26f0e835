/*
 * Implements a pickup actor whose behaviour follows the action number in attrs[3]. Action 0 is the
 * only one in which canTouch accepts contact. Action 1 plays once, then moves to 0 or 2. Action 2
 * blinks and then marks the item removed. Action 3 follows the hero holding it. init copies spawn
 * attributes into stats and setPos places the item on an unblocked tile. applyTo either gives the
 * hero an effect at once or attaches the item to the hero, while tick and update advance its
 * counters. Removal is signalled by clearing flags 16 and 8 and setting flag 8192, which canTouch
 * rejects.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemDrop extends Actor {
    /**
     * Maps the effect code in stats[11] to what applyTo does: -1 does nothing, 100 adds score, 19
     * toggles hero.stats[19], 4 heals and 6 restores MP. Any other value is used directly as a
     * hero.stats index. For example, stats[11] of 2 selects 4, the heal path.
     */
    private static byte[] effectTable;
    /**
     * Hero carrying this item. It is set only by applyTo and cleared by release or by expiry in
     * tick; update reads its position while the action is 3.
     */
    private Hero holder;

    static {
        final byte[] actionTable2 = new byte[7];
        actionTable2[0] = -1;
        actionTable2[1] = 20;
        actionTable2[2] = 4;
        actionTable2[3] = 5;
        actionTable2[4] = 100;
        actionTable2[5] = 19;
        actionTable2[6] = 6;
        ItemDrop.effectTable = actionTable2;
    }

    public final boolean isAlive() {
        return false;
    }

    public final byte[][] getFrames() {
        return null;
    }

    /**
     * Copies spawn attributes 21 to 34 into stats 0 to 13 in a fixed, shuffled order, so a stats
     * index elsewhere does not match the attrs index it came from.
     */
    public final void init() {
        this.stats = new short[17];
        this.stats[0] = this.attrs[21];
        this.stats[1] = this.attrs[22];
        this.stats[2] = this.attrs[23];
        this.stats[3] = this.attrs[24];
        this.stats[4] = this.attrs[29];
        this.stats[5] = this.attrs[30];
        this.stats[6] = this.attrs[25];
        this.stats[7] = this.attrs[26];
        this.stats[8] = this.attrs[28];
        this.stats[9] = this.attrs[27];
        this.stats[10] = this.attrs[31];
        this.stats[11] = this.attrs[33];
        this.stats[12] = this.attrs[34];
        this.stats[13] = this.attrs[32];
        // stats[14] is a per-update countdown scaled from stats[1] by 1000 / 70, with -1 meaning
        // no expiry. For example, stats[1] of 5 gives 5000 / 70 = 71, which paint shows as 71 * 70
        // / 1000 = 4 after truncation.
        if (this.stats[1] >= 0) {
            this.stats[14] = (short) (this.stats[1] * 1000 / 70);
        } else {
            this.stats[14] = -1;
        }
        // stats[15] starts full from stats[3]; tick counts it down, and -1 means it never runs
        // out.
        this.stats[15] = this.stats[3];
        this.addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
    }

    public final void setPos(short x, short y) {
        if (x < 0) {
            x = (short) (TileMap.getTileWidth() >> 1);
        }
        if (x > TileMap.getPixelWidth()) {
            x = (short) (TileMap.getPixelWidth() - (TileMap.getTileWidth() >> 1));
        }
        if (y < 0) {
            y = (short) (TileMap.getTileHeight() >> 1);
        }
        if (y > TileMap.getPixelHeight()) {
            y = (short) (TileMap.getPixelHeight() - (TileMap.getTileHeight() >> 1));
        }
        final int tileWidth = TileMap.getTileWidth();
        final int tileHeight = TileMap.getTileHeight();
        // A point up to two tiles outside the camera's left edge, or the right edge 240 pixels
        // further on, is pulled half a tile inside. For example, with tileWidth 16 and cameraX
        // 100, x of 80 becomes 108 and x of 345 becomes 332.
        if (x <= Game.cameraX && x > Game.cameraX - (tileWidth << 1)) {
            x = (short) (Game.cameraX + (tileWidth >> 1));
        } else if (x >= Game.cameraX + 240 && x < Game.cameraX + 240 + (tileWidth << 1)) {
            x = (short) (Game.cameraX + 240 - (tileWidth >> 1));
        }
        // Blocked spot: step through the surrounding tiles until a free one is found
        if (Game.tileMap.isBlocked(x, y)) {
            // The scan starts at the lower-right neighbour, walks each row from right to left and
            // moves up one tile per row, skipping the blocked centre cell. The break happens
            // before x is decremented, so x and y already hold the free tile.
            x += tileWidth;
            y += tileHeight;
            int found = 0;
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 3; ++j) {
                    if ((i != 1 || j != 1) && !Game.tileMap.isBlocked(x, y)) {
                        found = 1;
                        break;
                    }
                    x -= tileWidth;
                }
                if (found != 0) {
                    break;
                }
                // The inner loop moved x three tiles left, so this restores the right column
                // before stepping up a row.
                x += tileWidth * 3;
                y -= tileHeight;
            }
        }
        // After placement, release detaches any holder and restarts action 1, so an item
        // repositioned here is never left carried.
        super.setPos(x, y);
        this.setFlag(8);
        this.setFlag(16);
        this.release();
    }

    /**
     * Frame index follows actions 0 to 2 one to one; action 3 or any other action leaves the frame
     * unchanged.
     */
    public final void onAction() {
        byte act = -1;
        switch (this.attrs[3]) {
            case 0: {
                act = 0;
                break;
            }
            case 1: {
                act = 1;
                break;
            }
            case 2: {
                act = 2;
                break;
            }
            default: {
                return;
            }
        }
        if (3 == this.attrs[3]) {
            return;
        }
        this.setFrameIndex(act);
    }

    public final void setAction(final short act) {
        super.setAction(act);
    }

    public final void applyTo(final Hero hero) {
        // stats[2] counts remaining uses: -1 is unlimited, a positive count is spent by one, and
        // zero refuses the pickup.
        if (this.stats[2] != -1 && this.stats[2] <= 0) {
            return;
        }
        if (this.stats[2] > 0) {
            this.stats[2]--;
        }
        // stats[0] of zero means the effect chosen from effectTable is applied at once with amount
        // stats[12], after which the item marks itself removed.
        if (this.stats[0] == 0) {
            final byte effect = ItemDrop.effectTable[this.stats[11]];
            switch (effect) {
                case 100: {
                    Hero.totalScore += this.stats[12];
                    Game.addMessage(0, new StringBuffer().append(":").append(this.stats[12]).toString());
                    break;
                }
                // Code 19 and a held item with stats[8] of 1 cancel each other. If such an item is
                // held, hero.stats[19] is cleared and that item's counter is refilled from its
                // stats[3]; otherwise hero.stats[19] is set to 1.
                case 19: {
                    if (hero.heldItem != null && hero.heldItem.stats[8] == 1) {
                        hero.stats[19] = 0;
                        hero.heldItem.stats[15] = hero.heldItem.stats[3];
                        break;
                    }
                    hero.stats[19] = 1;
                    break;
                }
                default: {
                    if (effect == 4) {
                        // Healing when hero.stats[4] already reaches hero.stats[5] becomes score
                        // at ten times the amount, so an amount of 20 adds 200.
                        if (hero.stats[4] >= hero.stats[5]) {
                            Hero.totalScore += this.stats[12] * 10;
                            Game.addMessage(0, new StringBuffer().append(":").append(this.stats[12] * 10).toString());
                            break;
                        }
                        hero.addHp(this.stats[12]);
                        Game.addMessage(3, new StringBuffer().append(":").append(this.stats[12]).toString());
                        break;
                    } else if (effect == 6) {
                        // MP is restored only below the hero.stats[7] cap; at the cap the item is
                        // still used up, with no effect.
                        if (hero.stats[6] < hero.stats[7]) {
                            hero.addMp(this.stats[12]);
                            Game.addMessage(5, new StringBuffer().append(":").append(this.stats[12]).toString());
                            break;
                        }
                        break;
                    } else {
                        // Any other code indexes hero.stats directly, so the table values 20 and 5
                        // add stats[12] to those slots.
                        hero.stats[effect] += this.stats[12];
                        break;
                    }
                }
                case -1: {
                    break;
                }
            }
            this.clearFlag(16);
            this.clearFlag(8);
            this.setFlag(8192);
            return;
        }
        // Other kinds replace the hero's held item; the previous one is released and goes back to
        // action 1.
        if (hero.heldItem != null) {
            hero.heldItem.release();
        }
        hero.heldItem = this;
        this.holder = hero;
        // A carried item no longer expires through the stats[14] countdown in update.
        this.stats[14] = -1;
        // Picking up an item with stats[8] of 1 cancels an active hero.stats[19] and refills the
        // item's own counter, mirroring code 19.
        if (hero.heldItem != null && hero.heldItem.stats[8] == 1 && hero.stats[19] > 0) {
            hero.stats[19] = 0;
            hero.heldItem.stats[15] = hero.heldItem.stats[3];
        }
        this.clearFlag(16);
        // Action 3 makes update copy the holder's position every frame.
        super.setAction((short)3);
    }

    /**
     * Unlinks the item from its holder on both sides, sets flag 16 again and restarts action 1.
     */
    private void release() {
        if (this.holder != null) {
            this.holder.heldItem = null;
            this.holder = null;
        }
        this.setFlag(16);
        super.setAction((short)1);
    }

    /**
     * Counts stats[15] down by one per call, with -1 meaning unlimited. At exactly zero, stats[9]
     * of 1 removes the item. Otherwise, reaching zero spends all uses when stats[7] is 1 and drops
     * the item when stats[6] is 1.
     */
    public final void tick() {
        if (this.stats[15] <= 0 && this.stats[15] != -1) {
            if (this.stats[15] != 0 || this.stats[9] != 1) {
                return;
            }
            if (this.holder != null) {
                this.holder.heldItem = null;
                this.holder = null;
            }
            this.clearFlag(16);
            this.clearFlag(8);
            this.setFlag(8192);
        } else {
            if (this.stats[15] > 0) {
                this.stats[15]--;
                if (this.stats[15] <= 0) {
                    if (this.stats[7] == 1) {
                        this.stats[2] = 0;
                    }
                    if (this.stats[6] == 1) {
                        // With no uses left, the dropped item goes to action 2, replacing the
                        // action 1 that release just set.
                        if (this.stats[2] == 0) {
                            this.release();
                            super.setAction((short)2);
                            return;
                        }
                        this.release();
                    }
                }
            }
        }
    }

    /**
     * Switches copied from attrs 29 and 30: stats[4] of 1 drops the item and stats[5] of 1 spends
     * all remaining uses.
     */
    public final void checkTimers() {
        if (this.stats[4] == 1) {
            this.release();
        }
        if (this.stats[5] == 1) {
            this.stats[2] = 0;
        }
    }

    public final boolean canTouch(final Actor actor) {
        // The actor's position in attrs[8] and attrs[9] must lie inside the alternate hitbox, and
        // only in action 0 before flag 8192 is set.
        return this.attrs[3] == 0 && !this.hasFlag(8192) && Util.pointInRect(actor.attrs[8], actor.attrs[9], this.getHitboxAlt());
    }

    public final boolean update() {
        // The countdown moves the item to action 2 on the update where it reaches zero; values of
        // -1 or 0 are left unchanged.
        if (this.stats[14] > 0) {
            this.stats[14]--;
            if (this.stats[14] <= 0) {
                super.setAction((short)2);
            }
        }
        switch (this.attrs[3]) {
            case 3: {
                this.attrs[8] = this.holder.attrs[8];
                this.attrs[9] = this.holder.attrs[9];
                break;
            }
            case 2: {
                // stateTimer is post-incremented, so removal waits until it has passed 10 and the
                // animation has finished.
                if (this.stateTimer++ > 10 && this.isFrameDone()) {
                    this.clearFlag(16);
                    this.clearFlag(8);
                    this.setFlag(8192);
                    break;
                }
                break;
            }
            case 1: {
                if (this.isFrameDone()) {
                    // Once action 1's animation ends, an item with no uses left goes to action 2,
                    // otherwise to action 0.
                    if (this.stats[2] == 0) {
                        super.setAction((short)2);
                        break;
                    }
                    super.setAction((short)0);
                    break;
                }
                break;
            }
        }
        // The dirty flag starts the effect with -1 only once while the item stays where the
        // layer-2 value is 3; elsewhere the effect is reset with 0 on every update.
        if (Game.tileMap.getLayerValue((byte)2, this.attrs[8], this.attrs[9]) == 3) {
            if (!this.dirty) {
                this.dirty = true;
                this.setEffect(0, Game.effectSprites, (short)6, this.attrs[8], this.attrs[9], false, (byte)-1);
            }
        } else {
            this.dirty = false;
            this.setEffect(0, Game.effectSprites, (short)6, this.attrs[8], this.attrs[9], false, (byte)0);
        }
        return false;
    }

    public final void paint(final Graphics g, final int x, final int y) {
        switch (this.attrs[3]) {
            case 1: {
                super.paint(g, x, y);
                break;
            }
            case 2: {
                // Drawing only when stateTimer is a multiple of 3 makes the item blink during
                // action 2.
                if (this.stateTimer % 3 == 0) {
                    super.paint(g, x, y);
                    break;
                }
                break;
            }
            case 0: {
                super.paint(g, x, y);
                // The remaining countdown is shown in red, converted back with the inverse of the
                // init scaling; anchor 33 is Graphics.HCENTER | Graphics.BOTTOM.
                if (this.stats[14] >= 0) {
                    g.setColor(16711680);
                    g.drawString(String.valueOf(this.stats[14] * 70 / 1000), x, y - 10, 33);
                }
                // Item kinds 34 to 40 get a fixed outlined label 25 pixels above the countdown;
                // other kinds get none.
                switch (this.attrs[0]) {
                    case 34: {
                        Util.drawOutlinedString(g, "\u94b1", x, y - 10 - 25, 17, 16777215, 12854786);
                        break;
                    }
                    case 35: {
                        Util.drawOutlinedString(g, "\u8d85\u7ea7\u98de\u978b", x, y - 10 - 25, 17, 16777215, 12854786);
                        break;
                    }
                    case 36: {
                        Util.drawOutlinedString(g, "\u5c0f\u836f\u74f6", x, y - 10 - 25, 17, 16777215, 12854786);
                        break;
                    }
                    case 37: {
                        Util.drawOutlinedString(g, "\u7d2b\u8272\u836f\u5242", x, y - 10 - 25, 17, 16777215, 12854786);
                        break;
                    }
                    case 38: {
                        Util.drawOutlinedString(g, "\u84dd\u8272\u836f\u5242", x, y - 10 - 25, 17, 16777215, 12854786);
                        break;
                    }
                    case 39: {
                        Util.drawOutlinedString(g, "\u5927\u836f\u74f6", x, y - 10 - 25, 17, 16777215, 12854786);
                        break;
                    }
                    case 40: {
                        Util.drawOutlinedString(g, "\u533b\u7528\u7bb1", x, y - 10 - 25, 17, 16777215, 12854786);
                        break;
                    }
                }
                break;
            }
            case 3: {
                // While carried, the item is drawn through Game.drawItem with its remaining
                // counter stats[15] and its full value stats[3].
                Game.drawItem(g, this.attrs[0], this.stats[15], this.stats[3], false);
                break;
            }
        }
        // The effect set in update is drawn whatever the action is.
        this.effects[0].updateAndDraw(g, x, y, 100);
    }
}
