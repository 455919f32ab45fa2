package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GameOverTest
{
    /** Nearly dead, the player stands in front of level 2's guards, who shoot him. */
    static void dieInTheHall()
    {
        GameScreen2.playerHealth = 10;
        PlayTest.stand( 1700, 1216, 0 );
        Phone.waitFor( "the loss", () -> GameScreen.current == GameScreen.endScreen || GameScreen.current == GameScreen.dialogScreen );
    }

    @Test
    public void deathShowsTheLossRestartReloadsTheLevelAndExitGoesToTheMainMenu()
    {
        PlayTest.play( 2 );
        dieInTheHall();
        assertSame( GameScreen.endScreen, GameScreen.current );
        assertEquals( 0, GameScreen2.playerHealth );
        assertEquals( Phone.text( RichText.strings[85], GameScreen.panelWidth ), Phone.text( GameScreen.endScreen.lines ) );
        assertFalse( GameScreen.hideLeftLabel );

        // "restart" loads level 2 afresh: its texts, full health, the start, the guards at their posts
        Phone.press( Phone.LEFT_SOFT );
        Phone.waitFor( "level 2's texts", () -> GameScreen.current == GameScreen.introScreen );
        assertEquals( 2, LevelLoader.levelIndex );
        assertEquals( 100, GameScreen2.playerHealth );
        assertEquals( "3904 1216", RaycastRenderer.player.posX + " " + RaycastRenderer.player.posY );
        Unit guard = (Unit) LevelLoader.actors.elementAt( 3 );
        assertEquals( "1984 1216 100", guard.posX + " " + guard.posY + " " + guard.health );
        PlayTest.closeTexts();

        // A second loss (veteran complexity) adds a tip; then "exit" goes to the main menu.
        dieInTheHall();
        assertSame( GameScreen.dialogScreen, GameScreen.current );
        assertEquals( Phone.text( RichText.strings[87], 110 ), Phone.text( GameScreen.dialogScreen.lines ) );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.endScreen, GameScreen.current );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.mainMenuScreen, GameScreen.current );
    }
}
