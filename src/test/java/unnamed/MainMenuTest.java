package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import Container.GameMIDlet;

public class MainMenuTest
{
    @Test
    public void theItemsOpenTheirScreensAndExitEndsTheMidlet() throws Exception
    {
        Phone.start();
        Phone.press( Phone.RIGHT, Phone.RIGHT, Phone.FIRE );
        assertSame( GameScreen.infoScreen, GameScreen.current );
        assertEquals( Phone.text( RichText.strings[0], 128 ), Phone.text( GameScreen.infoScreen.lines ) );
        Phone.press( Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE );
        assertEquals( Phone.text( RichText.strings[54] + GameScreen2.appVersion + RichText.strings[55], 128 ),
                Phone.text( GameScreen.infoScreen.lines ) );
        Phone.press( Phone.RIGHT_SOFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE );
        assertSame( GameScreen.levelListScreen, GameScreen.current );
        Phone.press( Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE );
        assertSame( GameScreen.settingsScreen, GameScreen.current );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.mainMenuScreen, GameScreen.current );

        // Back is Exit: "No" on "Leave the game?" keeps the game running.
        Thread gameThread = ( (GameMIDlet) GameMIDlet.instance ).mainThread;
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.dialogScreen, GameScreen.current );
        Phone.press( Phone.RIGHT_SOFT );
        assertSame( GameScreen.mainMenuScreen, GameScreen.current );
        assertTrue( gameThread.isAlive() );

        // "Yes" ends the game loop, then the ad stand-in's end screen calls notifyDestroyed. The
        // headless host is not started with --quit, so it does not call System.exit: it marks the
        // MIDlet destroyed and starts its launcher, and the test JVM goes on.
        Phone.press( Phone.RIGHT_SOFT, Phone.LEFT_SOFT );
        gameThread.join( 10000 );
        assertFalse( gameThread.isAlive() );
        assertTrue( GameScreen2.isEndInstanceRunning );
        Field destroyed = MIDlet.class.getDeclaredField( "destroyed" );
        destroyed.setAccessible( true );
        assertTrue( destroyed.getBoolean( GameMIDlet.instance ) );
    }
}
