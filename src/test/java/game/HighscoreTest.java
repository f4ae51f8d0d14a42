/*
 * Plays two short games that end from the pause, names each score, and checks the highscore list,
 * the canvas's best score and the saved table. Each game walks right for a set time, so the longer
 * second walk scores higher and must list first. A third game ended at once with no score must
 * skip the name form.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

import unnamed.HighScoreTable;

public class HighscoreTest {

    @Test
    public void scoresAreNamedSavedAndListedBestFirst() throws Exception {
        Emulator.start();
        playAndEnterName(450, "ANN");
        // The 450 ms walk scored 300, so the best score becomes that first entry.
        assertEquals(300, Emulator.canvas.bestScore);
        backToTitle();
        playAndEnterName(3000, "BOB");
        // After playAndEnterName the current screen is the Highscores form, one StringItem per
        // entry, best first.
        Form list = (Form) Emulator.current();
        assertEquals("1. BOB 900\n", ((StringItem) list.get(0)).getText());
        assertEquals("2. ANN 300\n", ((StringItem) list.get(1)).getText());
        assertEquals(900, Emulator.canvas.bestScore);

        // what a restart reads
        HighScoreTable saved = new HighScoreTable();
        assertEquals("BOB", saved.entries[0].name);
        assertEquals(300, saved.entries[1].score);
        // Only two games were named, so the third slot stays null.
        assertNull(saved.entries[2]);

        // a game that ends with 0 asks for no name
        backToTitle();
        // Pausing at once and choosing Title ends the game with 0, and the test then expects the
        // title straight away rather than the name form.
        Emulator.playStage();
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("Continue", "Title");
        Emulator.press(ButtonName.SOFT2);
        Emulator.waitForSoftKeys("Start", "Menu");
    }

    /** Walks right for a while, ends the game from the pause and enters the name. */
    private static void playAndEnterName(long walkMs, String name) throws Exception {
        Emulator.playStage();
        // How long RIGHT is held decides how far the hero walks, and so the score.
        Emulator.press(ButtonName.RIGHT, walkMs);
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("Continue", "Title");
        // Title from the pause ends the game, and with a score above 0 the name form follows.
        Emulator.press(ButtonName.SOFT2);
        Emulator.waitFor("name form", 5000, () -> Emulator.current() instanceof Form);
        Form form = (Form) Emulator.current();
        ((TextField) form.get(1)).setString(name);
        // SOFT1 confirms the name set in the form's TextField at index 1.
        Emulator.press(ButtonName.SOFT1);
        // The wait asks for a different screen titled Highscores because the name form is a Form
        // as well.
        Emulator.waitFor("highscores", 5000, () -> Emulator.current() != form
                && "Highscores".equals(Emulator.current().getTitle()));
    }

    /** Back from the highscore list to the menu, and Title from there. */
    private static void backToTitle() throws Exception {
        // SOFT1 on the highscore list leads to the menu, and SOFT1 on the menu leads back to the
        // title.
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitFor("menu", 5000, () -> Emulator.current() instanceof List);
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("Start", "Menu");
    }
}
