package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The best scores, best first, saved in record 1 of the RecordStore "highscores" as an int
 * count followed by a UTF name and an int score for each entry.
 */
public class HighScoreTable {
    /** The entries, best first; empty slots are null. */
    public HighScoreEntry[] entries = new HighScoreEntry[5];

    /**
     * Creates the table and loads the saved entries.
     */
    public HighScoreTable() {
        load();
    }

    /**
     * Tells whether a score gets a place in the table.
     *
     * @param score The score reached.
     * @return True while a slot is free or the score beats the lowest entry.
     */
    public boolean qualifies(int score) {
        // Entries are kept best first, so the last slot holds the lowest score; null there means a
        // free slot.
        HighScoreEntry lowest = entries[entries.length - 1];
        // A tie with the lowest does not qualify: the new score must be strictly greater.
        return lowest == null || score > lowest.score;
    }

    /**
     * Puts a new entry in its place, drops the entry pushed off the end and saves the table.
     *
     * @param name The player's name.
     * @param score The score reached.
     */
    public void add(String name, int score) {
        if (!qualifies(score)) {
            return;
        }
        // move the lower entries down until the place of the new score is found
        int i = entries.length - 1;
        // Empty or lower slots shift down one place, and the last entry is overwritten. Adding 250
        // to 500,400,300,200,100 gives 500,400,300,250,200. An equal score stops the shift, so a
        // new tie goes below the older one.
        while (i > 0 && (entries[i - 1] == null || entries[i - 1].score < score)) {
            entries[i] = entries[i - 1];
            i--;
        }
        entries[i] = new HighScoreEntry(name, score);
        save();
    }

    private void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("highscores", false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                entries[i] = new HighScoreEntry(dis.readUTF(), dis.readInt());
            }
        } catch (Exception e) {
            // A missing store or record leaves the table empty.
        } finally {
            try {
                // If the open failed, rs is still null; the empty catch swallows the exception
                // this throws.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            int count = 0;
            // Slots fill from the front, so counting stops at the first null.
            while (count < entries.length && entries[count] != null) {
                count++;
            }
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                dos.writeUTF(entries[i].name);
                dos.writeInt(entries[i].score);
            }
            byte[] data = bos.toByteArray();

            rs = RecordStore.openRecordStore("highscores", true);
            // Record IDs start at 1, so a next ID of 1 means the table was never saved.
            if (rs.getNextRecordID() == 1) {
                // The first record added gets ID 1, which is the ID load reads.
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // A failed save is only printed; the table in memory keeps the new entry.
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
