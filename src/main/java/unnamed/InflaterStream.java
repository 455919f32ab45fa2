/*
 * Presents inflated data as an InputStream: compressed bytes are read from source into a 512-byte
 * buffer that the InflateStream decodes straight into the caller's array. The nowrap flag is
 * passed to startInflate along with window size 15. A read blocks until it has produced at least
 * one byte, and returns -1 at end of stream or on any inflate status other than 0 or 1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InflaterStream extends InputStream
{
    public InputStream source = null;
    private boolean eof = false;
    public InflateStream zStream = null;
    public int bufferSize = 512;
    public int flush = 0;
    public byte[] buffer = null;
    public byte[] singleByte = new byte[1];

    public InflaterStream( InputStream is, boolean nowrap )
    {
        zStream = new InflateStream();
        buffer = new byte[bufferSize];
        source = is;
        zStream.startInflate( 15, nowrap );
        zStream.input = buffer;
        zStream.inputPos = 0;
        zStream.bitCount = 0;
    }

    public final int read() throws IOException
    {
        // Decodes into the one-byte buffer; masking with 0xff returns values 0 to 255 and keeps -1
        // for end of stream.
        return read( singleByte, 0, 1 ) == -1 ? -1 : singleByte[0] & 0xff;
    }

    public final int read( byte[] b, int off, int len ) throws IOException
    {
        if( len == 0 )
            return 0;
        // Output goes straight into b. outputAvail is the space still free, so len - outputAvail
        // bytes have been produced.
        zStream.output = b;
        zStream.outputPos = off;
        zStream.outputAvail = len;
        int ret;
        do
        {
            // Input is refilled only once the previous chunk is fully used; source's -1 is stored
            // as zero bytes available with eof set.
            if( zStream.bitCount == 0 && !eof )
            {
                zStream.inputPos = 0;
                zStream.bitCount = source.read( buffer, 0, bufferSize );
                if( zStream.bitCount == -1 )
                {
                    zStream.bitCount = 0;
                    eof = true;
                }
            }

            ret = zStream.inflate( flush );
            // After eof, -5 means no further progress is possible, so the end of the stream is
            // reported.
            if( eof && ret == -5 )
                return -1;
            if( ret != 0 && ret != 1 )
                return -1;
            // Nothing was produced and either the input or the inflated data has ended, so -1 is
            // returned rather than 0.
            if( ( eof || ret == 1 ) && zStream.outputAvail == len )
                return -1;
        }
        while( zStream.outputAvail == len && ret == 0 );
        // Repeats while no output was produced and inflate asks for more input.
        return len - zStream.outputAvail;
    }

    public final void close() throws IOException
    {
        source.close();
    }
}
