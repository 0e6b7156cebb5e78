/*
 * Refreshes every home-screen widget of this provider with the current game's score, its rank and
 * the neighbouring entries above and below it. onUpdate and other callers go through the static
 * update, which reads the shared storage from HighscoreStorageFactory, merges its global and
 * shadow lists into one list sorted from the top, finds the current score in it and applies one
 * RemoteViews to all widget ids.
 */
package de.melnorix.games.android.lines;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * widget provider for embedding into home screen
 */
public class ActualStandingWidgetProvider extends AppWidgetProvider {

    private static final String LOG_TAG = "lines.widget";

    /**
     * Only logs; the superclass dispatches the broadcast, which for widget update intents ends in
     * onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
       Log.d(LOG_TAG,"received intent:"+intent);
        super.onReceive(context, intent);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The ids passed in are not used; update looks up every id of this provider itself.
        update(context);
    }

    public static void update(Context context) {
        Log.d(LOG_TAG,"updating widget");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(ActualStandingWidgetProvider.class.getPackage().getName(),ActualStandingWidgetProvider.class.getName()));
        RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.widget);
        int position = 1;
        HighscoreStorage<HighscoreEntry> hs = HighscoreStorageFactory.getInstance(context,HighscoreEntry.class);

        // do nothing if load is not complete
        if(!hs.isLoadComplete()) {
            Log.d(LOG_TAG,"highscore storage load incomplete. wait for proper update");
            // Returning early leaves the widgets showing their previous content until update is
            // called again after loading finished.
            return;
        }

        HighscoreEntry current = hs.getCurrentScore();
        HighscoreEntry before = null;
        HighscoreEntry after = null;

        // merge entries from shadow and global highscore
        List<HighscoreEntry> all = new ArrayList<HighscoreEntry>();
        all.addAll(hs.getGlobal());
        all.addAll(hs.getShadow());
        // Sorting by the entries' natural order and then reversing puts the list in descending
        // order, which the rank search below walks from the top.
        Collections.sort(all);
        Collections.reverse(all);
        Log.d(LOG_TAG,"sorted entries: "+all.size());

        if(current != null) {
            Log.d(LOG_TAG,"finding position");
            // Position is 1 plus each entry with more points, and the last such entry becomes
            // before. The first entry with no more points becomes after and ends the search, but
            // an entry equal to current is passed over so the next one replaces it. Example: list
            // 500, 300, 250 (current), 200 with current at 250 gives position 3, before 300 and
            // after 200.
            for (HighscoreEntry entry : all) {
                // current  does not belong to the list
                if (entry.getPoints() > current.getPoints()) {
                    position++;
                    before = entry;
                } else {
                    Log.d(LOG_TAG,"breaking at:"+position);
                    after = entry;
                    if(!after.equals(current)) {
                        break;
                    } else {
                        continue;
                    }
                }
            }
            Log.d(LOG_TAG,"before:"+before);
            Log.d(LOG_TAG,"after:"+after);
        } else {
            // no current score -  just append
            position = all.size() + 1;
            Log.d(LOG_TAG,"no current score");
            before = all.isEmpty() ? null : all.get(all.size()-1);
        }
        // Tapping anywhere on the widget opens LinesActivity.
        rv.setOnClickPendingIntent(R.id.widget_all, PendingIntent.getActivity(context,0,new Intent(context,LinesActivity.class),0));
        String beforeString =before!=null?(before.getPoints()+" "+before.getName()):"";
        rv.setTextViewText(R.id.widget_before,beforeString);
        String afterString = after!=null?(after.getPoints()+ " "+after.getName()):"";
        rv.setTextViewText(R.id.widget_after, afterString);
        if(current != null) {
            rv.setTextViewText(R.id.widget_actual, current.getPoints()+ "  #"+position);
        } else {
            rv.setTextViewText(R.id.widget_actual, context.getResources().getText(R.string.noActiveGame));
        }
        // The single RemoteViews built above goes to every widget id found at the start.
        manager.updateAppWidget(appWidgetIds, rv);
        Log.d(LOG_TAG,"updated all widgets");
    }
}
