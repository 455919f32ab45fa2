/*
 * Checks InflaterStream against java.util.zip.Deflater. Each test packs bytes, checks which block
 * type the first block header names, and reads them back through InflaterStream in 1000-byte
 * chunks until it returns -1. Stored, fixed and dynamic blocks are each covered once, in zlib or
 * raw form, and one test damages a header so that the first read already ends the stream.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.Test;

public class InflaterStreamTest
{
    @BeforeClass
    public static void loadTables()
    {
        // As GameScreen2.loadAssets does: the fixed tables come from /z.pak.
        InflateStream.loadResources();
    }

    @Test
    public void zlibStreamOfStoredBlocks() throws IOException
    {
        // More than one stored block and more than the 32K window; bytes of 128 and up count in
        // the Adler-32 check.
        byte[] data = new byte[70000];
        new Random( 1 ).nextBytes( data );
        // Level 0 only stores, and a stored block holds at most 65535 bytes.
        byte[] packed = deflate( data, 0, false );
        // A zlib stream starts with a two-byte header, so the first block header is byte 2.
        assertEquals( 0, blockType( packed[2] ) );
        assertArrayEquals( data, inflate( packed, false ) );
    }

    @Test
    public void rawStreamOfAFixedBlock() throws IOException
    {
        byte[] data = "abracadabra, abracadabra".getBytes();
        byte[] packed = deflate( data, 9, true );
        // A raw stream has no zlib header, so the block header is byte 0.
        assertEquals( 1, blockType( packed[0] ) );
        assertArrayEquals( data, inflate( packed, true ) );
    }

    @Test
    public void zlibStreamOfDynamicBlocks() throws IOException
    {
        String[] words = { "tank", "door", "switch", "level", "turret", "ammo", "key", "map" };
        StringBuffer text = new StringBuffer();
        for( int i = 0; i < 6000; i++ )
            text.append( words[i * 7 % 8] ).append( ' ' ).append( i * 31 % 1000 ).append( i % 13 == 0 ? ".\n" : ", " );
        byte[] data = text.toString().getBytes();
        byte[] packed = deflate( data, 9, false );
        assertEquals( 2, blockType( packed[2] ) );
        assertArrayEquals( data, inflate( packed, false ) );
    }

    @Test
    public void damagedStreamEndsWithMinusOne() throws IOException
    {
        byte[] packed = deflate( "abracadabra, abracadabra".getBytes(), 9, false );
        // Block type 3 does not exist.
        packed[2] |= 6;
        InflaterStream in = new InflaterStream( new ByteArrayInputStream( packed ), false );
        assertEquals( -1, in.read( new byte[64], 0, 64 ) );
    }

    /**
     * A block starts with BFINAL and then the two-bit BTYPE, read from the low end: a header byte
     * of 5 gives type 2.
     */
    private static int blockType( byte header )
    {
        return header >> 1 & 3;
    }

    private static byte[] deflate( byte[] data, int level, boolean raw )
    {
        // raw is passed as nowrap, which leaves out the zlib header and the Adler-32 trailer.
        Deflater deflater = new Deflater( level, raw );
        deflater.setInput( data );
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while( !deflater.finished() )
            out.write( chunk, 0, deflater.deflate( chunk ) );
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] inflate( byte[] packed, boolean raw ) throws IOException
    {
        InflaterStream in = new InflaterStream( new ByteArrayInputStream( packed ), raw );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1000];
        int n;
        // The 1000-byte buffer makes the longer streams take several reads.
        while( ( n = in.read( chunk, 0, chunk.length ) ) != -1 )
            out.write( chunk, 0, n );
        in.close();
        return out.toByteArray();
    }
}
