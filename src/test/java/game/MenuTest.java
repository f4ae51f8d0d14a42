/*
 * Opens the menu and checks its five items, with an icon on the last one. It then checks that
 * SOFT1 goes back to the title, where Start leads on to the stage intro.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class MenuTest {

    @Test
    public void menuListsFiveItemsAndTitleGoesBack() throws Exception {
        Emulator.start();
        List menu = Emulator.openMenu();
        // Quit is the last of the five items, at index 4.
        assertEquals(5, menu.size());
        assertEquals("Quit", menu.getString(4));
        assertNotNull(menu.getImage(4));

        // SOFT1 on the menu returns to the title with Start and Menu keys.
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("Start", "Menu");
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("OK", "Title");
    }
}
