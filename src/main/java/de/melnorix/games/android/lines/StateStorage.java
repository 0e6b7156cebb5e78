/*
 * holds a paused game as a bean: the running score entry, the board cells, the preview balls and
 * the last typed name. JSONMarshaller writes it under the keys currentScore, fieldState,
 * latestName and previewState, taken from the getters. JSONUnmarshaller reads it back through the
 * setters, so renaming an accessor changes the stored keys and leaves text under the old key
 * unread.
 */
package de.melnorix.games.android.lines;

import de.melnorix.games.android.lines.highscore.HighscoreEntry;

/**
 * state of a paused game, stored as JSON in the activity preferences
 */
public class StateStorage {
    private HighscoreEntry currentScore;
    private int[][] fieldState;
    private int[] previewState;
    private String latestName;

    public HighscoreEntry getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(HighscoreEntry currentScore) {
        this.currentScore = currentScore;
    }

    public int[][] getFieldState() {
        return fieldState;
    }

    public void setFieldState(int[][] fieldState) {
        this.fieldState = fieldState;
    }

    public int[] getPreviewState() {
        return previewState;
    }

    public void setPreviewState(int[] previewState) {
        this.previewState = previewState;
    }

    public String getLatestName() {
        return latestName;
    }

    public void setLatestName(String latestName) {
        this.latestName = latestName;
    }
}
