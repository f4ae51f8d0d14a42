/*
 * Clears stage 12 and checks that the midway result shows with OK and Title keys, and that OK
 * leads to the intro of stage 13.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class MidwayResultTest {

    @Test
    public void clearingStage12ShowsTheMidwayResultThenStage13() throws Exception {
        Emulator.start();
        // Highest level 11 makes the stage played the twelfth.
        Emulator.canvas.progress.setHighestLevel(11);
        Emulator.playStage();
        Emulator.walkToDoor();
        Emulator.waitFor("midway result", 15000, () -> Emulator.pixel(50, 20) == 0x66ff66);
        Emulator.waitForSoftKeys("OK", "Title");
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitFor("stage 13 intro", 5000, () -> Emulator.pixel(50, 20) == 0x224422);
        // The level counts from 0, as the first stage's level of 0 shows, so 12 here is stage 13.
        assertEquals(12, Emulator.canvas.level);
    }
}
