/*
 * Switches sound off in the options and checks that the canvas and the settings store both hold
 * the change. It then plays a stage and checks that no sound line is printed from then on.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

import unnamed.SettingsStore;

public class OptionsTest {

    @Test
    public void soundSwitchedOffIsStoredAndSilencesTheGame() throws Exception {
        Emulator.start();
        List menu = Emulator.openMenu();
        // One DOWN selects Options, the second menu item.
        Emulator.press(ButtonName.DOWN);
        Emulator.press(ButtonName.SOFT2);
        Emulator.waitFor("options", 5000, () -> Emulator.current() != menu);
        List options = (List) Emulator.current();
        assertEquals("Options", options.getTitle());
        // Sound starts on, so the first option is selected.
        assertTrue(options.isSelected(0));

        // SELECT toggles the first option off, and SOFT1 leaves the options.
        Emulator.press(ButtonName.SELECT);
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitFor("menu again", 5000, () -> Emulator.current() == menu);
        assertFalse(Emulator.canvas.soundOn);
        // what a restart reads
        assertEquals(0, new SettingsStore(Emulator.midlet, new int[] {0, 1, 2}).getSetting(0, (byte) 1));

        // The output's length at this point marks where this game's printing begins, so sound
        // lines from the title are not counted.
        int printed = Emulator.out.size();
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("Start", "Menu");
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("OK", "Title");
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("Pause", null);
        // The pause gives the stage time to play any sound it would start.
        Thread.sleep(1500);
        // The Sound class prints every play and stop as a line starting with "Sound:", and none
        // may follow the mark.
        assertFalse(Emulator.out.toString().substring(printed).contains("Sound:"));
    }
}
