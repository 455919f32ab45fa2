package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts Container.GameMIDlet in MicroEmulator's headless host, as the program runs on a phone,
 * and presses its keys. Each test class gets a JVM of its own (the game keeps its state in
 * statics), so a class starts the game once.
 */
final class Phone
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';

    interface Condition
    {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the main menu. */
    static GameScreen2 start()
    {
        Headless.main( new String[] { "--propertiesjad", "src/main/jad/game.jad", "--appclassloader", "system", "Container.GameMIDlet" } );
        waitFor( "the main menu", () -> GameScreen.current == GameScreen.mainMenuScreen && GameScreen.fadeStage == 0 );
        return GameScreen2.instance;
    }

    /** A press and a release, each seen by a tick of the game loop. */
    static void press( int keyCode )
    {
        GameScreen2.instance.keyPressed( keyCode );
        sleep( 120 );
        GameScreen2.instance.keyReleased( keyCode );
        sleep( 120 );
    }

    static void press( int... keyCodes )
    {
        for( int keyCode : keyCodes )
            press( keyCode );
    }

    static void waitFor( String what, Condition condition )
    {
        long end = System.currentTimeMillis() + 30000;
        while( !condition.holds() )
        {
            assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
            sleep( 20 );
        }
    }

    static void sleep( long millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch( InterruptedException e )
        {
            throw new RuntimeException( e );
        }
    }

    /** The glyph codes of a screen's wrapped lines, a line to a row. */
    static String text( RichText[] lines )
    {
        StringBuilder b = new StringBuilder();
        for( RichText line : lines )
        {
            for( int i = line.start; i < line.length; i++ )
                b.append( line.codes[i] ).append( ' ' );
            b.append( '\n' );
        }
        return b.toString();
    }

    /** s as GameScreen.showText wraps it for a screen of the given width. */
    static String text( String s, int width )
    {
        return text( GameScreen.textRenderer.paginate( new RichText( s ), width - 5 - 10 ) );
    }

    /** Reads an RMS store (0 options, 1 progress) back as the start does. */
    static void loadStore( int storeIndex ) throws Exception
    {
        java.lang.reflect.Method load = GameScreen2.class.getDeclaredMethod( "loadRecordStore", int.class );
        load.setAccessible( true );
        load.invoke( GameScreen2.instance, storeIndex );
    }
}
