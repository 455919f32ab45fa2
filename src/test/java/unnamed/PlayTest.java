package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class PlayTest
{
    static final int RUN = '0';
    static final int ASIDE_LEFT = '1';
    static final int ASIDE_RIGHT = '3';
    static final int MAP = '7';
    static final int NEXT_WEAPON = '9';

    /** Starts a reached level from the level list and closes its opening texts. */
    static void play( int level )
    {
        Phone.start();
        GameScreen2.progress[0][0] = (byte) level;
        Phone.press( Phone.FIRE, Phone.FIRE );
        Phone.waitFor( "level " + level + "'s texts", () -> LevelLoader.levelIndex == level && GameScreen.current == GameScreen.introScreen );
        closeTexts();
    }

    static void closeTexts()
    {
        while( GameScreen.introScreen.slideState != -1 )
            Phone.press( Phone.LEFT_SOFT );
        Phone.waitFor( "play", () -> GameScreen.current == GameScreen.playScreen );
    }

    static void hold( int key, long millis )
    {
        GameScreen2.instance.keyPressed( key );
        Phone.sleep( millis );
        GameScreen2.instance.keyReleased( key );
        Phone.sleep( 120 );
    }

    /**
     * Puts the player at (x, y) facing heading, leaving behind what he aimed at as a walk would.
     * What he then looks at becomes the target; a usable object nearby needs a step.
     */
    static void stand( int x, int y, int heading )
    {
        RaycastRenderer.player.posX = x;
        RaycastRenderer.player.posY = y;
        RaycastRenderer.player.heading = heading;
        GameScreen2.nTarget = null;
        Phone.sleep( 250 );
    }

    static Unit unit( int type, int x )
    {
        for( int i = 0; i < LevelLoader.entities.size(); i++ )
        {
            Unit unit = (Unit) LevelLoader.entities.elementAt( i );
            if( unit.type == type && unit.posX == x )
                return unit;
        }
        return null;
    }

    static String lastMessage()
    {
        return (String) ( (Object[]) GameScreen2.messageLines.lastElement() )[0];
    }

    static int pixel( int x, int y ) throws Exception
    {
        Field buffer = GameCanvas.class.getDeclaredField( "offscreenBuffer" );
        buffer.setAccessible( true );
        int[] argb = new int[1];
        ( (Image) buffer.get( GameScreen2.instance ) ).getRGB( argb, 0, 1, x, y, 1, 1 );
        return argb[0] & 0xffffff;
    }

    @Test
    public void level2IsPlayedWithTheKeys() throws Exception
    {
        play( 2 );
        Unit player = RaycastRenderer.player;
        // The 3D view down the long hall is drawn whole, the floor at both lower corners.
        assertNotEquals( 0, pixel( 10, 80 ) );
        assertEquals( pixel( 10, 80 ), pixel( 118, 80 ) );

        // Level 2 starts at (3904, 1216) facing west: 2 forward, 8 back, 6 and 4 turn, 1 and 3 aside.
        assertEquals( 3904, player.posX );
        hold( Phone.UP, 300 );
        assertTrue( player.posX < 3904 );
        assertEquals( 1216, player.posY );
        int x = player.posX;
        hold( Phone.DOWN, 300 );
        assertTrue( player.posX > x );
        hold( Phone.RIGHT, 150 );
        assertTrue( player.heading > 180 );
        hold( Phone.LEFT, 150 );
        assertEquals( 180, player.heading );
        hold( ASIDE_LEFT, 300 );
        assertTrue( player.posY > 1216 );
        int y = player.posY;
        hold( ASIDE_RIGHT, 300 );
        assertTrue( player.posY < y );

        // run mode on and off; the first switch also shows its tip
        Phone.press( RUN );
        assertTrue( GameScreen2.sprintMode );
        Phone.press( Phone.RIGHT_SOFT );
        Phone.press( RUN );
        assertFalse( GameScreen2.sprintMode );

        // Pickups are used by looking at them within 96 units: the pistol (weapon 2), its ammo,
        // and a first-aid kit that is refused at full health.
        Unit pistol = unit( 6, 3264 );
        stand( 3340, 192, 180 );
        assertSame( pistol, GameScreen2.nTarget );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( RichText.strings[99] + GameScreen2.itemNames[2], lastMessage() );
        assertEquals( 1, GameScreen2.weaponUnlocked[2] );
        assertFalse( LevelLoader.entities.contains( pistol ) );
        Phone.press( Phone.RIGHT_SOFT ); // the weapon tip
        Phone.waitFor( "the pistol in hand", () -> GameScreen2.currentWeapon == 2 && GameScreen2.fireState == 0 );
        stand( 3700, 192, 0 );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( 1, GameScreen2.spareClips[2] );
        Unit firstAid = unit( 2, 3776 );
        stand( 3776, 620, 90 );
        assertSame( firstAid, GameScreen2.nTarget );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( RichText.strings[98], lastMessage() );
        assertTrue( LevelLoader.entities.contains( firstAid ) );
        GameScreen2.playerHealth = 50;
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( 75, GameScreen2.playerHealth );
        assertFalse( LevelLoader.entities.contains( firstAid ) );

        // 9 changes the weapon to the next one that has ammo
        GameScreen2.weaponUnlocked[3] = 1;
        Phone.press( NEXT_WEAPON );
        Phone.waitFor( "weapon 3", () -> GameScreen2.currentWeapon == 3 && GameScreen2.fireState == 0 );
        Phone.press( NEXT_WEAPON );
        Phone.waitFor( "weapon 2", () -> GameScreen2.currentWeapon == 2 && GameScreen2.fireState == 0 );

        // The guards in the hall see the player in front of them, come and shoot.
        Unit guard = (Unit) LevelLoader.actors.elementAt( 3 );
        stand( 1700, 1216, 0 );
        Phone.waitFor( "a hit", () -> GameScreen2.playerHealth < 75 );
        assertNotEquals( 1984, guard.posX );

        // Aimed at a guard within the pistol's range the crosshair turns white; two shots kill it.
        GameScreen2.cheatFlags[4] = 1;
        stand( guard.posX + 160, guard.posY, 180 );
        Phone.waitFor( "the aim", () -> GameScreen2.targetLocked );
        Phone.sleep( 100 );
        assertEquals( 0xffffff, pixel( 64, 44 ) );
        for( int shot = 0; shot < 2; shot++ )
        {
            Phone.press( Phone.FIRE );
            Phone.waitFor( "the shot", () -> GameScreen2.fireState == 0 );
        }
        assertEquals( 2, guard.state );
        assertEquals( 1, GameScreen2.enemiesKilled );
        assertEquals( 4, GameScreen2.clipAmmo[2] );
        stand( player.posX, player.posY, 90 );
        assertFalse( GameScreen2.targetLocked );
        assertEquals( 0xb0b0b0, pixel( 64, 44 ) );

        // The door wants the detonators first; with them, it is blown up and the camera watches.
        stand( 1600, 1500, 90 );
        hold( Phone.UP, 100 );
        assertSame( unit( 41, 1600 ), GameScreen2.nTarget );
        Phone.press( Phone.LEFT_SOFT );
        Phone.waitFor( "text 4", () -> GameScreen.current == GameScreen.introScreen );
        assertEquals( GameScreen.levelData[2][6], GameScreen.levelFirst );
        closeTexts();
        stand( 3136, 660, 270 );
        hold( Phone.UP, 100 );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( 0, GameScreen2.buttonStates[1] );
        Phone.waitFor( "text 9", () -> GameScreen.current == GameScreen.introScreen );
        closeTexts();
        stand( 1600, 1500, 90 );
        hold( Phone.UP, 100 );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( 1, GameScreen2.buttonStates[2] );
        Phone.waitFor( "the camera", () -> !RaycastRenderer.followPlayer );
        Phone.waitFor( "the camera back", () -> RaycastRenderer.followPlayer );

        // 7 shows and hides the minimap once it is unlocked; the right soft key first hides it,
        // then opens the game menu.
        GameScreen2.minimapUnlocked = true;
        Phone.press( MAP );
        assertTrue( GameScreen2.minimapVisible );
        Phone.press( MAP );
        assertFalse( GameScreen2.minimapVisible );
        Phone.press( MAP, Phone.RIGHT_SOFT );
        assertFalse( GameScreen2.minimapVisible );
        assertSame( GameScreen.playScreen, GameScreen.current );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.gameMenuScreen, GameScreen.current );
    }
}
