package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LockPuzzleTest
{
    /**
     * The lock's rule read backwards: a placed cell ends at 1 plus, mod 4, the number of its
     * neighbours placed after it. Returns the target's cells in an order that builds it (later:
     * the cells already put at the end).
     */
    static List<int[]> order( byte[][] target, List<int[]> later )
    {
        if( later.size() == filled( target ) )
            return later;
        for( int x = 0; x < 5; x++ )
            for( int y = 0; y < 5; y++ )
            {
                int after = 0;
                boolean taken = false;
                for( int[] c : later )
                {
                    taken |= c[0] == x && c[1] == y;
                    after += Math.abs( c[0] - x ) + Math.abs( c[1] - y ) == 1 ? 1 : 0;
                }
                if( target[x][y] == 0 || taken || after % 4 != target[x][y] - 1 )
                    continue;
                List<int[]> next = new ArrayList<int[]>( later );
                next.add( 0, new int[] { x, y } );
                if( ( next = order( target, next ) ) != null )
                    return next;
            }
        return null;
    }

    static int filled( byte[][] grid )
    {
        int n = 0;
        for( byte[] column : grid )
            for( byte cell : column )
                n += cell != 0 ? 1 : 0;
        return n;
    }

    /** Moves the cursor with the arrow digits and places a cell with fire. */
    static void place( int x, int y )
    {
        while( GameScreen.cursorX != x )
            Phone.press( GameScreen.cursorX < x ? Phone.RIGHT : Phone.LEFT );
        while( GameScreen.cursorY != y )
            Phone.press( GameScreen.cursorY < y ? Phone.DOWN : Phone.UP );
        Phone.press( Phone.FIRE );
    }

    static void useLock( Unit lock )
    {
        GameScreen2.nTarget = lock;
        Phone.press( Phone.LEFT_SOFT );
        assertSame( GameScreen.puzzleScreen, GameScreen.current );
    }

    static String dialog()
    {
        return Phone.text( GameScreen.dialogScreen.lines );
    }

    @Test
    public void aLockOutOfMovesAsksForOneMoreTryAndASolvedOneOpensItsSwitch()
    {
        PlayTest.play( 2 );
        // Levels 2 to 7 hold no lock: one bound to level 2's switch 1 (which starts at 1).
        Unit lock = new Unit( RaycastRenderer.player.posX, RaycastRenderer.player.posY, 37, null, "break open" );
        lock.variant = 1;
        useLock( lock );

        // A cell off the target can never be undone: out of moves, "Break failed"; "Yes" clears.
        int moves = GameScreen.puzzleCells;
        for( int i = 0, placed = 0; placed < moves; i++ )
            if( GameScreen.targetGrid[i % 5][i / 5] == 0 )
            {
                place( i % 5, i / 5 );
                placed++;
            }
        assertEquals( Phone.text( RichText.strings[49], 110 ), dialog() );
        Phone.press( Phone.LEFT_SOFT );
        assertSame( GameScreen.puzzleScreen, GameScreen.current );
        assertEquals( moves, GameScreen.cellsLeft );
        assertEquals( 0, filled( GameScreen.playerGrid ) );

        // "clear" and "close" ask first.
        place( 2, 2 );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( Phone.text( RichText.strings[66], 110 ), dialog() );
        Phone.press( Phone.LEFT_SOFT );
        assertEquals( 0, filled( GameScreen.playerGrid ) );
        Phone.press( Phone.RIGHT_SOFT );
        assertEquals( Phone.text( RichText.strings[66], 110 ), dialog() );
        Phone.press( Phone.LEFT_SOFT );
        assertSame( GameScreen.playScreen, GameScreen.current );
        assertEquals( 1, GameScreen2.buttonStates[1] );

        // Placed in an order the rule gives, the cells rebuild the target: the lock is broken.
        useLock( lock );
        for( int[] c : order( GameScreen.targetGrid, new ArrayList<int[]>() ) )
            place( c[0], c[1] );
        assertEquals( 1, GameScreen.solvedState );
        Phone.press( Phone.LEFT_SOFT );
        assertSame( GameScreen.playScreen, GameScreen.current );
        assertEquals( 0, GameScreen2.buttonStates[1] );
        Object[] message = (Object[]) GameScreen2.messageLines.lastElement();
        assertEquals( RichText.strings[65], message[0] );
    }
}
