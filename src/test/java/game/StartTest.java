package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.SettingsStore;

public class StartTest {

    @Test
    public void startShowsTitleWithSoundOn() throws Exception {
        Emulator.start();
        // The emulated device's screen is 176 pixels wide.
        assertEquals(176, Emulator.canvas.getWidth());
        // the loading bar ran through every image: the last sheet is in place
        assertTrue(Emulator.canvas.images[52] != null);
        assertTrue(Emulator.canvas.soundOn);
        // A fallback of 5 still reads 1, so the sound setting was stored at start.
        assertEquals(1, new SettingsStore(Emulator.midlet, new int[] {0, 1, 2}).getSetting(0, (byte) 5));
        assertTrue(Emulator.out.toString().contains("Sound: play"));
    }
}
