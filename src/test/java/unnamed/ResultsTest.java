package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ResultsTest
{
    /** Pixels in the stat lines' colour on the 9 rows from y: the line drawn there. */
    static int textPixels( int y ) throws Exception
    {
        Field buffer = GameCanvas.class.getDeclaredField( "offscreenBuffer" );
        buffer.setAccessible( true );
        int[] argb = new int[128 * 9];
        ( (Image) buffer.get( GameScreen2.instance ) ).getRGB( argb, 0, 128, 0, y, 128, 9 );
        int count = 0;
        for( int pixel : argb )
            if( ( pixel & 0xffffff ) == 12108458 )
                count++;
        return count;
    }

    static byte[] stored( int recordId ) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore( GameScreen2.storeNames[1], false );
        byte[] record = store.getRecord( recordId );
        store.closeRecordStore();
        return record;
    }

    static void useExit( int x, int y )
    {
        PlayTest.stand( x, y, 90 );
        PlayTest.hold( Phone.UP, 100 );
        assertEquals( 43, GameScreen2.nTarget.type );
        Phone.press( Phone.LEFT_SOFT );
    }

    static void waitSinceResults( long millis )
    {
        Phone.waitFor( millis + " ms of results", () -> System.currentTimeMillis() - GameScreen.startedAt > millis );
    }

    @Test
    public void theResultsCountALineASecondContinueUnlocksTheNextLevelAndExitGoesToTheMenu() throws Exception
    {
        PlayTest.play( 2 );
        GameScreen2.cheatFlags[4] = 1;
        // level 2's treasure, then its exit
        PlayTest.stand( 3648, 1770, 90 );
        Phone.press( Phone.LEFT_SOFT, Phone.RIGHT_SOFT );
        useExit( 448, 1940 );
        assertSame( GameScreen.statsScreen, GameScreen.current );
        // enemies killed 0 of 3, secrets 0 of 0, treasures 1 of 1
        assertEquals( "0 3 0 0 1 1", GameScreen2.enemiesKilled + " " + GameScreen2.enemyCount + " " + GameScreen2.secretsFound + " "
                + GameScreen2.secretCount + " " + GameScreen2.treasuresFound + " " + GameScreen2.treasureCount );

        // The lines appear a second apart.
        assertEquals( 0, textPixels( 60 ) );
        waitSinceResults( 1300 );
        assertTrue( textPixels( 60 ) > 0 );
        assertEquals( 0, textPixels( 80 ) );
        // "continue" before 3 s shows every line at once; the next one goes on.
        Phone.press( Phone.LEFT_SOFT );
        assertSame( GameScreen.statsScreen, GameScreen.current );
        assertTrue( textPixels( 80 ) > 0 && textPixels( 100 ) > 0 );
        Phone.press( Phone.LEFT_SOFT );

        // Progress is saved (level 3 reached, the treasure seen) and level 3 loads.
        Phone.waitFor( "level 3's texts", () -> LevelLoader.levelIndex == 3 && GameScreen.current == GameScreen.introScreen );
        assertArrayEquals( new byte[] { 3 }, stored( 1 ) );
        assertArrayEquals( new byte[] { 6, 0, 11, 0, 46, 1 }, stored( 3 ) );
        PlayTest.closeTexts();

        // Level 3's exit wants the key first; with it, the results, and "exit" saves and goes to
        // the main menu.
        GameScreen2.cheatFlags[4] = 1;
        useExit( 192, 1680 );
        Phone.waitFor( "text 1", () -> GameScreen.current == GameScreen.introScreen );
        assertEquals( GameScreen.levelData[3][2], GameScreen.levelFirst );
        PlayTest.closeTexts();
        PlayTest.stand( 1680, 320, 180 );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( 0, GameScreen2.buttonStates[3] );
        Phone.waitFor( "text 2", () -> GameScreen.current == GameScreen.introScreen );
        PlayTest.closeTexts();
        useExit( 192, 1680 );
        assertSame( GameScreen.statsScreen, GameScreen.current );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.mainMenuScreen, GameScreen.current );
        assertArrayEquals( new byte[] { 4 }, stored( 1 ) );
    }
}
