/*
 * Opens the Instructions and then the About form from the menu and checks their texts. It also
 * checks that asking the texts for a key they lack yields an empty array.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class InstructionsAboutTest {

    @Test
    public void instructionsAndAboutShowTheirTexts() throws Exception {
        Emulator.start();
        Emulator.openMenu();
        // Two DOWN presses move from the first item to the third, Instructions, and SOFT2 opens
        // the selected item.
        Emulator.press(ButtonName.DOWN);
        Emulator.press(ButtonName.DOWN);
        Emulator.press(ButtonName.SOFT2);
        Emulator.waitFor("instructions", 5000, () -> Emulator.current() instanceof Form);
        Form instructions = (Form) Emulator.current();
        assertEquals("Instructions", instructions.getTitle());
        // Only the first StringItem is checked, and only for a word of the controls text.
        assertTrue(((StringItem) instructions.get(0)).getText().contains("jump"));

        Emulator.press(ButtonName.SOFT1);
        Emulator.waitFor("menu again", 5000, () -> Emulator.current() instanceof List);
        // The menu keeps its selection on Instructions, so one more DOWN reaches About.
        Emulator.press(ButtonName.DOWN);
        Emulator.press(ButtonName.SOFT2);
        Emulator.waitFor("about", 5000, () -> Emulator.current() instanceof Form);
        Form about = (Form) Emulator.current();
        assertEquals("About", about.getTitle());
        // The About text is spread over several StringItems, so they are joined in order before
        // comparing.
        String text = "";
        for (int i = 0; i < about.size(); i++) {
            text += ((StringItem) about.get(i)).getText();
        }
        // Each item carries its own trailing line break, so the joined text has one line per item.
        assertEquals("Game\nVersion 1.0.0\nGame\nLanguage: en\n", text);
        // a key that the texts lack gives no lines
        assertEquals(0, GameMidlet.texts.getWithParams("frmNone", new String[0], new String[0]).length);
    }
}
