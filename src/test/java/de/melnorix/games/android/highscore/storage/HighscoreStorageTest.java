/*
 * exercises HighscoreStorage directly: how a score ranks against the lists, how the local and
 * global lists are trimmed, and how pulled entries are merged by uuid. It also checks that the
 * factory's shared storage loads what an earlier storage saved. entry names each entry "p" plus
 * its points, and points turns a list into its point values for comparison.
 */
package de.melnorix.games.android.highscore.storage;

import android.content.Context;
import android.content.Intent;

import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HighscoreStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    public static HighscoreEntry entry(String uuid, long points, long submitDate) {
        HighscoreEntry entry = new HighscoreEntry();
        entry.setUuid(uuid);
        entry.setName("p" + points);
        entry.setPoints(points);
        entry.setSubmitDate(submitDate);
        return entry;
    }

    private static List<Long> points(List<HighscoreEntry> entries) {
        Long[] result = new Long[entries.size()];
        for (int i = 0; i < result.length; i++) result[i] = entries.get(i).getPoints();
        return Arrays.asList(result);
    }

    @Test
    public void isEnoughAndPositionOnEmptyAndFullLists() {
        // the trimmed lists below bear out the last two arguments as the local and global sizes, 2
        // and 3.
        HighscoreStorage<HighscoreEntry> storage = new HighscoreStorage<HighscoreEntry>(context, HighscoreEntry.class, 2, 3);
        assertTrue(storage.isEnough(0));
        assertEquals(3, storage.position(5));

        storage.add(entry("a", 50, 0));
        storage.add(entry("b", 100, 0));
        // with local full at 100 and 50, a score must beat 50 to be enough; a tie ranks after the
        // entry it ties, so 100 gives position 1.
        assertFalse(storage.isEnough(50));
        assertTrue(storage.isEnough(51));
        assertEquals(0, storage.position(101));
        assertEquals(1, storage.position(100));
        assertEquals(3, storage.position(10));
    }

    @Test
    public void listsAreTrimmedToTheirSizesAndPulledEntriesAreNotAddedTwice() {
        HighscoreStorage<HighscoreEntry> storage = new HighscoreStorage<HighscoreEntry>(context, HighscoreEntry.class, 2, 3);
        storage.add(entry("a", 10, 0));
        storage.add(entry("b", 30, 0));
        storage.add(entry("c", 20, 0));
        // the lowest of three additions drops out of the two-place local list but stays in the
        // three-place global one.
        assertEquals(Arrays.asList(30L, 20L), points(storage.getLocal()));
        assertEquals(Arrays.asList(30L, 20L, 10L), points(storage.getGlobal()));

        storage.setDirtyGlobal(false);
        // b is already held by uuid and is not added twice; d ranks first, and e falls off the end
        // of the three global places.
        storage.addExternalEntries(Arrays.asList(entry("b", 30, 5), entry("d", 40, 7), entry("e", 5, 9)));
        assertEquals(Arrays.asList(40L, 30L, 20L), points(storage.getGlobal()));
        // 9 is the highest submitDate among the pulled entries.
        assertEquals(9, storage.getLastEntry());

        storage.setDirtyGlobal(false);
        // an entry already held changes nothing: the dirty flag stays false, and the last entry
        // stays 9 rather than 11.
        storage.addExternalEntries(Arrays.asList(entry("d", 40, 11)));
        assertFalse(storage.isDirtyGlobal());
        assertEquals(9, storage.getLastEntry());
    }

    @Test
    public void factoryHandsOutOneStorageLoadedFromTheSavedFiles() throws Exception {
        HighscoreStorage<HighscoreEntry> saved = new HighscoreStorage<HighscoreEntry>(context, HighscoreEntry.class);
        saved.load();
        saved.add(entry("a", 10, 0));
        // a pulled entry goes to the global list only, so the reloaded local list holds just the
        // added 10.
        saved.addExternalEntries(Arrays.asList(entry("g", 70, 3)));
        saved.save();

        HighscoreStorage<HighscoreEntry> storage = HighscoreStorageFactory.getInstance(context, HighscoreEntry.class);
        // polls up to 500 times 10 ms for the background load, then runs the main looper so the
        // completion broadcast is delivered.
        for (int i = 0; i < 500 && !storage.isLoadComplete(); i++) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
        // asking again with the application context returns the same instance.
        assertSame(storage, HighscoreStorageFactory.getInstance(context.getApplicationContext(), HighscoreEntry.class));
        assertEquals(Arrays.asList(10L), points(storage.getLocal()));
        assertEquals(Arrays.asList(70L, 10L), points(storage.getGlobal()));
        assertEquals("p10", storage.getLocal().get(0).getName());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(HighscoreStorage.HIGHSCORE_LOAD_COMPLETE, broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
