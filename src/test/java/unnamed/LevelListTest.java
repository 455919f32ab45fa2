package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LevelListTest
{
    @Test
    public void aReachedLevelLoadsAndALockedOneDoesNothing()
    {
        Phone.start();
        GameScreen2.progress[0][0] = 2;
        Phone.press( Phone.FIRE );
        GameScreen list = GameScreen.levelListScreen;
        assertSame( list, GameScreen.current );
        // seven levels: the reached ones by name, the others "???"; the cursor on the last reached
        for( int i = 0; i < 7; i++ )
            assertEquals( RichText.strings[i < 2 ? 10 + i : 22], ( (CycleList.Item) list.menu.items.elementAt( i ) ).text );
        assertEquals( 1, list.menu.cursor );

        // level 3 is not reached: choosing it does nothing
        Phone.press( Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT );
        Phone.sleep( 500 );
        assertSame( list, GameScreen.current );
        assertEquals( 0, LevelLoader.levelIndex );

        // "load" on level 2
        Phone.press( Phone.UP, Phone.LEFT_SOFT );
        Phone.waitFor( "level 2", () -> LevelLoader.levelIndex == 2 && GameScreen.current == GameScreen.introScreen );
    }
}
