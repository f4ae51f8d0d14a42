/*
 * Plays the last stage by raising the highest level first, clears it and checks what follows: a
 * final result screen with only an OK key, then the name form, then the title.
 */
package game;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

import unnamed.GameCanvas;

public class FinalResultTest {

    @Test
    public void clearingStage24ShowsTheFinalResultAndEndsTheGame() throws Exception {
        Emulator.start();
        // With the highest level set to 23 before Start, the stage played is the 24th, as the test
        // name expects.
        Emulator.canvas.progress.setHighestLevel(23);
        Emulator.playStage();
        Emulator.walkToDoor();
        Emulator.waitFor("final result", 15000, () -> Emulator.pixel(50, 20) == 0x6666ff);
        // Unlike the midway result, the right soft key stays empty, so there is no way back to the
        // title from here.
        Emulator.waitForSoftKeys("OK", null);
        Emulator.press(ButtonName.SOFT1);
        Emulator.waitFor("name form", 5000, () -> Emulator.current() instanceof Form);
        Emulator.waitFor("back to the title", 5000,
                () -> Emulator.canvas.state == GameCanvas.STATE_TITLE);
    }
}
