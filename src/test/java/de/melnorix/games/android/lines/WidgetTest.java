package de.melnorix.games.android.lines;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static de.melnorix.games.android.highscore.storage.HighscoreStorageTest.entry;
import static de.melnorix.games.android.lines.LinesActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * before, actual and after line of the widget
     */
    private String shown(int widgetId) {
        return text(widgetId, R.id.widget_before) + "|" + text(widgetId, R.id.widget_actual) + "|" + text(widgetId, R.id.widget_after);
    }

    private String text(int widgetId, int id) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    @Test
    public void pausedGameShowsItsStandingAndTapOpensTheGame() throws Exception {
        HighscoreStorage<HighscoreEntry> storage = loadedStorage();
        storage.addExternalEntries(Arrays.asList(entry("g", 90, 1), entry("h", 10, 2)));
        int widgetId = widgets.createWidget(ActualStandingWidgetProvider.class, R.layout.widget);
        storeGame(board(1, 0, 0), 40, "Ann");
        Robolectric.buildActivity(LinesActivity.class).setup().pause();
        assertEquals("90 p90|40  #2|10 p10", shown(widgetId));

        widgets.getViewFor(widgetId).findViewById(R.id.widget_all).performClick();
        assertEquals(LinesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void neighboursOfTheCurrentGameOnUpdate() throws Exception {
        HighscoreStorage<HighscoreEntry> storage = loadedStorage();
        storage.addExternalEntries(Arrays.asList(entry("g", 90, 1), entry("game", 40, 2), entry("h", 10, 3)));
        storage.addShadowEntries(Arrays.asList(entry("s", 60, 0)));
        int widgetId = widgets.createWidget(ActualStandingWidgetProvider.class, R.layout.widget);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        String[][] cases = {
                // current game with its own entry in the list, which is skipped below it
                {"game", "40", "60 p60|40  #3|10 p10"},
                {"first", "100", "|100  #1|90 p90"},
                {"last", "5", "10 p10|5  #5|"},
                {null, null, "10 p10|" + app.getString(R.string.noActiveGame) + "|"},
        };
        for (String[] c : cases) {
            storage.setCurrentScore(c[0] == null ? null : entry(c[0], Long.parseLong(c[1]), 0));
            app.sendBroadcast(update);
            ShadowLooper.idleMainLooper();
            assertEquals(c[2], shown(widgetId));
        }
    }
}
