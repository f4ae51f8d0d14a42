/*
 * Opens the highscores from the menu with nothing saved, checks that the form holds a single
 * placeholder line, and checks that SOFT1 returns to the menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class HighscoresTest {

    @Test
    public void emptyTableShowsPlaceholderText() throws Exception {
        Emulator.start();
        Emulator.openMenu();
        // With no DOWN pressed, SOFT2 opens the menu's first item.
        Emulator.press(ButtonName.SOFT2);
        Emulator.waitFor("highscores", 5000, () -> Emulator.current() instanceof Form);
        Form form = (Form) Emulator.current();
        assertEquals("Highscores", form.getTitle());
        // An empty table gives exactly one item, the placeholder, and no entry lines.
        assertEquals(1, form.size());
        assertEquals("No highscores yet.", ((StringItem) form.get(0)).getText());

        Emulator.press(ButtonName.SOFT1);
        Emulator.waitFor("menu again", 5000, () -> Emulator.current() instanceof List);
    }
}
