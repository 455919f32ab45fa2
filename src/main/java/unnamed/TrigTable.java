package unnamed;

import java.io.DataInputStream;
import java.util.Random;

final public class TrigTable
{

    // all angles are stored in 1/8 degree units

    static final int UNIT = 8;
    /**
     * A full turn is 360 * 8 = 2880 units, so HALF is 1440 and QUART is 720.
     */
    static final int DIV = 360 * UNIT;
    static final int HALF = DIV / 2;
    static final int QUART = DIV / 4;
    public static int[] sinTable;
    public static Random random = new Random( System.currentTimeMillis() );

    public TrigTable()
    {
        // Only the first quadrant is stored: 0 to 90 degrees inclusive, 721 entries. tableSin
        // mirrors it to cover the other quadrants.
        sinTable = new int[QUART + 1];
        try
        {
            DataInputStream dis;
            dis = new DataInputStream( this.getClass()
                    .getResourceAsStream( "/sin.tbl" ) );

            // Values are read as unsigned 16-bit. If the resource can't be read, the entries not
            // yet read stay 0.
            for( int c = 0; c < QUART + 1; c++ )
                sinTable[c] = dis.readShort() & 0xFFFF;
            dis.close();

        }
        catch( Exception e )
        {

        }
    }

    /**
     * Takes whole degrees; shifting left by 3 turns them into eighths. The table value is then
     * divided by 32.
     */
    public static int sin( int degrees )
    {
        return tableSin( degrees << 3 ) >> 5;
    }

    public static int cos( int degrees )
    {
        return tableCos( degrees << 3 ) >> 5;
    }

    public static final int tableSin( int n )
    {
        int start = n;
        int index;

        while( start < 0 )
            start += DIV;
        // Example: 1000 (125 degrees) falls in the second quadrant and reads entry 440 (55
        // degrees). -720 becomes 2160 and gives -sinTable[720].
        if( ( index = start % DIV ) <= QUART )
        {
            return sinTable[index];
        }
        else if( index <= HALF )
        {
            return sinTable[HALF - index];
        }
        else if( index <= ( 3 * QUART ) )
        {
            return -sinTable[index - HALF];
        }
        else
        {
            return -sinTable[DIV - index];
        }
    }

    public static final int tableCos( int n )
    {
        return tableSin( n + ( QUART ) );
    }

    /**
     * Throws ArithmeticException whenever the cosine entry is 0.
     */
    public static final int tan( int i )
    { // sin/cos scaled by 2^15
        return ( ( tableSin( i ) ) << 15 ) / tableSin( i + ( QUART ) );
    }

    /**
     * Binary search over tan for 0 to QUART-1. The argument is therefore a tangent ratio scaled by
     * 2^15. The result is in eighth degrees and carries the input's sign.
     */
    public static final int atan( int ratio )
    {
        int sign = 1;
        if( ratio < 0 )
        {
            sign = -1;
            ratio = -ratio;
        }
        int lower = 0;
        int upper = QUART - 1;

        for( ;; )
        {
            int deg = ( lower + upper ) >> 1;
            int value = tan( deg );

            if( value < ratio )
            {// guess too small
                lower = deg;
            }
            else if( value > ratio )
            {// guess too big
                upper = deg;
            }
            else
            {// guess correct
                return deg * sign;
            }
            if( ( upper - lower ) <= 1 )
            {// no exact match, take the nearer bound
                if( ( ratio - tan( lower ) ) < ( tan( upper ) - ratio ) )
                {
                    return lower * sign;
                }
                else
                {
                    return upper * sign;
                }
            }
        }
    }

    public static final int atan2( int adjacent, int opposite ) // x and y
    // values
    {
        if( adjacent == 0 )
        {
            // With x = 0, a y of 0 also gives 2160 (270 degrees).
            return opposite > 0 ? DIV * 1 / 4 : DIV * 3 / 4;
        } // avoids divide by zero

        // quadrant from the signs of the components
        int quad = ( adjacent > 0 ? 0 : 1 ) | ( opposite > 0 ? 0 : 2 );

        // Bit 0 of quad means x is negative; bit 1 means y is not positive. y is shifted by 15, so
        // |y| must stay below 2^16 or the shift overflows.
        int angle = atan( ( ( ( opposite ) << 15 ) / adjacent ) );

        // Example: x = -1, y = 1 gives ratio -32768. atan returns about -360, and adding 1440
        // gives 1080, which is 135 degrees.
        switch( quad )
        {
        case 1:
        case 3:
            angle += HALF; // +180
            break;
        case 2:
            angle += DIV; // +360
            break;
        default:
            break;
        }
        angle %= DIV;
        return angle;
    }

    public static final int positiveMod( final int value, final int mod )
    {
        // Example: -3 with mod 8 gives 5. mod must be positive.
        final int remainder = value % mod;
        if( remainder >= 0 )
            return remainder;
        else
            return mod + remainder;
    }

    public static final int isqrt( final int l )
    {
        int answer = l;
        if( l <= 0 )
            return 0;

        // initial guess from the magnitude of the value
        int guess = ( ( l & 0xFFFF0000 ) != 0 ) ? ( ( ( l & 0xFF000000 ) != 0 ) ? ( 0x3FFF )
                : ( 0x3FF ) )
                : ( ( ( ( l & 0xFF00 ) != 0 ) ? ( 0x3F ) : ( ( l > 0x4 ) ? 0x7 : l ) ) );

        while( true )
        {
            // Newton step, rounded up
            int nextGuess = ( l / guess + guess );
            // Halving rounds up, so the guesses come down toward the root from above. The loop
            // stops once a guess no longer drops.
            guess = ( nextGuess >> 1 ) + ( nextGuess & 1 );

            if( answer <= guess )
                break;

            answer = guess;
        }

        // Steps down only when l = answer * (answer - 1). Worked values: 12 gives 3, 15 gives 4,
        // 16 gives 4.
        if( ( l / answer ) == ( answer - 1 ) && l % answer == 0 )
            --answer;

        return answer;
    }

    public static int randomInt( int i )
    {
        // The remainder keeps the sign of nextInt, so the result lies between -(i-1) and i-1. An i
        // of 0 throws ArithmeticException.
        return random.nextInt() % i;
    }

    public static int signum( int i )
    {
        return ( i == 0 ) ? 0 : ( ( i < 0 ) ? -1 : 1 );
    }
}
