// Plain stand-in for the ad SDK (an ad service, not rebuilt here): it shows no ad.
package Container;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager
{
    private final MIDlet midlet;

    public VservManager( MIDlet midlet, Hashtable config )
    {
        this.midlet = midlet;
    }

    /** No start ad: hands straight over to the game. */
    public void showAtStart()
    {
        ( (GameMIDlet) midlet ).constructorMainApp();
    }

    /** No end ad: ends the MIDlet. */
    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
