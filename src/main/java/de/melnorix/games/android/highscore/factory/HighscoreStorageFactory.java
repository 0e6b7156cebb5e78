package de.melnorix.games.android.highscore.factory;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

/**
 * hands out the one highscore storage of the application, shared by activity, widget and
 * synchronisation service
 */
public class HighscoreStorageFactory {

    public static final String LOG_TAG = "highscore_factory";

    private static HighscoreStorage<? extends BaseHighscoreEntry> instance;
    private static Context applicationContext;

    /**
     * creates the storage on first call and loads it off the UI thread; HIGHSCORE_LOAD_COMPLETE
     * is broadcast once loading is done
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends BaseHighscoreEntry> HighscoreStorage<T> getInstance(Context context, Class<T> clazz) {
        final Context appContext = context.getApplicationContext();
        if (instance == null || applicationContext != appContext) {
            Log.d(LOG_TAG, "creating highscore storage");
            final HighscoreStorage<T> storage = new HighscoreStorage<T>(appContext, clazz);
            instance = storage;
            applicationContext = appContext;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        storage.load();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "error while loading highscores", e);
                    }
                    appContext.sendBroadcast(new Intent(HighscoreStorage.HIGHSCORE_LOAD_COMPLETE));
                }
            }).start();
        }
        return (HighscoreStorage<T>) instance;
    }
}
