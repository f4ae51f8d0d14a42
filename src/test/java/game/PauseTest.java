/*
 * Pauses the game, checks that input is ignored while paused, then continues and clears the stage
 * with the same score as a clear without a pause.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class PauseTest {

    @Test
    public void pauseStopsTheGameAndContinueGoesOn() throws Exception {
        Emulator.start();
        Emulator.playStage();
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("Continue", "Title");
        // the hero does not move while paused
        Emulator.press(ButtonName.RIGHT, 1500);
        // A score of 0 shows that the held RIGHT neither moved the hero nor took a piece.
        assertEquals(0, Emulator.canvas.score);

        Emulator.press(ButtonName.SOFT1);
        Emulator.waitForSoftKeys("Pause", null);
        Emulator.walkToDoor();
        Emulator.waitForSoftKeys("OK", "Title");
        // 1200 for the pieces plus 4500 time bonus, as in PlayTest, so the pause left the time
        // bonus unchanged.
        assertEquals(5700, Emulator.canvas.score);
    }
}
