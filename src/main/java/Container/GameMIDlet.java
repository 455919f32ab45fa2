/*
 * Runs the MIDlet lifecycle: the first startApp fills a config table and passes it with this
 * MIDlet to VservManager.showAtStart, and later startApp calls go to the empty startMainApp.
 * constructorMainApp shows a GameScreen2 canvas, clears its static flags and runs it on
 * mainThread, which destroyApp stops through those flags.
 */
package Container;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen2;

public class GameMIDlet extends MIDlet {

    public static MIDlet instance;
    static Hashtable configHashTable;
    static boolean isStartInstanceRunning = false;
    public Thread mainThread;

    public GameMIDlet() {
    }

    public void startMainApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen2.exitRequested = true;
        GameScreen2.adsDisabled = true;
        // Blocks until the canvas thread finishes; if constructorMainApp never ran, mainThread is
        // null and the empty catch swallows the exception.
        try {
            this.mainThread.join();
        } catch (Exception e) {
        }

    }

    public void constructorMainApp()
    {
        instance = this;
        Display display;
        GameScreen2 canvas;
        display = Display.getDisplay(this);
        canvas = new GameScreen2();
        display.setCurrent(canvas);

        // Flags are cleared before the thread starts, so its loop never sees values left from an
        // earlier run.
        GameScreen2.adsDisabled=false;
        GameScreen2.exitRequested=false;
        GameScreen2.inMenu =false;
        mainThread = new Thread(canvas);


        mainThread.start();

    }


    protected void startApp() {
        // Static, so it stays true across pause and resume, and only the first call builds the
        // config.
        if (isStartInstanceRunning) {
            this.startMainApp();
        } else {

            isStartInstanceRunning = true;
            configHashTable = new Hashtable();
            configHashTable.put("showAt", "both");
            configHashTable.put("appId_start", "APP_ID_PLACEHOLDER");
            configHashTable.put("categoryId", "18");
            configHashTable.put("viewMandatory_start", "true");
            new VservManager(this, configHashTable).showAtStart();
        }
    }
}
