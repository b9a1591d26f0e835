import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;

/** The binary readers on small files built here, and Game.openResource in the running game. */
public class ResourceReaderTest {

    /** One layer, one animation of 3 frames lasting 2, 3 and 1 ticks; frame 1 carries sub-frame flag 3 = 5. */
    private static byte[] spriteSet() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(1); // layers
        d.writeShort(0); // base bank
        d.writeShort(0); // extra frames
        d.writeByte(0); // alternate banks
        d.writeShort(0); // parts
        d.writeShort(0); // sequences (no bytes, no lengths)
        d.writeShort(0); // sequence starts: 1
        d.writeShort(0); // quads
        d.writeShort(1); // animations
        d.write(new byte[] {0, 3}); // state, frame count
        d.writeShort(0); // offsets: 2
        d.writeShort(6);
        d.writeShort(3); // frame table: 3 rows of (name | duration << 10, sub-frame flags)
        // The duration sits above bit 10: 2 << 10 is 2 ticks, so the total is 2 + 3 + 1 = 6. Flag
        // 3 is the top four bits: 0x5000 >> 12 = 5.
        for (int v : new int[] {2 << 10, 0, 3 << 10, 0x5000, 1 << 10, 0}) d.writeShort(v);
        d.writeShort(0); // palettes A
        d.writeShort(0); // palettes B
        d.writeShort(0); // states
        return b.toByteArray();
    }

    /** Two frames of 3x4 and 5x6 pixels, one pixel run each, with the given number of one-colour palettes. */
    private static byte[] imageBank(int palettes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0); // 0: the bank has its own frame sizes
        d.writeShort(2);
        for (int v : new int[] {3, 4, 5, 6}) d.writeShort(v);
        d.writeByte(palettes);
        d.writeShort(1); // colours per palette
        d.writeByte(4); // run-length shift
        for (int i = 0; i < palettes; i++) d.writeShort(0xF00F);
        // Three offsets mark where the runs start and end: frame 0 is byte 0, frame 1 is byte 1.
        for (int v : new int[] {0, 1, 2}) d.writeInt(v); // row offsets
        d.write(new byte[] {0x20, 0x10});
        return b.toByteArray();
    }

    /**
     * A length below b.length cuts the file short.
     */
    private static DataInputStream in(byte[] b, int length) {
        return new DataInputStream(new ByteArrayInputStream(b, 0, length));
    }

    @Test
    public void readersExposeWhatTheFileHolds() throws IOException {
        byte[] s = spriteSet(), i = imageBank(1);
        SpriteSet set = SpriteSet.read(in(s, s.length));
        assertEquals(3, set.getAnimFrameCount(0));
        assertEquals(6, set.getTotalDuration(0));
        assertEquals(5, set.getSubFrameFlag3(0, 1));
        ImageBank bank = ImageBank.read(in(i, i.length));
        assertEquals(5, bank.getFrameWidth(1));
        assertEquals(4, bank.getFrameHeight(0));
    }

    /** A bank whose pixel runs arrive one byte a read, as a slow source hands them over, is read to its end. */
    @Test
    public void anImageBankReadsDataThatArrivesInPieces() throws IOException {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(imageBank(1)) {
            public synchronized int read(byte[] b, int off, int len) {
                // At most one byte per call, so a reader that trusts a single read() to fill its
                // buffer stops early.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        ImageBank.read(d);
        // -1 shows the reader consumed the whole bank.
        assertEquals(-1, d.read());
    }

    /** A flight path segment of no steps is still a row, so the rows after it keep their places. */
    @Test
    public void anEmptyPathSegmentIsARow() throws Exception {
        Method m = FlyerLoader.class.getDeclaredMethod("readPathSegments", DataInputStream.class);
        m.setAccessible(true);
        // A short count of 2 segments. The first has 0 steps. The second has 1 step, whose values
        // are read as signed bytes 5 and -6.
        short[][] r = (short[][]) m.invoke(null, in(new byte[] {0, 2, 0, 0, 0, 1, 5, -6}, 8));
        assertEquals(0, r[0].length);
        assertArrayEquals(new short[] {5, -6}, r[1]);
    }

    @Test
    public void readersRejectBrokenFiles() throws IOException {
        byte[] s = spriteSet();
        try {
            // Missing the last byte must end in EOFException, not a partial set.
            SpriteSet.read(in(s, s.length - 1));
            fail("a truncated sprite set was read");
        } catch (EOFException expected) {
        }
        byte[] i = imageBank(0);
        try {
            ImageBank.read(in(i, i.length));
            fail("an image bank without palettes was read");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void openResourceOfAMissingNameIsNull() {
        Emulator.menu();
        // A missing name gives null rather than an exception.
        assertNull(Emulator.call("Game", "openResource", "no-such-file.bin"));
    }
}
