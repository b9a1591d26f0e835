/*
 * Parses the bundled /flyer.bin resource into static tables. The sections must be read in file
 * order because each begins with its own counts, so the first three are parsed and discarded only
 * to advance the stream, and just the last two are kept in pathSegments and flightPaths. Any
 * failure, including a missing resource, is printed and leaves the fields as they were, null if
 * nothing loaded earlier.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FlyerLoader
{
    static short[][] pathSegments;
    static short[][][] flightPaths;

    public static void load()
    {
        try{
            // A leading slash makes getResourceAsStream look the name up from the class-path root;
            // a missing resource gives a null stream and the first read throws.
            InputStream in="".getClass().getResourceAsStream("/flyer.bin");
            DataInputStream d=new DataInputStream(in);
            readTriples(d);
            readFrameInfo(d);
            readQuintets(d);
            pathSegments=readPathSegments(d);
            flightPaths=readPaths(d);
        }catch(Exception e){e.printStackTrace();}
    }

    private static short[][][] readTriples(DataInputStream d)throws IOException
    {
        // Layout shared with readPaths: a group count, then for each group an entry count followed
        // by three shorts per entry.
        short g=d.readShort();
        short[][][] r=new short[g][][];
        for(int i=0;i<g;i++)
        {
            short s=d.readShort();
            short[][] a=new short[s][];
            for(int j=0;j<s;j++)
            {
                short[] b=new short[3];
                b[0]=d.readShort();
                b[1]=d.readShort();
                b[2]=d.readShort();
                a[j]=b;
            }
            r[i]=a;
        }
        return r;
    }

    private static short[][][] readFrameInfo(DataInputStream d)throws IOException
    {
        short g=d.readShort();
        short[][][] r=new short[g][][];
        for(int i=0;i<g;i++)
        {
            short s=d.readShort();
            short[][] a=new short[s][];
            for(int j=0;j<s;j++)
            {
                short[] b=new short[14];
                b[0]=d.readShort();
                b[1]=d.readShort();
                b[2]=d.readShort();
                b[3]=d.readShort();
                b[4]=d.readShort();
                // Field 4 is an angle in degrees, moved into 0 to 359 and mapped to a reversed
                // 256-step scale: 90 gives 256 - 64 = 192, -90 becomes 270 and gives 64, and 0
                // gives 256.
                if(b[4]<0)
                {
                    b[4]=(short)(b[4]+360);
                }
                b[4]=(short)(256-((b[4]<<8)/360));
                b[5]=d.readShort();
                b[6]=d.readShort();
                b[7]=d.readShort();
                b[8]=d.readShort();
                b[9]=d.readShort();
                b[10]=d.readShort();
                b[11]=d.readShort();
                b[12]=d.readShort();
                b[13]=d.readShort();
                a[j]=b;
            }
            r[i]=a;
        }
        return r;
    }

    private static short[][][] readQuintets(DataInputStream d)throws IOException
    {
        // Same layout with five shorts per entry.
        short g=d.readShort();
        short[][][] r=new short[g][][];
        for(int i=0;i<g;i++)
        {
            short s=d.readShort();
            short[][] a=new short[s][];
            for(int j=0;j<s;j++)
            {
                short[] b=new short[5];
                b[0]=d.readShort();
                b[1]=d.readShort();
                b[2]=d.readShort();
                b[3]=d.readShort();
                b[4]=d.readShort();
                a[j]=b;
            }
            r[i]=a;
        }
        return r;
    }

    private static short[][] readPathSegments(DataInputStream d)throws IOException
    {
        short g=d.readShort();
        short[][] r=new short[g][];
        for(int i=0;i<g;i++)
        {
            // The stored count is doubled, so 3 means six values; each is a signed byte widened to
            // short, keeping the range -128 to 127.
            int s=d.readShort() << 1;
            short[] a=new short[s];
            for(int j=0;j<s;j++)
            {
                a[j]=d.readByte();
            }
            r[i]=a;
        }
        return r;
    }

    private static short[][][] readPaths(DataInputStream d)throws IOException
    {
        short g=d.readShort();
        short[][][] r=new short[g][][];
        for(int i=0;i<g;i++)
        {
            short s=d.readShort();
            short[][] a=new short[s][];
            for(int j=0;j<s;j++)
            {
                short[] b=new short[3];
                b[0]=d.readShort();
                b[1]=d.readShort();
                b[2]=d.readShort();
                a[j]=b;
            }
            r[i]=a;
        }
        return r;
    }
}
