/*
 * Tests that the options and progress records written by saveRecordStore are read back by
 * Phone.loadStore, and that a bad marker or a missing store falls back to the defaults. Every test
 * shares GameScreen2's static fields and the stores on disk. Phone.start runs once before them
 * all, so each test must leave progress loaded for the next one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The options and progress stores as the start reads them (loadRecordStore) and the game writes them. */
public class RecordStoreTest
{
    @BeforeClass
    public static void start()
    {
        Phone.start();
    }

    @Test
    public void optionsAndProgressAreReadBackAsSaved() throws Exception
    {
        // The first byte is 0 here, yet it reads back as 25, which shows that the save writes the
        // marker itself.
        GameScreen2.optionsRecord = new byte[] { 0, 0, 0, 1, 2, 33 };
        GameScreen2.instance.saveRecordStore( 0, 0 );
        // Saving a later progress record rewrites record 1 too.
        GameScreen2.progress[0] = new byte[] { 4 };
        GameScreen2.progress[2] = new byte[] { 9, 1, 11, 0, 46, 0 };
        GameScreen2.instance.saveRecordStore( 1, 2 );
        // Clearing both fields means the asserts below can only pass if loadStore refills them
        // from the stores.
        GameScreen2.optionsRecord = null;
        GameScreen2.progress = null;
        Phone.loadStore( 0 );
        Phone.loadStore( 1 );
        // The marker byte is written on every save.
        assertArrayEquals( new byte[] { 25, 0, 0, 1, 2, 33 }, GameScreen2.optionsRecord );
        assertArrayEquals( new byte[] { 4 }, GameScreen2.progress[0] );
        assertArrayEquals( new byte[] { 9, 1, 11, 0, 46, 0 }, GameScreen2.progress[2] );
        // The empty last record reads back as an empty array, not null.
        assertArrayEquals( new byte[0], GameScreen2.progress[7] );
    }

    @Test
    public void anOptionsRecordWithoutItsMarkerResetsBothStores() throws Exception
    {
        GameScreen2.progress[0] = new byte[] { 6 };
        GameScreen2.instance.saveRecordStore( 1, 0 );
        RecordStore store = RecordStore.openRecordStore( GameScreen2.storeNames[0], false );
        // Record 1 is rewritten with 24 in the marker byte in place of 25, so loading store 0
        // rejects it, and loading store 1 drops the saved 6 for its default of 1.
        store.setRecord( 1, new byte[] { 24, 0, 0, 1, 2, 1 }, 0, 6 );
        store.closeRecordStore();
        Phone.loadStore( 0 );
        assertArrayEquals( GameScreen2.defaultOptions, GameScreen2.optionsRecord );
        Phone.loadStore( 1 );
        assertArrayEquals( new byte[] { 1 }, GameScreen2.progress[0] );
    }

    @Test
    public void aMissingProgressStoreIsRecreatedWithDefaults() throws Exception
    {
        // With the progress store deleted, loading must create it again. The second load then
        // reads the recreated store and must give the same defaults.
        RecordStore.deleteRecordStore( GameScreen2.storeNames[1] );
        GameScreen2.progress = null;
        Phone.loadStore( 1 );
        assertArrayEquals( GameScreen2.defaultProgress[6], GameScreen2.progress[6] );
        Phone.loadStore( 1 );
        assertArrayEquals( GameScreen2.defaultProgress[6], GameScreen2.progress[6] );
    }
}
