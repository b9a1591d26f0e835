/**
 * Guard actor that keeps a health value, reacts to hits and pushes the hero and monsters aside.
 * takeHit applies damage and switches to action 6 unless the guard is already in action 6 or 8.
 * onAction6 waits for the frames to finish, then goes to action 8 when stats[4] is at or below
 * zero and back to 0 otherwise. onAction8 deals hits on its attack frame, may place an item drop,
 * and finally sets flag 8192, which makes isAlive false. update runs each tick and snaps an
 * overlapping hero or monster x position to an edge of the guard's hitbox.
 */
public final class Guard extends Actor
{
    /**
     * Indexed by the action number in attrs[3]; onAction reads column 0, and only rows 0, 6 and 8
     * hold a frame index (0, 1 and 2).
     */
    private static short actionTable[][] = {{0}, {}, {}, {}, {}, {}, {1}, {}, {2}};

    public final void init()
    {
        // The chained assignments copy attrs[23] into both stats[4] and stats[5]; stats[4] is the
        // value onAction6 and onAction8 test against zero. stats[19] holds the id of the drop
        // actor and stats[20] the chance passed to Util.chance.
        stats = new short[21];
        stats[5] = 
        stats[4] = attrs[23];
        stats[19] =
             attrs[21];
        stats[20] =
             attrs[22];
        setAction((short)0);
    }
    public final boolean isAlive()
    {
        // Dead when attrs[0] is 29, while in action 6 or 8, or once flag 8192 is set.
        if (attrs[0] == 29)
            return false;
        if (attrs[3] == 6
            || attrs[3] == 8
            || hasFlag(8192))
            return false;
        return true;
    }

    public final void onIdle()
    {
    }

    public final void onAction()
    {
        super.setFrameIndex(actionTable[attrs[3]][0]);
    }

    public final void onAction6()
    {
        if (isFrameDone())
            if (stats[4] <= 0)
                setAction((short)8);
            else
                setAction((short)0);
    }
    public final void onAction8()
    {
        if (isAnimDone() && isAttackFrame())
        {
            Actor otherActor;
            Actor self;
            self = this;
            short [] hitbox = self.getHitbox();
            // The hero is hit for 100 and put into action 23 plus the guard's frame time;
            // pendingDirection comes from comparing the two x positions.
            if (Game.hero != null && !Game.hero.hasFlag(8192)
                && Game.hero.isAlive() && self.isNearWithin(Game.hero, 25)
                && Util.rectsOverlap(hitbox, (Game.hero.getHitboxAlt())))
            {
                Game.hero.pendingDirection = compareGreater(Game.hero.attrs[8],
                    self.attrs[8]);
                Game.hero.setAction((short)(23
                    + self.getFrameTime()));
                Game.hero.takeHit(self, 100);
            }
            for(int k = 0; k < Game.nearCount; k++)
            {
                otherActor = Game.getActor(Game.nearIds[k]);
                if (otherActor == null)
                    continue;
                if (otherActor.hasFlag(8192))
                    continue;
                if (!otherActor.isAlive())
                    continue;
                if (!self.isNearWithin(otherActor, 25))
                {
                    continue;
                }
                // In range - can hit
                if (!Util.rectsOverlap(hitbox, (otherActor.getHitboxAlt())))
                {
                    continue;
                }
                // Monsters take 200 and go into action 13 plus the frame time; another guard only
                // turns and takes 200, and its own takeHit then picks action 6.
                if (otherActor instanceof Monster)
                {
                    otherActor.pendingDirection = compareGreater(otherActor.attrs[8],
                        self.attrs[8]);
                    otherActor.setAction((short)(13
                        + self.getFrameTime()));
                    otherActor.takeHit(self, 200);
                }
                if (otherActor instanceof Guard)
                {
                    otherActor.pendingDirection = compareGreater(otherActor.attrs[8],
                        self.attrs[8]);
                    otherActor.takeHit(self, 200);
                }
            }
        }
        // Only after the health has run out and on frame value 1; the drop actor found by
        // stats[19] is resolved and placed at the guard's x and y.
        if (isAnimDone() && getFrameValue() == 1
            && stats[4] <= 0)
        {
            if (Util.chance(stats[20]))
            {
                Actor dropSource = Game.getActor(stats[19]);
                if (dropSource instanceof ItemDrop)
                {
                    ItemDrop drop = (ItemDrop)Game.resolveActor(dropSource, false);
                    drop.setPos(attrs[8], attrs[9]);
                }
            }
        }
        // Other guards' hit loops skip actors with flag 8192, so this guard can no longer be hit.
        if (isFrameDone())
        {
            clearFlag(16);
            clearFlag(8);
            setFlag(8192);
        }
    }

    public final boolean update()
    {
        // When updateIfReady returns true the tick ends here and no pushing happens.
        if (updateIfReady())
        {
            return false;
        }
        super.update();
        // Handle hero interactions
        short [] hitbox = getHitboxAlt();
        short [] heroesBox = Game.hero.getHitbox();
        if (Game.hero != null && !Game.hero.hasFlag(8192)
            && isNearWithin(Game.hero, 25)
                && Util.rectsOverlap(heroesBox, hitbox))
        {
            // No push while the guard is in action 6 or the hero is in actions 5 to 13. Example
            // with the guard at x 100: a hero at 97 is past 95 and moves to hitbox[2]; a hero at
            // 95 fails the first test, passes 95 < 105 and moves to hitbox[0].
            if (attrs[3] != 6
                && Game.hero.attrs[3] != 5
                && Game.hero.attrs[3] != 6
                && Game.hero.attrs[3] != 7)
            {
                if (Game.hero.attrs[3] != 9
                    && Game.hero.attrs[3] != 8
                    && Game.hero.attrs[3] != 10
                    && Game.hero.attrs[3] != 11
                    && Game.hero.attrs[3] != 12
                    && Game.hero.attrs[3] != 13)
                {
                    if (Game.hero.attrs[8] > attrs[8] - 5)
                    {
                        Game.hero.attrs[8] = hitbox[2];
                    }
                    else if (Game.hero.attrs[8] < attrs[8] + 5)
                    {
                        Game.hero.attrs[8] = hitbox[0];
                    }
                }
            }
        }
        // Handle monster interactions
        Actor actor = null;
        for(byte m = 0; m < Game.actorCount; m++)
        {
            actor = Game.actors[Game.actorIds[m]];
            if (!(actor instanceof Monster))
                continue;
            short [] hbox = actor.getHitbox();
            if (actor == null)
                continue;
            if (!isNearWithin(actor, 25))
                continue;
            if (!Util.rectsOverlap(hbox, hitbox))
                continue;
            if (actor.hasFlag(8192))
                continue;
            // Same rule as for the hero: an x above attrs[8] - 5 moves to hitbox[2], otherwise to
            // hitbox[0].
            if (actor.attrs[8] > attrs[8] - 5)
                actor.attrs[8] = hitbox[2];
            else if (actor.attrs[8] < attrs[8] + 5)
                actor.attrs[8] = hitbox[0];
        }
        return false;
    }

    public final boolean takeHit(Actor instigator, int strength)
    {
        // Hits in actions 6 and 8 are ignored and return false; otherwise the damage is strength
        // plus the instigator's getStat8, and the guard enters action 6.
        if (attrs[3] != 6
            && attrs[3] != 8)
        {
            strength = instigator.getStat8() + strength;
            addHp(-strength);
            setAction((short)6);
            return true;
        }
        return false;
    }

    public final byte[][] getFrames()
    {
        return null;
    }

}
