/*
 * Decompression state shared with ZlibDecoder: input and output buffers with their positions and
 * running totals, handed to the decoder on each call. The constructor first fills the static
 * ResourceTables arrays from a bundled resource. startInflate then creates a decoder, and inflate
 * hands this object to it. adler32 computes the standard Adler-32 checksum over a byte range.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class InflateStream {
    public byte[] input;
    public int inputPos;
    public int bitCount;
    public long totalIn;
    public byte[] output;
    public int outputPos;
    public int outputAvail;
    public long totalOut;
    /**
     * Entry n equals (1 << n) - 1 for n from 0 to 16; for example, BIT_MASKS[5] is 31.
     */
    public static final int[] BIT_MASKS = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
    public ZlibDecoder decoder;

    /**
     * Tables are loaded before any decoder exists, so they are ready when inflating starts.
     */
    public InflateStream() {
        loadResources();
    }
    /**
     * Each call replaces any earlier decoder. For a raw stream the window size is passed negated,
     * so 15 becomes -15.
     */
    public final int startInflate(int windowBits, boolean raw) {
        decoder = new ZlibDecoder();
        return decoder.init(this, raw ? -windowBits : windowBits);
    }

    public final int inflate(int flush) {
        // Before startInflate has been called there is no decoder, and this returns -2 without
        // touching the buffers.
        return decoder == null ? -2 : ZlibDecoder.inflate(this, flush);
    }

    /**
     * A null buffer returns 1, the Adler-32 start value. Otherwise the sum resumes from the given
     * adler value. Example: adler 1 over bytes {1, 2} gives s1 = 4 and s2 = 6, so the result is 6
     * << 16 | 4 = 393220.
     */
    public static final long adler32(long adler, byte[] buf, int index, int len) {
        if (buf == null) {
            return 1L;
        } else {
            // The low 16 bits hold the running byte sum, and the high 16 bits hold the sum of
            // those sums.
            long s1 = 65535L & adler;
            long s2 = 65535L & adler >> 16;

            while (true) {
                while (len > 0) {
                    // 5552 bytes is the most that can be summed before the modulo is needed
                    int chunk = len < 5552 ? len : 5552;

                    // The inner loop is unrolled by 16. Any leftover bytes of the chunk are
                    // handled one at a time below.
                    for (len -= chunk; chunk >= 16; index += 16) {
                        s2 += s1 += buf[index] & 255;
                        s2 += s1 += buf[index + 1] & 255;
                        s2 += s1 += buf[index + 2] & 255;
                        s2 += s1 += buf[index + 3] & 255;
                        s2 += s1 += buf[index + 4] & 255;
                        s2 += s1 += buf[index + 5] & 255;
                        s2 += s1 += buf[index + 6] & 255;
                        s2 += s1 += buf[index + 7] & 255;
                        s2 += s1 += buf[index + 8] & 255;
                        s2 += s1 += buf[index + 9] & 255;
                        s2 += s1 += buf[index + 10] & 255;
                        s2 += s1 += buf[index + 11] & 255;
                        s2 += s1 += buf[index + 12] & 255;
                        s2 += s1 += buf[index + 13] & 255;
                        s2 += s1 += buf[index + 14] & 255;
                        s2 += s1 += buf[index + 15] & 255;
                        chunk -= 16;
                    }

                    if (chunk != 0) {
                        do {
                            s1 += buf[index++] & 255;
                            s2 += s1;
                        } while(--chunk != 0);
                    }

                    // 65521 is the largest prime below 65536. Reducing once per chunk keeps both
                    // sums within a long.
                    s1 %= 65521L;
                    s2 %= 65521L;
                }

                return s2 << 16 | s1;
            }
        }
    }

    public static final void loadResources() {
        // Tables load once; later calls return while fixedLiteralTable is set.
        if (ResourceTables.fixedLiteralTable != null) {
            return;
        }
    	DataInputStream stream = null;
        // The instance is used only to reach a Class for the resource lookup. The path is
        // absolute, so it does not depend on the package.
        Object anchor = new ResourceTables();

        try {
            stream = new DataInputStream(anchor.getClass().getResourceAsStream("/z.pak"));
            // The six arrays are read in a fixed order that must match the layout of the resource.
            // Any exception leaves the later tables unset and is swallowed.
            ResourceTables.fixedLiteralTable = readIntArray(stream);
            ResourceTables.fixedDistanceTable = readIntArray(stream);
            ResourceTables.lengthBase = readIntArray(stream);
            ResourceTables.lengthExtra = readIntArray(stream);
            ResourceTables.distanceBase = readIntArray(stream);
            ResourceTables.distanceExtra = readIntArray(stream);
        } catch (Exception e) {
        }

        try {
            stream.close();
        } catch (Exception e) {
        }
    }
    /**
     * Each array is stored as a signed 16-bit count followed by that many big-endian 32-bit ints.
     */
    private static int[] readIntArray(DataInputStream stream) throws IOException {
        int[] values = null;
        short count = stream.readShort();
        values = new int[count];

        for (int i = 0; i < count; i++) {
            values[i] = stream.readInt();
        }

        return values;
    }
}
