package game;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

import unnamed.GameCanvas;

public class DeathTest {

    @Test
    public void fourthDeathEndsTheGame() throws Exception {
        Emulator.start();
        Emulator.playStage();
        // Lives count down 3, 2, 1, 0, so the fourth fall ends the game.
        for (int life = 3; life >= 0; life--) {
            // right along the top, down the ladder, and off the platform's end to the floor
            Emulator.press(ButtonName.RIGHT, 3000);
            Emulator.press(ButtonName.DOWN, 1500);
            Emulator.press(ButtonName.RIGHT, 1000);
            // While a death plays out, the canvas shows no soft keys.
            Emulator.waitForSoftKeys(null, null);
            // The stage restarts after every death but the last.
            if (life > 0) {
                // the stage starts again
                Emulator.waitForSoftKeys("Pause", null);
            }
        }
        // The GAME OVER screen is recognised by the colour of one pixel.
        Emulator.waitFor("GAME OVER", 20000, () -> Emulator.pixel(88, 105) == 0xf9f400);
        // the pieces taken on the way scored, so the game asks for a name
        Emulator.waitFor("name form", 10000, () -> Emulator.current() instanceof Form);
        Emulator.waitFor("back to the title", 5000,
                () -> Emulator.canvas.state == GameCanvas.STATE_TITLE);
    }
}
