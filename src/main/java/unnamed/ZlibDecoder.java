/*
 * Decodes the zlib wrapper around a deflate stream as a resumable state machine held in mode:
 * header bytes, an optional dictionary id, the compressed blocks handed to BlockDecoder, and a
 * four-byte checksum trailer. inflate takes input one byte at a time from stream.input at
 * inputPos, falls from one mode into the next, and returns whenever input runs out, so a later
 * call continues where it stopped. init chooses the window size and whether a header is expected,
 * and reset puts the stream back at its first mode.
 */
package unnamed;

public final class ZlibDecoder
{
    public int mode;
    public int method;
    /**
     * One-element array handed to the block decoder's reset; its first element is compared with
     * the stored trailer checksum.
     */
    public long[] expectedChecksum;
    public long checksum;
    public int noHeader;
    public int windowBits;
    public BlockDecoder blockState;

    public ZlibDecoder()
    {
        expectedChecksum = new long[1];
    }

    private static int reset(InflateStream stream)
    {
        if (stream != null && stream.decoder != null)
        {
            stream.totalOut = 0L;
            stream.totalIn = 0L;
            // Streams with noHeader set start straight at the block stage, mode 7; others start at
            // the header byte, mode 0.
            stream.decoder.mode = stream.decoder.noHeader != 0 ? 7 : 0;
            stream.decoder.blockState.reset(stream, null);
            return 0;
        }
        else
        {
            return -2;
        }
    }

    public final int init(InflateStream stream, int bits)
    {
        blockState = null;
        noHeader = 0;
        // A negative bits value asks for a stream without zlib header or trailer: -15 gives a
        // 32768-byte window with noHeader set, and the block decoder then receives null instead of
        // this decoder.
        if (bits < 0)
        {
            bits = -bits;
            noHeader = 1;
        }

        windowBits = bits;
        // noHeader and blockState are reached through stream.decoder, so stream.decoder must
        // already be this object.
        stream.decoder.blockState = new BlockDecoder(stream, stream.decoder.noHeader != 0 ? null : this, 1 << bits);
        reset(stream);
        return 0;
    }

