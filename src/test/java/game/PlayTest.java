package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.HighestLevelStore;

public class PlayTest {

    @Test
    public void clearingAStageScoresAndGoesOnToTheNext() throws Exception {
        Emulator.start();
        Emulator.playStage();
        Emulator.walkToDoor();
        Emulator.waitForSoftKeys("OK", "Title");
        // 300 for a piece, 600 for the same kind again, 300 for the other kind, 4500 time bonus
        assertEquals(5700, Emulator.canvas.score);
        // Levels count from 0, so clearing the first stage gives 1.
        assertEquals(1, Emulator.canvas.level);
        // what a restart reads
        assertEquals(1, new HighestLevelStore().highestLevel);
    }
}
