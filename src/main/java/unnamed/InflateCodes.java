/*
 * Decodes the Huffman-coded literal, length and distance symbols of one deflate block into the
 * sliding window held by a BlockDecoder, as a state machine that can stop whenever input or output
 * space runs out and resume on the next call. init must set the tables before proceed runs.
 * proceed copies the stream and window positions into locals, works through the states, and writes
 * the locals back before every return, passing its status through engine.flushWindow. When at
 * least 258 bytes of window space and 10 input bytes are available, it hands the work to
 * inflateFast, which decodes whole symbols without per-byte checks. Both tables are flat int
 * arrays of triples: operation, bits to drop, value.
 */
package unnamed;

final public class InflateCodes
{
    // status
    final static int START_STATE = 0; // x: set up for LEN
    final static int LEN_STATE = 1; // i: get length/literal/eob next
    final static int LENEXT_STATE = 2; // i: getting length extra (have base)
    final static int DIST_STATE = 3; // i: get distance next
    final static int DISTEXT_STATE = 4; // i: getting distance extra
    final static int COPY_STATE = 5; // o: copying bytes in window, waiting
                                        // for space
    final static int LIT_STATE = 6; // o: got literal, waiting for output
                                    // space
    final static int WASH_STATE = 7; // o: got eob, possibly still output waiting
    final static int END_STATE = 8; // x: got eob and all data flushed
    final static int BADCODE_STATE = 9; // x: got error

    // mode dependent information
    public int state = START_STATE;

    // if (state == LIT_STATE)
    public int literal;

    // if (state == LENEXT_STATE || state == DISTEXT_STATE)
    public int extraBits;

    // bits needed for the next table lookup
    public int neededBits;

    // if (state == START_STATE || state == LEN_STATE || state == DIST_STATE)
    public byte lookupBits, distBits; // number of bits in first level

    /**
     * Each entry is three ints at index*3: an operation code, the number of code bits to drop, and
     * a literal, base value or sub-table offset.
     */
    public int[] litTable; // literal, length table
    /**
     * Entry number where the first-level lookup starts; proceed adds the buffered code bits to it
     * and multiplies by 3.
     */
    public int tableBits; // index into litTable

    public int[] distTable; // distance tree
    /**
     * Entry number where the first-level distance lookup starts, used in the same way as
     * tableBits.
     */
    public int distLimit; // index into distTable

    // if (state == COPY_STATE)
    public int copyLength;
    public int distance; // copy distance

    /**
     * Kept in fields with treeTable so that a lookup stopped for lack of input resumes in the same
     * sub-table on the next call.
     */
    public int huffmanCodePos = 0; // current index into current huffman table
    public int[] treeTable; // current treetable

    /**
     * Called once per block before proceed; it resets state to START_STATE, so any partly decoded
     * symbol is dropped.
     */
    public final void init( int bl, int bd, int[] tl, int lookupMask, int[] td,
            int distanceMask )
    {
        state = START_STATE;
        lookupBits = ( byte ) bl;
        distBits = ( byte ) bd;
        litTable = tl;
        tableBits = lookupMask;
        distTable = td;
        distLimit = distanceMask;
        treeTable = null;
    }

