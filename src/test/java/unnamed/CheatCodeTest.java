/*
 * Checks the codes typed in the game menu during level 2. typeExpecting presses one code's keys,
 * compares the dialog it opens with a RichText string wrapped at width 110, and closes it with the
 * right soft key back to the game menu. The calls keep their order: code 0 goes first, since
 * before it no other code has any effect, and code 7 is typed twice to see a second message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CheatCodeTest
{
    /**
     * code is the entry of GameScreen2.cheatCodes to type and message the RichText string the
     * dialog must show.
     */
    static void typeExpecting( int code, int message )
    {
        Phone.press( GameScreen2.cheatCodes[code] );
        assertEquals( "code " + code, Phone.text( RichText.strings[message], 110 ), Phone.text( GameScreen.dialogScreen.lines ) );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.gameMenuScreen, GameScreen.current );
    }

    @Test
    public void theCodesTypedInTheGameMenuActOnceCodeZeroHasSwitchedCheatModeOn()
    {
        PlayTest.play( 2 );
        Phone.press( Phone.RIGHT_SOFT );

        // Before code 0 no other code counts; a wrong last digit spoils code 0.
        Phone.press( GameScreen2.cheatCodes[1] );
        Phone.press( '7', '6', '3', '7', '7', '3' );
        assertSame( GameScreen.gameMenuScreen, GameScreen.current );
        assertEquals( 0, GameScreen2.cheatFlags[0] + GameScreen2.cheatFlags[1] );

        typeExpecting( 0, 127 );
        typeExpecting( 1, 130 );
        typeExpecting( 2, 132 );
        assertEquals( 1, GameScreen2.weaponUnlocked[4] );
        typeExpecting( 3, 133 );
        typeExpecting( 4, 134 );
        typeExpecting( 5, 100 );
        assertTrue( GameScreen2.minimapUnlocked );
        typeExpecting( 7, 136 );
        typeExpecting( 8, 129 );
        // A second code 7 answers with string 137, not the 136 of the first.
        typeExpecting( 7, 137 );
        assertEquals( "[1, 1, 0, 0, 1, 0, 0, 0, 0]", Arrays.toString( GameScreen2.cheatFlags ) );
        // code 6 ends the level: its results
        Phone.press( GameScreen2.cheatCodes[6] );
        assertSame( GameScreen.statsScreen, GameScreen.current );
    }
}