    public static int inflate(InflateStream stream, int flush)
    {
        // Returns -2 for a missing stream, decoder or input; otherwise result starts at -5,
        // returned if no byte can be consumed, and after any byte is used it becomes flushResult,
        // which is -5 when flush is 4 and 0 otherwise.
        if (stream != null && stream.decoder != null && stream.input != null)
        {
            int flushResult = flush == 4 ? -5 : 0;
            int result = -5;

            while (true)
            {
                switch (stream.decoder.mode)
                {
                    case 0:
                        // header byte: compression method and window size
                        if (stream.bitCount == 0)
                        {
                            return result;
                        }

                        // Each consumed byte decrements bitCount and increments totalIn. When
                        // bitCount is 0 the call returns, and the next call resumes in the same
                        // mode.
                        result = flushResult;
                        --stream.bitCount;
                        ++stream.totalIn;
                        if (((stream.decoder.method = stream.input[stream.inputPos++] & 255) & 15) != 8)
                        {
                            stream.decoder.mode = 13;
                            continue;
                        }

                        // The high nibble plus 8 is the window size the data needs; header byte
                        // 0x78 has method 8 and needs 7 + 8 = 15, which must not exceed
                        // windowBits.
                        if ((stream.decoder.method >> 4) + 8 > stream.decoder.windowBits)
                        {
                            stream.decoder.mode = 13;
                            continue;
                        }

                        stream.decoder.mode = 1;
                    case 1:
                    {
                        // flag byte: header check bits and preset dictionary flag
                        if (stream.bitCount == 0)
                        {
                            return result;
                        }

                        result = flushResult;
                        --stream.bitCount;
                        ++stream.totalIn;
                        int flags = stream.input[stream.inputPos++] & 255;
                        // The two header bytes read as a big-endian number must be a multiple of
                        // 31; 0x78 followed by 0x9C gives 30876 = 31 * 996.
                        if (((stream.decoder.method << 8) + flags) % 31 != 0)
                        {
                            stream.decoder.mode = 13;
                            continue;
                        }

                        // Flag bit 32 marks a preset dictionary; without it decoding moves
                        // straight to the blocks.
                        if ((flags & 32) == 0)
                        {
                            stream.decoder.mode = 7;
                            continue;
                        }

                        stream.decoder.mode = 2;
                    }
                    case 2:
                        // dictionary id, big-endian
                        if (stream.bitCount == 0)
                        {
                            return result;
                        }

                        result = flushResult;
                        --stream.bitCount;
                        ++stream.totalIn;
                        stream.decoder.checksum = (stream.input[stream.inputPos++] & 255) << 24 & 4278190080L;
                        stream.decoder.mode = 3;
                    case 3:
                        if (stream.bitCount == 0)
                        {
                            return result;
                        }

                        result = flushResult;
                        --stream.bitCount;
                        ++stream.totalIn;
                        stream.decoder.checksum += (stream.input[stream.inputPos++] & 255) << 16 & 16711680L;
                        stream.decoder.mode = 4;
                    case 4:
                        if (stream.bitCount == 0)
                        {
                            return result;
                        }

                        result = flushResult;
                        --stream.bitCount;
                        ++stream.totalIn;
                        stream.decoder.checksum += (stream.input[stream.inputPos++] & 255) << 8 & 65280L;
                        stream.decoder.mode = 5;
                        // break leaves the switch to read the fourth dictionary byte below; mode 5
                        // reaches the same place when a call resumes there.
                        break;
                    case 5:
                        break;
                    // Mode 6 means a dictionary was requested; calling inflate again in this mode
                    // ends in the error mode with -2.
                    case 6:
                        stream.decoder.mode = 13;
                        return -2;
                    case 7:
                        // A -3 from decode switches to the error mode, 0 becomes flushResult, any
                        // value other than 1 is returned as is, and 1 moves on to the trailer.
                        if ((result = stream.decoder.blockState.decode(stream, result)) == -3)
                        {
                            stream.decoder.mode = 13;
                            continue;
                        }

                        if (result == 0)
                        {
                            result = flushResult;
                        }

                        if (result != 1)
                        {
                            return result;
                        }

                        result = flushResult;
                        // The block decoder is reset with expectedChecksum before the trailer is
                        // read; streams without a header also have no trailer and finish at mode
                        // 12.
                        stream.decoder.blockState.reset(stream, stream.decoder.expectedChecksum);
                        if (stream.decoder.noHeader != 0)
                        {
                            stream.decoder.mode = 12;
                            continue;
                        }

                        stream.decoder.mode = 8;
                    case 8:
                        // stored checksum trailer, big-endian
                        if (stream.bitCount == 0)
                        {
                            return result;
                        }

                        result = flushResult;
                        --stream.bitCount;
                        ++stream.totalIn;
                        stream.decoder.checksum = (stream.input[stream.inputPos++] & 255) << 24 & 4278190080L;
                        stream.decoder.mode = 9;
                    case 9:
                        if (stream.bitCount == 0)
                        {
                            return result;
                        }

                        result = flushResult;
                        --stream.bitCount;
                        ++stream.totalIn;
                        stream.decoder.checksum += (stream.input[stream.inputPos++] & 255) << 16 & 16711680L;
                        stream.decoder.mode = 10;
                    case 10:
                        if (stream.bitCount == 0)
                        {
                            return result;
                        }

                        result = flushResult;
                        --stream.bitCount;
                        ++stream.totalIn;
                        stream.decoder.checksum += (stream.input[stream.inputPos++] & 255) << 8 & 65280L;
                        stream.decoder.mode = 11;
                    case 11:
                        if (stream.bitCount == 0)
                        {
                            return result;
                        }

                        result = flushResult;
                        --stream.bitCount;
                        ++stream.totalIn;
                        stream.decoder.checksum += stream.input[stream.inputPos++] & 255L;
                        // Only the low 32 bits of both values are compared; a mismatch sends the
                        // stream to the error mode.
                        if ((int) stream.decoder.expectedChecksum[0] != (int) stream.decoder.checksum)
                        {
                            stream.decoder.mode = 13;
                            continue;
                        }

                        stream.decoder.mode = 12;
                    // Mode 12 returns 1 on every later call, mode 13 returns -3, and any unknown
                    // mode returns -2.
                    case 12:
                        return 1;
                    case 13:
                        return -3;
                    default:
                        return -2;
                }

                // last dictionary id byte; the caller has to supply the dictionary
                if (stream.bitCount == 0)
                {
                    return result;
                }

                --stream.bitCount;
                ++stream.totalIn;
                stream.decoder.checksum += stream.input[stream.inputPos++] & 255L;
                stream.decoder.mode = 6;
                return 2;
            }
        }

        return -2;
    }
}
