/*
 * Walks level 5's game menu through its items: continue, controls, settings and leave level. It
 * also checks the menu the game opens when it goes to the background and comes back. Menus are
 * compared by their item ids, and texts by RichText strings wrapped at a given width.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GameMenuTest
{
    /**
     * Joins the ids of the menu's items in order, each followed by a space, so a menu of ids 19
     * and 6 gives "19 6 ".
     */
    static String ids( CycleList menu )
    {
        StringBuilder b = new StringBuilder();
        for( int i = 0; i < menu.items.size(); i++ )
            b.append( ( (CycleList.Item) menu.items.elementAt( i ) ).id ).append( ' ' );
        return b.toString();
    }

    @Test
    public void theGameMenuContinuesShowsControlsAndSettingsAndLeavesTheLevel()
    {
        PlayTest.play( 5 );

        // continue, controls, settings, leave level
        Phone.press( Phone.RIGHT_SOFT );
        GameScreen menu = GameScreen.gameMenuScreen;
        assertSame( menu, GameScreen.current );
        assertEquals( "19 6 3 12 ", ids( menu.menu ) );
        Phone.press( Phone.FIRE );
        assertSame( GameScreen.playScreen, GameScreen.current );
        Phone.press( Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE );
        // Controls show RichText string 0, wrapped at width 128, on the info screen.
        assertEquals( Phone.text( RichText.strings[0], 128 ), Phone.text( GameScreen.infoScreen.lines ) );
        // settings during play: quality, size and hints, no complexity or progress reset
        Phone.press( Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE );
        assertSame( GameScreen.settingsScreen, GameScreen.current );
        assertEquals( "15 20 21 ", ids( GameScreen.settingsScreen.menu ) );
        Phone.press( Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE );
        // These presses end on a dialog of string 52, which closes back to the game menu.
        assertEquals( Phone.text( RichText.strings[52], 110 ), Phone.text( GameScreen.dialogScreen.lines ) );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( menu, GameScreen.current );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.playScreen, GameScreen.current );

        // Going to the background opens the menu; "leave level", "Yes" returns to the main menu.
        GameScreen2.instance.hideNotify();
        GameScreen2.instance.showNotify();
        assertSame( menu, GameScreen.current );
        Phone.press( Phone.UP, Phone.FIRE, Phone.LEFT_SOFT );
        assertSame( GameScreen.mainMenuScreen, GameScreen.current );
        // Leaving the level also clears canvasReady.
        assertFalse( GameScreen2.canvasReady );
    }
}