    /**
     * Returns 1 at end of block, -3 for an invalid code, -2 for an unknown state, or otherwise
     * what flushWindow gives back for the status r.
     */
    public final int proceed( BlockDecoder engine, InflateStream stream, int r )
    {
        // copy input/output information to locals
        int inNext = stream.inputPos;
        // bitCount counts the input bytes still unread in stream.input (one is taken off for each
        // byte read), while bitCount2 counts the valid bits held in bitBuffer.
        int bitCount = stream.bitCount;
        int bitBuffer = engine.bitBuf;
        int bitCount2 = engine.bitCnt;
        int writePos = engine.pos;
        // Free window space: up to one byte before readEnd when writing trails the reader, else up
        // to the window end; with windowLen 32768, readEnd 100 and writePos 50 this is 49, and
        // with writePos 32000 it is 768.
        int flushBytes = ( writePos < engine.readEnd ? engine.readEnd
                - writePos - 1 : engine.windowLen - writePos );

        while( true )
        {
            switch( state )
            {
            case START_STATE: // x: set up for LEN
                // A deflate match is at most 258 bytes long, and 10 input bytes are enough for
                // inflateFast to decode a whole symbol without stopping partway.
                if( flushBytes >= 258 && bitCount >= 10 )
                {
                    // inflateFast reads and writes the shared fields, not these locals, so they
                    // are stored first and loaded again afterwards.
                    engine.bitBuf = bitBuffer;
                    engine.bitCnt = bitCount2;
                    stream.bitCount = bitCount;
                    // stream.totalIn accumulates the number of input bytes consumed, so it grows
                    // by the bytes used since the last save.
                    stream.totalIn += ( inNext - stream.inputPos );
                    stream.inputPos = inNext;
                    engine.pos = writePos;
                    r = inflateFast( lookupBits, distBits, litTable, tableBits,
                            distTable, distLimit, engine, stream );

                    inNext = stream.inputPos;
                    bitCount = stream.bitCount;
                    bitBuffer = engine.bitBuf;
                    bitCount2 = engine.bitCnt;
                    writePos = engine.pos;
                    flushBytes = ( writePos < engine.readEnd ? engine.readEnd
                            - writePos - 1 : engine.windowLen - writePos );

                    if( r != 0 )
                    {
                        // inflateFast returns 1 at end of block and -3 on a bad code; 0 means it
                        // stopped for space or input, and decoding then carries on below.
                        state = ( r == 1 ? WASH_STATE : BADCODE_STATE );
                        continue;
                    }
                }
                // No break follows, so control falls through into LEN_STATE with the first-level
                // literal/length table selected.
                neededBits = lookupBits;
                treeTable = litTable;
                huffmanCodePos = tableBits;
                state = LEN_STATE;
            case LEN_STATE: // i: get length/literal/eob next
            {
                int need = neededBits;
                // Adds one input byte at a time above the bits already held until need bits are
                // available.
                while( bitCount2 < need )
                {
                    // Reading a byte sets r to 0 to mark progress; when input runs out the state
                    // is saved and r goes to flushWindow, so the next call resumes here with the
                    // partial bits kept in engine.bitBuf.
                    if( bitCount != 0 )
                        r = 0;
                    else
                    {
                        engine.bitBuf = bitBuffer;
                        engine.bitCnt = bitCount2;
                        stream.bitCount = bitCount;
                        stream.totalIn += ( inNext - stream.inputPos );
                        stream.inputPos = inNext;
                        engine.pos = writePos;
                        return engine.flushWindow( stream, r );
                    }
                    bitCount--;
                    bitBuffer |= ( stream.input[inNext++] & 0xff ) << bitCount2;
                    bitCount2 += 8;
                }

                // Entry lookup: with huffmanCodePos 0, need 9 and the selected bits equal to 419,
                // the entry starts at index 1257.
                int index = ( huffmanCodePos + ( bitBuffer & InflateStream.BIT_MASKS[need] ) ) * 3;
                // Drops only the bits this code really used, which can be fewer than need.
                bitBuffer >>>= ( treeTable[index + 1] );
                bitCount2 -= treeTable[index + 1];
                int code = treeTable[index];

                // Operation codes: 0 is a literal, bit 16 a base with its extra-bit count in the
                // low 4 bits, 64 clear a sub-table, and 32 with 64 the end of block.
                if( code == 0 ) // literal
                {
                    literal = treeTable[index + 2];
                    state = LIT_STATE;
                    continue;
                }
                // For example code 17 means one extra bit is read and added to the length base.
                if( ( code & 16 ) != 0 ) // length
                {
                    extraBits = code & 15;
                    copyLength = treeTable[index + 2];
                    state = LENEXT_STATE;
                    continue;
                }
                // Here code is the number of bits for the sub-table lookup, and the offset is
                // counted from this entry, so entry 10 with value 5 continues at entry 15.
                if( ( code & 64 ) == 0 ) // next table
                {
                    neededBits = code;
                    huffmanCodePos = ( index / 3 ) + treeTable[index + 2];
                    continue;
                }
                if( ( code & 32 ) != 0 ) // end of block
                {
                    state = WASH_STATE;
                    continue;
                }
                // Anything else is an invalid literal/length code, and the block fails with -3.
                state = BADCODE_STATE;
                engine.bitBuf = bitBuffer;
                engine.bitCnt = bitCount2;
                stream.bitCount = bitCount;
                stream.totalIn += ( inNext - stream.inputPos );
                stream.inputPos = inNext;
                engine.pos = writePos;
                return engine.flushWindow( stream, -3 );
            }
            case LENEXT_STATE: // i: getting length extra (have base)
            {
                int need = extraBits;
                while( bitCount2 < need )
                {
                    if( bitCount != 0 )
                        r = 0;
                    else
                    {
                        engine.bitBuf = bitBuffer;
                        engine.bitCnt = bitCount2;
                        stream.bitCount = bitCount;
                        stream.totalIn += ( inNext - stream.inputPos );
                        stream.inputPos = inNext;
                        engine.pos = writePos;
                        return engine.flushWindow( stream, r );
                    }
                    bitCount--;
                    bitBuffer |= ( stream.input[inNext++] & 0xff ) << bitCount2;
                    bitCount2 += 8;
                }
                // For example base 11 plus one extra bit equal to 1 gives a copy length of 12.
                copyLength += ( bitBuffer & InflateStream.BIT_MASKS[need] );
                bitBuffer >>= need;
                bitCount2 -= need;

                // Falls through into DIST_STATE with the first-level distance table selected.
                neededBits = distBits;
                treeTable = distTable;
                huffmanCodePos = distLimit;
                state = DIST_STATE;
            }
            case DIST_STATE: // i: get distance next
            {
                int need = neededBits;
                while( bitCount2 < need )
                {
                    if( bitCount != 0 )
                        r = 0;
                    else
                    {
                        engine.bitBuf = bitBuffer;
                        engine.bitCnt = bitCount2;
                        stream.bitCount = bitCount;
                        stream.totalIn += ( inNext - stream.inputPos );
                        stream.inputPos = inNext;
                        engine.pos = writePos;
                        return engine.flushWindow( stream, r );
                    }
                    bitCount--;
                    bitBuffer |= ( stream.input[inNext++] & 0xff ) << bitCount2;
                    bitCount2 += 8;
                }

                int index = ( huffmanCodePos + ( bitBuffer & InflateStream.BIT_MASKS[need] ) ) * 3;

                bitBuffer >>= ( treeTable[index + 1] );
                bitCount2 -= ( treeTable[index + 1] );

                int code = treeTable[index];

                // The distance alphabet has no literal or end-of-block entries, so only a base or
                // a sub-table is valid here.
                if( ( code & 16 ) != 0 ) // get extra bits to add to
                // distance base
                {
                    extraBits = code & 15;
                    distance = treeTable[index + 2];
                    state = DISTEXT_STATE;
                    continue;
                }
                if( ( code & 64 ) == 0 ) // next table
                {
                    neededBits = code;
                    huffmanCodePos = ( index / 3 ) + treeTable[index + 2];
                    continue;
                }
                // Any other entry is an invalid distance code.
                state = BADCODE_STATE;
                engine.bitBuf = bitBuffer;
                engine.bitCnt = bitCount2;
                stream.bitCount = bitCount;
                stream.totalIn += ( inNext - stream.inputPos );
                stream.inputPos = inNext;
                engine.pos = writePos;
                return engine.flushWindow( stream, -3 );
            }
            case DISTEXT_STATE: // i: getting distance extra
            {
                int need = extraBits;
                while( bitCount2 < need )
                {
                    if( bitCount != 0 )
                        r = 0;
                    else
                    {
                        engine.bitBuf = bitBuffer;
                        engine.bitCnt = bitCount2;
                        stream.bitCount = bitCount;
                        stream.totalIn += ( inNext - stream.inputPos );
                        stream.inputPos = inNext;
                        engine.pos = writePos;
                        return engine.flushWindow( stream, r );
                    }
                    bitCount--;
                    bitBuffer |= ( stream.input[inNext++] & 0xff ) << bitCount2;
                    bitCount2 += 8;
                }

                // The extra bits complete the distance, which then falls through into COPY_STATE.
                distance += ( bitBuffer & InflateStream.BIT_MASKS[need] );

                bitBuffer >>= need;
                bitCount2 -= need;

                state = COPY_STATE;
            }
            case COPY_STATE: // o: copying bytes in window, waiting for space
            {
                // The source wraps around the circular window: writePos 10 and distance 30 with
                // windowLen 32768 give source 32748.
                int source = writePos - distance;
                while( source < 0 )
                { // modulo window size
                    source += engine.windowLen;
                }

                // Copying one byte at a time lets a match overlap its own output, so distance 1
                // with length 4 repeats the previous byte four times.
                while( copyLength != 0 )
                {
                    // With no space left, writing first moves back to the window start; if that
                    // gives no space either, the window is flushed to make room.
                    if( flushBytes == 0 )
                    {
                        // Wrapping to 0 happens only when readEnd is not 0, and it then gives
                        // readEnd - 1 bytes of space.
                        if( ( writePos == engine.windowLen )
                                && engine.readEnd != 0 )
                        {
                            writePos = 0;
                            flushBytes = ( writePos < engine.readEnd ? engine.readEnd
                                    - writePos - 1
                                    : engine.windowLen - writePos );

                        }

                        if( flushBytes == 0 )
                        {
                            engine.pos = writePos;
                            r = engine.flushWindow( stream, r );
                            writePos = engine.pos;
                            flushBytes = ( writePos < engine.readEnd ? engine.readEnd
                                    - writePos - 1
                                    : engine.windowLen - writePos );

                            if( ( writePos == engine.windowLen )
                                    && engine.readEnd != 0 )
                            {
                                writePos = 0;
                                flushBytes = ( writePos < engine.readEnd ? engine.readEnd
                                        - writePos - 1
                                        : engine.windowLen - writePos );

                            }

                            // Still no room: the state is saved with copyLength and state kept, so
                            // the rest of the copy resumes on the next call.
                            if( flushBytes == 0 )
                            {
                                engine.bitBuf = bitBuffer;
                                engine.bitCnt = bitCount2;
                                stream.bitCount = bitCount;
                                stream.totalIn += ( inNext - stream.inputPos );
                                stream.inputPos = inNext;
                                engine.pos = writePos;
                                return engine.flushWindow( stream, r );
                            }
                        }
                    }

                    engine.window[writePos++] = engine.window[source++];
                    flushBytes--;

                    // The source wraps separately from writePos, since the two can reach the
                    // window end at different times.
                    if( source == engine.windowLen )
                        source = 0;
                    copyLength--;
                }

                // The break leaves only the switch; the loop then decodes the next symbol from
                // START_STATE.
                state = START_STATE;
                break;
            }
            case LIT_STATE: // o: got literal, waiting for output space
                // Makes room for the byte in the same way as the copy loop above, returning if the
                // window stays full.
                if( flushBytes == 0 )
                {
                    if( ( writePos == engine.windowLen ) && engine.readEnd != 0 )
                    {
                        writePos = 0;
                        flushBytes = ( writePos < engine.readEnd ? engine.readEnd
                                - writePos - 1 : engine.windowLen - writePos );

                    }

                    if( flushBytes == 0 )
                    {
                        engine.pos = writePos;
                        r = engine.flushWindow( stream, r );
                        writePos = engine.pos;
                        flushBytes = ( writePos < engine.readEnd ? engine.readEnd
                                - writePos - 1 : engine.windowLen - writePos );

                        if( ( writePos == engine.windowLen )
                                && engine.readEnd != 0 )
                        {
                            writePos = 0;
                            flushBytes = ( writePos < engine.readEnd ? engine.readEnd
                                    - writePos - 1
                                    : engine.windowLen - writePos );

                        }

                        if( flushBytes == 0 )
                        {
                            engine.bitBuf = bitBuffer;
                            engine.bitCnt = bitCount2;
                            stream.bitCount = bitCount;
                            stream.totalIn += ( inNext - stream.inputPos );
                            stream.inputPos = inNext;
                            engine.pos = writePos;
                            return engine.flushWindow( stream, r );
                        }
                    }
                }
                // Writing the literal counts as progress, so r is reset to 0 before it goes to
                // flushWindow.
                r = 0;

                engine.window[writePos++] = ( byte ) literal;
                flushBytes--;

                state = START_STATE;
                break;
            case WASH_STATE: // o: got eob, possibly more output
                // Bits for the next block may have been read ahead; one whole unused byte is
                // handed back to the input.
                if( bitCount2 > 7 )
                { // return unused byte, if any
                    bitCount2 -= 8;
                    bitCount++;
                    inNext--; // can always return one
                }

                engine.pos = writePos;
                r = engine.flushWindow( stream, r );
                writePos = engine.pos;
                // Output is still waiting in the window, so the call returns with state left at
                // WASH_STATE and tries the flush again next time.
                if( engine.readEnd != engine.pos )
                {
                    engine.bitBuf = bitBuffer;
                    engine.bitCnt = bitCount2;
                    stream.bitCount = bitCount;
                    stream.totalIn += ( inNext - stream.inputPos );
                    stream.inputPos = inNext;
                    engine.pos = writePos;
                    return engine.flushWindow( stream, r );
                }

                state = END_STATE;
            // Reached by fall-through from WASH_STATE, and on every later call, so a finished
            // block keeps reporting 1.
            case END_STATE: // x: got eob and all data flushed
                r = 1;
                engine.bitBuf = bitBuffer;
                engine.bitCnt = bitCount2;
                stream.bitCount = bitCount;
                stream.totalIn += ( inNext - stream.inputPos );
                stream.inputPos = inNext;
                engine.pos = writePos;
                return engine.flushWindow( stream, r );
            // -3 is returned for as long as the state stays BADCODE_STATE.
            case BADCODE_STATE: // x: got error
                r = -3;
                engine.bitBuf = bitBuffer;
                engine.bitCnt = bitCount2;
                stream.bitCount = bitCount;
                stream.totalIn += ( inNext - stream.inputPos );
                stream.inputPos = inNext;
                engine.pos = writePos;
                return engine.flushWindow( stream, r );

            // Any state value outside 0 to 9 yields -2.
            default:
                r = -2;
                engine.bitBuf = bitBuffer;
                engine.bitCnt = bitCount2;
                stream.bitCount = bitCount;
                stream.totalIn += ( inNext - stream.inputPos );
                stream.inputPos = inNext;
                engine.pos = writePos;
                return engine.flushWindow( stream, r );
            }
        }
    }

