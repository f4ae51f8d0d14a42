/*
 * Fills a five-slot HighScoreTable and checks which scores qualify, where a new score is inserted,
 * and that a fresh table reads the same entries back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.HighScoreTable;

public class HighScoreTableTest {

    @Test
    public void fullTableTakesOnlyBetterScoresAndDropsTheLowest() throws Exception {
        Emulator.start();
        HighScoreTable table = new HighScoreTable();
        // The scores arrive lowest first, so each add shifts the earlier ones down, and the table
        // ends as 500, 400, 300, 200, 100.
        for (int score = 100; score <= 500; score += 100) {
            table.add("P" + score, score);
        }
        assertEquals(500, table.entries[0].score);
        // a tie with the lowest does not beat it
        assertFalse(table.qualifies(100));
        assertTrue(table.qualifies(101));

        // 250 lands at index 3, pushing 200 to index 4 and dropping 100. Then 50 does not beat 200
        // and changes nothing.
        table.add("NEW", 250);
        table.add("LOW", 50);
        // A new table loads record 1 in its constructor, so the checks read what save() wrote.
        HighScoreTable saved = new HighScoreTable();
        assertEquals("NEW", saved.entries[3].name);
        assertEquals(200, saved.entries[4].score);
    }
}
