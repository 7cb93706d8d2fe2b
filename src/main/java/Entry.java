/*
 * Starts the program by creating one SoundCanvas, passing it this MIDlet and its Display, and
 * showing it as the current screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Simple MIDlet wrapper that sets up the sound canvas.
 */
public class Entry extends MIDlet {
    public static MIDlet midlet;
    public static Display display;
    private SoundCanvas canvas;

    public void startApp() {
        // The platform calls startApp again on resume, so a canvas that already exists is kept.
        if (canvas != null) {
            return;
        }

        midlet = this;
        display = Display.getDisplay(this);
        canvas = new SoundCanvas();
        canvas.setMidlet(midlet);
        canvas.setDisplay(display);
        display.setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }
}
