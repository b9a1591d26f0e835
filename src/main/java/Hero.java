/*
 * Drives the player actor. Each update turns held keys and completed key sequences into a command
 * number and maps that command to a facing and a side. It then runs a state machine switched on
 * the current action in attrs[3], which walks, attacks in a three-step combo, grabs and throws
 * enemies, swaps sprite forms and plays the defeat sequence. setAction changes the action, resets
 * per-action fields, charges energy for special moves and falls back to the previous action when
 * energy is short. attackNearby and attackProps test hitboxes against the enemy and prop lists
 * held by Game, feeding the combo counter and the static score. While heldItem is set, animation,
 * timing and hitbox queries read the item's sprite set at state attrs[7]+4.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Per-instance fields hold input, combo and grab state for this actor. The static fields (score,
 * milestone, blink timer, form-choosing flag) are shared and are reset or reseeded by init.
 */
public final class Hero extends Actor
{
    /**
     * Row n gives the frame index that onAction passes to setFrameIndex for action n. Most rows
     * map n to n, but rows 12 and 13 swap their frames. Action 25 shows frame 27, actions 33 and
     * 34 both show frame 34, and action 36 reuses frame 20.
     */
    private static short[][] actionFrames = {
            {
                    0
            }, {
                    1
            }, {
                    2
            }, {
                    3
            }, {
                    4
            }, {
                    5
            }, {
                    6
            }, {
                    7
            }, {
                    8
            }, {
                    9
            }, {
                    10
            }, {
                    11
            }, {
                    13
            }, {
                    12
            }, {
                    14
            }, {
                    15
            }, {
                    16
            }, {
                    17
            }, {
                    18
            }, {
                    19
            }, {
                    20
            }, {
                    21
            }, {
                    22
            }, {
                    23
            }, {
                    24
            }, {
                    27
            }, new short[0], new short[0], new short[0], {
                    31
            }, new short[0], new short[0], new short[0], {
                    34
            }, {
                    34
            }, new short[0], {
                    20
            }, {
                    36
            }, {
                    37
            }, {
                    38
            }, {
                    39
            }, {
                    40
            }
    };
    /**
     * Rebuilt at the start of every update. Held keys 1, 2, 4 and 8 give commands 1 to 4, and a
     * completed key pattern gives the command stored in its SLOT_COMMAND column. The value stays 0
     * when neither applies.
     */
    private int command;
    /**
     * True for the current frame when the requested direction is the exact opposite of the facing
     * in attrs[15]. Walking and running use it to drop back to idle instead of turning.
     */
    private boolean reversing = false;
    /**
     * Selects which of the combo actions 5, 6 and 7 plays next, so it stays within 0..2. setAction
     * rewrites it on entering those actions and zeroes it on leaving idle.
     */
    private int comboStep = 0;
    /**
     * When non-null, animation, hitbox and timing queries, and painting, use this item's sprite
     * set instead of the actor's own.
     */
    public ItemDrop heldItem;
    /**
     * Holds hits times 20 plus the frames elapsed since the last hit. Each hit adds 20 and rounds
     * down, and update adds 1 per frame. After 3 hits the value is 60; 19 quiet frames later it
     * reaches 79, 79 % 20 == 19 ends the chain, and Game.maxCombo may become 3.
     */
    public int comboCounter = 0;
    public static int killCount = 0;
    /**
     * Shared across instances. init seeds it from Game.savedScore, and addScore grows it. update
     * compares it against 30000-point thresholds.
     */
    public static int totalScore = 0;
    /**
     * Counts how many 30000-point thresholds have already paid out a bonus to stats[20].
     */
    private static int scoreMilestone = 0;
    /**
     * -1 means not blinking. setAction sets it to 40 or 60, and update counts it down one per
     * frame back to -1. While it is positive, paint draws only on even values and isAlive returns
     * false.
     */
    private static int blinkTimer = -1;
    /**
     * True while the form menu is open. update then handles only the menu commands and returns
     * early. Any setAction clears it.
     */
    public static boolean choosingForm = false;
    /**
     * Holds score values as decimal strings so each value is recorded once.
     */
    private static Vector seenScores = new Vector();
    /**
     * Set by attackNearby or attackProps when a swing connects. The combo logic reads it to decide
     * whether a queued press advances the chain, and it stops update from advancing animFrame[1].
     */
    private boolean hitThisTurn = false;
    /**
     * Counts attack presses (command 18) made during a combo swing. A connected swing spends one
     * to move to the next combo step.
     */
    private int queuedAttacks = 0;
    static boolean debugFlag = false;
    /**
     * Row i is the key sequence for patternTable row i, and updatePatterns walks it one key at a
     * time. Row 0 is empty. Rows 1 to 4 are the same key pressed twice (keys 1, 2, 4, 8), and row
     * 5 is a single key code.
     */
    private int[][] keyCombos = {
            new int[0], {
                    1, 1
            }, {
                    2, 2
            }, {
                    4, 4
            }, {
                    8, 8
            }, {
                    16512
            }
    };
    // column indices into the rows of patternTable
    private static int SLOT_STATE = 0;
    /**
     * Among patterns that finish in the same frame, the higher value wins the command.
     */
    private static int SLOT_PRIORITY = 1;
    /**
     * Frames since the last matched key. updatePatterns zeroes it on each match, and update
     * increments it for rows still in progress.
     */
    private static int SLOT_TIMER = 2;
    /**
     * When 1, a completed pattern stays armed while the last key of its sequence is still held.
     * Otherwise it fires once and resets.
     */
    private static int SLOT_NEEDS_KEY = 3;
    /**
     * Command value that a completed pattern writes into command.
     */
    private static int SLOT_COMMAND = 4;
    /**
     * An in-progress pattern resets when its timer reaches a multiple of this value. A period of 6
     * gives about six updates to make the next press.
     */
    private static int SLOT_PERIOD = 5;
    /**
     * Row 0 has state -2, so resetPattern never touches it and updatePatterns never advances it.
     * Its priority of -1 lets any completed row beat a plain key command. Rows 1 to 4 turn double
     * presses into commands 9 to 12. Row 5 turns its single key into command 18 at priority 2.
     */
    private int[][] patternTable = {
            {
                    -2, -1, 0, 1, 0, 1
            }, {
                    0, 1, 0, 0, 9, 6
            }, {
                    0, 1, 0, 0, 10, 6
            }, {
                    0, 1, 0, 0, 11, 6
            }, {
                    0, 1, 0, 0, 12, 6
            }, {
                    0, 2, 0, 0, 18, 1
            }
    };
    /**
     * Index into Game.actors of the enemy currently held, or -1. Entering actions 1 and 5 to 7
     * clears it, and takeHit releases the held enemy and clears it.
     */
    int targetIndex = -1;
    /**
     * Indexed as [Game.level][form], each entry is the sprite set id written into attrs[6] when a
     * form is confirmed or a power form ends.
     */
    private short[][] formSprites = new short[0][];
    /**
     * Indexed as [Game.level][formIndex], the sprite set id used while the power form is active.
     */
    private short[][] powerSprites = new short[0][];
    /**
     * Candidate form while the menu is open. setAction copies activeFormIndex back into it, so an
     * unconfirmed choice is dropped.
     */
    private int formIndex = 0;
    /**
     * Form whose sprite set is applied. It changes only when a different form is confirmed with
     * command 18.
     */
    private int activeFormIndex = 0;
    /**
     * Tells command 28 whether to enter the power form (action 40) or leave it (action 41, which
     * restores the form sprite when it finishes).
     */
    private boolean inPowerForm = false;

