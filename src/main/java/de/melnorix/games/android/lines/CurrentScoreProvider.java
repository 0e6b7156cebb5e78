package de.melnorix.games.android.lines;

/**
 * provides points of the running game, e.g. for the marker row of highscore lists
 */
public interface CurrentScoreProvider {
    long getCurrentScore();
}
