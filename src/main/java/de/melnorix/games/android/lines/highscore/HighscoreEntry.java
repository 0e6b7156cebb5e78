/*
 * Extends the shared highscore entry with counts of balls and turns. Both counts are added after
 * the base data, both in the message digest and in the string value map.
 */
package de.melnorix.games.android.lines.highscore;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;

import java.security.MessageDigest;
import java.util.Map;

/**
 * keeps highscore entry
 */
public class HighscoreEntry extends BaseHighscoreEntry {

    private int balls;
    private int turns;

    public int getTurns() {
        return turns;
    }

    public void setTurns(int turns) {
        this.turns = turns;
    }

    public int getBalls() {
        return balls;
    }

    public void setBalls(int balls) {
        this.balls = balls;
    }

      @Override
    public void digest(MessageDigest digest) {
        // Base fields are hashed first, then balls, then turns, each as decimal text (42 becomes
        // "42"). Reordering these updates changes the digest.
        super.digest(digest);
        digest.update(Long.toString(balls).getBytes());
        digest.update(Long.toString(turns).getBytes());
    }

    @Override
    public Map<String, String> valueMap() {
        Map<String, String> retval = super.valueMap();
        // Adds the keys "balls" and "turns" to the map built by the base class.
        retval.put("balls", String.valueOf(getBalls()));
        retval.put("turns", String.valueOf(getTurns()));
        return retval;
    }

    @Override
    public String toString() {
        return "HighscoreEntry{" +
                "balls=" + balls +
                ", turns=" + turns +
                "} " + super.toString();
    }
}
