package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class Level1Test
{
    static Unit unit( int type )
    {
        for( int i = 0; i < LevelLoader.entities.size(); i++ )
        {
            Unit unit = (Unit) LevelLoader.entities.elementAt( i );
            if( unit.type == type )
                return unit;
        }
        return null;
    }

    /** Steps to (x, y) facing heading and uses what becomes the target with the left soft key. */
    static void use( int x, int y, int heading, int type )
    {
        PlayTest.stand( x, y, heading );
        PlayTest.hold( Phone.UP, 100 );
        Phone.waitFor( "unit " + type + " targeted", () -> GameScreen2.nTarget != null && GameScreen2.nTarget.type == type );
        Phone.press( Phone.LEFT_SOFT );
    }

    /** Walks forward until x passes or the walk stops. */
    static void walkTo( int x )
    {
        Unit player = RaycastRenderer.player;
        GameScreen2.instance.keyPressed( Phone.UP );
        int last = -1;
        while( player.posX < x && player.posX != last && GameScreen.current == GameScreen.playScreen )
        {
            last = player.posX;
            Phone.sleep( 300 );
        }
        GameScreen2.instance.keyReleased( Phone.UP );
        Phone.sleep( 120 );
    }

    @Test
    public void level1IsPlayedFromTheMainMenuToItsResults()
    {
        // "Start game" opens the list on level 1, the only one reached; fire loads it.
        Phone.start();
        Phone.press( Phone.FIRE );
        assertEquals( RichText.strings[22], ( (CycleList.Item) GameScreen.levelListScreen.menu.items.elementAt( 1 ) ).text );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "level 1", () -> LevelLoader.levelIndex == 1 && GameScreen.current == GameScreen.playScreen );
        assertEquals( 17, RaycastRenderer.gridWidth );
        assertEquals( 6, RaycastRenderer.gridHeight );
        Unit soldier = unit( 1 );
        assertTrue( soldier != null && unit( 37 ) != null && unit( 29 ) != null ); // the soldier, the lock, the exit
        byte[] texts = GameScreen.levelData[1];
        assertEquals( texts[texts.length - 2] + texts[texts.length - 1], GameScreen.introTexts.length );
        Unit player = RaycastRenderer.player;
        assertEquals( 192, player.posX );

        // the pistol, for the soldier later, and the secret in the alcove
        use( 250, 320, 0, 6 );
        Phone.press( Phone.RIGHT_SOFT ); // the weapon tip
        use( 192, 560, 90, 37 );
        assertEquals( 1, GameScreen2.secretsFound );

        // Door 1 is shut until the knife switch opens it; then the walk east goes on through it
        // into the story zone, whose panel shows texts 0 and 1.
        PlayTest.stand( 300, 320, 0 );
        walkTo( 700 );
        assertTrue( player.posX < 512 );
        use( 450, 448, 0, 16 );
        assertEquals( 0, GameScreen2.buttonStates[0] );
        PlayTest.stand( 300, 320, 0 );
        walkTo( 1000 );
        Phone.waitFor( "the story", () -> GameScreen.current == GameScreen.introScreen );
        assertTrue( player.posX >= 768 );
        assertEquals( 0, GameScreen.levelFirst );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( 1, GameScreen.levelFirst );
        PlayTest.closeTexts();

        // Door 1 closes behind him, from where it stands: from open (924), and from halfway.
        PlayRulesTest.pause( true );
        SpinSprite door = RaycastRenderer.layers[0];
        for( int from = 924; from > 0; from -= 462 )
        {
            door.progress = from;
            door.startTransition( 2 );
            door.update();
            assertEquals( from, door.progress );
        }
        PlayRulesTest.pause( false );

        // The soldier comes and is shot twice.
        GameScreen2.cheatFlags[4] = 1;
        PlayTest.stand( 1330, 320, 0 );
        Phone.waitFor( "the aim", () -> GameScreen2.targetLocked );
        for( int shot = 0; shot < 2; shot++ )
        {
            Phone.press( Phone.FIRE );
            Phone.waitFor( "the shot", () -> GameScreen2.fireState == 0 );
        }
        assertEquals( 2, soldier.state );

        // Door 2 is shut; the code lock shows its texts over the puzzle, and solved, opens the door.
        PlayTest.stand( 1500, 320, 0 );
        walkTo( 1850 );
        assertTrue( player.posX < 1664 );
        use( 1600, 200, 270, 37 );
        assertSame( GameScreen.introScreen, GameScreen.current );
        assertEquals( texts[14], GameScreen.levelFirst );
        while( GameScreen.introScreen.slideState != -1 )
            Phone.press( Phone.LEFT_SOFT );
        Phone.waitFor( "the puzzle", () -> GameScreen.current == GameScreen.puzzleScreen );
        for( int[] c : LockPuzzleTest.order( GameScreen.targetGrid, new ArrayList<int[]>() ) )
            LockPuzzleTest.place( c[0], c[1] );
        assertEquals( 1, GameScreen.solvedState );
        Phone.press( Phone.LEFT_SOFT );
        assertSame( GameScreen.playScreen, GameScreen.current );
        assertEquals( 0, GameScreen2.buttonStates[1] );
        PlayTest.stand( 1600, 320, 0 );
        walkTo( 1850 );
        assertTrue( player.posX >= 1850 );

        // the treasure, then the exit: enemies killed, secrets and treasures found, 1 of 1 each
        use( 1856, 380, 90, 46 );
        Phone.press( Phone.RIGHT_SOFT ); // the treasure tip
        use( 1984, 200, 270, 29 );
        assertSame( GameScreen.statsScreen, GameScreen.current );
        assertEquals( "1 1 1 1 1 1", GameScreen2.enemiesKilled + " " + GameScreen2.enemyCount + " " + GameScreen2.secretsFound + " "
                + GameScreen2.secretCount + " " + GameScreen2.treasuresFound + " " + GameScreen2.treasureCount );

        // "exit" goes to the main menu, and the level list now offers level 2.
        while( GameScreen.current == GameScreen.statsScreen )
            Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.mainMenuScreen, GameScreen.current );
        Phone.press( Phone.FIRE );
        assertEquals( RichText.strings[11], ( (CycleList.Item) GameScreen.levelListScreen.menu.items.elementAt( 1 ) ).text );
        assertEquals( 1, GameScreen.levelListScreen.menu.cursor );
    }
}
