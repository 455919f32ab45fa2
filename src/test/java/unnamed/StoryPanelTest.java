package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryPanelTest
{
    static final int UP_ARROW = -1;
    static final int DOWN_ARROW = -2;
    static final int FIRE_ACTION = -5;

    @Test
    public void levelTextsSlideInScrollPageOnAndClose()
    {
        Phone.start();
        GameScreen2.progress[0][0] = 5; // the level list opens on the last unlocked level
        Phone.press( Phone.FIRE, Phone.FIRE );
        Phone.waitFor( "level 5's texts", () -> GameScreen.current == GameScreen.introScreen && LevelLoader.levelIndex == 5 );
        GameScreen panel = GameScreen.introScreen;
        assertTrue( panel.slideOffset < 0 );
        Phone.waitFor( "the slide-in", () -> panel.slideOffset == 0 );

        // Level 5 opens with texts 0 to 2 from /texts/texts5.bin; the left soft key or the FIRE
        // game action pages on, and past the last text the panel slides out.
        for( int i = 0; i <= 2; i++ )
        {
            assertEquals( i, GameScreen.levelFirst );
            assertEquals( Phone.text( GameScreen.textRenderer.paginate( GameScreen.introTexts[i], 128 - 15 ) ), Phone.text( panel.lines ) );
            Phone.press( i == 1 ? FIRE_ACTION : Phone.LEFT_SOFT );
        }
        assertEquals( -1, panel.slideState );
        Phone.waitFor( "the slide-out", () -> GameScreen.current == GameScreen.playScreen );

        // A text longer than the panel's 5 lines scrolls with the arrows, within its ends.
        panel.showText( "1\n2\n3\n4\n5\n6\n7\n8", 128, 62 );
        assertSame( panel, GameScreen.current );
        Phone.press( DOWN_ARROW, DOWN_ARROW, DOWN_ARROW, DOWN_ARROW );
        assertEquals( 3, panel.scrollLine );
        Phone.press( UP_ARROW );
        assertEquals( 2, panel.scrollLine );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( 7, panel.scrollLine );
        assertEquals( 1, panel.slideState );
        Phone.press( Phone.LEFT_SOFT );
        Phone.waitFor( "the slide-out", () -> GameScreen.current == GameScreen.playScreen );
    }
}
