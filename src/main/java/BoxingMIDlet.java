import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game once: creates the canvas, loads the game, shows it full-screen and runs the loop.
 */
public final class BoxingMIDlet extends MIDlet {
    private boolean started = false;

    public final void startApp() {
        // A startApp after pauseApp resumes the game that is already there.
        if (started) {
            return;
        }
        started = true;
        // getInstance returns the canvas made here, so this call comes first.
        BoxingCanvas.createInstance(this);
        BoxingCanvas canvas = BoxingCanvas.getInstance();
        canvas.initGame();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGameLoop();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Tells the platform that the MIDlet is done.
        notifyDestroyed();
    }
}
