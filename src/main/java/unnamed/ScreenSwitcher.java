package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Switches the screen shown on the display of the running midlet.
 */
public class ScreenSwitcher {

    /**
     * Makes the given canvas or screen the current one.
     *
     * @param screen The canvas or screen to show.
     */
    public static void show(Displayable screen) {
        // Needs BaseMidlet's instance, so call this only once the midlet has started.
        Display.getDisplay(BaseMidlet.getInstance()).setCurrent(screen);
    }
}
