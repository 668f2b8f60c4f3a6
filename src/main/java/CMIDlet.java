import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas, whose render loop ends the MIDlet when it stops.
 */
public final class CMIDlet extends MIDlet {
    /**
     * Set by the constructor so other classes can reach the running MIDlet.
     */
    public static CMIDlet instance = null;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(Screen.getInstance());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the canvas's render loop when the MIDlet is destroyed.
        Screen.stopRunning();
    }
}
