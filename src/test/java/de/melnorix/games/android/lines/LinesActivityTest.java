/*
 * drives LinesActivity under Robolectric and holds the helpers the other game tests import. The
 * helpers build 9 by 9 boards, store a paused game in the activity preferences, read private
 * fields of the game view by reflection, tap cells and wait for move animations. The tests cover a
 * fresh start, a move with undo and saving a finished game under a typed name. They also cover the
 * recommend menu, restoring a game after leaving the activity, and falling back to a new game when
 * the stored state is unusable.
 */
package de.melnorix.games.android.lines;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.StringWriter;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinesActivityTest {

    /**
     * number of views in group that show a ball
     */
    static int balls(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            // every child of group is cast to ImageView, and a cell counts as a ball only when it
            // shows a bitmap.
            Drawable drawable = ((ImageView) group.getChildAt(i)).getDrawable();
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) count++;
        }
        return count;
    }

    /**
     * board with colour at each x,y pair
     */
    static int[][] board(int colour, int... xy) {
        int[][] cells = new int[9][9];
        // colour goes at each x, y pair, so xy must hold an even count: board(2, 3, 3, 5, 7) sets
        // cells[3][3] and cells[5][7] to 2, and all other cells stay 0.
        for (int i = 0; i < xy.length; i += 2) cells[xy[i]][xy[i + 1]] = colour;
        return cells;
    }

    static SharedPreferences preferences() {
        // the preferences file in which the activity keeps its paused game under the key
        // json_state.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LinesActivity", Context.MODE_PRIVATE);
    }

    /**
     * stores a paused game as the activity does, so the next start restores it
     */
    static void storeGame(int[][] cells, long points, String name) throws Exception {
        // the entry always gets uuid game-1 and duration 60000, and the preview is fixed at 4, 5,
        // 6.
        HighscoreEntry entry = new HighscoreEntry();
        entry.setUuid("game-1");
        entry.setPoints(points);
        entry.setName(name);
        entry.setDuration(60000);
        StateStorage state = new StateStorage();
        state.setCurrentScore(entry);
        state.setFieldState(cells);
        state.setPreviewState(new int[]{4, 5, 6});
        state.setLatestName(name);
        StringWriter w = new StringWriter();
        JSONMarshaller.marshall(new JsonWriter(w), state);
        // commit writes synchronously, so the state is in place before the activity starts.
        preferences().edit().putString("json_state", w.toString()).commit();
    }

    static GameField gameField(LinesActivity activity) {
        // the game view is found as the parent of the cell table.
        return (GameField) activity.findViewById(R.id.cellTable).getParent();
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses;
        // setAccessible opens private fields.
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    static int[][] cells(LinesActivity activity) throws Exception {
        return (int[][]) field(gameField(activity), "cells");
    }

    static View cell(LinesActivity activity, int x, int y) {
        // children run 9 per x value, so cell 8, 8 is child 80.
        return ((ViewGroup) activity.findViewById(R.id.cellTable)).getChildAt(x * 9 + y);
    }

    /**
     * taps ball at x1,y1 and then cell x2,y2, and lets the move run to its end
     */
    static void move(LinesActivity activity, int x1, int y1, int x2, int y2) throws Exception {
        cell(activity, x1, y1).performClick();
        cell(activity, x2, y2).performClick();
        // a move with a path runs its animation on a thread; joining it and then idling the main
        // looper lets the posted updates finish before the checks, while a move with no path
        // starts no thread.
        Thread animation = (Thread) field(gameField(activity), "animateMoveThread");
        if (animation != null) animation.join();
        ShadowLooper.idleMainLooper();
    }

    static HighscoreStorage<HighscoreEntry> loadedStorage() throws Exception {
        HighscoreStorage<HighscoreEntry> storage = HighscoreStorageFactory.getInstance(RuntimeEnvironment.getApplication(), HighscoreEntry.class);
        // waits up to 5 seconds for the background load, then delivers the completion broadcast.
        for (int i = 0; i < 500 && !storage.isLoadComplete(); i++) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
        return storage;
    }

    static String scoreLabel(LinesActivity activity) {
        return ((TextView) activity.findViewById(R.id.actualscore)).getText().toString();
    }

    @Test
    public void startShowsNewGameOnFirstPage() throws Exception {
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        // four pages, with the game on the first.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Global scores", pager.getAdapter().getPageTitle(1));
        // a fresh game shows 3 balls on the board and 3 in the preview.
        assertEquals(3, balls((ViewGroup) activity.findViewById(R.id.cellTable)));
        assertEquals(3, balls((ViewGroup) activity.findViewById(R.id.preview)));
        assertEquals("0", scoreLabel(activity));
        assertEquals(activity.getString(R.string.welcome), ShadowToast.getTextOfLatestToast());
        assertEquals("no rating toast outside KR", 1, shadowOf(activity.getApplication()).getShownToasts().size());
    }

    @Test
    public void moveWithoutLineDropsThreeBallsAndUndoTakesItBack() throws Exception {
        // a single ball of colour 1 in the corner, so moving it to 8,8 cannot form a line.
        storeGame(board(1, 0, 0), 0, "Ann");
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        cell(activity, 0, 0).performClick();
        assertNotNull("selected ball jumps", cell(activity, 0, 0).getAnimation());
        move(activity, 0, 0, 8, 8);
        int[][] cells = cells(activity);
        assertEquals(0, cells[0][0]);
        assertEquals(1, cells[8][8]);
        // the moved ball plus 3 dropped ones.
        assertEquals(4, balls((ViewGroup) activity.findViewById(R.id.cellTable)));
        assertEquals(1, ((HighscoreEntry) field(gameField(activity), "activeHighscoreEntry")).getTurns());
        View undo = activity.findViewById(R.id.undoButton);
        assertEquals(View.VISIBLE, undo.getVisibility());

        undo.performClick();
        // undo puts the ball back and removes the 3 dropped balls.
        assertEquals(1, cells(activity)[0][0]);
        assertEquals(1, balls((ViewGroup) activity.findViewById(R.id.cellTable)));
        assertEquals(View.INVISIBLE, undo.getVisibility());
    }

    @Test
    public void newGameSavesFinishedGameUnderTypedName() throws Exception {
        HighscoreStorage<HighscoreEntry> storage = loadedStorage();
        // an empty stored name, so the name typed into the save dialog is what gets recorded.
        storeGame(board(1, 0, 0), 42, "");
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        shadowOf(activity).clickMenuItem(R.action.new_game);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // the first dialog confirms the new game; the save dialog appears only after the looper
        // has run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog save = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) save.findViewById(R.id.username_edit)).setText("Bea");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(3, balls((ViewGroup) activity.findViewById(R.id.cellTable)));
        assertEquals(1, storage.getLocal().size());
        assertEquals("Bea", storage.getLocal().get(0).getName());
        assertEquals(42, storage.getLocal().get(0).getPoints());
        // the 60000 stored before the pause is added to, not replaced.
        assertTrue("play before the last pause counts", storage.getLocal().get(0).getDuration() >= 60000);
        // with a single saved entry, both lists hold the same.
        assertEquals(storage.getLocal(), storage.getGlobal());
    }

    @Test
    public void recommendSendsText() {
        LinesActivity activity = Robolectric.setupActivity(LinesActivity.class);
        shadowOf(activity).clickMenuItem(R.action.recommend);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(activity.getString(R.string.recommendation_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.recommendation_body), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingAndComingBackRestoresTheGame() throws Exception {
        loadedStorage();
        storeGame(board(2, 3, 3, 5, 7), 17, "Cy");
        String stored = preferences().getString("json_state", null);
        ActivityController<LinesActivity> first = Robolectric.buildActivity(LinesActivity.class).setup();
        assertEquals(2, cells(first.get())[5][7]);
        assertTrue(scoreLabel(first.get()).startsWith("17"));
        first.pause();
        // the duration grows while the game is shown, so it is removed from both texts before
        // comparing; everything else that pausing writes must match what was stored.
        String duration = "\"duration\":\\d+";
        assertEquals(stored.replaceAll(duration, ""), preferences().getString("json_state", null).replaceAll(duration, ""));

        move(first.resume().get(), 3, 3, 3, 4);
        // resuming must not register the score label receiver a second time.
        assertEquals("one score label receiver", 1, shadowOf(first.get().getApplication())
                .getReceiversForIntent(new Intent(HighscoreStorage.HIGHSCORE_LOAD_COMPLETE)).size());
        first.pause().stop().destroy();
        LinesActivity second = Robolectric.setupActivity(LinesActivity.class);
        // the ball moved from 3,3 to 3,4 is restored, and 5 is the 2 stored balls plus the 3
        // dropped by the move.
        assertEquals(2, cells(second)[3][4]);
        assertEquals(5, balls((ViewGroup) second.findViewById(R.id.cellTable)));
        assertEquals("Cy", ((TextView) field(gameField(second), "nameEntryField")).getText().toString());
        assertFalse(preferences().getString("json_state", "").isEmpty());
    }

    @Test
    public void brokenStoredGameGivesWayToNewGame() throws Exception {
        // "{}" reads into a state whose fields are all null, and the activity must answer it with
        // a new game of 3 balls and a score of 0.
        preferences().edit().putString("json_state", "{}").commit();
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        assertEquals(3, balls((ViewGroup) activity.findViewById(R.id.cellTable)));
        assertEquals("0", scoreLabel(activity));
    }
}
