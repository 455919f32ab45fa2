package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules play rests on, in level 6. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PlayRulesTest
{
    // level 6's knife-switches, by step: where to stand in front of each, and the heading
    static final int[][] SWITCHES = { { 1340, 1472, 180 }, { 1728, 1212, 270 }, { 2240, 1212, 270 }, { 2240, 1732, 90 } };

    @BeforeClass
    public static void level6()
    {
        PlayTest.play( 6 );
        GameScreen2.cheatFlags[4] = 1;
    }

    @After
    public void resume()
    {
        GameScreen2.hidden = false;
    }

    /** Stops the game loop, so the test thread may use what the game thread uses. */
    static void pause( boolean paused )
    {
        GameScreen2.hidden = paused;
        Phone.sleep( 100 );
    }

    static Object[] setSwitch9( int time, int value )
    {
        return LevelLoader.makeEvent5( time, 20, 9, value, 0 );
    }

    @Test
    public void aWallStopsThePlayerAndHeSlidesAlongIt()
    {
        // Walls block 10 units before the collision cells around them: the west wall of the start
        // room at x 170, the south wall at y 1878.
        PlayTest.stand( 200, 1600, 180 );
        PlayTest.hold( Phone.UP, 1000 );
        assertEquals( "170 1600", RaycastRenderer.player.posX + " " + RaycastRenderer.player.posY );
        RaycastRenderer.player.heading = 135;
        PlayTest.hold( Phone.UP, 500 );
        assertEquals( 170, RaycastRenderer.player.posX );
        assertTrue( RaycastRenderer.player.posY > 1600 );
        PlayTest.hold( Phone.UP, 3000 );
        assertEquals( "170 1878", RaycastRenderer.player.posX + " " + RaycastRenderer.player.posY );
    }

    @Test
    public void aPathLeadsThroughTheCorridorAndAFarGoalHasNone()
    {
        pause( true );
        // From the start room (10, 54) to the knife-switch room (50, 42), 32-unit cells: free,
        // adjacent steps ending on the goal.
        byte[] path = GameScreen2.findPath( 10, 54, 50, 42 );
        int x = 10;
        int y = 54;
        for( int i = 0; i < path.length; i += 2 )
        {
            assertTrue( Math.abs( path[i] - x ) <= 1 && Math.abs( path[i + 1] - y ) <= 1 );
            x = path[i];
            y = path[i + 1];
            assertEquals( 0, GameScreen2.mapCollision[y][x] & 1 );
        }
        assertEquals( "50 42", x + " " + y );
        // the field, beyond the search's 200 expansions; the start cell itself
        assertNull( GameScreen2.findPath( 10, 54, 106, 34 ) );
        assertNull( GameScreen2.findPath( 10, 54, 10, 54 ) );
        pause( false );
    }

    @Test
    public void eventsRunByDueTimeTiesInOrderAndABatchCountsFromItsOwnTime()
    {
        pause( true );
        LevelLoader.pendingEvents.removeAllElements();
        long now = GameScreen2.gameTimeMillis;
        LevelLoader.scheduleEvent( setSwitch9( 200, 1 ) );
        LevelLoader.scheduleEvent( setSwitch9( 100, 2 ) );
        LevelLoader.scheduleEvent( setSwitch9( 100, 3 ) );
        // a drain runs one time stamp: both 100 ms events, in the order queued
        GameScreen2.gameTimeMillis = now + 250;
        LevelLoader.drainEvents();
        assertEquals( 3, GameScreen2.buttonStates[9] );
        LevelLoader.drainEvents();
        assertEquals( 1, GameScreen2.buttonStates[9] );

        // A batch due at 60500 queues its children from then: 0 ms at once, 300 ms at 60800.
        Vector batch = new Vector();
        batch.addElement( setSwitch9( 300, 4 ) );
        batch.addElement( setSwitch9( 0, 5 ) );
        GameScreen2.gameTimeMillis = 60000;
        LevelLoader.scheduleEvent( LevelLoader.makeDataEvent( 500, 13, batch ) );
        GameScreen2.gameTimeMillis = 60500;
        LevelLoader.drainEvents();
        assertEquals( 5, GameScreen2.buttonStates[9] );
        GameScreen2.gameTimeMillis = 60800;
        LevelLoader.drainEvents();
        assertEquals( 4, GameScreen2.buttonStates[9] );
        assertEquals( 0, LevelLoader.pendingEvents.size() );

        // A one-shot zone ahead of the player runs its batch when he walks in, then goes.
        Vector script = new Vector();
        script.addElement( setSwitch9( 300, 6 ) );
        GameScreen2.addEffect( 512, 1536, 128, 128, LevelLoader.makeDataEvent( 0, 13, script ), null, -1, -1, true );
        Object zone = GameScreen2.effectQueue.lastElement();
        PlayTest.stand( 470, 1600, 0 );
        pause( false );
        PlayTest.hold( Phone.UP, 600 );
        assertTrue( RaycastRenderer.player.posX >= 512 );
        long entered = System.currentTimeMillis();
        Phone.waitFor( "the zone's event", () -> GameScreen2.buttonStates[9] == 6 );
        assertTrue( System.currentTimeMillis() - entered < 2000 );
        assertFalse( GameScreen2.effectQueue.contains( zone ) );
    }

    @Test
    public void anEnemySeesUpTo60DegreesEitherSideOfItsHeadingAcrossTheFullTurn() throws Exception
    {
        pause( true );
        Method inSight = Unit.class.getDeclaredMethod( "isInSight", int.class, int.class );
        inSight.setAccessible( true );
        Unit guard = (Unit) LevelLoader.actors.lastElement();
        int heading = guard.heading;
        // Headings count 2880 to the turn. Facing 315 degrees, a player due east (0 degrees) is 45
        // degrees off and seen; one due west (180 degrees) is not.
        guard.heading = 2520;
        assertEquals( true, inSight.invoke( guard, guard.posX + 200, guard.posY ) );
        assertEquals( false, inSight.invoke( guard, guard.posX - 200, guard.posY ) );
        guard.heading = heading;
        pause( false );
    }

    static void useSwitch( int step )
    {
        int[] at = SWITCHES[step];
        PlayTest.stand( at[0], at[1], at[2] );
        PlayTest.hold( Phone.UP, 100 );
        assertEquals( 16, GameScreen2.nTarget.type );
        Phone.press( Phone.LEFT_SOFT );
    }

    @Test
    public void theKnifeSwitchesWantTheNotesOrderAndAWrongOneResetsThemAfterTheFourth()
    {
        // The order never starts with step 0, so the west switch first is wrong.
        useSwitch( 0 );
        assertEquals( RichText.strings[83], PlayTest.lastMessage() );
        assertEquals( 4, GameScreen2.nextStep );
        for( int step = 1; step < 4; step++ )
            useSwitch( step );
        Phone.waitFor( "the reset", () -> GameScreen2.nextStep == 0 && GameScreen2.triesLeft == 4 );
        assertEquals( 1, GameScreen2.buttonStates[0] );

        for( int i = 0; i < 4; i++ )
            useSwitch( GameScreen2.stepOrder[i] );
        assertEquals( RichText.strings[80], PlayTest.lastMessage() );
        assertEquals( 0, GameScreen2.buttonStates[0] );
    }
}
