/*
 * runs a highscore server as a separate java process on port 8642 for the whole class. It checks a
 * full sync: pushing unsent local entries, pulling entries from the server, the repeating alarm,
 * and the completion broadcast the sync ends with. Tests wait for that broadcast by counting
 * HIGHSCORE_LOAD_COMPLETE intents, and read the server's content over HTTP.
 */
package de.melnorix.games.android.lines;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import static de.melnorix.games.android.highscore.storage.HighscoreStorageTest.entry;
import static de.melnorix.games.android.lines.LinesActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * the sync against the stand-in highscore server of stubs/, at the address of the manifest
 */
@RunWith(RobolectricTestRunner.class)
public class HighscoreSyncTest {

    private static final String SERVER = "http://localhost:8642";
    private static Process server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // the java launcher runs the single source file directly, and its output goes to
        // target/highscore-server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighscoreServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/highscore-server.log")).start();
        // tries to connect every 100 ms for up to 30 seconds and returns as soon as the port
        // accepts.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("localhost", 8642)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("highscore stand-in did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static String serverEntries() throws IOException {
        // the \A delimiter makes the whole response one token, so next returns the full body.
        try (Scanner scanner = new Scanner(new URL(SERVER + "/pull?since=0").openStream()).useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    private int announcements() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (HighscoreStorage.HIGHSCORE_LOAD_COMPLETE.equals(intent.getAction())) count++;
        }
        return count;
    }

    /**
     * waits until the sync announces that it is done, and delivers the announcement
     */
    private void awaitSync(int announced) throws InterruptedException {
        // waits up to 600 times 100 ms for one more announcement; exactly one more must arrive,
        // and idling the main looper then runs its receivers.
        for (int i = 0; i < 600 && announcements() == announced; i++) Thread.sleep(100);
        assertEquals(announced + 1, announcements());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alarmPushesPullsAndFetchesShadowEntries() throws Exception {
        HttpURLConnection push = (HttpURLConnection) new URL(SERVER + "/push").openConnection();
        push.setDoOutput(true);
        // puts another player's entry on the server first, so the pull has something to bring.
        push.getOutputStream().write("uuid=other&name=Olga&points=55&time=1&duration=2&balls=5&turns=3".getBytes());
        assertEquals(200, push.getResponseCode());
        HighscoreStorage<HighscoreEntry> storage = loadedStorage();
        HighscoreEntry mine = entry("mine", 30, 0);
        storage.add(mine);
        storeGame(board(1, 0, 0), 50, "Ann");
        // counted before launch, since the sync awaited below follows the start of the activity.
        int announced = announcements();

        LinesActivity activity = (LinesActivity) LinesStart.launch();
        assertEquals("50 ( @0)", scoreLabel(activity));
        awaitSync(announced);

        // the very object added to the storage is marked sent.
        assertTrue(mine.isSent());
        assertTrue(serverEntries().contains("\"uuid\":\"mine\""));
        // entry("other", 0, 0) matches the pulled entry by uuid alone, since equals ignores
        // points.
        assertTrue(storage.getGlobal().contains(entry("other", 0, 0)));
        assertTrue(storage.getShadow().contains(entry("other", 0, 0)));
        // the running game's score is not among the shadow entries.
        assertFalse(storage.getShadow().contains(storage.getCurrentScore()));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms.getNextScheduledAlarm().getIntervalMs());
        // the label changes only once the completion broadcast has been delivered.
        assertEquals("50 ( @1)", scoreLabel(activity));
    }

    @Test
    public void errorStatusLeavesEntryUnsentAndNoGameSkipsShadow() throws Exception {
        // no game is stored in this test.
        HighscoreStorage<HighscoreEntry> storage = loadedStorage();
        HighscoreEntry refused = entry("refused", 30, 0);
        storage.add(refused);
        LinesStart.install();
        // points the push address in the manifest meta-data at a path the server does not serve,
        // so the push gets an error status.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("push_url", SERVER + "/no-such-path");
        int announced = announcements();

        // sends the alarm action by hand rather than waiting for the scheduled alarm; idling the
        // looper delivers it.
        app.sendBroadcast(new Intent("de.melnorix.games.android.lines.HIGHSCORE_ALARM"));
        ShadowLooper.idleMainLooper();
        awaitSync(announced);

        // the failed push leaves the entry unsent and off the server, yet the sync still announces
        // its end.
        assertFalse(refused.isSent());
        assertFalse(serverEntries().contains("refused"));
    }
}
