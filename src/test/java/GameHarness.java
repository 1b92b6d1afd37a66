import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts BoxingMIDlet under MicroEmulator's headless host (what org.microemu.app.Headless does) in
 * this JVM, with the system class loader, so a test talks to the very BoxingCanvas the MIDlet made
 * (default device: a 176 x 220 full screen). Except in {@link #startLive(String)}, the game's own loop
 * timer is stopped and {@link #frame(long)} runs the loop's body instead, so a test decides each
 * frame's length. The in-memory RecordStore is kept by {@link #restart()}.
 */
public final class GameHarness {

    /**
     * A relative path: tests must run from the project folder, as the check in startLive says.
     */
    public static final String JAD = "src/main/jad/Boxing.jad";
    /** URLs the MIDlet handed to platformRequest. */
    public static final List<String> platformRequests = new ArrayList<String>();
    /**
     * Static so it outlives a launch: restart passes it to the next MIDlet; startLive clears it so
     * a first run gets a new empty store.
     */
    private static RecordStoreManager keptRms;
    private static String jadFile;
    /**
     * The timer already cancelled, so stopLoop on every frame neither cancels again nor sleeps
     * again.
     */
    private Timer stoppedTimer;

    public final BoxingMIDlet midlet;
    public final BoxingCanvas canvas;
    /** What the last frame painted. */
    public final Image screen;
    public final int FIRE, UP, DOWN, LEFT, RIGHT;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    /**
     * Reads the MIDlet and canvas that launch has just made. Key codes depend on the device, so
     * they are asked of the canvas.
     */
    private GameHarness() throws Exception {
        midlet = (BoxingMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = BoxingCanvas.getInstance();
        // Off-screen image the size of the canvas; every frame paints into it.
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        FIRE = canvas.getKeyCode(Canvas.FIRE);
        UP = canvas.getKeyCode(Canvas.UP);
        DOWN = canvas.getKeyCode(Canvas.DOWN);
        LEFT = canvas.getKeyCode(Canvas.LEFT);
        RIGHT = canvas.getKeyCode(Canvas.RIGHT);
    }

    /** A first run: empty RecordStore, the JAD in src/main/jad. */
    public static GameHarness start() throws Exception {
        return start(JAD);
    }

    /** A first run with the attributes of another JAD file. */
    public static GameHarness start(String jad) throws Exception {
        GameHarness h = startLive(jad);
        h.stopLoop();
        return h;
    }

    /** A first run that keeps BoxingMIDlet's own loop timer until the first frame() stops it. */
    public static GameHarness startLive(String jad) throws Exception {
        if (!new File(jad).exists()) {
            throw new FileNotFoundException(jad + " (run from the project folder)");
        }
        // a MIDlet still running from an earlier test would hand its RecordStore to the new one
        if (MIDletBridge.getCurrentMIDlet() instanceof BoxingMIDlet) {
            ((BoxingMIDlet) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        }
        keptRms = null;
        jadFile = jad;
        return launch();
    }

    /** Ends this MIDlet (if still running) and starts a new one on the same RecordStore. */
    public GameHarness restart() throws Exception {
        // Skipped when the MIDlet ended itself (quit, More games), so destroyApp is never called
        // twice.
        if (!destroyed()) {
            midlet.destroyApp(true);
        }
        GameHarness h = launch();
        h.stopLoop();
        return h;
    }

    private static GameHarness launch() throws Exception {
        // A headless context: no window, J2SE fonts and input, resources taken from the running
        // MIDlet's class.
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Recorded for the tests. Returning false tells the MIDlet it need not exit for the
            // request to be served.
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        // An in-memory record store, and the system class loader so the test and the MIDlet share
        // the same game classes.
        List<String> args = new ArrayList<String>(Arrays.asList(
                "--rms", "memory", "--usesystemclassloader", "--propertiesjad", jadFile, "BoxingMIDlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The first launch adopts the emulator's store; every later one is handed that same store,
        // which is what keeps saves across restarts.
        if (keptRms != null) {
            emulator.setRecordStoreManager(keptRms);
        } else {
            keptRms = emulator.getRecordStoreManager();
        }
        // runs BoxingMIDlet.startApp on this thread
        emulator.initMIDlet(true);
        return new GameHarness();
    }

    /** Cancels the game's own loop timer, and any new one that showNotify's startGameLoop made. */
    public void stopLoop() throws Exception {
        Timer timer = (Timer) field("gameTimer");
        if (timer != null && timer != stoppedTimer) {
            timer.cancel();
            stoppedTimer = timer;
            // Cancelling does not stop a tick already under way; the short sleep gives it time to
            // end before frame() drives the loop.
            Thread.sleep(20);
        }
    }

    /** One pass of the game loop's body (startGameLoop), then the paint its repaint asks for. */
    public void frame(long ms) {
        try {
            // Called on every frame because showNotify can start a fresh timer at any time.
            stopLoop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // As in the loop: once the canvas stops running, the MIDlet is ended and no frame is run.
        if (!BoxingCanvas.isRunning(canvas)) {
            BoxingCanvas.getMidlet(canvas).destroyApp(true);
            return;
        }
        // While hidden, nothing updates or paints, so game time does not advance.
        if (!BoxingCanvas.isHidden(canvas)) {
            BoxingCanvas.setPaintPending(canvas, true);
            canvas.updateFrame(ms);
            Graphics g = screen.getGraphics();
            canvas.paint(g);
        }
    }

    /** Waits until the current scene's loading thread (GameThread.init) has returned. */
    public void settle() throws InterruptedException {
        GameThread scene = canvas.currentScene;
        if (scene != null && scene.thread != null) {
            // Waits at most 20 s, then goes on even if loading has not finished.
            scene.thread.join(20000);
        }
    }

    /** settle() and frame(ms), repeated until the condition holds; false after maxFrames. */
    public boolean runUntil(Condition c, int maxFrames, long ms) throws Exception {
        // The condition is checked before each frame, so a condition already true runs no frame;
        // after maxFrames it is checked once more.
        for (int i = 0; i < maxFrames; i++) {
            if (c.holds()) {
                return true;
            }
            settle();
            frame(ms);
        }
        return c.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** A key pressed for one 50 ms frame, then released for one. */
    public void tap(int keyCode) {
        // A tap adds 100 ms of game time: 50 ms held, 50 ms released.
        canvas.keyPressed(keyCode);
        frame(50);
        canvas.keyReleased(keyCode);
        frame(50);
    }

    /** The MIDlet has ended (notifyDestroyed handed the emulator to its launcher). */
    public boolean destroyed() {
        // An identity check: any other current MIDlet, or none, means this one has ended.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    public int sceneId() throws Exception {
        return ((Integer) field("sceneId")).intValue();
    }

    public int stage() {
        // -1 while no scene is set.
        return canvas.currentScene == null ? -1 : canvas.currentScene.stage;
    }

    /** A field of the canvas, private ones too. */
    public Object field(String name) throws Exception {
        Field f = BoxingCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }
}
