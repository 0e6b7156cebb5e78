package de.melnorix.games.android.lines;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static de.melnorix.games.android.highscore.storage.HighscoreStorageTest.entry;
import static de.melnorix.games.android.lines.LinesActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScorePagesTest {

    /**
     * what a row shows: "*points" for the marker row of the current score, else "points name"
     */
    static String row(HighscoreAdapter adapter, int position) {
        View view = adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        TextView marker = (TextView) view.findViewById(R.id.higscore_actual_score);
        if (marker != null) return "*" + marker.getText();
        return ((TextView) view.findViewById(R.id.highscore_list_points)).getText() + " "
                + ((TextView) view.findViewById(R.id.highscore_list_name)).getText();
    }

    static List<String> rows(HighscoreAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(row(adapter, i));
        return rows;
    }

    static HighscoreAdapter pageAdapter(ViewPager pager, Class<?> type) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof ListView && type.isInstance(((ListView) page).getAdapter())) {
                return (HighscoreAdapter) ((ListView) page).getAdapter();
            }
        }
        return null;
    }

    @Test
    public void markerRowStandsWhereTheCurrentScoreRanks() {
        List<HighscoreEntry> list = new ArrayList<HighscoreEntry>();
        final long[] current = {0};
        HighscoreAdapter adapter = new HighscoreAdapter(list, RuntimeEnvironment.getApplication(), new CurrentScoreProvider() {
            public long getCurrentScore() {
                return current[0];
            }
        });
        assertEquals(Arrays.asList("*0"), rows(adapter));

        list.addAll(Arrays.asList(entry("a", 100, 0), entry("b", 50, 0)));
        current[0] = 100;
        assertEquals(Arrays.asList("*100", "100 p100", "50 p50"), rows(adapter));
        current[0] = 70;
        assertEquals(Arrays.asList("100 p100", "*70", "50 p50"), rows(adapter));
        current[0] = 10;
        assertEquals(Arrays.asList("100 p100", "50 p50", "*10"), rows(adapter));
    }

    @Test
    public void globalPageMergesShadowRowsAndHighlightsLocalOnes() throws Exception {
        HighscoreStorage<HighscoreEntry> storage = loadedStorage();
        storage.add(entry("mine", 30, 0));
        storage.addExternalEntries(Arrays.asList(entry("g", 90, 1)));
        storage.addShadowEntries(Arrays.asList(entry("s", 60, 2)));
        storeGame(board(1, 0, 0), 40, "Ann");
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        HighscoreAdapter global = pageAdapter(pager, GlobalHighscoreAdapter.class);
        assertEquals(Arrays.asList("90 p90", "60 p60", "*40", "30 p30"), rows(global));

        FrameLayout parent = new FrameLayout(activity);
        TextView shadowName = (TextView) global.getView(1, null, parent).findViewById(R.id.highscore_list_name);
        assertEquals(0xff889988, shadowName.getCurrentTextColor());
        assertEquals(R.drawable.actual_score_background, shadowOf(global.getView(3, null, parent).getBackground()).getCreatedFromResId());
        assertEquals(android.R.color.background_dark, shadowOf(global.getView(0, null, parent).getBackground()).getCreatedFromResId());

        storage.addExternalEntries(Arrays.asList(entry("h", 80, 3)));
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("80 p80", row(global, 1));
    }

    @Test
    public void localPageShowsLocalEntriesWithMarkerRow() throws Exception {
        HighscoreStorage<HighscoreEntry> storage = loadedStorage();
        storage.add(entry("a", 30, 0));
        storage.add(entry("b", 50, 0));
        storage.addExternalEntries(Arrays.asList(entry("g", 90, 1)));
        storeGame(board(1, 0, 0), 40, "Ann");
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("50 p50", "*40", "30 p30"), rows(pageAdapter(pager, LocalHighscoreAdapter.class)));
    }

    @Test
    public void helpPageLoadsHelpWhenFirstSelected() throws Exception {
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        final Thread[] loadedOn = {null};
        WebView help = new WebView(activity) {
            @Override
            public void loadData(String data, String mimeType, String encoding) {
                loadedOn[0] = Thread.currentThread();
                super.loadData(data, mimeType, encoding);
            }
        };
        Field helpView = LinesActivity.class.getDeclaredField("helpView");
        helpView.setAccessible(true);
        helpView.set(activity, help);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        pager.setCurrentItem(3);
        for (int i = 0; i < 500 && loadedOn[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("web view is called on the main thread", Looper.getMainLooper().getThread(), loadedOn[0]);
        assertEquals("text/html", shadowOf(help).getLastLoadData().mimeType);
        assertTrue(shadowOf(help).getLastLoadData().data.contains("Five or more"));
    }

    @Test
    public void koreanLocaleShowsRatingToast() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.KOREA);
        try {
            LinesStart.launch();
        } finally {
            Locale.setDefault(before);
        }
        Toast rating = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().get(0);
        assertNotNull(rating.getView());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.kgb_rating_icon), rating.getView().getContentDescription());
    }
}
