package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceLoaderTest
{
    @Test
    public void readsTheIndexAndItsEntriesInOrder()
    {
        ResourceLoader loader = new ResourceLoader();
        loader.load( "/pack.pak" );
        assertArrayEquals( new String[] { "a.bin", "b.bin", "a.bin" }, loader.entries );
        assertArrayEquals( "AAA".getBytes(), loader.readEntry() );
        loader.skip( 1 );
        assertArrayEquals( "AAA".getBytes(), loader.readEntry() );
        // Past the index the read fails and gives null, but the cursor still moves on.
        assertNull( loader.readEntry() );
        assertEquals( 4, loader.entryIndex );
    }
}
