/*
 * Describes layered, multi-part animations drawn from ImageBanks held in one static array shared
 * by every SpriteSet. Each animation frame is two shorts in frameTable: the first packs a sequence
 * index and a duration, the second four 4-bit parameters. A sequence lists quads that place parts,
 * and each part names a bank and a frame in it, drawn through the layer's active bank. read()
 * builds an instance, the paint methods draw a frame, and advanceFrame moves a {frame, tick} pair
 * forward.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// SpriteSet - binary sprite definition
public final class SpriteSet
{
    // shared image banks used for rendering
    private static ImageBank[] banks;
    /**
     * Must be set before any paint call; the bank indices in baseFrames, alternateFrames and
     * partData point into this array.
     */
    public static void setBanks(ImageBank[] b){banks=b;}
    public static ImageBank[] getBanks(){return banks;}

    private short layerCount;
    /**
     * Bank index of each layer; parts are matched to layers by this value.
     */
    private short[] baseFrames;
    /**
     * Bank each layer actually draws from. paintWithFrames rewrites it and the choice persists, so
     * a later paintParts alone reuses the last mapping.
     */
    private short[] activeFrames;
    private short[][] extraFrames;
    /**
     * Per layer, replacement banks chosen by the high byte of a mapping value.
     */
    private short[][] alternateFrames;

    private short partCount;
    /**
     * Bits 16-31 give a bank index, bits 0-15 a frame within that bank.
     */
    private int[] partData;

    private short seqCount;
    /**
     * Two bytes per sequence: an index into altBoxes and an index into hitBoxes, in units of four
     * shorts.
     */
    private byte[] seqBytes;
    private byte[] seqLengths;
    /**
     * Start of each sequence's quads in quadData; seqLengths gives how many.
     */
    private short[] seqStart;

    private short quadCount;
    /**
     * Each quad packs flip in bits 28-30, part index in bits 18-27, x offset in bits 9-17 and y
     * offset in bits 0-8, both offsets 9-bit signed.
     */
    private int[] quadData;

    public short animCount;
    private byte[] animStates;
    private byte[] animFrameCounts;
    /**
     * Start of each animation in frameTable, counted in shorts; frame f of animation a is at
     * animOffsets[a] + 2f.
     */
    private short[] animOffsets;

    private short frameTableCount;
    private short[] frameTable;

    private short altBoxCount;
    private short hitBoxCount;
    private short[] altBoxes;
    private short[] hitBoxes;

    private short stateCount;
    private byte[] stateData;
    private short[] defaultFrames;

    /**
     * Static, so the boxes from getFrameBox are shared by all instances and overwritten by the
     * next call of the same type.
     */
    private static short[] scratchB = new short[4];
    private static short[] scratchA = new short[4];

    // render with the default layer mapping at a fixed point, then advance the animation
    public final void paint(Graphics g, int anim, short[] state, int x, int y, boolean mirror)
    {
        // The frame shown is state[0] as it was before advanceFrame moves it on.
        paintWithFrames(g, anim, state[0], 120, 160, false, defaultFrames);
        advanceFrame((short)anim, state);
    }

    // paint using explicit palette overrides
    public final void paintWithFrames(Graphics g, int anim, int frame, int cx, int cy, boolean mirror, short[] pals)
    {
        if(pals == null)
        {
            pals = defaultFrames;
        }
        // update active frames based on provided mapping
        for(int i=0;i<layerCount;i++)
        {
            // High byte 0 keeps the base bank; k of 1 or more selects alternateFrames[i][k-1]; the
            // low byte is the palette, so 0x0203 picks the second alternate with palette 3.
            // shareFrom is then applied from the base bank, which has no effect on a bank with its
            // own size table.
            int v = pals[i];
            int k = (v >> 8) & 0xFF;
            int pid = v & 0xFF;
            activeFrames[i] = (k == 0) ? baseFrames[i] : alternateFrames[i][k-1];
            banks[activeFrames[i]].shareFrom(banks[baseFrames[i]], pid);
        }
        paintParts(g, anim, frame, cx, cy, mirror);
    }

    // draw parts of an animation frame
    public final void paintParts(Graphics g, int anim, int frame, int cx, int cy, boolean mirror)
    {
        // Bits 0-9 of the frame's first word select the sequence.
        int nameIndex = frameTable[animOffsets[anim] + (frame << 1)] & 1023;
        for(int i=0;i<seqLengths[nameIndex];i++)
        {
            int s = seqStart[nameIndex] + i;
            int p = (quadData[s] >> 18) & 1023;
            int ox = (quadData[s] >> 9) & 511;
            int oy = quadData[s] & 511;
            int flip = (quadData[s] >> 28) & 7;
            // Sign-extends the 9-bit offsets: 0x1F0 (496) becomes -16.
            if((ox & 256) != 0)
            {
                ox |= 0xFFFFFE00;
            }
            if((oy & 256) != 0)
            {
                oy |= 0xFFFFFE00;
            }
            int bankIndex = (partData[p] >> 16) & 0xFFFF;
            int sub = partData[p] & 0xFFFF;
            int actual = bankIndex;
            // find the layer whose base bank matches this part
            int idx = 0;
            // Every part's bank must be the base bank of some layer; if none matches, idx reaches
            // layerCount and the array access throws.
            for(idx = 0; idx < layerCount; idx++)
            {
                if(baseFrames[idx] == actual)
                {
                    break;
                }
            }
            ImageBank b = banks[activeFrames[idx]];
            // actual drawing
            if(mirror)
            {
                // Mirroring swaps flip codes 0 and 4, and 2 and 5, maps 1 to 6 and 3 to 7, and
                // passes other codes unchanged. The x offset is reflected about the anchor: ox 10
                // with a frame 20 wide becomes -30. For the resulting codes 6 and 7 the frame
                // height stands in for the width.
                switch(flip)
                {
                    case 0:{flip=4;}break;
                    case 4:{flip=0;}break;
                    case 2:{flip=5;}break;
                    case 5:{flip=2;}break;
                    case 1:{flip=6;}break;
                    case 3:{flip=7;}break;
                }
                if((flip == 6 || flip == 7))
                {
                    ox = -ox - b.getFrameHeight(sub);
                }
                else
                {
                    ox = -ox - b.getFrameWidth(sub);
                }
            }
            // default anchor 20
            b.drawFrame(g, sub, cx + ox, cy + oy, 20, flip);
        }
    }

    // get the frame box of a type (1 or 2)
    public final short[] getFrameBox(byte boxType, int anim, int frame)
    {
        // Type 1 reads the sequence's first box byte into altBoxes and type 2 the second into
        // hitBoxes, both unsigned and scaled by four; any other type returns null.
        int nameIndex = frameTable[animOffsets[anim] + (frame << 1)] & 1023;
        switch(boxType)
        {
            case 1:{int o=(seqBytes[(nameIndex << 1)] & 255) << 2;
                    System.arraycopy(altBoxes, o, scratchA, 0, 4);
                    return scratchA;}
            case 2:{int o=(seqBytes[(nameIndex << 1)+1] & 255) << 2;
                    System.arraycopy(hitBoxes, o, scratchB, 0, 4);
                    return scratchB;}
            default:
                return null;
        }
    }

    public final boolean hasSubFrame(int anim, int frame)
    {
        // True when the frame's second word is nonzero, meaning it carries at least one parameter.
        return frameTable[animOffsets[anim] + ((frame << 1) + 1)] != 0;
    }
    public final int getSubFrameFlag0(int anim, int frame)
    {
        // Each of the four getters takes one nibble of the second word: for 0x3215, flag0 is 5,
        // flag1 1, flag2 2 and flag3 3.
        return frameTable[animOffsets[anim] + ((frame << 1) + 1)] & 15;
    }
    public final int getSubFrameFlag1(int anim, int frame)
    {
        return (frameTable[animOffsets[anim] + ((frame << 1) + 1)] & 240) >> 4;
    }
    public final int getSubFrameFlag2(int anim, int frame)
    {
        return (frameTable[animOffsets[anim] + ((frame << 1) + 1)] & 3840) >> 8;
    }
    public final int getSubFrameFlag3(int anim, int frame)
    {
        return (frameTable[animOffsets[anim] + ((frame << 1) + 1)] & 61440) >> 12;
    }
    public final int getAnimFrameCount(int anim)
    {
        return animFrameCounts[anim];
    }
    public final int getFrameDuration(int anim, int frame)
    {
        // Bits 10-14 of the first word: 0x0C05 has duration 3 and sequence 5.
        return frameTable[animOffsets[anim] + (frame << 1)] >> 10 & 31;
    }
    public final void advanceFrame(short anim, short[] state)
    {
        // A frame ends when its tick reaches the duration, and the animation loops to frame 0
        // after the last. Durations 2 and 3 run {0,0} {0,1} {1,0} {1,1} {1,2} {0,0}. A duration of
        // 0 or 1 advances the frame on every call.
        state[1]++;
        if(state[1] < (frameTable[animOffsets[anim] + (state[0] << 1)] >> 10 & 31))
        {
            return;
        }
        state[1] = 0;
        state[0]++;
        if(state[0] < animFrameCounts[anim])
        {
            return;
        }
        state[0] = 0;
    }

    public static SpriteSet read(DataInputStream d)throws IOException
    {
        SpriteSet s = new SpriteSet();
        // Sections are read in this fixed order, each prefixed by its count; the alternate-bank
        // counts are single bytes and the other counts shorts.
        s.layerCount=d.readShort();
        s.baseFrames=new short[s.layerCount];
        s.activeFrames=new short[s.layerCount];
        s.extraFrames=new short[s.layerCount][];
        s.alternateFrames=new short[s.layerCount][];
        for(int i=0;i<s.layerCount;i++)
        {
            s.baseFrames[i]=d.readShort();
            s.activeFrames[i]=s.baseFrames[i];
        }
        for(int i=0;i<s.layerCount;i++)
        {
            short c=d.readShort();
            s.extraFrames[i]=new short[c];
            for(int j=0;j<c;j++)
            {
                s.extraFrames[i][j]=d.readShort();
            }
        }
        for(int i=0;i<s.layerCount;i++)
        {
            byte c=d.readByte();
            s.alternateFrames[i]=new short[c];
            for(int j=0;j<c;j++)
            {
                s.alternateFrames[i][j]=d.readShort();
            }
        }

        s.partCount=d.readShort();
        s.partData=new int[s.partCount];
        for(int i=0;i<s.partCount;i++)
        {
            s.partData[i]=d.readInt();
        }

        s.seqCount=d.readShort();
        s.seqBytes=new byte[s.seqCount << 1];
        d.readFully(s.seqBytes);
        s.seqLengths=new byte[s.seqCount];
        d.readFully(s.seqLengths);
        // seqStart and animOffsets each hold one entry more than their counts.
        s.seqStart=new short[s.seqCount+1];
        for(int i=0;i<s.seqStart.length;i++)
        {
            s.seqStart[i]=d.readShort();
        }

        s.quadCount=d.readShort();
        s.quadData=new int[s.quadCount];
        for(int i=0;i<s.quadCount;i++)
        {
            s.quadData[i]=d.readInt();
        }

        s.animCount=d.readShort();
        s.animStates=new byte[s.animCount];
        d.readFully(s.animStates);
        s.animFrameCounts=new byte[s.animCount];
        d.readFully(s.animFrameCounts);
        s.animOffsets=new short[s.animCount+1];
        for(int i=0;i<s.animOffsets.length;i++)
        {
            s.animOffsets[i]=d.readShort();
        }

        s.frameTableCount=d.readShort();
        // Two shorts per frame-table entry.
        s.frameTable=new short[s.frameTableCount << 1];
        for(int i=0;i<s.frameTable.length;i++)
        {
            s.frameTable[i]=d.readShort();
        }

        s.altBoxCount=d.readShort();
        s.hitBoxCount=d.readShort();
        s.altBoxes=new short[s.altBoxCount << 2];
        s.hitBoxes=new short[s.hitBoxCount << 2];
        for(int i=0;i<s.altBoxes.length;i++)
        {
            s.altBoxes[i]=d.readShort();
        }
        for(int i=0;i<s.hitBoxes.length;i++)
        {
            s.hitBoxes[i]=d.readShort();
        }

        s.stateCount=d.readShort();
        // Five bytes per state record.
        s.stateData=new byte[s.stateCount*5];
        d.readFully(s.stateData);
        // A fresh instance has no mapping yet, so this allocates an all-zero one: every layer on
        // its base bank with palette 0.
        if(s.defaultFrames==null)
        {
            s.defaultFrames=new short[s.layerCount];
        }
        return s;
    }

    public final void markBits(long[] bits)
    {
        for(int i=0;i<baseFrames.length;i++)
        {
            // Marks every bank this set can draw from in a bitmap of 64 banks per long: bank 70
            // sets bit 6 of bits[1]. The array must reach the highest bank index.
            bits[baseFrames[i]/64] |= 1L << (baseFrames[i]%64);
            for(int j=0;j<alternateFrames[i].length;j++)
            {
                bits[alternateFrames[i][j]/64] |= 1L << (alternateFrames[i][j]%64);
            }
        }
    }

    public final void release()
    {
        // Layer tables, seqStart, animOffsets and defaultFrames are kept; painting or frame
        // queries after this fail because their tables are gone.
        partData=null;
        seqBytes=null;
        seqLengths=null;
        quadData=null;
        animStates=null;
        animFrameCounts=null;
        frameTable=null;
        altBoxes=null;
        hitBoxes=null;
        stateData=null;
    }

    public final int getStateValue(int a)
    {
        // Byte 0 of the animation's five-byte state record.
        return stateData[animStates[a]*5];
    }

    public final int getTotalDuration(int anim)
    {
        // Sum of the 5-bit duration field over all frames.
        int total=0;
        for(int i=0;i<animFrameCounts[anim];i++)
        {
            total += frameTable[animOffsets[anim] + (i << 1)] >> 10 & 31;
        }
        return total;
    }

    public final int getElapsedDuration(int anim, short[] state)
    {
        // Durations of the frames before state[0], plus the tick state[1].
        int total=0;
        for(int i=0;i<state[0];i++)
        {
            total += frameTable[animOffsets[anim] + (i << 1)] >> 10 & 31;
        }
        return total + state[1];
    }
}
