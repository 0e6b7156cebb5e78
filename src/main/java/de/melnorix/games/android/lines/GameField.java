/*
 * A 9 by 9 Lines-style board: cells holds a colour code per cell (0 for empty, 1 to 6 for a ball)
 * and ballArray shows the same codes as Ball views. A click on a ball selects it, and a later
 * click on an empty cell runs a breadth-first search in tryMove; if the cell is reachable, a
 * background thread runs animateMove along the path. At the end of the path, handleRemoval clears
 * lines of five or more on the UI thread, and if nothing was cleared placeNext drops the three
 * preview colours on random empty cells and draws a new preview. Points, turns and time live in
 * activeHighscoreEntry, which newGame or loadGameState creates and hands to highscoreStorage.
 * pauseLines writes the board, preview, entry and last name as JSON into SharedPreferences and
 * unregisters the receiver that resumeLines registers, so resumeLines must come before each
 * pauseLines.
 */
package de.melnorix.games.android.lines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.android.jsonmarshaller.JSONUnmarshaller;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

/**
 * The actual game field :)
 */
public class GameField extends LinearLayout implements View.OnClickListener, CurrentScoreProvider {

    /**
     * Set by the first onLayout so the ball bitmaps are scaled to the cell size only once.
     */
    private boolean haveScaled = false;
    /**
     * Colour code per cell, indexed [x][y]; 0 is empty and 1 to 6 index ballBitmaps and
     * previewBallDrawables.
     */
    private int[][] cells;
    /**
     * Scratch grid for tryMove: occupied cells hold their negated colour, free unvisited cells 0,
     * and visited cells their search distance counted from 1 at the source.
     */
    private int[][] bufcells;
    private Ball[][] ballArray;
    private Ball[] previewBalls;
    private Ball activeBall;
    private Drawable[] previewBallDrawables;
    private Bitmap[] ballBitmaps;
    /**
     * Colours of the next three balls; placeNext places them in index order.
     */
    private int[] previewCells;
    private static final int FIELD_SIZE = 9;
    /**
     * Time played is elapsedTime plus the time since startTime; startTime is reset by newGame,
     * resumeLines and loadGameState.
     */
    private long startTime;
    private long elapsedTime;
    private TextView scoreLabel;
    private CellTable cellTable;

    /**
     * Receives the running entry as current score, ranks scores for the label and stores submitted
     * entries.
     */
    private final HighscoreStorage<HighscoreEntry> highscoreStorage;


    // we will use this to hold information on current game
    HighscoreEntry activeHighscoreEntry;

    // used to hold highscore candidate
    private HighscoreEntry candidateHighscoreEntry;

    // used to prevent new game creations and such
    private boolean moving;

    // animations enabled or disabled
    private boolean enableAnimations = true;

    // we need this when submitting highscore
    private TextView nameEntryField;
    /**
     * Built once and shown again for each qualifying score; its name field also supplies the name
     * of new entries.
     */
    private AlertDialog saveHighcoreDialog;
    private ImageButton undoButton;
    /**
     * Undo state: the moved ball's old and new positions plus the balls placed after that move,
     * which performUndo takes back.
     */
    private boolean undoPossible = false;
    private ArrayList<Point> undoableBalls;
    private Point oldPosition;
    private Point newPosition;
    AlertDialog newGameDialog;

    //TODO: this could be better done by handler, that is managed by field
    private Thread animateMoveThread;

    // refreshes the score label on HIGHSCORE_LOAD_COMPLETE while the game is resumed
    private BroadcastReceiver loadCompleteReceiver;

    /**
     * SharedPreferences key under which the JSON game state is stored.
     */
    private static final String GAME_STATE = "json_state";

    /**
     * Pause in milliseconds between two steps of a move animation.
     */
    private static final long STEP_DELAY = 200;
    private static final String LOG_TAG = GameField.class.getName();


    /**
     * Builds the views and dialogs; the board stays empty until loadGameState starts or restores a
     * game.
     */
    public GameField(Context context, HighscoreStorage<HighscoreEntry> highscoreStorage) {
        super(context);
        this.highscoreStorage = highscoreStorage;
        setOrientation(VERTICAL);
        initGamefield();
     }


