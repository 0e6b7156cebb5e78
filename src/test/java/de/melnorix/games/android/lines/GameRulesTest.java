/*
 * plays single moves on boards stored as a paused game and checks line clearing and scoring. Five
 * in a row vanish in any of the four directions, rows crossing at the moved ball clear together,
 * and a ball with no free path stays put. Boards are 9 by 9 and addressed as x, y.
 */
package de.melnorix.games.android.lines;

import android.view.View;
import android.view.ViewGroup;

import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.melnorix.games.android.lines.LinesActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * loads board into the running game and moves the ball at x1,y1 to x2,y2
     */
    private static HighscoreEntry play(LinesActivity activity, int[][] board, int x1, int y1, int x2, int y2) throws Exception {
        // storing the board and reloading it into the running field lets one activity play several
        // boards in turn.
        storeGame(board, 0, "Ann");
        gameField(activity).loadGameState(preferences());
        move(activity, x1, y1, x2, y2);
        return (HighscoreEntry) field(gameField(activity), "activeHighscoreEntry");
    }

    @Test
    public void rowsOfFiveAreClearedInEachDirectionUpToTheBorder() throws Exception {
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        // each move is {board pairs in colour 3, {from x, from y, to x, to y}}: four balls of the
        // line stand in place, and the move brings in the fifth.
        int[][][] moves = {
                // vertical, against the top border
                {{1, 0, 2, 0, 3, 0, 4, 0, 0, 1}, {0, 1, 0, 0}},
                // horizontal, into the bottom right corner
                {{8, 4, 8, 5, 8, 6, 8, 7, 7, 8}, {7, 8, 8, 8}},
                // NW-SE diagonal, into the bottom right corner
                {{4, 4, 5, 5, 6, 6, 7, 7, 8, 7}, {8, 7, 8, 8}},
                // NE-SW diagonal, into the top right corner
                {{1, 7, 2, 6, 3, 5, 4, 4, 1, 8}, {1, 8, 0, 8}},
                // horizontal, target in the middle of the row
                {{4, 0, 4, 1, 4, 3, 4, 4, 5, 2}, {5, 2, 4, 2}},
        };
        for (int[][] m : moves) {
            HighscoreEntry entry = play(activity, board(3, m[0]), m[1][0], m[1][1], m[1][2], m[1][3]);
            // a cleared line leaves the board empty, so no balls are dropped after it; five balls
            // score 10 points.
            assertEquals(0, balls((ViewGroup) activity.findViewById(R.id.cellTable)));
            assertEquals(10, entry.getPoints());
            assertEquals(5, entry.getBalls());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.undoButton).getVisibility());
        }
    }

    @Test
    public void crossingRowsAreClearedTogether() throws Exception {
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        // x 4 holds y 0 to 3 and y 4 holds x 0 to 3; moving the ball at 5,4 to 4,4 completes both
        // lines, clearing 4 + 4 + 1 = 9 balls for 14 points.
        HighscoreEntry entry = play(activity, board(2, 4, 0, 4, 1, 4, 2, 4, 3, 0, 4, 1, 4, 2, 4, 3, 4, 5, 4), 5, 4, 4, 4);
        assertEquals(0, balls((ViewGroup) activity.findViewById(R.id.cellTable)));
        assertEquals(14, entry.getPoints());
        assertEquals(9, entry.getBalls());
    }

    @Test
    public void walledOffTargetMovesNothing() throws Exception {
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        // colour 2 at 0,1 and 1,0, together with the border, encloses 0,0.
        int[][] walled = board(2, 0, 1, 1, 0);
        walled[0][0] = 1;
        HighscoreEntry entry = play(activity, walled, 0, 0, 8, 8);
        // with no path no animation thread starts, the ball keeps its cell, no balls are dropped
        // and no turn is counted.
        assertNull(field(gameField(activity), "animateMoveThread"));
        assertEquals(1, cells(activity)[0][0]);
        assertEquals(3, balls((ViewGroup) activity.findViewById(R.id.cellTable)));
        assertEquals(0, entry.getTurns());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.undoButton).getVisibility());
    }
}
