package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VictoryTest
{
    @Test
    public void killingLevel7sBossShowsTheVictoryTextAndExitGoesToTheMainMenu()
    {
        PlayTest.play( 7 );

        // Set-up: the player stands two cells south of the boss, facing it, with a pistol; the boss
        // has one shot (3) of health left.
        RaycastRenderer.player.posX = 704;
        RaycastRenderer.player.posY = 896;
        RaycastRenderer.player.heading = 270;
        GameScreen2.weaponUnlocked[2] = 1;
        GameScreen2.boss.health = 3;
        Phone.press( '9' );
        Phone.waitFor( "the pistol", () -> GameScreen2.currentWeapon == 2 && GameScreen2.fireState == 0 );
        Phone.waitFor( "the aim on the boss", () -> GameScreen2.targetLocked );
        assertFalse( "the aim does not power the boss", GameScreen2.bossActive );
        Phone.press( Phone.FIRE );

        // The defeat: texts 6 to 8, then the victory text with "exit" only.
        Phone.waitFor( "texts 6 to 8", () -> GameScreen.current == GameScreen.introScreen );
        assertEquals( 6, GameScreen.levelFirst );
        PlayTest.closeTexts();
        Phone.waitFor( "the victory text", () -> GameScreen.current == GameScreen.endScreen );
        assertEquals( Phone.text( RichText.strings[84], GameScreen.panelWidth ), Phone.text( GameScreen.endScreen.lines ) );
        assertTrue( GameScreen.hideLeftLabel );
        Phone.press( Phone.LEFT_SOFT );
        assertSame( GameScreen.endScreen, GameScreen.current );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.mainMenuScreen, GameScreen.current );
    }
}
