package Container;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.o;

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
        o.b_4 = true;
        o.c_2 = true;
        try {
            // If constructorMainApp never ran, mainThread is null and join throws; the empty catch
            // swallows that.
            this.mainThread.join();
        } catch (Exception e) {
        }

    }

    public void constructorMainApp()
    {
        instance = this;
        Display display;
        o canvas;
        display = Display.getDisplay(this);
        canvas = new o();
        display.setCurrent(canvas);

        // These flags are reset before the thread starts, so its run method sees the new values.
        o.c_2=false;
        o.b_4=false;
        o.a_7 =false;
        mainThread = new Thread(canvas);


        mainThread.start();

    }


    protected void startApp() {
        // Only the first startApp call builds the config and shows the start screen; later calls,
        // such as resuming after pauseApp, go to startMainApp, which does nothing.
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