    /**
     * Vector.contains compares with equals, so adding 500 twice stores "500" only once.
     */
    public static final void addUnique(int value)
    {
        if (!seenScores.contains(String.valueOf(value)))
        {
            seenScores.addElement(String.valueOf(value));
        }
    }

    /**
     * With an item, the tick counts as done only when the item's sprite set reports a sub-frame
     * for state attrs[7]+4 at frame animFrame[0], and animFrame[1] is 0. attackNearby and several
     * actions gate their once-per-tick work on this.
     */
    public final boolean isAnimDone()
    {
        if (heldItem == null)
        {
            return super.isAnimDone();
        }
        boolean done = Game.spriteSets[heldItem.attrs[6]].hasSubFrame(attrs[7] + 4, animFrame[0]);
        if (animFrame[1] == 0 && done)
        {
            return true;
        }
        return false;
    }

    /**
     * A flag3 value from 1 to 7 marks a frame that deals damage; 0 and values of 8 or more do not.
     * The same value is handed to Actor.toggleOption, and the attack code reuses it as the damage
     * step (edge).
     */
    public final boolean isAttackFrame()
    {
        if (heldItem == null)
        {
            return super.isAttackFrame();
        }
        int edge;
        Actor.toggleOption(edge = Game.spriteSets[heldItem.attrs[6]].getSubFrameFlag3(attrs[7] + 4, animFrame[0]));
        if (animFrame[1] == 0 && edge > 0 && edge < 8)
        {
            return true;
        }
        return false;
    }

    /**
     * With an item, the frame value comes from flag2 of the item's sprite frame instead of the
     * actor's own data.
     */
    public final int getFrameValue()
    {
        if (heldItem == null)
        {
            return super.getFrameValue();
        }
        return Game.spriteSets[heldItem.attrs[6]].getSubFrameFlag2(attrs[7] + 4, animFrame[0]);
    }

    /**
     * Takes box kind 2 of the current item frame. When facing side 0, it mirrors the x edges
     * unless both are zero. For example, x edges 4 and 20 become -20 and -4. It then offsets the
     * box by the position in attrs[8] and attrs[9]. attackNearby tests this box against each
     * enemy's getHitboxAlt.
     */
    public final short[] getHitbox()
    {
        if (heldItem == null)
        {
            return super.getHitbox();
        }
        short[] box;
        if (((box = Game.spriteSets[heldItem.attrs[6]].getFrameBox((byte) 2, attrs[7] + 4, animFrame[0]))[0] != 0 || box[0] != box[2]) && attrs[16] == 0)
        {
            short tmp = box[0];
            box[0] = (short) (-box[2]);
            box[2] = (short) (-tmp);
        }
        Util.offsetRect(box, attrs[8], attrs[9]);
        return box;
    }

    /**
     * Same mirroring and offset as getHitbox, but for box kind 1. This is the box other actors
     * test their attacks against.
     */
    public final short[] getHitboxAlt()
    {
        if (heldItem == null)
        {
            return super.getHitboxAlt();
        }
        short[] box;
        if (((box = Game.spriteSets[heldItem.attrs[6]].getFrameBox((byte) 1, attrs[7] + 4, animFrame[0]))[0] != 0 || box[0] != box[2]) && attrs[16] == 0)
        {
            short tmp = box[0];
            box[0] = (short) (-box[2]);
            box[2] = (short) (-tmp);
        }
        Util.offsetRect(box, attrs[8], attrs[9]);
        return box;
    }

    /**
     * Without an item, the Actor version runs. With an item, the frame advances only when the
     * item's sequence id is positive, the state attrs[7]+4 is not negative and the sprite set is
     * loaded. Otherwise animFrame is left as it is.
     */
    public final void updateAnim()
    {
        if (heldItem == null)
        {
            super.updateAnim();
            return;
        }
        short seq = heldItem.attrs[6];
        short offset = (short) (attrs[7] + 4);
        if (seq > 0 && offset >= 0)
        {
            SpriteSet set;
            if ((set = Game.spriteSets[seq]) == null)
            {
                return;
            }
            set.advanceFrame(offset, animFrame);
            return;
        }
    }

    /**
     * setAction stores this value in stats[2], which every moveBy call in this class uses as its
     * step. So speed per action comes from the sprite data.
     */
    public final int getFrameCount()
    {
        if (heldItem == null)
        {
            return super.getFrameCount();
        }
        return Game.spriteSets[heldItem.attrs[6]].getStateValue(attrs[7] + 4);
    }

    /**
     * Reads flag0 of the current frame from the item's set or the actor's own. attackNearby adds
     * it to 13 to choose the victim's hit-reaction action.
     */
    public final int getFrameTime()
    {
        if (heldItem == null)
        {
            return Game.spriteSets[attrs[6]].getSubFrameFlag0(attrs[7], animFrame[0]);
        }
        return Game.spriteSets[heldItem.attrs[6]].getSubFrameFlag0(attrs[7] + 4, animFrame[0]);
    }