    /**
     * instantiates screen field tiles of 9 by 9 cells
     */
    private void initGamefield() {
        // Inflates the panel into this layout, so findViewById below finds the cell table, preview
        // area, score label and undo button.
        final LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.game_panel, this, true);
        cellTable = (CellTable) findViewById(R.id.cellTable);

        // Seven slots so colour codes 1 to 6 index directly; slot 0 stays null and draws nothing
        // for an empty cell.
        ballBitmaps = new Bitmap[7];

        previewBallDrawables = new Drawable[7];
        previewBallDrawables[0] = null;
        previewBallDrawables[1] = getResources().getDrawable(R.drawable.red);
        previewBallDrawables[2] = getResources().getDrawable(R.drawable.green);
        previewBallDrawables[3] = getResources().getDrawable(R.drawable.blue);
        previewBallDrawables[4] = getResources().getDrawable(R.drawable.cyan);
        previewBallDrawables[5] = getResources().getDrawable(R.drawable.magenta);
        previewBallDrawables[6] = getResources().getDrawable(R.drawable.yellow);

        // we need ball bitmaps to fill balls
        ballBitmaps[1] = ((BitmapDrawable) previewBallDrawables[1]).getBitmap();
        ballBitmaps[2] = ((BitmapDrawable) previewBallDrawables[2]).getBitmap();
        ballBitmaps[3] = ((BitmapDrawable) previewBallDrawables[3]).getBitmap();
        ballBitmaps[4] = ((BitmapDrawable) previewBallDrawables[4]).getBitmap();
        ballBitmaps[5] = ((BitmapDrawable) previewBallDrawables[5]).getBitmap();
        ballBitmaps[6] = ((BitmapDrawable) previewBallDrawables[6]).getBitmap();

        // next balls
        previewBalls = new Ball[3];

        // The preview balls are not board cells, so they get no click listener and their positions
        // are unused.
        previewBalls[0] = new Ball(getContext(), 0, 0);
        previewBalls[1] = new Ball(getContext(), 0, 0);
        previewBalls[2] = new Ball(getContext(), 0, 0);

        previewCells = new int[3];

        ViewGroup preview = (ViewGroup) findViewById(R.id.preview);

