/*
 * Trigger actor that releases a list of linked actors, found by id, in waves. startWave resets
 * both cooldowns, notifies its rect, picks music 14 or 15, calls setHiddenFlags on linked actors
 * with condition 0 and on itself, and becomes Game.activeTrigger. update works only while flag 8
 * is set: each tick it advances stateTimer, lets triggerSpawns check per-actor conditions, counts
 * down the cooldowns and decides whether to release. A release may switch linked monsters and
 * creatures to new actions and starts a countdown in stats[28], at whose end the spawner clears
 * its hidden flags, sets flag 8192 and returns true. It never counts as alive and paints nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class WaveSpawner extends Actor
{
    /**
     * Number of linked spawn ids
     */
    private short linkedCount;
    /**
     * Holds actor ids, not references; every use looks them up through Game.getActor, so removed
     * actors come back null and are skipped.
     */
    private short [] spawnIds;
    /**
     * Release reason of the last update: -1 none, 0 no linked spawn
     * left with flag 512, 1 first cooldown over, 2 second cooldown over.
     */
    public byte releaseReason;
    
    public WaveSpawner()
    {
        super();
        spawnIds = new short[127];
    }

    public final void setAttrs(short []attrsIn)
    {
        super.setAttrs(attrsIn);
    }
    /**
     * Registers an actor to be released by this wave.
     * @param actor linked spawn
     */
    public final void addSpawn(Actor actor)
    {
        // Ids past the 127th are dropped without notice.
        short id;
        id = actor.attrs[1];
        if (linkedCount < 127)
            spawnIds[linkedCount++] = id;
    }
    public final void startWave()
    {
        // A running or finished wave ignores the call, so startWave has effect only once per wave.
        if ((hasFlag(8)) || hasFlag(8192))
        {
            return;
        }
        stateTimer = 0;
        // stats[25] and stats[26] are the two cooldowns that update counts down to zero.
        stats[25] = stats[22];
        stats[26] = stats[23];
        
        Game.notifyRect(getRect(), 15);
        int music = 14;
        if (stats[20] == 1)
        {
            music = 15;
        }
        Game.setMusic(music);
        
        // Release the linked actors of subtype 0
        short id;
        for(int m = 0; m < linkedCount; m++)
        {
            id = spawnIds[m];
            Actor actor;
            actor = Game.getActor(id);
            if (actor == null)
                continue;
            if (actor.hasFlag(8192))
                continue;
            // Only condition 0 is released here; other conditions wait for triggerSpawns.
            if (actor.attrs[17] != 0)
                continue;
            actor.setHiddenFlags();
        }
        setHiddenFlags();
        Game.activeTrigger = this;
    }
    public final boolean isAlive()
    {
        return false;
    }

    public final byte[][] getFrames()
    {
        return null;
    }

    /**
     * Times from attrs[18], attrs[19] and attrs[21] are turned into ticks as value * 1000 /
     * Game.tickDelay; 3 with a tickDelay of 50 gives 60. stats[21] holds the release mode update
     * checks, and stats[20] picks the music in startWave.
     */
    public final void init()
    {
        stats = new short[29];
        stats[19] = attrs[15];
        stats[20] = attrs[16];
        stats[21] = attrs[17];
        stats[22] = (short)(attrs[18]
                * 1000 / Game.tickDelay);
        stats[23] = (short)(attrs[19]
                * 1000 / Game.tickDelay);
        stats[24] = attrs[20];
        stats[27] = (short)(attrs[21]
                * 1000 / Game.tickDelay);
    }

    public final void onAction()
    {
        
    }

    public final boolean update()
    {
        if (!hasFlag(8))
            return false;
        if (updateIfReady())
        {
            return false;
        }
        stateTimer++;
        triggerSpawns(false);
        // Countdown after a release
        if (stats[28] > 0)
        {
            stats[28]--;
            if (stats[28] == 0)
            {
                clearHiddenFlags();
                setFlag(8192);
                return true;
            }
            return false;
        }
        // Cooldowns
        if (stats[25] > 0)
        {
            stats[25]--;
        }
        if (stats[26] > 0)
        {
            stats[26]--;
        }
        releaseReason = -1;
        boolean awaitingCall = false;
        // True when there are linked ids and none of the live ones has flag 512; ids that are null
        // or flagged 8192 do not count, so a list of only those also gives true.
        if (linkedCount != 0)
        {
            awaitingCall = true;
            Actor act;
            for(int m = 0; m < linkedCount; m++)
            {
                act = Game.getActor(spawnIds[m]);
                if (act == null)
                {
                    continue;
                }
                if (act.hasFlag(8192))
                {
                    continue;
                }
                if (act.hasFlag(512))
                {
                    awaitingCall = false;
                    break;
                }
            }
        }
        if (awaitingCall)
        {
            releaseReason = 0;
        }
        else if (stats[22] > 0 && stats[25] == 0)
        {
            releaseReason = 1;
        }
        else if (stats[23] > 0 && stats[26] == 0)
        {
            releaseReason = 2;
        }
        if (releaseReason != -1)
        {
            Actor act;
            for(int m = 0; m < linkedCount; m++)
            {
                act = Game.getActor(spawnIds[m]);
                if (act == null)
                {
                    continue;
                }
                if (act.hasFlag(8192))
                {
                    continue;
                }
                // In release mode 1, monsters go to action 12 and creatures to action 7; the two
                // type checks are made separately.
                if (stats[21] == 1)
                {
                    if (act instanceof Monster)
                    {
                        act.setAction((short)12);
                    }
                    if (act instanceof Creature)
                    {
                        act.setAction((short)7);
                    }
                }
            }
            // Without a configured delay the countdown is 1, so the very next update ends the
            // wave.
            if (stats[27] > 0)
            {
                stats[28] = stats[27];
            }
            else
            {
                stats[28] = 1;
            }
            setFlag(16384);
        }
        return false;
    }
    /**
     * Releases linked spawns whose condition (attrs[17]) is met.
     * @param idleOnly only check spawns with condition 1
     */
    public final void triggerSpawns(boolean idleOnly)
    {
        Actor actor;
        for(int p = 0; p < linkedCount; p++)
        {
            actor = Game.getActor(spawnIds[p]);
            if (actor == null)
            {
                continue;
            }
            if (actor.hasFlag(8192))
            {
                continue;
            }
            if (actor.hasFlag(8))
            {
                continue;
            }
            if (actor.hasFlag(16)
                    && actor.attrs[17] != 5)
            {
                continue;
            }
            if (idleOnly && actor.attrs[17]
                    != 1)
            {
                continue;
            }
	switch (actor.attrs[17])
	{
	// Condition 1: the hero's hitbox in Game.heroHitbox overlaps the actor's rect.
	case 1:
	    if (Util.rectsOverlap(Game.heroHitbox, actor.getRect()))
	    {
	        actor.setHiddenFlags();
	    }
	    break;
	// Condition 2: the actor whose id is in attrs[19] has flag 8192; condition 4 instead needs its
	// stats[4] below attrs[18].
	case 2:
	{
	    Actor actor2;
	    actor2 = Game.getActor(actor.attrs[19]);
	    if (actor2 == null)
	    {
	        continue;
	    }
	    if (actor2.hasFlag(8192))
	    {
	        actor.setHiddenFlags();
	    }
	    break;
	}
	case 4:
	{
	    Actor actor2;
	    actor2 = Game.getActor(actor.attrs[19]);
	    if (actor2 == null)
	    {
	        continue;
	    }
	    if (actor2.stats[4] < actor.attrs[18])
	    {
	        actor.setHiddenFlags();
	    }
	    break;
	}
	// Condition 5 compares the hero's alternate hitbox against the actor's rect.
	case 5:
	{
	    if (Util.rectsOverlap(Game.hero.getHitboxAlt(), actor.getRect()))
	    {
	        actor.setHiddenFlags();
	    }
	    break;
	}
	// Condition 3 converts attrs[18] with a fixed 70 per tick: 7 gives 100 ticks of stateTimer.
	case 3:
	    if (stateTimer >= actor.attrs[18]
	            * 1000 / 70)
	    {
	        actor.setHiddenFlags();
	    }
	    break;
	default:
	    break;
	}
        }
    }

    public final void paint(Graphics g,int x,int y)
    {
    }
}
