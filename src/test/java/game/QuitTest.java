/*
 * Selects Quit in the menu and checks that the canvas reaches its exit state.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

import unnamed.GameCanvas;

public class QuitTest {

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.openMenu();
        // Four DOWN presses move the selection from index 0 to Quit at index 4.
        for (int i = 0; i < 4; i++) {
            Emulator.press(ButtonName.DOWN);
        }
        assertEquals(4, ((List) Emulator.current()).getSelectedIndex());
        Emulator.press(ButtonName.SOFT2);
        Emulator.waitFor("the end", 5000, () -> Emulator.canvas.state == GameCanvas.STATE_EXIT);
    }
}