        // One shared layout: each preview ball wraps its width and fills the preview's height.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for (Ball previewBall : previewBalls) {
            previewBall.setLayoutParams(lp);
            previewBall.setAdjustViewBounds(true);
            preview.addView(previewBall);
        }
        cells = new int[FIELD_SIZE][FIELD_SIZE];
        bufcells = new int[FIELD_SIZE][FIELD_SIZE];
        ballArray = new Ball[FIELD_SIZE][FIELD_SIZE];

        // Each board Ball carries its own x and y, which onClick and tryMove read back, and
        // reports clicks to this view.
        for (int i = 0; i < FIELD_SIZE; i++) {
            for (int j = 0; j < FIELD_SIZE; j++) {
                Ball ball = new Ball(getContext(), i, j);
                ball.setOnClickListener(this);
                ballArray[i][j] = ball;
            }
        }
        cellTable.setBalls(ballArray);

        scoreLabel = (TextView) findViewById(R.id.actualscore);
        undoButton = (ImageButton) findViewById(R.id.undoButton);


        // Inflated without a parent; the dialog takes the view through setView, and nameEntryField
        // keeps a reference to read the name later.
        final View textEntryView = LayoutInflater.from(getContext()).inflate(R.layout.highscore_entry_dialog, null);
        nameEntryField = (TextView) textEntryView.findViewById(R.id.username_edit);

        // dialog to commit new highscore
        saveHighcoreDialog = new AlertDialog.Builder(getContext()).
                setMessage(R.string.doSaveHighscoreQuestion).setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        submitHighscore();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // DO NOWT
            }
        }).setView(textEntryView).create();

        // dialog to confirm new game, but also to intercept new game creation
        newGameDialog = new AlertDialog.Builder(getContext()).
                setMessage(R.string.confirmNewGame).setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    // Ending a game with enough points first fixes the entry's duration and end
                    // time, keeps it as the candidate and shows the name dialog; show returns at
                    // once, so newGame replaces activeHighscoreEntry while the dialog is open,
                    // which is why the candidate is held separately.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // if we can has highscore - ask user to set name
                        if (highscoreStorage.isEnough(activeHighscoreEntry.getPoints())) {

                            // fix the elapsed time to current one
                            activeHighscoreEntry.setDuration(elapsedTime + (System.currentTimeMillis() -
                                    startTime));

                            activeHighscoreEntry.setTime(System.currentTimeMillis());
                            // hold candidate for later commit
                            candidateHighscoreEntry = activeHighscoreEntry;
                            saveHighcoreDialog.show();
                        }


                        // Runs whether or not the score qualified, so confirming always discards
                        // the current board.
                        newGame();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // DO NOWT
            }
        }).create();

    }


    /**
     * action on submitting name of new highscore entry
     */
    void submitHighscore() {
        // The name goes to the candidate being stored and to the running entry, which after a
        // confirmed new game is already the next game's entry; storage errors are only logged.
        final String nameToS = nameEntryField.getText().toString();
        candidateHighscoreEntry.setName(nameToS);
        activeHighscoreEntry.setName(nameToS);
        try {
            highscoreStorage.add(candidateHighscoreEntry);
        } catch (Exception e) {
            Log.e(getClass().getName(), "error while saving highscore", e);
        }

    }

    /**
     * animation of ball movement along specified path
     * @param path
     */
    synchronized void animateMove(final Vector<Point> path) {

        // Runs on animateMoveThread, not the UI thread; the path's first element is the ball's
        // cell and its last the target.
        Log.d(LOG_TAG, "animating move");
        // The context must be an Activity, since view changes are posted through runOnUiThread.
        final Activity activity = (Activity) getContext();
        // Blocks onClick until the move has been handed back to the UI thread.
        setMoving(true);
        if (path != null) {
            // Each pass moves the ball one step from the path's head to the next point and drops
            // the head; for the path (0,0),(0,1),(1,1) this runs twice and leaves only (1,1).
            while (path.size() > 1) {
                final Point point = path.firstElement();
                path.removeElementAt(0);
                // save color
                final int state = cells[point.x][point.y];
                // View changes are posted to the UI thread, while cells is changed directly on
                // this thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ballArray[point.x][point.y].disappear();
                    }
                });

                cells[point.x][point.y] = 0;
                final Point newPoint = path.firstElement();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ballArray[newPoint.x][newPoint.y].appear(ballBitmaps[state]);
                    }
                });
                cells[newPoint.x][newPoint.y] = state;
                // pauseLines turns animations off so this loop finishes without sleeping while it
                // waits in join.
                if (isEnableAnimations()) {
                    try {
                        Thread.sleep(STEP_DELAY);
                    } catch (Exception e) {

                    }
                }
            }

            // Only the target cell remains in the path.
            final Point p = path.firstElement();

            // increase number of turn count for highscoreEntry
            activeHighscoreEntry.setTurns(activeHighscoreEntry.getTurns() + 1);

            // Removal and placing touch views, so they run on the UI thread; new balls are placed
            // only when the move completed no line.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!handleRemoval(p)) {
                        placeNext();
                    }
                }
            });
            setMoving(false);
        }
    }

    /*
    remove balls :)
     */
    boolean handleRemoval(final Point p) {

        // rm collects every cell to clear apart from p; bf collects the run of one line through p,
        // both directions, and is emptied after each line.
        Vector<Point> rm = new Vector<Point>();
        Vector<Point> bf = new Vector<Point>();

        // Colour of the ball just placed or moved; each scan stops at the first cell of another
        // colour or at the edge.
        int c = cells[p.x][p.y];

        // check vertical neighbours :)
        if (p.x > 0)
            for (int i = p.x - 1; i >= 0; i--) {
                if (c == cells[i][p.y])
                    bf.addElement(new Point(i, p.y));
                else
                    break;
            }

        if (p.x < 8)
            for (int i = p.x + 1; i <= 8; i++) {
                if (c == cells[i][p.y])
                    bf.addElement(new Point(i, p.y));
                else
                    break;
            }

        // Four matching neighbours plus p make five in a row; for p = (4,4) with the same colour
        // at x = 2, 3, 5 and 6 on row 4, bf holds four cells and all go to rm.
        if (bf.size() >= 4) {
            Enumeration<Point> p2r = bf.elements();
            while (p2r.hasMoreElements())
                rm.addElement(p2r.nextElement());
        }

        // Emptied so that the next line counts only its own run.
        bf.removeAllElements();

        // check horizontal neighbours ;)
        if (p.y > 0)
            for (int i = p.y - 1; i >= 0; i--) {
                if (c == cells[p.x][i])
                    bf.addElement(new Point(p.x, i));
                else
                    break;
            }

        if (p.y < 8)
            for (int i = p.y + 1; i <= 8; i++) {
                if (c == cells[p.x][i])
                    bf.addElement(new Point(p.x, i));
                else
                    break;
            }

        if (bf.size() >= 4) {
            Enumeration<Point> p2r = bf.elements();
            while (p2r.hasMoreElements())
                rm.addElement(p2r.nextElement());
        }

        bf.removeAllElements();

        // check NW-SE neighbours ;)
        if (p.x > 0 && p.y > 0)
            for (int i = p.x - 1, j = p.y - 1; i >= 0 && j >= 0; i--, j--) {
                if (c == cells[i][j])
                    bf.addElement(new Point(i, j));
                else
                    break;
            }

        if (p.x < 8 && p.y < 8)
            for (int i = p.x + 1, j = p.y + 1; i <= 8 && j <= 8; i++, j++) {
                if (c == cells[i][j])
                    bf.addElement(new Point(i, j));
                else
                    break;
            }

        if (bf.size() >= 4) {
            Enumeration<Point> p2r = bf.elements();
            while (p2r.hasMoreElements())
                rm.addElement(p2r.nextElement());
        }

        bf.removeAllElements();

        // check NE-SW neighbours :)

        if (p.x > 0 && p.y < 8)
            for (int i = p.x - 1, j = p.y + 1; i >= 0 && j <= 8; i--, j++) {
                if (c == cells[i][j])
                    bf.addElement(new Point(i, j));
                else
                    break;
            }

        if (p.x < 8 && p.y > 0)
            for (int i = p.x + 1, j = p.y - 1; i <= 8 && j >= 0; i++, j--) {
                if (c == cells[i][j])
                    bf.addElement(new Point(i, j));
                else
                    break;
            }

        if (bf.size() >= 4) {
            Enumeration<Point> p2r = bf.elements();
            while (p2r.hasMoreElements())
                rm.addElement(p2r.nextElement());
        }

        bf.removeAllElements();

        // obliterate


        if (rm.size() == 0)
            return false;

        else {

            // disable undo after successful move
            setUndo(false);

            // increase number of balls deleted  for highscoreEntry
            activeHighscoreEntry.setBalls(activeHighscoreEntry.getBalls() + rm.size() + 1);

            // base value of move
            long score = activeHighscoreEntry.getPoints();

            // raise additional points for removals occurred
            score += 1 + 5 + rm.size();


            // The score grows by 6 plus rm.size(): a line of five adds 10 points and the cross of
            // two fives adds 14.
            activeHighscoreEntry.setPoints(score);
            setScoreLabel();
            // p and every collected cell are cleared in both cells and the views; a cell lies on
            // only one of the four lines, so no cell is collected twice.
            ballArray[p.x][p.y].disappear();
            cells[p.x][p.y] = 0;
            Enumeration<Point> ds = rm.elements();

            while (ds.hasMoreElements()) {
                Point q = ds.nextElement();
                ballArray[q.x][q.y].disappear();
                cells[q.x][q.y] = 0;
            }

            // Haptic feedback through any board view; cell (0,0) always exists.
            ballArray[0][0].performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);


            // placeNext ignores the result; animateMove uses it to skip placing.
            return true;
        }
    }

    /**
     * The undo button is hidden, not only disabled, while no undo is possible.
     */
    private void setUndo(boolean possible) {
        undoPossible = possible;
        undoButton.setEnabled(undoPossible);
        undoButton.setVisibility(undoPossible ? VISIBLE : INVISIBLE);
    }

    /**
     * update score label
     */
    void setScoreLabel() {
        // Position is looked up in the highscore table for the running score; a score of 120 at
        // position 3 reads "120 ( @3)".
        final long score = activeHighscoreEntry.getPoints();
        StringBuilder label = new StringBuilder(Long.toString(score));
        final int position = highscoreStorage.position(score);
        // Positions of 999 and above are left out of the label.
        if (position < 999) {
            label.append(" ( @").append(position).append(")");
        }

        scoreLabel.setText(label.toString());
    }

    /**
     * will draw three new balls to draw in next turn
     */
    void generateNext() {
        // floor(random * 6) is 0 to 5, so each preview colour is 1 to 6 and never the empty code.
        previewCells[0] = (int) Math.floor(Math.random() * 6) + 1;
        previewBalls[0].appear(previewBallDrawables[previewCells[0]]);
        previewCells[1] = (int) Math.floor(Math.random() * 6) + 1;
        previewBalls[1].appear(previewBallDrawables[previewCells[1]]);
        previewCells[2] = (int) Math.floor(Math.random() * 6) + 1;
        previewBalls[2].appear(previewBallDrawables[previewCells[2]]);
    }

    /**
     * places three balls onto random positions
     */
    void placeNext() {
        // A fresh list per placement, so undo only takes back the balls placed right after the
        // undone move.
        undoableBalls = new ArrayList<Point>();  // keep track of undoable balls
        Vector<Point> vacantCells = new Vector<Point>();

        // The vacant cells are gathered again for each ball, because the previous ball and any
        // lines it cleared change the board.
        for (int i = 0; i < 3; i++) {

            // find vacant cells :)
            for (int j = 0; j < FIELD_SIZE; j++)
                for (int k = 0; k < FIELD_SIZE; k++)
                    if (cells[j][k] == 0)
                        vacantCells.addElement(new Point(j, k));

            // lost
            if (vacantCells.size() == 0)
                return;

            // chose randomly
            int r = (int) Math.round(Math.random() * (vacantCells.size() - 1));
            // r = round(random * (n - 1)) lies in 0 to n - 1; with one vacant cell it is 0.
            Point p = vacantCells.elementAt(r);

            // remember for future undo
            undoableBalls.add(p);

            // Ball i takes preview colour i.
            cells[p.x][p.y] = previewCells[i];
            ballArray[p.x][p.y].appear(ballBitmaps[previewCells[i]]);
            // A placed ball can complete a line by itself; its removal is scored like a move's.
            handleRemoval(p);
            vacantCells.removeAllElements();
        }
        generateNext();
    }

    /**
     * starts new game
     */
    void newGame() {
        // Clears every cell and its view before the new entry is made.
        for (int j = 0; j < FIELD_SIZE; j++)
            for (int k = 0; k < FIELD_SIZE; k++) {
                cells[j][k] = 0;
                ballArray[j][k].disappear();
            }

        // create new entry
        activeHighscoreEntry = new HighscoreEntry();

        // set timing info
        startTime = new Date().getTime();
        // No earlier play time is carried into a new game.
        elapsedTime = 0;

        // Shows 0 points with its table position for the fresh entry.
        setScoreLabel();
        // The new entry takes the last name typed into the highscore dialog and a new random UUID.
        activeHighscoreEntry.setName(nameEntryField.getText().toString());
        activeHighscoreEntry.setUuid(UUID.randomUUID().toString());

        // store our current score
        highscoreStorage.setCurrentScore(activeHighscoreEntry);

        // The preview is drawn first, because placeNext places previewCells and then draws the
        // next preview.
        generateNext();
        placeNext();
    }

    /**
     * will try to handle ball movement.
     * moves only allowed along horizontal and vertical directions
     * @param b  ball - source of movement
     * @param x
     * @param y
     */
    void tryMove(final Ball b, int x, int y) {
        // Searches for a path from the ball's cell to (x, y) through empty cells using only
        // horizontal and vertical steps; when one exists, it moves the ball along it on a new
        // thread.
        boolean wasThere = false;
        Point positionToReach = new Point(x, y);
        Point fromPosition = new Point(b.getXPosition(), b.getYPosition());
        // breadth first neighbour expansion. Any better ways exists?

        for (int i = 0; i < FIELD_SIZE; i++) {
            // Negating marks occupied cells as negative, so the search treats only cells holding 0
            // as free.
            for (int j = 0; j < FIELD_SIZE; j++)
                bufcells[i][j] = -cells[i][j];
        }

        final Vector<Point> queue = new Vector<Point>();
        queue.addElement(fromPosition);

        // The source is labelled 1, so it is never enqueued again and every other visited cell
        // holds 2 or more.
        bufcells[b.getXPosition()][b.getYPosition()] = 1;

        // Breadth-first: a free neighbour is labelled with its parent's count plus one when
        // enqueued, so each label is one more than its distance from the source.
        while (queue.size() > 0 && !wasThere) {
            Point p = queue.firstElement();
            queue.removeElementAt(0);

            // The target is checked when dequeued; if it cannot be reached the queue runs dry and
            // nothing moves.
            if (p.equals(positionToReach)) {
                wasThere = true;
                break;
            }

            // vertical neighbours
            if (p.x > 0 && bufcells[p.x - 1][p.y] == 0) {
                queue.addElement(new Point(p.x - 1, p.y));
                bufcells[p.x - 1][p.y] = bufcells[p.x][p.y] + 1;
            }

            if (p.y > 0 && bufcells[p.x][p.y - 1] == 0) {
                queue.addElement(new Point(p.x, p.y - 1));
                bufcells[p.x][p.y - 1] = bufcells[p.x][p.y] + 1;
            }

            if (p.x < 8 && bufcells[p.x + 1][p.y] == 0) {
                queue.addElement(new Point(p.x + 1, p.y));
                bufcells[p.x + 1][p.y] = bufcells[p.x][p.y] + 1;
            }

            if (p.y < 8 && bufcells[p.x][p.y + 1] == 0) {
                queue.addElement(new Point(p.x, p.y + 1));
                bufcells[p.x][p.y + 1] = bufcells[p.x][p.y] + 1;
            }

        }

        // Reached: give feedback, enable undo and build the path.
        if (wasThere) {
            b.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);

            // allow undoing the move
            setUndo(true);

            // Kept for performUndo, which moves the ball back from newPosition to oldPosition.
            oldPosition = fromPosition;
            newPosition = positionToReach;
            // balls placed in the previous turn are no longer undoable
            undoableBalls = null;

            // recover path
            queue.removeAllElements();
            // The path is rebuilt backwards in the same queue: each step goes to a labelled
            // neighbour with a lower count and is inserted at the front, so the walk ends at the
            // source, the only cell labelled 1, and the list runs from source to target.
            queue.addElement(positionToReach);

            while (true) {
                Point p = queue.firstElement();
                if (p.equals(fromPosition))
                    break;

                // Neighbours are tried up, left, down, right; the first that fits is taken.
                if (p.x > 0 && bufcells[p.x - 1][p.y] < bufcells[p.x][p.y] && bufcells[p.x - 1][p.y] > 0) {
                    queue.insertElementAt(new Point(p.x - 1, p.y), 0);
                    continue;
                }
                if (p.y > 0 && bufcells[p.x][p.y - 1] < bufcells[p.x][p.y] && bufcells[p.x][p.y - 1] > 0) {
                    queue.insertElementAt(new Point(p.x, p.y - 1), 0);
                    continue;
                }

                if (p.x < 8 && bufcells[p.x + 1][p.y] < bufcells[p.x][p.y] && bufcells[p.x + 1][p.y] > 0) {
                    queue.insertElementAt(new Point(p.x + 1, p.y), 0);
                    continue;
                }
                if (p.y < 8 && bufcells[p.x][p.y + 1] < bufcells[p.x][p.y] && bufcells[p.x][p.y + 1] > 0) {
                    queue.insertElementAt(new Point(p.x, p.y + 1), 0);
                    continue;
                }

            }

            // The animation sleeps between steps, so it runs off the UI thread; the thread is kept
            // so pauseLines can wait for it.
            animateMoveThread = new Thread() {
                @Override
                public void run() {
                    animateMove(queue);
                }
            };
            animateMoveThread.start();
        }
    }


    /**
     * react on clicks
     *
     * @param v
     */

    @Override
    public void onClick(View v) {
        // Clicks do nothing while a move is animating.
        Log.d(LOG_TAG, "click received");
        if (!isMoving() && v instanceof Ball) {
            Ball ball = (Ball) v;
            // A click on a ball selects it instead of any earlier selection; a click on an empty
            // cell with a selection tries the move and clears the selection whether or not the
            // cell was reachable.
            if (cells[ball.getXPosition()][ball.getYPosition()] > 0) {
                Log.d(LOG_TAG, "click on ball");
                if (activeBall != null)
                    activeBall.deactivate();
                ball.activate();
                activeBall = ball;
            } else if (activeBall != null) {
                Log.d(LOG_TAG, "starting move");
                activeBall.deactivate();
                tryMove(activeBall, ball.getXPosition(), ball.getYPosition());
                activeBall = null;
            }
        }
    }

    /**
     * whether animations are enabled or disabled
     *
     * @return
     */
    boolean isEnableAnimations() {
        // When false, animateMove skips its sleeps.
        return enableAnimations;
    }

    void setEnableAnimations(boolean enableAnimations) {
        this.enableAnimations = enableAnimations;
    }

    /**
     * whether game is currently blocked in animation mode
     *
     * @return
     */
    boolean isMoving() {
        // True from the start of animateMove until its final work has been posted to the UI
        // thread.
        return moving;
    }

    void setMoving(boolean moving) {
        this.moving = moving;
    }

    /**
     * save our game to preference manager
     *
     * @param sharedPreferences
     */
    void pauseLines(SharedPreferences sharedPreferences) {
        // we  need to disable animations to be able to store state
        setEnableAnimations(false);
        // The selection is dropped, since it is not part of the saved state.
        if (activeBall != null) {
            activeBall.deactivate();
            activeBall = null;
        }
        // be sure we paused animation
        if (animateMoveThread != null && animateMoveThread.isAlive())
            try {
                animateMoveThread.join();
            } catch (InterruptedException ignored) {
            }

        // time played since the last start or resume is added up and kept in the entry's duration
        elapsedTime += System.currentTimeMillis() - startTime;
        // Time played since startTime is added to elapsedTime and saved as the entry's duration,
        // which loadGameState reads back.
        activeHighscoreEntry.setDuration(elapsedTime);

        // dry out state
        final StateStorage state = new StateStorage();
        // The state holds the running entry, the board, the preview colours and the last typed
        // name.
        state.setCurrentScore(activeHighscoreEntry);
        state.setFieldState(cells);
        state.setPreviewState(previewCells);
        state.setLatestName(nameEntryField.getText().toString());

        // throw all current state into preferences manager
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The state is written as one JSON string under GAME_STATE; a marshalling or commit error
        // is logged and the highscores are still saved.
        try {
            StringWriter w = new StringWriter();
            // marshall current state into json ...
            JSONMarshaller.marshall(
                    new JsonWriter(w), state
            );
            editor.putString(GAME_STATE, w.toString());
            editor.commit();
        } catch (Exception e) {
            Log.e(LOG_TAG, "error while saving game state", e);
        }
        try {
            highscoreStorage.save();
        } catch (Exception e) {
            Log.e(LOG_TAG, "error while saving highscore", e);
        }
        // Unregisters the receiver from resumeLines; without an earlier resumeLines the receiver
        // is not registered and Android throws.
        getContext().unregisterReceiver(loadCompleteReceiver);
    }


    /**
     * resumes backed-up state
     */
    void resumeLines() {
        // Animations come back on, since pauseLines turned them off.
        setEnableAnimations(true);
        // Undo state is not saved, so undo is off after a resume.
        setUndo(false);
        // timing of the game goes on from here
        startTime = System.currentTimeMillis();

        // The score position depends on the loaded highscore table, so the label is refreshed when
        // that load is announced; it is refreshed here too for a load announced while paused,
        // since pauseLines unregisters the receiver.
        setScoreLabel();
        // A new receiver for each resume, replaced at the next one.
        loadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setScoreLabel();
            }
        };

        // Listens for the highscore table's load announcement to recompute the score's position.
        getContext().registerReceiver(loadCompleteReceiver, new IntentFilter("de.melnorix.games.android.HIGHSCORE_LOAD_COMPLETE"));
    }


    /**
     * loads game state from stored preferences
     *
     * @param sharedPreferences
     */
    public void loadGameState(SharedPreferences sharedPreferences) {
        // Null when no state was ever saved, which starts a new game with a welcome message.
        String s = sharedPreferences.getString(GAME_STATE, null);
        if (s != null) {
            startTime = System.currentTimeMillis();
            try {
                StringReader r = new StringReader(s);
                // The stored JSON is read back into a StateStorage of the same shape pauseLines
                // wrote.
                StateStorage state = JSONUnmarshaller.unmarshall(new JsonReader(r), StateStorage.class);

                // repopulate field :)
                cells = state.getFieldState();
                // The loaded arrays replace the board and preview; their codes index the bitmap
                // and drawable tables, where 0 shows nothing.
                previewCells = state.getPreviewState();
                for (int i = 0; i < FIELD_SIZE; i++)
                    for (int j = 0; j < FIELD_SIZE; j++)
                        ballArray[i][j].setBitmap(ballBitmaps[cells[i][j]]);

                for (int i = 0; i < previewCells.length; i++)
                    previewBalls[i].setImageDrawable(previewBallDrawables[previewCells[i]]);
                // The saved duration becomes elapsedTime, so play time continues from where it was
                // paused.
                activeHighscoreEntry = state.getCurrentScore();
                elapsedTime = activeHighscoreEntry.getDuration();
                // An entry saved without a name takes the last typed name, and one without a UUID
                // gets a new one.
                if (activeHighscoreEntry.getName() == null || "".equals(activeHighscoreEntry.getName()))
                    activeHighscoreEntry.setName(state.getLatestName());
                if (activeHighscoreEntry.getUuid() == null)
                    activeHighscoreEntry.setUuid(UUID.randomUUID().toString());

                // store state of our current game
                if (activeHighscoreEntry != null)
                    highscoreStorage.setCurrentScore(activeHighscoreEntry);
                // The name field shows the last typed name again for the next highscore dialog.
                nameEntryField.setText(state.getLatestName());
            } catch (Exception e) {
                // A state that fails to load is dropped, along with what it restored, for a new game.
                Log.e(LOG_TAG, "error while loading state", e);
                // Fresh arrays first, since a failure can come after cells or previewCells were
                // already replaced.
                cells = new int[FIELD_SIZE][FIELD_SIZE];
                previewCells = new int[3];
                newGame();
            }
        }
        else {
            // start new game for user
            newGame();
            // The welcome toast is shown only when no saved state exists.
            Toast.makeText(getContext(), R.string.welcome, Toast.LENGTH_LONG).show();
        }

        // The label is set once more for whichever path ran.
        setScoreLabel();
    }



    /**
     * perform undo of previous move
     */
    public void performUndo() {
        // Possible only after a move that cleared no line and whose new balls cleared none either.
        if (undoPossible) {
            // The balls placed after the move are removed; points and turns are left as they are.
            if (undoableBalls != null)
                for (Point p : undoableBalls) {
                    cells[p.x][p.y] = 0;
                    ballArray[p.x][p.y].disappear();
                }

            // The colour at the new position moves back to the old one before the new cell is
            // cleared.
            cells[oldPosition.x][oldPosition.y] = cells[newPosition.x][newPosition.y];
            ballArray[oldPosition.x][oldPosition.y].appear(ballBitmaps[cells[oldPosition.x][oldPosition.y]]);

            cells[newPosition.x][newPosition.y] = 0;
            ballArray[newPosition.x][newPosition.y].disappear();

            // Only one undo per move.
            setUndo(false);

            // A fresh preview is drawn; the colours that were just placed are not restored.
            generateNext();
        }
    }

    /**
     * The running game's points.
     */
    @Override
    public long getCurrentScore() {
        return activeHighscoreEntry.getPoints();
    }

    // on first layout we scale ball bitmaps to the cell size

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Cell sizes are known only after layout, so scaling happens here.
        super.onLayout(changed, left, top, right, bottom);

        // Scaling runs on the first layout only; each bitmap becomes 4 pixels narrower and lower
        // than a cell.
        if (!haveScaled) {
            haveScaled = true;
            Log.d(LOG_TAG, "prescaling ball drawables for field:" + cellTable.getCellWidth());
            // Starts at 1 because slot 0 is null.
            for (int i = 1; i < ballBitmaps.length; i++) {
                ballBitmaps[i] = Bitmap.createScaledBitmap(ballBitmaps[i], cellTable.getCellWidth() - 4, cellTable.getCellHeight() - 4, true);
            }

            // The board views are given the scaled bitmaps for their current colours; empty cells
            // get null.
            for (int i = 0; i < FIELD_SIZE; i++)
                for (int j = 0; j < FIELD_SIZE; j++)
                    ballArray[i][j].setBitmap(ballBitmaps[cells[i][j]]);

        }
    }
}
