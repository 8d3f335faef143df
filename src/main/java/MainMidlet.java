/*
 * Acts as the MIDlet entry point: it builds the GameCanvas and the Display when constructed, shows
 * the canvas on start and forwards pause to hideNotify, while exitApp reports destruction and then
 * requests garbage collection.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

    public GameCanvas canvas = new GameCanvas(this);
    public Display display = Display.getDisplay(this);

    public final void startApp() throws MIDletStateChangeException {
        display.setCurrent(this.canvas);
    }

    public final void destroyApp(boolean flag) throws MIDletStateChangeException {
    }

    public final void pauseApp() {
        this.canvas.hideNotify();
    }

    public final void exitApp() {
        this.notifyDestroyed();
        System.gc();
    }
}
