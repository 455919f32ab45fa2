/*
 * Drives the settings screen with key presses and checks each option's byte in optionsRecord and
 * the renderer value it sets. Leaving the screen must save record 1 of store 0 so that a reload
 * gives the same bytes. The progress reset must change nothing on "No" and restore both stores to
 * their defaults on "Yes".
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest
{
    /**
     * Opens an existing store (false means it is not created), reads one record and closes the
     * store again.
     */
    static byte[] stored( int storeIndex, int recordId ) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore( GameScreen2.storeNames[storeIndex], false );
        byte[] record = store.getRecord( recordId );
        store.closeRecordStore();
        return record;
    }

    @Test
    public void theSettingsChangeTheOptionsBackSavesThemAndTheResetAsksFirst() throws Exception
    {
        Phone.start();
        // From the main menu, RIGHT then FIRE opens the settings screen.
        Phone.press( Phone.RIGHT, Phone.FIRE );
        assertSame( GameScreen.settingsScreen, GameScreen.current );

        // complexity veteran to beginner, with its explanation
        Phone.press( Phone.FIRE );
        assertEquals( 0, GameScreen2.optionsRecord[2] );
        assertEquals( Phone.text( RichText.strings[57], 128 ), Phone.text( GameScreen.infoScreen.lines ) );
        // quality low to high: 1-pixel strips
        Phone.press( Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE );
        assertEquals( 1, RaycastRenderer.columnWidth );
        // size 100% wraps to 33%, and back
        Phone.press( Phone.DOWN, Phone.RIGHT );
        // A size byte of 0 gives a view 40 wide and 3 gives 112, so the width follows the stored
        // size index.
        assertEquals( 0, GameScreen2.optionsRecord[4] );
        assertEquals( 40, GameScreen2.viewWidth );
        Phone.press( Phone.LEFT, Phone.LEFT );
        assertEquals( 3, GameScreen2.optionsRecord[4] );
        assertEquals( 112, GameScreen2.viewWidth );
        // hints off
        Phone.press( Phone.DOWN, Phone.FIRE );
        assertEquals( 0, GameScreen2.optionsRecord[5] );

        // Back saves the options; a new start reads them back.
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.mainMenuScreen, GameScreen.current );
        // Byte 0 is the marker 25, and bytes 2, 4 and 5 hold the complexity, size and hints values
        // set above.
        byte[] options = { 25, 0, 0, 1, 3, 0 };
        assertArrayEquals( options, stored( 0, 1 ) );
        GameScreen2.optionsRecord = null;
        Phone.loadStore( 0 );
        assertArrayEquals( options, GameScreen2.optionsRecord );

        // progress reset: "No" keeps the progress, "Yes" resets both stores
        GameScreen2.progress[0][0] = 3;
        // The 3 is saved to the store first, so the check after "No" shows the store was left as
        // it was.
        GameScreen2.instance.saveRecordStore( 1, 0 );
        Phone.press( Phone.FIRE, Phone.UP, Phone.FIRE );
        assertSame( GameScreen.dialogScreen, GameScreen.current );
        // The right soft key answers "No"; the left soft key, pressed after FIRE reopens the
        // dialog, answers "Yes".
        Phone.press( Phone.RIGHT_SOFT );
        assertArrayEquals( new byte[] { 3 }, stored( 1, 1 ) );
        Phone.press( Phone.FIRE, Phone.LEFT_SOFT );
        assertSame( GameScreen.settingsScreen, GameScreen.current );
        assertArrayEquals( GameScreen2.defaultOptions, stored( 0, 1 ) );
        assertArrayEquals( new byte[] { 1 }, stored( 1, 1 ) );
        // The reset restores the progress held in memory as well as both stored records.
        assertArrayEquals( GameScreen2.defaultProgress[1], GameScreen2.progress[1] );
    }
}
