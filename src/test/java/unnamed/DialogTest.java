/*
 * Follows the run mode tip of level 1. It opens on the first switch to run mode and is recorded in
 * the stored settings at once. After it is closed it stays away, and it opens again once the hints
 * are switched off and on in the settings reached from the game menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DialogTest
{
    /**
     * The key that switches run mode.
     */
    static final int RUN_MODE = '0';

    @Test
    public void aTipShowsOnceUntilTheHintsAreSwitchedOffAndOn() throws Exception
    {
        Phone.start();
        Phone.press( Phone.FIRE, Phone.FIRE );
        Phone.waitFor( "level 1", () -> GameScreen.current == GameScreen.playScreen && LevelLoader.levelIndex == 1 );

        // The first run mode switch shows the run mode tip with "close" and records it at once.
        Phone.press( RUN_MODE );
        assertSame( GameScreen.dialogScreen, GameScreen.current );
        assertEquals( Phone.text( RichText.strings[105], 110 ), Phone.text( GameScreen.dialogScreen.lines ) );
        assertNull( GameScreen.leftLabel );
        assertEquals( RichText.strings[46], GameScreen.rightLabel );
        // Entry 5 of the stored record already reads 33 before the dialog is closed.
        assertEquals( 33, SettingsTest.stored( 0, 1 )[5] );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.playScreen, GameScreen.current );
        Phone.press( RUN_MODE );
        assertSame( GameScreen.playScreen, GameScreen.current );

        // game menu, settings, hints off and on again: the tip is armed again
        Phone.press( Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE );
        assertSame( GameScreen.settingsScreen, GameScreen.current );
        Phone.press( Phone.DOWN, Phone.DOWN, Phone.FIRE );
        // Hints off clears entry 5 of the options record.
        assertEquals( 0, GameScreen2.optionsRecord[5] );
        Phone.press( Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT );
        assertSame( GameScreen.playScreen, GameScreen.current );
        Phone.press( RUN_MODE );
        assertSame( GameScreen.dialogScreen, GameScreen.current );
    }
}
