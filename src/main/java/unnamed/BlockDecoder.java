package unnamed;

/**
 * Deflate block decoder (RFC 1951). Reads the block headers, copies stored blocks and builds the
 * code tables of fixed and dynamic blocks, whose data InflateCodes decodes. Output goes through
 * the circular window: pos is where the next byte goes, readEnd where flushWindow reads next, and
 * windowLen is the window size. Like InflateCodes, every call resumes where the last one stopped.
 */
public final class BlockDecoder
{
    private static final int TYPE = 0; // block header
    private static final int LENS = 1; // stored block length and its complement
    private static final int STORED = 2; // copying a stored block
    private static final int TABLE = 3; // dynamic block code counts
    private static final int BTREE = 4; // code length code lengths
    private static final int DTREE = 5; // literal/length and distance code lengths
    private static final int CODES = 6; // InflateCodes decodes the block
    private static final int DRY = 7; // last block done, output still in the window
    private static final int DONE = 8;
    private static final int BAD = 9;

    // The order in which a dynamic block lists the code length code lengths.
    private static final int[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    public int bitBuf;
    public int bitCnt;
    public byte[] window;
    public int windowLen;
    public int pos;
    public int readEnd;

    private int mode;
    private boolean last;
    private int left;
    private int litCount;
    private int distCount;
    private int lenCount;
    private int index;
    private final int[] lens = new int[320];
    private int[] lenTable;
    private int lenBits;
    private final int[] tableBits = new int[1];
    private final InflateCodes codes = new InflateCodes();
    private final Object checkfn;
    private long check;

    /**
     * A non-null checkfn keeps the Adler-32 of the output (zlib streams); w is the window size.
     */
    public BlockDecoder(InflateStream z, Object checkfn, int w)
    {
        this.checkfn = checkfn;
        window = new byte[w];
        windowLen = w;
        reset(z, null);
    }

    /**
     * Hands the check of the output so far to c[0] when c is not null, then starts over.
     */
    public void reset(InflateStream z, long[] c)
    {
        if (c != null)
        {
            c[0] = check;
        }

        mode = TYPE;
        bitBuf = 0;
        bitCnt = 0;
        pos = 0;
        readEnd = 0;
        if (checkfn != null)
        {
            check = InflateStream.adler32(0L, null, 0, 0);
        }
    }

    /**
     * Returns 1 once the last block is decoded and flushed, -3 on bad data and -2 in an unknown
     * mode. Otherwise it returns when input or output space runs out: r as given, or 0 once input
     * was consumed or output produced.
     */
    public int decode(InflateStream z, int r)
    {
        while (true)
        {
            switch (mode)
            {
                case TYPE:
                {
                    r = pull(z, 3, r);
                    if (bitCnt < 3)
                    {
                        return flushWindow(z, r);
                    }

                    last = (bitBuf & 1) != 0;
                    int type = bitBuf >>> 1 & 3;
                    drop(3);
                    if (type == 0)
                    {
                        // A stored block goes on at the next byte boundary.
                        drop(bitCnt & 7);
                        mode = LENS;
                    }
                    else if (type == 1)
                    {
                        codes.init(9, 5, ResourceTables.fixedLiteralTable, 0, ResourceTables.fixedDistanceTable, 0);
                        mode = CODES;
                    }
                    else if (type == 2)
                    {
                        mode = TABLE;
                    }
                    else
                    {
                        mode = BAD;
                    }
                    break;
                }
                case LENS:
                    r = pull(z, 32, r);
                    if (bitCnt < 32)
                    {
                        return flushWindow(z, r);
                    }

                    // LEN, then NLEN, its ones' complement.
                    if ((~bitBuf >>> 16) != (bitBuf & 65535))
                    {
                        mode = BAD;
                        break;
                    }

                    left = bitBuf & 65535;
                    bitBuf = 0;
                    bitCnt = 0;
                    mode = left != 0 ? STORED : last ? DRY : TYPE;
                    break;
                case STORED:
                {
                    if (z.bitCount == 0)
                    {
                        return flushWindow(z, r);
                    }

                    int room = room();
                    if (room == 0)
                    {
                        r = flushWindow(z, r);
                        room = room();
                        if (room == 0)
                        {
                            return flushWindow(z, r);
                        }
                    }

                    r = 0;
                    int n = left < z.bitCount ? left : z.bitCount;
                    if (n > room)
                    {
                        n = room;
                    }

                    System.arraycopy(z.input, z.inputPos, window, pos, n);
                    z.inputPos += n;
                    z.bitCount -= n;
                    z.totalIn += n;
                    pos += n;
                    if ((left -= n) == 0)
                    {
                        mode = last ? DRY : TYPE;
                    }
                    break;
                }
                case TABLE:
                    r = pull(z, 14, r);
                    if (bitCnt < 14)
                    {
                        return flushWindow(z, r);
                    }

                    // HLIT, HDIST and HCLEN. Length codes 286-287 and distance codes 30-31 may be
                    // given lengths; their table entries are invalid.
                    litCount = (bitBuf & 31) + 257;
                    distCount = (bitBuf >>> 5 & 31) + 1;
                    lenCount = (bitBuf >>> 10 & 15) + 4;
                    drop(14);
                    index = 0;
                    mode = BTREE;
                case BTREE:
                    while (index < lenCount)
                    {
                        r = pull(z, 3, r);
                        if (bitCnt < 3)
                        {
                            return flushWindow(z, r);
                        }

                        lens[ORDER[index++]] = bitBuf & 7;
                        drop(3);
                    }

                    while (index < 19)
                    {
                        lens[ORDER[index++]] = 0;
                    }

                    if ((lenTable = buildTable(lens, 0, 19, 19, null, null, 7, tableBits)) == null)
                    {
                        mode = BAD;
                        break;
                    }

                    lenBits = tableBits[0];
                    index = 0;
                    mode = DTREE;
                case DTREE:
                {
                    int total = litCount + distCount;
                    while (index < total)
                    {
                        r = pull(z, lenBits, r);
                        if (bitCnt < lenBits)
                        {
                            return flushWindow(z, r);
                        }

                        int entry = (bitBuf & InflateStream.BIT_MASKS[lenBits]) * 3;
                        int bits = lenTable[entry + 1];
                        int symbol = lenTable[entry + 2];
                        if (lenTable[entry] != 0)
                        {
                            mode = BAD;
                            break;
                        }

                        if (symbol < 16)
                        {
                            drop(bits);
                            lens[index++] = symbol;
                            continue;
                        }

                        // 16 repeats the previous length 3-6 times, 17 gives 3-10 zeros and 18
                        // 11-138 zeros. The extra bits follow the code, so both must be there
                        // before either is dropped.
                        int extra = symbol == 18 ? 7 : symbol - 14;
                        r = pull(z, bits + extra, r);
                        if (bitCnt < bits + extra)
                        {
                            return flushWindow(z, r);
                        }

                        drop(bits);
                        int repeat = (bitBuf & InflateStream.BIT_MASKS[extra]) + (symbol == 18 ? 11 : 3);
                        drop(extra);
                        if (symbol == 16 && index == 0 || index + repeat > total)
                        {
                            mode = BAD;
                            break;
                        }

                        int length = symbol == 16 ? lens[index - 1] : 0;
                        while (repeat-- != 0)
                        {
                            lens[index++] = length;
                        }
                    }

                    if (mode == BAD)
                    {
                        break;
                    }

                    int[] litTable = buildTable(lens, 0, litCount, 257, ResourceTables.lengthBase, ResourceTables.lengthExtra, 9, tableBits);
                    int litBits = tableBits[0];
                    int[] distTable = buildTable(lens, litCount, distCount, 0, ResourceTables.distanceBase, ResourceTables.distanceExtra, 6, tableBits);
                    if (litTable == null || distTable == null)
                    {
                        mode = BAD;
                        break;
                    }

                    codes.init(litBits, tableBits[0], litTable, 0, distTable, 0);
                    mode = CODES;
                }
                case CODES:
                    if ((r = codes.proceed(this, z, r)) != 1)
                    {
                        return flushWindow(z, r);
                    }

                    r = 0;
                    mode = last ? DRY : TYPE;
                    break;
                case DRY:
                    r = flushWindow(z, r);
                    if (readEnd != pos)
                    {
                        return flushWindow(z, r);
                    }

                    mode = DONE;
                case DONE:
                    return flushWindow(z, 1);
                case BAD:
                    return flushWindow(z, -3);
                default:
                    return flushWindow(z, -2);
            }
        }
    }

    /**
     * Copies the unread window bytes to the stream's output, as far as it has room, and adds them
     * to the check. Returns r, except that -5 becomes 0 once a byte is copied.
     */
    public int flushWindow(InflateStream z, int r)
    {
        // At most two runs: up to the window end, then from its start once readEnd wraps there.
        for (int run = 0; run < 2; run++)
        {
            int n = (readEnd <= pos ? pos : windowLen) - readEnd;
            if (n > z.outputAvail)
            {
                n = z.outputAvail;
            }

            if (n != 0 && r == -5)
            {
                r = 0;
            }

            if (checkfn != null)
            {
                check = InflateStream.adler32(check, window, readEnd, n);
            }

            System.arraycopy(window, readEnd, z.output, z.outputPos, n);
            z.outputPos += n;
            z.outputAvail -= n;
            z.totalOut += n;
            readEnd += n;
            if (readEnd != windowLen)
            {
                break;
            }

            readEnd = 0;
            if (pos == windowLen)
            {
                pos = 0;
            }
        }

        return r;
    }

    /**
     * Room to write at pos, first moving pos from the window end to its start when the reader has
     * left the start; while readEnd is 0 that would make a full window look empty.
     */
    private int room()
    {
        if (pos == windowLen && readEnd != 0)
        {
            pos = 0;
        }

        return pos < readEnd ? readEnd - pos - 1 : windowLen - pos;
    }

    /**
     * Adds input bytes above the held bits until n bits are held or the input is used up. Returns r,
     * or 0 once a byte is taken.
     */
    private int pull(InflateStream z, int n, int r)
    {
        while (bitCnt < n && z.bitCount != 0)
        {
            r = 0;
            z.bitCount--;
            z.totalIn++;
            bitBuf |= (z.input[z.inputPos++] & 255) << bitCnt;
            bitCnt += 8;
        }

        return r;
    }

    private void drop(int n)
    {
        bitBuf >>>= n;
        bitCnt -= n;
    }

    /**
     * Builds the table for the n code lengths at lens[off] in the form InflateCodes reads: three
     * ints per entry (operation, bits to drop, value), the first level from entry 0, indexed by the
     * bits put in bitsOut[0] (maxBits, or fewer if no code is that long). A longer code goes through
     * a subtable that its first-level entry links to. Symbols below firstBase are literals, except
     * 256, the end of block; the others take their base and extra bits from base and extra, and past
     * the end of those are invalid, like entries no code reaches. Returns null for an
     * over-subscribed code.
     */
    private static int[] buildTable(int[] lens, int off, int n, int firstBase, int[] base, int[] extra, int maxBits, int[] bitsOut)
    {
        int[] count = new int[16];
        for (int i = 0; i < n; i++)
        {
            count[lens[off + i]]++;
        }

        int maxLen = 0;
        int unused = 1;
        for (int len = 1; len < 16; len++)
        {
            if ((unused = (unused << 1) - count[len]) < 0)
            {
                return null;
            }

            if (count[len] != 0)
            {
                maxLen = len;
            }
        }

        int bits = maxLen < maxBits ? maxLen : maxBits;
        if (bits == 0)
        {
            bits = 1;
        }

        // The first code of each length, as RFC 1951 3.2.2 assigns them.
        int[] next = new int[16];
        count[0] = 0;
        for (int len = 1, code = 0; len < 16; len++)
        {
            code = (code + count[len - 1]) << 1;
            next[len] = code;
        }

        // Codes are stored reversed, since the decoders take bits from the low end. subBits holds,
        // per first-level entry, how many bits its longest code has past the first level.
        int firstSize = 1 << bits;
        int[] reversed = new int[n];
        int[] subBits = new int[firstSize];
        for (int i = 0; i < n; i++)
        {
            int len = lens[off + i];
            int code = next[len]++;
            for (int k = 0; k < len; k++)
            {
                reversed[i] = reversed[i] << 1 | code & 1;
                code >>= 1;
            }

            if (len > bits && len - bits > subBits[reversed[i] & firstSize - 1])
            {
                subBits[reversed[i] & firstSize - 1] = len - bits;
            }
        }

        int[] start = new int[firstSize];
        int size = firstSize;
        for (int p = 0; p < firstSize; p++)
        {
            if (subBits[p] != 0)
            {
                start[p] = size;
                size += 1 << subBits[p];
            }
        }

        int[] table = new int[size * 3];
        for (int e = 0; e < size; e++)
        {
            table[e * 3] = 64;
        }

        // A link's value is the subtable's start less the link's own entry.
        for (int p = 0; p < firstSize; p++)
        {
            if (subBits[p] != 0)
            {
                table[p * 3] = subBits[p];
                table[p * 3 + 1] = bits;
                table[p * 3 + 2] = start[p] - p;
            }
        }

        for (int i = 0; i < n; i++)
        {
            int len = lens[off + i];
            if (len == 0)
            {
                continue;
            }

            int op = 64;
            int value = 0;
            if (i == 256 && firstBase == 257)
            {
                op = 96;
            }
            else if (i < firstBase)
            {
                op = 0;
                value = i;
            }
            else if (i - firstBase < base.length)
            {
                op = 16 | extra[i - firstBase];
                value = base[i - firstBase];
            }

            // Every entry whose low bits are the code gets it.
            int first = reversed[i];
            int end = firstSize;
            int used = len;
            if (len > bits)
            {
                int p = reversed[i] & firstSize - 1;
                first = start[p] + (reversed[i] >>> bits);
                end = start[p] + (1 << subBits[p]);
                used = len - bits;
            }

            for (int e = first; e < end; e += 1 << used)
            {
                table[e * 3] = op;
                table[e * 3 + 1] = used;
                table[e * 3 + 2] = value;
            }
        }

        bitsOut[0] = bits;
        return table;
    }
}
