/*
 * Opens the first stage's intro from the title, checks its map background and level 0, then goes
 * back to the title with the score still 0.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class StageIntroTest {

    @Test
    public void introShowsTheTrackMapAndTitleGoesBack() throws Exception {
        Emulator.start();
        // Start on the title opens the intro of the first stage.
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("OK", "Title");
        // the track map's background
        assertEquals(0x224422, Emulator.pixel(88, 60));
        assertEquals(0, Emulator.canvas.level);
        Emulator.press(ButtonName.SOFT2);
        Emulator.waitForSoftKeys("Start", "Menu");
        // Leaving the intro by Title before playing leaves the score at 0.
        assertEquals(0, Emulator.canvas.score);
    }
}
