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
        Emulator.press(ButtonName.SOFT2);
        Emulator.waitFor("menu", 5000, () -> Emulator.current() instanceof List);
        List menu = (List) Emulator.current();
        assertEquals(5, menu.size());
        assertEquals("Quit", menu.getString(4));
        assertNotNull(menu.getImage(4));

        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("Start", "Menu");
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("OK", "Title");
    }
}
