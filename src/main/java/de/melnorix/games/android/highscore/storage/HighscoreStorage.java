package de.melnorix.games.android.highscore.storage;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.android.jsonmarshaller.JSONUnmarshaller;
import de.melnorix.games.android.highscore.BaseHighscoreEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * local names stored into local highscore file
 * @param <Entry> entry imlementation
 */
public class HighscoreStorage<Entry extends BaseHighscoreEntry> {
	public static final String LOCAL_SCORES_JSON = "local_scores.json";
	public static final String GLOBAL_SCORES_JSON = "global_scores.json";

	private static final int SIZE_LOCAL_DEFAULT = 200;
	private static final int SIZE_GLOBAL_DEFAULT = 1000;

	final public static String HIGHSCORE_LOAD_COMPLETE = "de.melnorix.games.android.HIGHSCORE_LOAD_COMPLETE";

	final public static String LOG_TAG = "highscore_storage";

	final Context context;
	Class<Entry> clazz;

	Entry currentScore;

	boolean loadComplete = false;

	public HighscoreStorage(Context context, Class<Entry> clazz, int sizeLocal, int sizeGlobal) {
		this.context = context;
		this.clazz = clazz;

		this.sizeLocal = sizeLocal;
		this.sizeGlobal = sizeGlobal;

		local = new ArrayList<>(sizeLocal);
		global = new ArrayList<Entry>(sizeGlobal);

		dirtyLocal = false;
		dirtyGlobal = false;

		lastEntry = 0;
	}

    /**
     * public constructor with bloatable size
     * @param context
     * @param clazz
     */
    public HighscoreStorage(Context context, Class<Entry> clazz) {
        this(context,clazz,SIZE_LOCAL_DEFAULT,SIZE_GLOBAL_DEFAULT);
    }


    /**
	 * holds currently played game
	 */

	public Entry getCurrentScore() {
		return currentScore;
	}

	public void setCurrentScore(Entry currentScore) {
		this.currentScore = currentScore;
	}

	public boolean isLoadComplete() {
		return loadComplete;
	}

	public long getMaxScore() {
		// Relies on global being kept sorted by points, highest first, by trimGlobal. So index 0
		// is the best score.
		if (getGlobal().size() > 0) {
			Entry topEntry = getGlobal().get(0);
            if (topEntry != null)
			    return topEntry.getPoints();
            else
                return 0;
        }
		return 0;
	}

	/**
	 * loads stored game
	 */
	public void load() throws IOException, InvocationTargetException,
			NoSuchMethodException, InstantiationException, IllegalAccessException {
		synchronized (local) {
			loadFromFile(LOCAL_SCORES_JSON, local);
		}

		synchronized (global) {
			loadFromFile(GLOBAL_SCORES_JSON, global);
			trimGlobal();
		}

		loadComplete = true;
	}


