/*
 * Starts the game and checks that it is shown at level 0, then waits for the view angle to change
 * behind the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theStartReachesTheMainMenuOverTheTurningView()
    {
        GameScreen2 game = Phone.start();
        assertTrue( game.isShown() );
        assertEquals( 0, LevelLoader.levelIndex );
        int angle = RaycastRenderer.viewAngle;
        Phone.waitFor( "the view to turn", () -> RaycastRenderer.viewAngle != angle );
    }
}
