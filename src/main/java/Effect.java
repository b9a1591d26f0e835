/*
 * Plays one animation from a sprite set. Each call to updateAndDraw advances the effect's
 * two-entry timer and paints it. The position is either a stored world point shifted by the camera
 * or an offset from the caller's point. Repeats count down each time the timers come back to zero.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect
{
    short frame;
    short bankIndex;
    private short[] timers;
    boolean useScreenOffset;
    private int phase;
    private int offsetX;
    private int offsetY;
    public int repeats;
    int posX;
    int posY;

    public Effect(short bankIndex, short frame, int posX, int posY, int offsetX, int offsetY, boolean useScreenOffset, int repeats, int phase)
    {
        this.phase = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.posX = -100;
        this.posY = -100;
        this.timers = new short[2];
        this.bankIndex = 0;
        this.frame = 0;
        this.bankIndex = bankIndex;
        this.frame = frame;
        // Zeroes both timers so the animation starts from its first step.
        this.reset();
        this.posX = posX;
        this.posY = posY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.useScreenOffset = useScreenOffset;
        this.repeats = repeats;
        this.phase = phase;
    }

    public final boolean updateAndDraw(Graphics g, int cx, int cy, int x)
    {
        // Zero repeats means finished, so it returns true without drawing. A negative count never
        // reaches zero through the decrement below, so it keeps playing.
        if(repeats == 0)
        {
            return true;
        }
        boolean r=false;
        // Only phase 100 advances and paints; any other phase leaves the effect idle and returns
        // false.
        if(phase == 100)
        {
            Game.spriteSets[bankIndex].advanceFrame(frame, timers);
            try{SpriteSet s=Game.spriteSets[bankIndex];
            if(useScreenOffset)
            {
                // The stored world position is turned into screen coordinates by subtracting the
                // camera.
                s.paintParts(g, frame, timers[0], posX - Game.cameraX, posY - Game.cameraY, false);
            }
            else
            {
                s.paintParts(g, frame, timers[0], cx + offsetX, cy + offsetY, false);
            }
            }catch(Exception e){e.printStackTrace();}
            // Each time advanceFrame leaves both timers at zero, one pass is counted. With repeats
            // 2, true comes back on the second such pass.
            if(timers[0]==0&&timers[1]==0)
            {
                if(--repeats==0)
                {
                    r=true;
                }
            }
        }
        return r;
    }

    public final void reset()
    {
        timers[1] = 0;
        this.timers[0] = 0;
    }
}