    /**
     * Every exception is caught and only printed, so a missing or broken file leaves storage as it
     * was. load() still marks loading complete.
     */
    void loadFromFile(String file, List<Entry> storage) {
		try (Reader reader = new BufferedReader(new InputStreamReader(context
					.openFileInput(file)))) {
            Log.d(LOG_TAG,"start load from "+file);
			JsonReader jr = new JsonReader(reader);
			jr.setLenient(true);

			// Clears only after the file opened. If it fails to open, the previous contents stay.
			storage.clear();
			storage.addAll(JSONUnmarshaller.<Entry> unmarshallArray(jr, clazz));
            Log.d(LOG_TAG,"load complete");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Entry lastSubmited;

	/**
	 * when game was over. this holds all data neccessary to represent submitted game record
	 */
	public Entry getLastSubmited() {
		return lastSubmited;
	}

	public void setLastSubmited(Entry lastSubmited) {
		this.lastSubmited = lastSubmited;
	}

    /**
	 * writes scores into file
	 */
    public void save() throws InvocationTargetException,
            NoSuchMethodException, IllegalAccessException, IOException  {
        // Nothing is written until load() has run. Otherwise the empty initial lists would
        // overwrite the stored files.
        if(loadComplete) {
            if (isDirtyLocal()) {
                synchronized (local) {
                    saveJSON(local, LOCAL_SCORES_JSON);
                    setDirtyLocal(false);
                }
            }

            if (isDirtyGlobal()) {
                synchronized (global) {
                    saveJSON(global, GLOBAL_SCORES_JSON);
                    setDirtyGlobal(false);
                }
            }
        }
	}

	protected void saveJSON(List array, String filename) throws IOException, InvocationTargetException,
			NoSuchMethodException, IllegalAccessException {
        Log.d(LOG_TAG,"saving file "+filename);

		// MODE_PRIVATE replaces any previous contents of the file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			OutputStreamWriter writer = new OutputStreamWriter(out);

			JsonWriter jw = new JsonWriter(writer);

			JSONMarshaller.marshallArray(jw, array.toArray());
			jw.flush();
			jw.close();
		}
        Log.d(LOG_TAG,"file save done "+filename);
	}

	// FIXME: infrastructure level
	List<Entry> local;
	// FIXME: infrastructure level
	List<Entry> global;
	/**
	 * shadow scores
	 */
	List<Entry> shadow = new ArrayList<Entry>();
	// FIXME: infrastructure level

	boolean dirtyLocal;
	boolean dirtyGlobal;

	// size of lists
	int sizeLocal;
	int sizeGlobal;

	// highest last entry fetched from remote
	long lastEntry;

	/**
	 * add new entry to highscore. stored local entries will be sorted
	 *
	 */
	public synchronized void add(Entry ne) {
        Log.d(LOG_TAG,"saving new highscore entry:"+ne);
		if (ne != null) {
			// if activated -> store locally
			setDirtyLocal(true);
			local.add(ne);
			// Uses the entries' natural order reversed, so the best score is first and trimming
			// drops the lowest ones.
			Collections.sort(local, Collections.reverseOrder());

			// trim local score to set size
			if (local.size() > sizeLocal) {
				local.subList(sizeLocal, local.size()).clear();
			}

			// add to global highscore as well
			addExternalEntry(ne);
		}

		// Set even when ne is null, which clears the last submitted entry.
		setLastSubmited(ne);
	}

	public List<Entry> getLocal() {
		return local;
	}

	public List<Entry> getGlobal() {
		return global;
	}

	public List<Entry> getShadow() {
		return shadow;
	}

	/**
	 * whether the points make it into the local highscore list
	 */
	public boolean isEnough(long points) {
		// either list is not full or smallest entry less then new one
		return local.size() < sizeLocal
				|| local.get(local.size() - 1).getPoints() < points;
	}

	/**
	 * Returns the index of the first entry with fewer points, so ties rank ahead of the new score.
	 * Example: points 500,300,300,100 and position(300) gives 3. If no entry is lower it returns
	 * sizeGlobal, not global.size().
	 */
	public int position(long points) {
		for (int i = 0; i < global.size(); i++) {
			if (global.get(i).getPoints() < points) {
				return i;
			}
		}
		return sizeGlobal;
	}

	/*
	 * entries to be sent back to great web
	 */
	public synchronized List<Entry> getPendingEntries() {
		ArrayList<Entry> retval = new ArrayList<Entry>();
		for (Entry local : local) {
			if (!local.isSent()) {
				retval.add(local);
			}
		}
		return retval;
	}

	/**
	 * add record from external source.
	 *
	 * not yet known record will be stored to list and trimmed if neccessary
	 *
	 */
	public void addExternalEntry(Entry e) {
		synchronized (global) {
			// Duplicates are detected through the entry's equals(). A known entry is neither
			// re-added nor marks the list dirty.
			if (!global.contains(e)) {
				global.add(e);
				setDirtyGlobal(true);
				trimGlobal();
			}
		}
	}

	/**
	 * adds multiple records from external source
	 */
	public void addExternalEntries(List<? extends BaseHighscoreEntry> l) {
		synchronized (global) {
			for (BaseHighscoreEntry e : l) {
				if (!global.contains(e)) {
					global.add((Entry) e);
					setDirtyGlobal(true);
					// Only newly added entries move lastEntry, and it only ever increases.
					updateLastEntry(e.getSubmitDate());
				}
			}
			// Sorting and trimming run only when something changed in this call or was already
			// unsaved.
			if (isDirtyGlobal()) {
				// sort in reverse order by points
				trimGlobal();
			}
		}
	}

	private void updateLastEntry(long submitDate) {
		if (lastEntry < submitDate) {
			lastEntry = submitDate;
		}
	}

	private void trimGlobal() {
		Collections.sort(global, Collections.reverseOrder());

		// trim global highscore to set size
		if (global.size() > sizeGlobal) {
			// Drops everything past sizeGlobal after sorting, so only the top sizeGlobal scores
			// survive.
			global.subList(sizeGlobal, global.size()).clear();
		}
	}

	public boolean isDirtyLocal() {
		return dirtyLocal;
	}

	public void setDirtyLocal(boolean dirtyLocal) {
		this.dirtyLocal = dirtyLocal;
	}

	public boolean isDirtyGlobal() {
		return dirtyGlobal;
	}

	public void setDirtyGlobal(boolean dirtyGlobal) {
		this.dirtyGlobal = dirtyGlobal;
	}

	public long getLastEntry() {
		return lastEntry;
	}

	public void setLastEntry(long lastEntry) {
		this.lastEntry = lastEntry;
	}

	public int getSizeGlobal() {
		return sizeGlobal;
	}

	public int getSizeLocal() {
		return sizeLocal;
	}

	/**
	 * invalidates local and global tables and enforce resynchronisation
	 */
	public void resync() {
        Log.d(LOG_TAG,"highscore syncronisation requested");
		// mark all local entries unsynched and global local
		synchronized (local) {
			for(Entry entry : local) {
				// Clearing the sent flag puts every local entry back into getPendingEntries().
				entry.setSent(false);
			}
		}
		// last update == non
		setLastEntry(0);
		// globl set dirty to resync next time
		setDirtyGlobal(true);
		setDirtyLocal(true);
		// remove global table
		synchronized (global) {
			global.clear();
		}
        Log.d(LOG_TAG, "highscore syncronisation done");
	}

	/**
	 * adds shadow entries - does not add any records into the global table
	 * calling method takes care of adding the records
	 * @param l
	 */
	public void addShadowEntries(List<? extends BaseHighscoreEntry> l) {
		synchronized (shadow) {
			// Replaces the whole shadow list on each call instead of merging.
			shadow.clear();
			for(BaseHighscoreEntry e: l) {
				shadow.add((Entry) e);
			}
		}
	}
}
