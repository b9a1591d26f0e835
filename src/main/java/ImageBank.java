/*
 * Holds palettes and run-length-coded pixel indices for a set of frames, and turns a frame into an
 * Image the first time it is drawn under the selected palette. read() builds a bank from a stream
 * and selects palette 0; shareFrom lets a bank without its own size table borrow another bank's
 * sizes and switch palette; drawFrame decodes through getPixels, caches the Image per palette and
 * frame, and passes it to Game.drawImage. After release() drawFrame can no longer be used.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ImageBank keeps sprite palettes and their decoded frame images
public final class ImageBank
{
    /**
     * True when the first byte read is 0; otherwise frameSizes stays null until shareFrom supplies
     * another bank's table.
     */
    private boolean ownsFrameSizes;
    private short frameCount;
    /**
     * Width and height per frame, interleaved: frame f uses entries 2f and 2f+1.
     */
    private short[] frameSizes;
    private byte paletteCount;
    private short colorsPerPalette;
    /**
     * Splits each index byte: the low paletteShift bits pick a color, the bits above give the run
     * length minus one.
     */
    private byte paletteShift;
    private int[] palette;
    /**
     * frameCount + 1 offsets into indexData; frame f occupies [offsets[f], offsets[f+1]).
     */
    private int[] frameOffsets;
    private byte[] indexData;
    /**
     * One cached image per palette and frame, at palette * frameCount + frame.
     */
    private Image[] images;

    private int currentPalette;
    private int paletteBase;
    private int imageBase;

    private int indexMask;
    private int lowMask;
    private int currentWidth;
    private int currentHeight;

    /**
     * sharedPixels is allocated once and reused by every bank for frames under 4000 pixels.
     */
    static
    {
        System.out.println("");
        sharedPixels = new int[4000];
    }

    private void setPalette(int p)
    {
        // Asking for the current palette returns at once, and an index outside 0 to paletteCount-1
        // throws IllegalArgumentException. read() sets currentPalette to -1 first so that
        // selecting palette 0 still computes the bases.
        if(p == currentPalette)
        {
            return;
        }
        if(p < 0 || p >= paletteCount)
        {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
        if(currentPalette != p)
        {
            currentPalette = p;
            paletteBase = currentPalette * colorsPerPalette;
            imageBase = currentPalette * frameCount;
        }
    }

    public final void shareFrom(ImageBank b, int p)
    {
        // A bank with its own size table ignores the whole call, including the palette. Otherwise
        // it refers to the other bank's size array rather than copying it.
        if(!this.ownsFrameSizes)
        {
            this.frameSizes = b.frameSizes;
            this.setPalette(p);
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int flip)
    {
        currentWidth = frameSizes[frame << 1];
        currentHeight = frameSizes[(frame << 1) + 1];
        // A frame is decoded only on its first draw under the current palette; createRGBImage
        // copies the pixels and processes alpha, so the shared buffer can be reused right after.
        if(images[imageBase + frame] == null)
        {
            images[imageBase + frame] = Image.createRGBImage(getPixels(frame), currentWidth, currentHeight, true);
        }
        if(images[imageBase + frame] != null)
        {
            Game.drawImage(g, images[imageBase + frame], 0, 0, currentWidth, currentHeight, x, y, anchor, flip);
        }
    }

    public final int getFrameWidth(int f)
    {
        return frameSizes[f << 1];
    }
    public final int getFrameHeight(int f)
    {
        return frameSizes[(f << 1) + 1];
    }

    public static ImageBank read(DataInputStream d)throws IOException
    {
        ImageBank b=new ImageBank();
        b.ownsFrameSizes=d.readByte()==0;
        b.frameCount=d.readShort();
        if(b.ownsFrameSizes)
        {
            b.frameSizes=new short[b.frameCount<<1];
            for(int i=0;i<b.frameCount;i++)
            {
                b.frameSizes[i<<1]=d.readShort();
                b.frameSizes[(i<<1)+1]=d.readShort();
            }
        }
        b.paletteCount=d.readByte();
        b.colorsPerPalette=d.readShort();
        b.paletteShift=d.readByte();
        int s=b.paletteCount*b.colorsPerPalette;
        b.palette=new int[s];
        int argb,alpha,red,green;
        for(int i=0;i<s;i++)
        {
            // Colors are 16-bit ARGB with four bits per channel; multiplying each by 17 spreads 0
            // to 15 over 0 to 255. 0xF80C gives alpha 255, red 136, green 0, blue 204.
            argb=d.readShort()&0xFFFF;
            alpha=((argb&61440)>>>12)*17;
            red=((argb&3840)>>>8)*17;
            green=((argb&240)>>>4)*17;
            b.palette[i]=((alpha<<24)&0xFF000000)|((red<<16)&0xFF0000)|((green<<8)&0xFF00)|(argb&15)*17;
        }
        s=b.frameCount+1;
        b.frameOffsets=new int[s];
        for(int i=0;i<s;i++)
        {
            b.frameOffsets[i]=d.readInt();
        }
        // The final offset is the total length of the index data.
        b.indexData=new byte[b.frameOffsets[b.frameCount]];
        d.readFully(b.indexData);
        b.images=new Image[b.frameCount*b.paletteCount];
        // With paletteShift 4 both masks are 15, and byte 0x3A decodes to a run of 4 pixels of
        // color 10. indexMask also strips the sign bits that >> copies from negative bytes.
        b.indexMask=255>>b.paletteShift;
        b.lowMask=~(-1<<b.paletteShift);
        b.currentPalette=-1;
        b.setPalette(0);
        return b;
    }

    private static int[] sharedPixels;
    private static int[] pixelScratch;

    private int[] getPixels(int f)
    {
        int s=currentWidth*currentHeight;
        // Frames below 4000 pixels decode into the shared static buffer and larger ones into a
        // fresh array, so a decoded result is valid only until the next getPixels call.
        if(s<4000)
        {
            pixelScratch=sharedPixels;
        }
        else
        {
            pixelScratch=new int[s];
        }
        int l=0;
        for(int i=frameOffsets[f];i<frameOffsets[f+1];i++)
        {
            // Each byte writes run + 1 copies of its color from the palette slice chosen by
            // setPalette.
            int c=(indexData[i]>>paletteShift&indexMask)+1;
            int rgb=palette[paletteBase+(indexData[i]&lowMask)];
            while(c-- >0)
            {
                pixelScratch[l++]=rgb;
            }
        }
        return pixelScratch;
    }

    public final void release()
    {
        // pixelScratch is static, so this clears it for every bank; sharedPixels survives.
        pixelScratch=null;
        frameSizes=null;
        palette=null;
        frameOffsets=null;
        indexData=null;
        images=null;
    }
}
