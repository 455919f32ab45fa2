package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFilesTest
{
    // level, map width and height, the type of the unit that ends the level (43 exit, 48 boss)
    static final int[][] LEVELS = { { 2, 32, 18, 43 }, { 3, 20, 16, 43 }, { 4, 32, 18, 43 }, { 5, 15, 15, 43 },
            { 6, 30, 16, 43 }, { 7, 12, 15, 48 } };

    static boolean hasUnit( int type )
    {
        for( int i = 0; i < LevelLoader.entities.size(); i++ )
            if( ( (Unit) LevelLoader.entities.elementAt( i ) ).type == type )
                return true;
        return false;
    }

    @Test
    public void levels2To7LoadTheirMapsUnitsAndTexts()
    {
        Phone.start();
        GameScreen2.progress[0][0] = 7;
        for( int[] level : LEVELS )
        {
            // The list opens on level 7; showLevel loads the chosen level's map, object file and texts.
            Phone.press( Phone.FIRE );
            for( int i = level[0]; i < 7; i++ )
                Phone.press( Phone.UP );
            Phone.press( Phone.FIRE );
            Phone.waitFor( "level " + level[0], () -> LevelLoader.levelIndex == level[0] && GameScreen.current == GameScreen.introScreen );
            assertEquals( level[1], RaycastRenderer.gridWidth );
            assertEquals( level[2], RaycastRenderer.gridHeight );
            assertTrue( "level " + level[0] + "'s end", hasUnit( level[3] ) );
            // as many texts as GameScreen.levelData names: its last pair is the last text's first and count
            byte[] texts = GameScreen.levelData[level[0]];
            assertEquals( texts[texts.length - 2] + texts[texts.length - 1], GameScreen.introTexts.length );

            while( GameScreen.introScreen.slideState != -1 )
                Phone.press( Phone.LEFT_SOFT );
            Phone.waitFor( "play", () -> GameScreen.current == GameScreen.playScreen );
            Phone.press( Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE, Phone.LEFT_SOFT );
            assertSame( GameScreen.mainMenuScreen, GameScreen.current );
        }
    }
}
