package unnamed;

/**
 * One line of the highscore table: a player's name and score.
 */
public class HighScoreEntry {
    /** The name the player entered. */
    public String name;
    /** The score reached. */
    public int score;

    /**
     * The table saves name with writeUTF, so it must not be null.
     */
    public HighScoreEntry(String name, int score) {
        this.name = name;
        this.score = score;
    }
}