    /**
     * Decodes symbols until space drops below 258 or input below 10 bytes, then returns 0; it
     * returns 1 at end of block and -3 on a bad code. bl_bits and bd_bits are the starting entry
     * numbers in tl and td, used as tableBits and distLimit are in proceed.
     */
    static private int inflateFast( int bl, int bd, int[] tl,
            int bl_bits, int[] td, int bd_bits,
            BlockDecoder s, InflateStream z )
    {
        // copy input/output information to locals
        int inNext = z.inputPos;
        int bitCount = z.bitCount;
        int bitBuffer = s.bitBuf;
        int bitCount2 = s.bitCnt;
        int writePos = s.pos;
        int flushBytes = ( writePos < s.readEnd ) ? s.readEnd - writePos - 1
                : s.windowLen - writePos;

        // initialize masks
        int litMask = InflateStream.BIT_MASKS[bl];
        int distMask = InflateStream.BIT_MASKS[bd];

        // do until not enough input or output space for fast loop
        while( true )
        {
            // get literal/length code
            if( bitCount2 < 20 )
            {
                // Reads without checking bitCount; the 10-byte condition, checked on entry and at
                // the end of each pass, keeps enough input for one symbol.
                bitCount--;
                bitBuffer |= ( z.input[inNext++] & 0xff ) << bitCount2;
                bitCount2 += 8;
                continue;
            }

            // The first-level lookup uses the low bl bits; sub-table lookups add their own offset
            // and bit counts to lenIndex.
            int lenIndex = bitBuffer & litMask;
            int[] tree = tl;
            int treeBase = bl_bits;
            int entry = ( bl_bits + lenIndex ) * 3;
            decoded:
            {
                int code;
                // Operation 0 is a literal found in the first-level table, written at once in the
                // else branch.
                if( ( code = tree[entry] ) != 0 )
                {
                    do
                    {
                        // Bits are dropped before the operation is tested, so sub-table entries
                        // consume their bits too.
                        bitBuffer >>= tree[entry + 1];
                        bitCount2 -= tree[entry + 1];

                        if( ( code & 16 ) != 0 )
                        { // length base
                            int lenBits = code & 15;
                            int length = tree[entry + 2]
                                    + ( bitBuffer & InflateStream.BIT_MASKS[lenBits] );
                            // Length extra bits are taken off into a separate buffer, which then
                            // holds the distance code.
                            int distBuffer = bitBuffer >> lenBits;
                            int distCount;
                            // Tops the buffer up to at least 15 bits, enough for any distance
                            // code.
                            for( distCount = bitCount2 - lenBits; distCount < 15; distCount += 8 )
                            {
                                bitCount--;
                                distBuffer |= ( z.input[inNext++] & 0xff ) << distCount;
                            }

                            // decode distance base of block to copy
                            int distIndex = distBuffer & distMask;
                            int[] distTree = td;
                            int distBase = bd_bits;
                            int distEntry = ( bd_bits + distIndex ) * 3;
                            int distCode = distTree[distEntry];
                            while( true )
                            {
                                distBuffer >>= distTree[distEntry + 1];
                                distCount -= distTree[distEntry + 1];

                                if( ( distCode & 16 ) != 0 )
                                {
                                    int distExtra = distCode & 15;
                                    // Adds input bytes until the distance extra bits are present.
                                    for( ; distCount < distExtra; distCount += 8 )
                                    {
                                        bitCount--;
                                        distBuffer |= ( z.input[inNext++] & 0xff ) << distCount;
                                    }
                                    int dist = distTree[distEntry + 2]
                                            + ( distBuffer & InflateStream.BIT_MASKS[distExtra] );
                                    // Unused bits move back into the main buffer for the next
                                    // symbol.
                                    bitBuffer = distBuffer >> distExtra;
                                    bitCount2 = distCount - distExtra;

                                    // do the copy
                                    flushBytes -= length;
                                    int realSource;
                                    if( writePos >= dist )
                                    { // offset before dest, just copy
                                        realSource = writePos - dist;
                                        // True only when dist is 1, where the first two bytes must
                                        // be copied one by one because each repeats the byte just
                                        // written.
                                        if( ( writePos - realSource ) > 0
                                                && 2 > ( writePos - realSource ) )
                                        {
                                            s.window[writePos++] = s.window[realSource++];
                                            s.window[writePos++] = s.window[realSource++];
                                            length -= 2;
                                        }
                                        else
                                        {
                                            System.arraycopy( s.window, realSource,
                                                    s.window, writePos, 2 );
                                            writePos += 2;
                                            realSource += 2;
                                            length -= 2;
                                        }
                                    }
                                    else
                                    { // else offset after destination
                                        // Here the source lies before the window start, so it is
                                        // moved up by whole window lengths.
                                        realSource = writePos - dist;
                                        while( ( realSource += s.windowLen ) < 0 )
                                        {
                                        }
                                        // Bytes left before the window end: with windowLen 32768,
                                        // writePos 5 and dist 10, realSource is 32763 and tail is
                                        // 5, so a length of 8 copies 5 bytes here and 3 from index
                                        // 0.
                                        int tail = s.windowLen - realSource;
                                        if( length > tail )
                                        { // if source crosses, copy up to the end first
                                            length -= tail;
                                            if( ( writePos - realSource ) > 0
                                                    && tail > ( writePos - realSource ) )
                                            {
                                                do
                                                {
                                                    s.window[writePos++] = s.window[realSource++];
                                                }
                                                while( --tail != 0 );
                                            }
                                            else
                                            {
                                                System.arraycopy( s.window, realSource,
                                                        s.window, writePos, tail );
                                                writePos += tail;
                                            }
                                            // The rest of the match continues from the start of
                                            // the window.
                                            realSource = 0;
                                        }
                                    }

                                    // copy all or what's left
                                    if( ( writePos - realSource ) > 0
                                            && length > ( writePos - realSource ) )
                                    {
                                        // The source trails the destination by less than the bytes
                                        // left, so copying byte by byte repeats freshly written
                                        // bytes.
                                        do
                                        {
                                            s.window[writePos++] = s.window[realSource++];
                                        }
                                        while( --length != 0 );
                                        break decoded;
                                    }
                                    // System.arraycopy copies as if through a temporary array, so
                                    // it is used only when source and destination do not overlap
                                    // in that way.
                                    System.arraycopy( s.window, realSource, s.window,
                                            writePos, length );
                                    writePos += length;
                                    break decoded;
                                }
                                // Bit 64 without a base marks an invalid distance code; the break
                                // leaves the distance loop and reaches the error return.
                                if( ( distCode & 64 ) != 0 )
                                    break;
                                // The sub-table entry number is found from the current index, the
                                // stored offset and the next distCode bits.
                                distIndex = distIndex + distTree[distEntry + 2]
                                        + ( distBuffer & InflateStream.BIT_MASKS[distCode] );
                                distEntry = ( distBase + distIndex ) * 3;
                                distCode = distTree[distEntry];
                            }

                            // invalid distance code
                            int rem = z.bitCount - bitCount;
                            // Hands back the whole unused bytes, at most the number read here:
                            // with 7 bytes taken and 19 bits buffered, 2 bytes go back and 3 bits
                            // stay.
                            rem = ( ( ( distCount >> 3 ) < rem ) ? ( distCount >> 3 ) : rem );
                            bitCount += rem;
                            inNext -= rem;
                            distCount -= ( rem << 3 );

                            s.bitBuf = distBuffer;
                            s.bitCnt = distCount;
                            z.bitCount = bitCount;
                            z.totalIn += ( inNext - z.inputPos );
                            z.inputPos = inNext;
                            s.pos = writePos;
                            return ( -3 );
                        }

                        // Bit 64 marks either the end of the block or an invalid code.
                        if( ( code & 64 ) != 0 )
                        {
                            if( ( code & 32 ) != 0 )
                            { // end of block
                                // At end of block the unused whole bytes are handed back so that
                                // the next block starts at the right input position.
                                int rem = z.bitCount - bitCount;
                                rem = ( ( ( bitCount2 >> 3 ) < rem ) ? ( bitCount2 >> 3 ) : rem );
                                bitCount += rem;
                                inNext -= rem;
                                bitCount2 -= ( rem << 3 );

                                s.bitBuf = bitBuffer;
                                s.bitCnt = bitCount2;
                                z.bitCount = bitCount;
                                z.totalIn += ( inNext - z.inputPos );
                                z.inputPos = inNext;
                                s.pos = writePos;
                                return ( 1 );
                            }

                            // invalid literal/length code
                            int rem = z.bitCount - bitCount;
                            // The same give-back is done before returning -3.
                            rem = ( ( ( bitCount2 >> 3 ) < rem ) ? ( bitCount2 >> 3 ) : rem );
                            bitCount += rem;
                            inNext -= rem;
                            bitCount2 -= ( rem << 3 );

                            s.bitBuf = bitBuffer;
                            s.bitCnt = bitCount2;
                            z.bitCount = bitCount;
                            z.totalIn += ( inNext - z.inputPos );
                            z.inputPos = inNext;
                            s.pos = writePos;
                            return ( -3 );
                        }

                        // next table
                        lenIndex = lenIndex + tree[entry + 2]
                                + ( bitBuffer & InflateStream.BIT_MASKS[code] );
                        // Next sub-table entry, found like the distance sub-table lookup; the
                        // do-while stops on operation 0, a literal.
                        entry = ( treeBase + lenIndex ) * 3;
                    }
                    while( ( code = tree[entry] ) != 0 );

                    // A literal reached through a sub-table is written here.
                    bitBuffer >>= tree[entry + 1];
                    bitCount2 -= tree[entry + 1];
                    s.window[writePos++] = ( byte ) tree[entry + 2];
                    flushBytes--;
                }
                else
                { // literal
                    bitBuffer >>= tree[entry + 1];
                    bitCount2 -= tree[entry + 1];
                    s.window[writePos++] = ( byte ) tree[entry + 2];
                    flushBytes--;
                }
            }

            // Stops before a pass could overrun the window or the input; proceed then goes on one
            // symbol at a time.
            if( flushBytes < 258 || bitCount < 10 )
                break;
        }

        // not enough input or output--restore pointers and return
        int rem = z.bitCount - bitCount;
        // Hands back whole buffered bytes as in the returns above, so at most 7 bits stay in
        // bitBuffer for proceed.
        rem = ( ( ( bitCount2 >> 3 ) < rem ) ? ( bitCount2 >> 3 ) : rem );
        bitCount += rem;
        inNext -= rem;
        bitCount2 -= ( rem << 3 );

        s.bitBuf = bitBuffer;
        s.bitCnt = bitCount2;
        z.bitCount = bitCount;
        z.totalIn += ( inNext - z.inputPos );
        z.inputPos = inNext;
        s.pos = writePos;
        return ( 0 );
    }
}