    /**
     * Must run before update, because it allocates stats. It seeds hit points stats[4] and
     * stats[5], and max energy stats[7], from attrs[21], and sets energy stats[6] to 0. stats[8]
     * comes from attrs[22] and is subtracted from a victim's hit points when this actor hits it.
     */
    public final void init()
    {
        scoreMilestone = 0;
        stats = new short[22];
        pendingDirection = (byte) attrs[15];
        pendingSide = attrs[16];
        stats[8] = attrs[22];
        stats[4] = stats[5] = attrs[21];
        stats[6] = 0;
        stats[7] = attrs[21];
        stats[21] = attrs[24];
        blinkTimer = -1;
        activeFormIndex = 0;
        formIndex = 0;
        inPowerForm = false;
        // Registers the same effect nine times with identical arguments.
        addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        addEffect(Game.effectSprites, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        totalScore = Game.savedScore;
        // A continueMode of 0 starts the counter in stats[20] at 5. Any other mode restores
        // Game.savedLives.
        if (Game.continueMode == 0)
        {
            stats[20] = 5;
        }
        else
        {
            stats[20] = (short) (Game.savedLives);
        }
        // Skips thresholds already passed by the restored score. For example, 65000 / 30000 = 2,
        // so the next bonus comes at 90000.
        if (totalScore > 0)
        {
            scoreMilestone = totalScore / 30000;
        }
    }

    /**
     * Action 100 has no row in actionFrames, so it keeps the current frame.
     */
    public final void onAction()
    {
        if (attrs[3] == 100)
        {
            return;
        }
        super.setFrameIndex(actionFrames[attrs[3]][0]);
    }

    /**
     * Runs once per frame and always returns false. The order is fixed: input, facing, combo
     * decay, score bonus, animation, form commands, then the action switch, then the terrain
     * effect. The score bonus and the form commands can return early and skip the rest of the
     * frame.
     */
    public final boolean update()
    {
        Hero self = this;
        // Row of the completed pattern that currently owns command. It starts at row 0, which is
        // disabled and has priority -1.
        int best = 0;
        self.command = 0;
        // Only the first held key in the order 1, 2, 4, 8 counts. With keys 1 and 4 both held,
        // command is 1.
        if (KeyInput.isHeld(1))
        {
            self.command = 1;
        }
        else if (KeyInput.isHeld(2))
        {
            self.command = 2;
        }
        else if (KeyInput.isHeld(4))
        {
            self.command = 3;
        }
        else if (KeyInput.isHeld(8))
        {
            self.command = 4;
        }
        // A completed pattern (state -1) takes over when no key gave a command, or when its
        // priority beats the row chosen so far. For example, with key 4 held (command 3) and row 5
        // completed, priority 2 > -1 gives command 18. Rows still in progress only age here.
        for (int slot = 0; slot < self.patternTable.length; slot++)
        {
            if (self.patternTable[slot][SLOT_STATE] == -1)
            {
                if (self.command == 0)
                {
                    self.command = self.patternTable[slot][SLOT_COMMAND];
                    best = slot;
                    // Every enabled row has 0 in SLOT_NEEDS_KEY, so this test short-circuits and
                    // the completed pattern resets. Each completed pattern therefore issues its
                    // command for one frame.
                    if (self.patternTable[slot][SLOT_NEEDS_KEY] != 1 || !KeyInput.isHeld(self.keyCombos[slot][self.keyCombos[slot].length]))
                    {
                        self.resetPattern(slot);
                    }
                }
                else if (self.patternTable[slot][SLOT_PRIORITY] > self.patternTable[best][SLOT_PRIORITY])
                {
                    // Resets the row that is losing the command. When best is still row 0, its -2
                    // state keeps it untouched.
                    self.resetPattern(best);
                    self.command = self.patternTable[slot][SLOT_COMMAND];
                    best = slot;
                    if (self.patternTable[slot][SLOT_NEEDS_KEY] != 1 || !KeyInput.isHeld(self.keyCombos[slot][self.keyCombos[slot].length - 1]))
                    {
                        self.resetPattern(slot);
                    }
                }
            }
            else if (self.patternTable[slot][SLOT_STATE] >= 0)
            {
                // Counts up from the last matched key. Row 1 at state 1 resets on its sixth update
                // without a second press, because 6 % 6 == 0.
                self.patternTable[slot][SLOT_TIMER]++;
                if (self.patternTable[slot][SLOT_TIMER] % self.patternTable[slot][SLOT_PERIOD] == 0)
                {
                    self.resetPattern(slot);
                }
            }
        }

        // Cleared each frame so only the current command can mark a reversal.
        self.reversing = false;
        // Among commands 3 to 16, odd ones (except 9) set side 0 and even ones (except 10) set
        // side 1. Commands 1, 2, 9, 10 and all others leave the side unchanged.
        switch (self.command)
        {
            case 3:
            case 5:
            case 7:
            case 11:
            case 13:
            case 15:
            {
                self.pendingSide = 0;
                break;
            }
            case 4:
            case 6:
            case 8:
            case 12:
            case 14:
            case 16:
            {
                self.pendingSide = 1;
                break;
            }
            default:
            {
                break;
            }
        }
        // Commands n and n+8 request the same direction: 1 gives 2, 2 gives 3, 3 gives 0, 4 gives
        // 1, 5 to 8 give 4 to 7. Other commands keep the previous pendingDirection.
        switch (self.command)
        {
            case 1:
            case 9:
            {
                self.pendingDirection = 2;
                break;
            }
            case 2:
            case 10:
            {
                self.pendingDirection = 3;
                break;
            }
            case 3:
            case 11:
            {
                self.pendingDirection = 0;
                break;
            }
            case 4:
            case 12:
            {
                self.pendingDirection = 1;
                break;
            }
            case 5:
            case 13:
            {
                self.pendingDirection = 4;
                break;
            }
            case 6:
            case 14:
            {
                self.pendingDirection = 5;
                break;
            }
            case 7:
            case 15:
            {
                self.pendingDirection = 6;
                break;
            }
            case 8:
            case 16:
            {
                self.pendingDirection = 7;
                break;
            }
            default:
            {
                break;
            }
        }
        // The opposite pairs are 2 and 3, 0 and 1, 4 and 7, and 5 and 6.
        if (self.pendingDirection == 2 && self.attrs[15] == 3)
        {
            self.reversing = true;
        }
        else if (self.pendingDirection == 3 && self.attrs[15] == 2)
        {
            self.reversing = true;
        }
        else if (self.pendingDirection == 0 && self.attrs[15] == 1)
        {
            self.reversing = true;
        }
        else if (self.pendingDirection == 1 && self.attrs[15] == 0)
        {
            self.reversing = true;
        }
        else if (self.pendingDirection == 4 && self.attrs[15] == 7)
        {
            self.reversing = true;
        }
        else if (self.pendingDirection == 7 && self.attrs[15] == 4)
        {
            self.reversing = true;
        }
        else if (self.pendingDirection == 5 && self.attrs[15] == 6)
        {
            self.reversing = true;
        }
        else if (self.pendingDirection == 6 && self.attrs[15] == 5)
        {
            self.reversing = true;
        }
        // The counter does not age during action 20, or while Actor.optionM is set, so the combo
        // chain pauses.
        if (attrs[3] != 20 && !Actor.optionM)
        {
            self.comboCounter++;
        }
        if (self.comboCounter % 20 == 19)
        {
            if (self.comboCounter / 20 > Game.maxCombo)
            {
                Game.maxCombo = self.comboCounter / 20;
            }
            self.comboCounter = 0;
        }
        // Adds one to stats[20] for each 30000 points. With the score at 61000 and scoreMilestone
        // at 1, the 60000 threshold pays out and the next falls at 90000. A jump past several
        // thresholds pays one per frame, and only on frames where isFrameDone is true.
        if (totalScore >= (scoreMilestone + 1) * 30000 && self.isFrameDone())
        {
            stats[20]++;
            scoreMilestone++;
            if (attrs[3] != 37)
            {
                self.setAction((short) 20);
            }
            Game.showMessage(1, ":1");
            return false;
        }

        // stepByFrame runs only on animation ticks, in step with the other tick-gated work below.
        if (self.isAnimDone())
        {
            self.stepByFrame();
        }
        // Stops at -1, which paint and isAlive read as no blink.
        if (blinkTimer >= 0)
        {
            blinkTimer--;
        }
        // Command 27 opens the form menu only when the level has more than one form and energy
        // stats[6] has reached the maximum stats[7]. It moves the candidate one step at once.
        // Otherwise it shows message 8 for low energy or message 6 for a single form.
        if (self.command == 27)
        {
            if (self.formSprites[Game.level].length > 1)
            {
                if (self.stats[6] < self.stats[7])
                {
                    Game.showMessage(8, "");
                }
                else
                {
                    choosingForm = true;
                    self.nextForm();
                }
            }
            else
            {
                Game.showMessage(6, "");
            }
        }
        // Command 28 toggles the power form for the current formIndex. When it is already active,
        // action 41 reverts it at the end of its animation. A level with no power sprites shows
        // message 5 instead.
        if (!choosingForm && self.command == 28)
        {
            if (self.powerSprites[Game.level].length != 0)
            {
                if (self.inPowerForm)
                {
                    self.setAction((short) 41);
                    return false;
                }
                self.attrs[6] = self.powerSprites[Game.level][self.formIndex];
                self.inPowerForm = true;
                self.setAction((short) 40);
                return false;
            }
            Game.showMessage(5, "");
        }
        // While the menu is open, only commands 3/11 (back, wrapping to the last form), 4/12
        // (forward) and 18 (confirm) are handled, and the action switch is skipped.
        if (choosingForm)
        {
            if (self.command == 3 || self.command == 11)
            {
                if (self.formIndex > 0)
                {
                    self.formIndex--;
                }
                else
                {
                    self.formIndex = self.formSprites[Game.level].length - 1;
                }
            }
            if (self.command == 4 || self.command == 12)
            {
                self.nextForm();
            }
            // Confirming a different form applies its sprite set, empties energy and plays action
            // 39. setAction then closes the menu. Confirming the current form just closes the
            // menu.
            if (self.command == 18)
            {
                int moved;
                if (self.activeFormIndex != self.formIndex)
                {
                    self.activeFormIndex = self.formIndex;
                    self.attrs[6] = self.formSprites[Game.level][self.formIndex];
                    moved = 1;
                }
                else
                {
                    moved = 0;
                }
                if (moved != 0)
                {
                    self.stats[6] = 0;
                    self.setAction((short) 39);
                    self.inPowerForm = false;
                    return false;
                }
                choosingForm = false;
            }
            return false;
        }
        // Dispatches on the current action number, and each case decides the next action from
        // command.
        switch (attrs[3])
        {
            case 0:
            {
                // Idle state: movement keys start walking (action 1), commands 9 to 16 start
                // running (action 2), and 17 starts action 3.
                switch (self.command)
                {
                    case 0:
                    {
                        // setAction zeroes stateTimer, so 41 consecutive frames without input
                        // switch to action 21.
                        self.stateTimer++;
                        if (self.stateTimer > 40)
                        {
                            self.setAction((short) 21);
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                            self.setAction((short) 1);
                            break;
                        }
                        self.setAction((short) 1);
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    {
                        self.setAction((short) 2);
                        break;
                    }
                    case 17:
                    {
                        self.setAction((short) 3);
                        break;
                    }
                    case 18:
                    {
                        // Picks up the first item in Game.itemIds that canTouch this actor and
                        // plays action 19. With no item in reach, command 18 starts combo swing 5.
                        int found = 0;
                        for (int i = 0; i < Game.itemCount; i++)
                        {
                            ItemDrop drop;
                            if ((drop = (ItemDrop) Game.getActor(Game.itemIds[i])) != null && drop.canTouch(self))
                            {
                                drop.applyTo(Game.hero);
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0)
                        {
                            self.setAction((short) 5);
                            break;
                        }
                        self.setAction((short) 19);
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                break;
            }
            case 1:
            {
                onAction1();
                break;
            }
            case 2:
            {
                // Running stops as soon as the opposite direction is pressed.
                if (self.reversing)
                {
                    self.setAction((short) 0);
                    break;
                }
                switch (self.command)
                {
                    case 0:
                    {
                        // With no input the timer counts down from 0: -1, -2 and so on. At -6 the
                        // run ends in idle, so momentum lasts six frames while moveBy keeps going.
                        if (self.stateTimer > 0)
                        {
                            self.stateTimer = -1;
                        }
                        else
                        {
                            self.stateTimer--;
                        }
                        if (self.stateTimer < -5)
                        {
                            self.setAction((short) 0);
                        }
                        self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                        }
                        self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    {
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                        }
                        self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                        break;
                    }
                    case 17:
                    {
                        self.setAction((short) 4);
                        break;
                    }
                    case 18:
                    {
                        self.setAction((short) 5);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            {
                // Once per animation tick, a held item with stats[13] >= 0 ticks only on attack
                // frames. Otherwise attackNearby hits enemies. The facing is then forced back to
                // the side the swing started on.
                if (self.isAnimDone())
                {
                    if (self.heldItem != null && self.heldItem.stats[13] >= 0)
                    {
                        if (self.heldItem != null && self.isAttackFrame())
                        {
                            self.heldItem.tick();
                        }
                    }
                    else
                    {
                        self.attackNearby();
                    }
                    self.pendingDirection = Actor.toBit1(self.attrs[16]);
                    self.syncDirection();
                }
                switch (self.command)
                {
                    case 0:
                    {
                        // At the end of a swing, a connected hit plus a queued press moves to the
                        // next step of 5, 6, 7. After step 2 the chain returns to idle, as it does
                        // when the swing missed.
                        if (self.isFrameDone())
                        {
                            if (self.hitThisTurn && self.queuedAttacks > 0)
                            {
                                self.queuedAttacks--;
                                self.comboStep++;
                                if (self.comboStep > 2)
                                {
                                    self.comboStep = 0;
                                    self.setAction((short) 0);
                                }
                                else
                                {
                                    self.setAction((short) (5 + self.comboStep));
                                }
                            }
                            else
                            {
                                self.setAction((short) 0);
                            }
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 1);
                        }
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                        }
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 2);
                        }
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                        }
                        break;
                    }
                    case 17:
                    {
                        self.setAction((short) 3);
                        break;
                    }
                    case 18:
                    {
                        // Each frame with command 18 queues a press. At the end of the swing, a
                        // hit advances the step and a miss restarts at step 0. For example, a
                        // connected action 6 leads to action 7, and a step past 2 wraps to action
                        // 5.
                        self.queuedAttacks++;
                        if (self.isFrameDone())
                        {
                            if (self.hitThisTurn && self.queuedAttacks > 0)
                            {
                                self.queuedAttacks--;
                                self.comboStep++;
                            }
                            else
                            {
                                self.comboStep = 0;
                            }
                            if (self.comboStep > 2)
                            {
                                self.comboStep = 0;
                                self.setAction((short) (5 + self.comboStep));
                            }
                            else
                            {
                                self.setAction((short) (5 + self.comboStep));
                            }
                        }
                        break;
                    }
                    // Commands 19 to 22 cancel the swing into the special actions 11, 12, 13 and
                    // 9. setAction charges a third of the maximum energy for each.
                    case 19:
                    {
                        self.setAction((short) 11);
                        break;
                    }
                    case 20:
                    {
                        self.setAction((short) 12);
                        break;
                    }
                    case 21:
                    {
                        self.setAction((short) 13);
                        break;
                    }
                    case 22:
                    {
                        self.setAction((short) 9);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            case 9:
            {
                // attackNearby is called every frame but acts only on attack-frame ticks, so a
                // special action can hit more than once.
                self.stateTimer++;
                self.attackNearby();
                switch (self.command)
                {
                    case 0:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 0);
                        }
                        self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 2);
                        }
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                        }
                        self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 2);
                        }
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                        }
                        self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                        break;
                    }
                    case 17:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 0);
                        }
                        break;
                    }
                    case 18:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 0);
                        }
                        break;
                    }
                    case 19:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 0);
                        }
                        break;
                    }
                    case 20:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 0);
                        }
                        break;
                    }
                    case 21:
                    {
                        if (self.isFrameDone())
                        {
                            self.setAction((short) 0);
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            case 11:
            {
                self.stateTimer++;
                switch (self.command)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                self.attackNearby();
                if (self.isFrameDone())
                {
                    self.setAction((short) 0);
                }
                self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                break;
            }
            case 12:
            {
                self.stateTimer++;
                switch (self.command)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Frame 2 starts a screen shake and frame 8 sets Actor.optionN, once per pass
                // through those frames.
                if (self.isFrame((short) 2))
                {
                    Game.shakeTimer = 6;
                }
                if (self.isFrame((short) 8))
                {
                    Actor.optionN = true;
                }
                self.attackNearby();
                if (self.isFrameDone())
                {
                    self.setAction((short) 0);
                }
                self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                break;
            }
            case 13:
            {
                self.stateTimer++;
                switch (self.command)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        if (self.attrs[15] != self.pendingDirection)
                        {
                            self.syncSide();
                            self.syncDirection();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                self.attackNearby();
                if (self.isFrameDone())
                {
                    self.setAction((short) 0);
                }
                self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                break;
            }
            case 18:
            {
                // On each tick the held enemy is placed one unit beside and above the hero and set
                // to action 20. It is damaged by (edge - 1) * 20, so edge 3 adds 40 to this
                // actor's stats[8].
                if (self.isAnimDone())
                {
                    if (self.targetIndex != -1)
                    {
                        Game.actors[self.targetIndex].pendingDirection = Actor.toBit1(self.attrs[16]);
                        Game.actors[self.targetIndex].pendingSide = self.attrs[16];
                        if (self.attrs[16] == 0)
                        {
                            Game.actors[self.targetIndex].attrs[8] = (short) (self.attrs[8] - 1);
                        }
                        else
                        {
                            Game.actors[self.targetIndex].attrs[8] = (short) (self.attrs[8] + 1);
                        }
                        Game.actors[self.targetIndex].attrs[9] = (short) (self.attrs[9] - 1);
                        Game.actors[self.targetIndex].setAction((short) 20);
                        int edge;
                        if (self.heldItem == null)
                        {
                            edge = Game.spriteSets[self.attrs[6]].getSubFrameFlag3(self.attrs[7], self.animFrame[0]);
                        }
                        else
                        {
                            edge = Game.spriteSets[self.heldItem.attrs[6]].getSubFrameFlag3(self.attrs[7] + 4, self.animFrame[0]);
                        }
                        Game.actors[self.targetIndex].takeHit(self, (edge - 1) * 20);
                    }
                }
                if (self.isFrameDone())
                {
                    self.setAction((short) 0);
                }
                // Command 20 cancels the throw into special action 12 even after the isFrameDone
                // check.
                switch (self.command)
                {
                    case 20:
                    {
                        self.setAction((short) 12);
                        break;
                    }
                }
                break;
            }
            case 19:
            {
                if (isFrameDone())
                {
                    self.setAction((short) 0);
                }
                break;
            }
            case 20:
            {
                attackNearby();
                if (self.isFrameDone())
                {
                    self.setAction((short) 0);
                }
                break;
            }
            case 21:
            {
                if (isFrameDone())
                {
                    self.setAction((short) 0);
                }
                // Action 21 is interruptible: any command returns to idle.
                if (self.command > 0)
                {
                    self.setAction((short) 0);
                }
                break;
            }
            case 22:
            {
                if (isFrameDone())
                {
                    self.setAction((short) 0);
                }
                self.attackNearby();
                self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                break;
            }
            case 23:
            case 24:
            {
                if (isFrameDone())
                {
                    self.setAction((short) 0);
                }
                self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                break;
            }
            // Actions 25 and 29 keep moving and chain into action 22 when their animation
            // finishes.
            case 25:
            {
                if (isFrameDone())
                {
                    self.setAction((short) 22);
                }
                self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                break;
            }
            case 29:
            {
                if (isFrameDone())
                {
                    self.setAction((short) 22);
                }
                self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                break;
            }
            case 33:
            case 34:
            {
                onAction8();
                break;
            }
            case 36:
            {
                // Sets stats[8] to 5000 above its base from attrs[22] and pins stats[20] at 10 on
                // every frame of this action.
                stats[8] = (short) (self.attrs[22] + 5000);
                self.stats[20] = 10;
                self.attackNearby();
                if (self.isFrameDone())
                {
                    self.setAction((short) 0);
                }
                break;
            }
            case 37:
            {
                // Forced movement at speed 12. Direction 1 is the default, commands 1, 6, 9 and 14
                // and those with 5 or 13 turn to direction 5, and commands 2, 8, 10 and 16 and
                // those with 7 or 15 turn to direction 7. Hits in this action score 500 each.
                switch (command)
                {
                    case 0:
                    {
                        self.stats[2] = 12;
                        self.pendingDirection = 1;
                        self.syncDirection();
                        break;
                    }
                    case 1:
                    case 6:
                    case 9:
                    case 14:
                    {
                        self.stats[2] = 12;
                        self.pendingDirection = 5;
                        self.syncDirection();
                        break;
                    }
                    case 2:
                    case 8:
                    case 10:
                    case 16:
                    {
                        self.stats[2] = 12;
                        self.pendingDirection = 7;
                        self.syncDirection();
                        break;
                    }
                    case 3:
                    case 11:
                    {
                        self.stats[2] = 12;
                        self.pendingDirection = 1;
                        self.syncDirection();
                        break;
                    }
                    case 4:
                    case 12:
                    {
                        self.stats[2] = 12;
                        self.pendingDirection = 1;
                        self.syncDirection();
                        break;
                    }
                    case 5:
                    case 13:
                    {
                        self.stats[2] = 12;
                        self.pendingDirection = 5;
                        self.syncDirection();
                        break;
                    }
                    case 7:
                    case 15:
                    {
                        self.stats[2] = 12;
                        self.pendingDirection = 7;
                        self.syncDirection();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                self.attackNearby();
                self.moveBy(self.attrs[15], self.stats[2], self.stats[2]);
                break;
            }
            case 38:
            {
                // Energy is refilled every frame of action 38. When tile layer 2 at cameraX + 120
                // is not 1, the hero's x is placed there.
                stats[6] = self.stats[7];
                if (Game.tileMap.getLayerValue((byte) 2, Game.cameraX + 120, self.attrs[9]) != 1)
                {
                    self.attrs[8] = (short) (Game.cameraX + 120);
                }
                if (self.isFrameDone())
                {
                    self.setAction((short) 0);
                }
                self.attackNearby();
                break;
            }
            case 39:
            {
                if (isFrameDone())
                {
                    self.setAction((short) 0);
                }
                break;
            }
            case 40:
            {
                if (isFrameDone())
                {
                    self.setAction((short) 0);
                }
                break;
            }
            case 41:
            {
                // Ending the power form restores the sprite set of the candidate formIndex, which
                // setAction keeps equal to activeFormIndex.
                if (isFrameDone())
                {
                    self.setAction((short) 0);
                    self.attrs[6] = self.formSprites[Game.level][self.formIndex];
                    self.inPowerForm = false;
                }
                break;
            }
            case 100:
            {
                onAction100();
                break;
            }

            default:
            {
                break;
            }
        }
        // A frame that landed a hit holds animFrame[1], so the next tick is delayed.
        if (self.isAnimDone() && !self.hitThisTurn)
        {
            self.animFrame[1] += self.getFrameCount2();
        }
        // The effect in slot 8 is started once on entering a tile whose layer-2 value is 3, with
        // dirty guarding against restarts. On other tiles it is reset every frame. setAction also
        // reads dirty to pick effect 6 or 7.
        if (Game.tileMap.getLayerValue((byte) 2, attrs[8], attrs[9]) == 3)
        {
            if (!dirty)
            {
                dirty = true;
                self.setEffect(8, Game.effectSprites, (short) 6, attrs[8], attrs[9], false, (byte) -1);
            }
        }
        else
        {
            dirty = false;
            self.setEffect(8, Game.effectSprites, (short) 6, attrs[8], attrs[9], false, (byte) 0);
        }
        return false;
    }

    /**
     * Walking state. On an animation tick with nothing held, the first enemy that is near, busy,
     * alive and whose alt box overlaps this hitbox is grabbed. It is set to action 10 and placed
     * at x ± 1, y - 1, and the hero enters action 14. Otherwise the walk follows command, and
     * commands 9 to 16 leave the action unchanged.
     */
    public final void onAction1()
    {
        if (isAnimDone() && targetIndex == -1)
        {
            Hero self = this;
            self.targetIndex = -1;
            int slot = 0;
            while (true)
            {
                int found;
                if (slot < Game.enemyCount)
                {
                    if (Game.actors[Game.enemyIds[slot]] == null || !self.isNear(Game.actors[Game.enemyIds[slot]]) || !Game.actors[Game.enemyIds[slot]].isBusy() || !Game.actors[Game.enemyIds[slot]].isAlive() || !Util.rectsOverlap(self.getHitbox(), Game.actors[Game.enemyIds[slot]].getHitboxAlt()))
                    {
                        slot++;
                        continue;
                    }
                    self.targetIndex = Game.enemyIds[slot];
                    found = 1;
                }
                else
                {
                    found = 0;
                }
                if (found != 0)
                {
                    // The grabbed enemy's side comes from Actor.toSide of this facing, and its x
                    // offset follows the same side rule used when throwing in action 18.
                    Game.actors[targetIndex].pendingSide = Actor.toSide(attrs[16]);
                    Game.actors[targetIndex].setAction((short) 10);
                    if (attrs[16] == 0)
                    {
                        Game.actors[targetIndex].attrs[8] = (short) (attrs[8] - 1);
                    }
                    else
                    {
                        Game.actors[targetIndex].attrs[8] = (short) (attrs[8] + 1);
                    }
                    Game.actors[targetIndex].attrs[9] = (short) (attrs[9] - 1);
                    setAction((short) 14);
                    return;
                }
                break;
            }
        }
        if (reversing)
        {
            setAction((short) 0);
            return;
        }
        switch (command)
        {
            case 0:
            {
                setAction((short) 0);
                return;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            {
                if (attrs[15] != pendingDirection)
                {
                    syncSide();
                    syncDirection();
                }
                moveBy(attrs[15], stats[2], stats[2]);
                return;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            {
                return;
            }
            case 17:
            {
                setAction((short) 3);
                return;
            }
            case 18:
            {
                // Same pickup-or-attack choice as in idle: the first reachable item wins,
                // otherwise combo swing 5 starts.
                int found = 0;
                for (int i = 0; i < Game.itemCount; i++)
                {
                    ItemDrop drop;
                    if ((drop = (ItemDrop) Game.getActor(Game.itemIds[i])) != null && drop.canTouch(this))
                    {
                        drop.applyTo(Game.hero);
                        found = 1;
                        break;
                    }
                }
                if (found == 0)
                {
                    setAction((short) 5);
                    return;
                }
                setAction((short) 19);
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Handles actions 33 and 34 after defeat. When the animation ends, stats[20] drops by one. At
     * zero or below, flag 8192 is set and flags 16 and 8 are cleared, which makes isAlive false
     * and hides the status overlays in paint. Otherwise hit points return to stats[5] and action
     * 38 begins.
     */
    public final void onAction8()
    {
        if (isFrameDone())
        {
            stats[20]--;
            if (stats[20] <= 0)
            {
                setFlag(8192);
                clearFlag(16);
                clearFlag(8);
            }
            else
            {
                stats[4] = stats[5];
                setAction((short) 38);
            }
        }
        moveBy(attrs[15], stats[2], stats[2]);
    }

    /**
     * Scripted walk for action 100: it closes the x distance first, then the y distance. Direction
     * 0 means the target is at a smaller x, 1 a larger x, 2 a smaller y and 3 a larger y. Each
     * failed moveBy adds to moveTimer.
     */
    public final void onAction100()
    {
        Hero self = this;
        int dir = 1;
        if (self.attrs[8] < self.targetX)
        {
            dir = 1;
        }
        else if (self.attrs[8] > self.targetX)
        {
            dir = 0;
        }
        else if (self.attrs[9] < self.targetY)
        {
            dir = 3;
        }
        else if (self.attrs[9] > self.targetY)
        {
            dir = 2;
        }
        if (dir != self.attrs[15])
        {
            self.setDirection((short) dir);
        }
        self.pendingSide = Actor.toSide((short) dir);
        self.syncSide();
        if (!self.moveBy(self.attrs[15], 0, 0))
        {
            self.moveTimer++;
        }
        // clamp so the step does not overshoot the target
        switch (self.attrs[15])
        {
            // Direction 0 travels toward smaller x. When moveDx is already below targetX, x is set
            // to targetX.
            case 0:
            {
                if (self.moveDx < self.targetX)
                {
                    self.attrs[8] = self.targetX;
                }
                break;
            }
            case 1:
            {
                // For direction 1, which travels toward larger x, x is set to targetX once moveDx
                // is past it. For example, targetX 100 and moveDx 103 give x = 100.
                if (self.moveDx > self.targetX)
                {
                    self.attrs[8] = self.targetX;
                }
                break;
            }
            case 2:
            {
                if (self.moveDy < self.targetY)
                {
                    self.attrs[9] = self.targetY;
                }
                break;
            }
            case 3:
            {
                if (self.moveDy > self.targetY)
                {
                    self.attrs[9] = self.targetY;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        // The walk ends after four blocked steps or on reaching the target. The hero then idles
        // and faces moveSteps. Flag 2048, if set, is cleared and Actor.spawnCount decremented
        // once.
        if (self.moveTimer >= 4 || self.attrs[8] == self.targetX && self.attrs[9] == self.targetY)
        {
            self.setAction((short) 0);
            self.setDirection(self.moveSteps);
            self.pendingSide = Actor.toSide(self.moveSteps);
            self.syncSide();
            if (self.hasFlag(2048))
            {
                self.clearFlag(2048);
                Actor.spawnCount--;
            }
        }
    }

    /**
     * Blinking draws only when blinkTimer is negative or a positive even number. A 40-frame blink
     * therefore shows every other frame and hides the frame at 0. Actions 38 and 20 are drawn
     * regardless in the plain branch, but not on terrain flag 4.
     */
    public final void paint(Graphics graphics, int x, int y)
    {
        if (heldItem == null)
        {
            SpriteSet set;
            if ((set = getSpriteSet()) == null)
            {
                return;
            }
            if (hasTerrainFlag(4))
            {
                if (blinkTimer < 0 || blinkTimer > 0 && blinkTimer % 2 == 0)
                {
                    set.paintWithFrames(graphics, attrs[7], animFrame[0], x, y, attrs[16] == 0, null);
                }
            }
            else if (blinkTimer < 0 || blinkTimer > 0 && blinkTimer % 2 == 0 || attrs[3] == 38 || attrs[3] == 20)
            {
                set.paintParts(graphics, attrs[7], animFrame[0], x, y, attrs[16] == 0);
            }
        }
        // With an item, the body is drawn from the item's sprite set at state attrs[7]+4, and the
        // item paints itself on top. The blink rule applies only to the body.
        if (heldItem != null)
        {
            if (blinkTimer < 0 || blinkTimer > 0 && blinkTimer % 2 == 0)
            {
                heldItem.getSpriteSet().paintParts(graphics, attrs[7] + 4, animFrame[0], x, y, attrs[16] == 0);
            }
            heldItem.paint(graphics, x, y);
        }
        if (!hasFlag(8192))
        {
            paintPopups(graphics, x, y);
            paintBubble(graphics, x, y - 50);
            paintStatus(graphics, x, y - 55);
        }
        effects[8].updateAndDraw(graphics, x, y, 100);
    }

    public final byte[][] getFrames()
    {
        return null;
    }

    /**
     * Returns false when hit points are exactly -1, after defeat (flag 8192 or missing 16/8),
     * during any listed action such as knockdown, specials, forced movement or form changes, and
     * while a blink is running.
     */
    public final boolean isAlive()
    {
        if (stats != null && stats[4] == -1)
        {
            return false;
        }
        if (hasFlag(16) && hasFlag(8) && !hasFlag(8192) && attrs[3] != 33 && attrs[3] != 20 && attrs[3] != 34 && attrs[3] != 23 && attrs[3] != 25 && attrs[3] != 11 && attrs[3] != 22 && attrs[3] != 37 && attrs[3] != 39 && attrs[3] != 40 && attrs[3] != 41 && attrs[3] != 38 && blinkTimer <= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * An argument of -1 resets every row. A row in state -2 stays disabled, because its state and
     * timer are left as they are.
     */
    private void resetPattern(int which)
    {
        if (which == -1)
        {
            for (int idx = 0; idx < patternTable.length; idx++)
            {
                if (patternTable[idx][SLOT_STATE] != -2)
                {
                    patternTable[idx][SLOT_STATE] = 0;
                    patternTable[idx][SLOT_TIMER] = 0;
                }
            }
            return;
        }
        if (patternTable[which][SLOT_STATE] != -2)
        {
            patternTable[which][SLOT_STATE] = 0;
            patternTable[which][SLOT_TIMER] = 0;
        }
    }

    /**
     * Advances each in-progress row when its expected key was just pressed, zeroing its timer. Row
     * 2 {2, 2} goes from state 0 to 1 to 2, and 2 >= 2 marks it completed (-1). A row with no
     * matching press resets unless KeyInput.wasJustPressed(0) is true. Completed and disabled rows
     * are skipped.
     */
    public final void updatePatterns()
    {
        for (int slot = 0; slot < patternTable.length; slot++)
        {
            int state;
            if ((state = patternTable[slot][SLOT_STATE]) >= 0)
            {
                if (KeyInput.wasJustPressed(keyCombos[slot][state]))
                {
                    patternTable[slot][SLOT_STATE]++;
                    patternTable[slot][SLOT_TIMER] = 0;
                    if (patternTable[slot][SLOT_STATE] >= keyCombos[slot].length)
                    {
                        patternTable[slot][SLOT_STATE] = -1;
                    }
                }
                else if (!KeyInput.wasJustPressed(0))
                {
                    resetPattern(slot);
                }
            }
        }
    }

    /**
     * The loop repeats only when a special action is refused for lack of energy and flag 8 is set.
     * The action then becomes savedState and setup runs again for it.
     */
    public final void setAction(short action)
    {
        while (true)
        {
            Actor.resetFlags();
            choosingForm = false;
            formIndex = activeFormIndex;
            // Remembers the outgoing action so a refused special can fall back to it.
            savedState = (byte) attrs[3];
            attrs[3] = action;
            stateTimer = 0;
            syncSide();
            syncDirection();
            switch (savedState)
            {
                case 0:
                {
                    comboStep = 0;
                    break;
                }
                default:
                {
                    break;
                }
            }
            switch (attrs[3])
            {
                case 1:
                {
                    targetIndex = -1;
                    break;
                }
                case 5:
                {
                    queuedAttacks = 0;
                    comboStep = 0;
                    targetIndex = -1;
                    break;
                }
                case 6:
                {
                    queuedAttacks = 0;
                    comboStep = 1;
                    targetIndex = -1;
                    break;
                }
                case 7:
                {
                    queuedAttacks = 0;
                    comboStep = 2;
                    targetIndex = -1;
                    break;
                }
                case 9:
                {
                    pendingDirection = Actor.toBit1(attrs[16]);
                    syncDirection();
                    // Actions 9, 11, 12 and 13 each cost stats[7] / 3, rounded down. With a
                    // maximum of 90 the cost is 30, and energy 20 gives 20 - 30 < 0, so the action
                    // is refused. Without flag 8 the method returns before onAction and the speed
                    // update.
                    if (stats[6] - stats[7] / 3 < 0)
                    {
                        // not enough energy: fall back to the previous action
                        if (hasFlag(8))
                        {
                            Game.showMessage(8, "");
                            action = savedState;
                            continue;
                        }
                        return;
                    }

                    // Deducted only after the check, so energy never goes below zero here.
                    stats[6] -= stats[7] / 3;
                    break;
                }
                case 11:
                {
                    pendingDirection = Actor.toBit1(attrs[16]);
                    syncDirection();
                    if (stats[6] - stats[7] / 3 < 0)
                    {
                        if (hasFlag(8))
                        {
                            Game.showMessage(8, "");
                            action = savedState;
                            continue;
                        }
                        return;
                    }

                    stats[6] -= stats[7] / 3;
                    break;
                }
                case 12:
                {
                    pendingDirection = Actor.toBit1(attrs[16]);
                    syncDirection();
                    if (stats[6] - stats[7] / 3 < 0)
                    {
                        if (hasFlag(8))
                        {
                            Game.showMessage(8, "");
                            action = savedState;
                            continue;
                        }
                        return;
                    }

                    stats[6] -= stats[7] / 3;
                    break;
                }
                case 13:
                {
                    pendingDirection = Actor.toBit1(attrs[16]);
                    syncDirection();
                    if (stats[6] - stats[7] / 3 < 0)
                    {
                        if (hasFlag(8))
                        {
                            Game.showMessage(8, "");
                            action = savedState;
                            continue;
                        }
                        return;
                    }

                    stats[6] -= stats[7] / 3;
                    break;
                }
                // Entering action 20 starts a 40-frame blink, and actions 33 and 34 start a
                // 60-frame blink.
                case 20:
                {
                    blinkTimer = 40;
                    break;
                }
                case 25:
                {
                    if (heldItem != null)
                    {
                        heldItem.checkTimers();
                    }
                    break;
                }
                case 33:
                {
                    blinkTimer = 60;
                    break;
                }
                case 34:
                {
                    blinkTimer = 60;
                    break;
                }
                default:
                {
                    break;
                }
            }
            // Frame and speed come from the new action only after the per-action setup, since
            // getFrameCount reads the new action's sprite state.
            onAction();
            stats[2] = (short) getFrameCount();
            if (dirty)
            {
                int effect = 0;
                switch (attrs[3])
                {
                    case 0:
                    case 1:
                    {
                        effect = 1;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Idle and walking restart effect 6 in slot 8. Every other action switches the
                // slot to effect 7.
                if (effect != 0)
                {
                    setEffect(8, Game.effectSprites, (short) 6, attrs[8], attrs[9], false, (byte) -1);
                    return;
                }
                setEffect(8, Game.effectSprites, (short) 7, attrs[8], attrs[9], false, (byte) -1);
            }
            return;
        }
    }

    /**
     * Runs only on an attack-frame tick. For each busy, alive enemy whose alt box overlaps this
     * hitbox (or any such enemy when Actor.optionL is set), it either lands a hit or sends the
     * target to action 9. It then hits props and plays sound 2, even when nothing was hit.
     */
    private void attackNearby()
    {
        if (isAnimDone() && isAttackFrame())
        {
            hitThisTurn = false;
            for (int idx = 0; idx < Game.enemyCount; idx++)
            {
                Actor other;
                if ((other = Game.actors[Game.enemyIds[idx]]) != null && other.isBusy() && other.isAlive() && (Actor.optionL || Util.rectsOverlap(getHitbox(), other.getHitboxAlt())))
                {
                    // the hit lands unless the target guards; targets in actions 4-8 guard at a third of the rate
                    if ((other.attrs[3] != 4 && other.attrs[3] != 5 && other.attrs[3] != 6 && other.attrs[3] != 7 && other.attrs[3] != 8 || !Util.roll(other.stats[18] / 3, 100) || Game.hero.attrs[3] == 12) && (other.attrs[3] == 4 || other.attrs[3] == 5 || other.attrs[3] == 6 || other.attrs[3] == 7 || other.attrs[3] == 8 || !Util.roll(other.stats[18], 100) || Game.hero.attrs[3] == 12))
                    {
                        // Hits from action 12 cannot be guarded. Otherwise, for example, stats[18]
                        // = 30 blocks when Util.roll(30, 100) succeeds, or Util.roll(10, 100) for
                        // a target in actions 4 to 8.
                        other.pendingDirection = compareGreater(other.attrs[8], attrs[8]);
                        other.setAction((short) (13 + getFrameTime()));
                        int edge;
                        if (heldItem == null)
                        {
                            edge = Game.spriteSets[attrs[6]].getSubFrameFlag3(attrs[7], animFrame[0]);
                        }
                        else
                        {
                            edge = Game.spriteSets[heldItem.attrs[6]].getSubFrameFlag3(attrs[7] + 4, animFrame[0]);
                        }
                        // Damage grows with the frame's edge value: edge 4 adds 90, and edge 1
                        // adds nothing beyond this actor's stats[8]. An edge above 3 also shakes
                        // the screen.
                        other.takeHit(this, (edge - 1) * 30);
                        if (edge > 3)
                        {
                            Game.shakeTimer = 6;
                        }
                        hitThisTurn = true;
                        // Adds one hit and drops the elapsed-frame remainder, so the counter
                        // becomes hits times 20.
                        this.comboCounter += 20;
                        this.comboCounter = this.comboCounter / 20 * 20;
                        // Every tenth hit pays a square bonus: hit 10 pays 1*1*100 = 100, hit 20
                        // pays 400 and hit 30 pays 900.
                        if (this.comboCounter / 20 / 10 > 0 && this.comboCounter / 20 % 10 == 0 && this.comboCounter % 10 == 0)
                        {
                            addScore(this.comboCounter / 20 / 10 * (this.comboCounter / 20 / 10) * 100);
                            Game.showMessage(4, new StringBuffer().append(":").append(this.comboCounter / 20 / 10 * (this.comboCounter / 20 / 10) * 100).toString());
                        }
                        // Combo and special actions score 2 plus twice the hit count, so the fifth
                        // hit in a chain scores 12.
                        switch (attrs[3])
                        {
                            case 5:
                            {
                                addScore(2 + (this.comboCounter / 20 << 1));
                                break;
                            }
                            case 6:
                            {
                                addScore(2 + (this.comboCounter / 20 << 1));
                                break;
                            }
                            case 7:
                            {
                                addScore(2 + (this.comboCounter / 20 << 1));
                                break;
                            }
                            case 8:
                            {
                                addScore(2 + (this.comboCounter / 20 << 1));
                                break;
                            }
                            case 9:
                            {
                                addScore(2 + (this.comboCounter / 20 << 1));
                                break;
                            }
                            case 10:
                            {
                                addScore(2 + (this.comboCounter / 20 << 1));
                                break;
                            }
                            case 11:
                            {
                                addScore(2 + (this.comboCounter / 20 << 1));
                                break;
                            }
                            case 12:
                            {
                                addScore(2 + (this.comboCounter / 20 << 1));
                                break;
                            }
                            case 13:
                            {
                                addScore(2 + (this.comboCounter / 20 << 1));
                                break;
                            }
                            case 37:
                            {
                                addScore(500);
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        // Energy is gained only from ordinary hits. Specials 9, 11, 12 and 13 give
                        // none.
                        if (attrs[3] != 11 && attrs[3] != 12 && attrs[3] != 13 && attrs[3] != 9)
                        {
                            addMp(20);
                        }
                    }
                    else
                    {
                        other.setAction((short) 9);
                    }
                }
            }
            attackProps();
            Util.playSound(2);
        }
    }

    /**
     * Ignored after defeat (flag 8192). Otherwise hit points drop by the attacker's stats[8] plus
     * extra, and reaching zero starts action 33 and sets flag 16384. Any grabbed enemy is released
     * to action 1. Returns true whenever damage was applied.
     */
    public final boolean takeHit(Actor other, int extra)
    {
        if (hasFlag(8192))
        {
            return false;
        }
        stats[4] -= other.stats[8] + extra;
        if (stats[4] <= 0)
        {
            setAction((short) 33);
            setFlag(16384);
        }
        if (targetIndex != -1)
        {
            Game.actors[targetIndex].setAction((short) 1);
            targetIndex = -1;
        }
        return true;
    }

    /**
     * Fixed damage with the same defeat rule as takeHit. A held item's timers are checked first,
     * and a grabbed enemy stays held.
     */
    public final void takeDamage(int amount)
    {
        if (hasFlag(8192))
        {
            return;
        }
        if (heldItem != null)
        {
            heldItem.checkTimers();
        }
        stats[4] -= amount;
        if (stats[4] <= 0)
        {
            setAction((short) 33);
            setFlag(16384);
        }
    }

    /**
     * Props must be within 25 of this actor and overlap the hitbox. Damage is (edge - 1) * 20, and
     * a hit also sets hitThisTurn, so breaking a prop can advance a combo.
     */
    private void attackProps()
    {
        for (int idx = 0; idx < Game.propCount; idx++)
        {
            Actor other;
            if ((other = Game.actors[Game.propIds[idx]]) != null && isNearWithin(other, 25) && other.isAlive() && Util.rectsOverlap(getHitbox(), other.getHitboxAlt()))
            {
                int edge;
                if (heldItem == null)
                {
                    edge = Game.spriteSets[attrs[6]].getSubFrameFlag3(attrs[7], animFrame[0]);
                }
                else
                {
                    edge = Game.spriteSets[heldItem.attrs[6]].getSubFrameFlag3(attrs[7] + 4, animFrame[0]);
                }
                other.takeHit(this, (edge - 1) * 20);
                hitThisTurn = true;
            }
        }
    }

    /**
     * No cap applies here. update checks the 30000-point thresholds against the new total each
     * frame.
     */
    public static void addScore(int amount)
    {
        totalScore += amount;
    }

    /**
     * Steps the candidate form forward with wraparound: with three forms, index 2 becomes 3 and
     * then resets to 0.
     */
    private void nextForm()
    {
        if (formIndex < formSprites[Game.level].length)
        {
            formIndex++;
        }
        if (formIndex >= formSprites[Game.level].length)
        {
            formIndex = 0;
        }
    }
}
