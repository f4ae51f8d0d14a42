package game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.BaseMidlet;
import unnamed.GameCanvas;
import unnamed.SoftkeyCanvas;

/**
 * Starts GameMidlet in MicroEmulator's headless host, as the jar is started, and presses the
 * phone's buttons. Each test class runs in a JVM of its own, since the MIDlet is started once.
 */
public class Emulator {
    /** What the game printed since start(), the sound stand-in's lines among it. */
    public static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static GameMidlet midlet;
    public static GameCanvas canvas;

    /** Starts the MIDlet with the jar's attributes and waits for the title. */
    public static void start() throws Exception {
        PrintStream console = System.out;
        // Only println(String) is echoed to the console; every print also lands in out, where
        // tests read it. Autoflush is on.
        System.setOut(new PrintStream(out, true) {
            public void println(String line) {
                super.println(line);
                console.println(line);
            }
        });
        // The built manifest supplies the MIDlet's attributes, so the classes must be built first.
        String attributes = "target/classes/META-INF/MANIFEST.MF";
        // The system class loader lets the test see the same BaseMidlet instance, which the cast
        // below needs.
        Headless.main(new String[] {"--appclassloader", "system", "game.GameMidlet", "--propertiesjad",
                attributes});
        midlet = (GameMidlet) BaseMidlet.getInstance();
        canvas = GameMidlet.getScreen(midlet);
        waitForSoftKeys("Start", "Menu");
        // the title clears the keys after its labels are set, just after this line
        waitFor("the title's key loop", 5000, () -> out.toString().contains("*****"));
        // Gives the title time to clear its keys, so the first press is not lost.
        Thread.sleep(200);
    }

    /** Presses Start on the title and OK on the stage intro, and waits for the game. */
    public static void playStage() throws Exception {
        press(ButtonName.SOFT1);
        waitForSoftKeys("OK", "Title");
        press(ButtonName.SOFT1);
        waitForSoftKeys("Pause", null);
    }

    /**
     * Walks the stage's way to its door: right along the top platform to the wall, taking two
     * pieces of one kind, down the ladder, and left past the third piece into the door.
     */
    public static void walkToDoor() throws Exception {
        press(ButtonName.RIGHT, 3000);
        press(ButtonName.DOWN, 1500);
        press(ButtonName.LEFT, 2500);
    }

    /** Presses Menu on the title and waits for the menu. */
    public static List openMenu() throws Exception {
        press(ButtonName.SOFT2);
        waitFor("menu", 5000, () -> current() instanceof List);
        return (List) current();
    }

    /** The colour of a pixel of the canvas's back buffer. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        SoftkeyCanvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a button of the phone and releases it after the given time. */
    public static void press(ButtonName button, long holdMs) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // The button is sent with no character.
        input.buttonPressed(J2SEDeviceButtonsHelper.getButton(button), '\0');
        Thread.sleep(holdMs);
        input.buttonReleased(J2SEDeviceButtonsHelper.getButton(button), '\0');
        // Lets the game see the release before the next press arrives.
        Thread.sleep(150);
    }

    public static void press(ButtonName button) throws InterruptedException {
        press(button, 100);
    }

    /** Waits until the condition holds, failing after the given time. */
    public static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            // The condition is checked before the deadline, so a condition that already holds
            // passes even with a zero timeout.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the canvas is shown with these soft key labels (null for none). */
    public static void waitForSoftKeys(String left, String right) throws Exception {
        // This matches only when the canvas is current and both labels fit.
        waitFor("soft keys " + left + " / " + right, 20000, () -> current() == canvas
                && label(canvas.leftCommand, left) && label(canvas.rightCommand, right));
    }

    private static boolean label(javax.microedition.lcdui.Command command, String label) {
        // A missing command matches only a null label.
        return command == null ? label == null : command.getLabel().equals(label);
    }

    /**
     * Lets the wait conditions throw checked exceptions.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }
}
