/*
 * Builds the global highscore page from three entry lists and colors each row by which list holds
 * its entry. The constructor and resetList merge the global and shadow lists into one sorted list.
 * setTimedList shows only global entries newer than a cutoff. The three lists are kept by
 * reference, so changes made to them elsewhere appear after the next resetList or setTimedList.
 */
package de.melnorix.games.android.lines;

import android.content.Context;
import android.view.View;

import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GlobalHighscoreAdapter extends HighscoreAdapter {

	/**
	 * list of entries from local scores.
	 */
	private final List<HighscoreEntry> localScores;
	private final List<HighscoreEntry> shadowScores;
	private final List<HighscoreEntry> globalScores;
	
	private static final int SHADOW_COLOR =0xff889988;
	private static final int COLOR_NORMAL=0xffcccccc;
	
	public GlobalHighscoreAdapter(List<HighscoreEntry> global, List<HighscoreEntry> localScores, List<HighscoreEntry> shadowScores, Context context, CurrentScoreProvider currentScoreProvider) {
		// The superclass only holds this empty list until resetList, the last step of the
		// constructor, installs the merged list.
		super(Collections.<HighscoreEntry>emptyList(), context, currentScoreProvider);
		this.localScores=localScores;
		this.shadowScores=shadowScores;
		this.globalScores=global;
		resetList();
	}

	@Override
	void configureRegularHighscoreView(int position, View result,
			HighscoreEntry actual) {
		super.configureRegularHighscoreView(position, result, actual);
		// The tag is the ViewHolder the superclass attaches when it inflates a regular row.
		ViewHolder holder=(ViewHolder) result.getTag();
		// shadow scores are drawn in a dimmed color
		if(shadowScores.contains(actual)){
			// Rows are recycled, so both branches set the background and every text color.
			// Otherwise a row reused from a shadow entry would keep the dimmed colors.
			result.setBackgroundResource(android.R.color.background_dark);
			holder.name.setTextColor(SHADOW_COLOR);
			holder.position.setTextColor(SHADOW_COLOR);
			holder.date.setTextColor(SHADOW_COLOR);
			holder.points.setTextColor(SHADOW_COLOR);
			holder.duration.setTextColor(SHADOW_COLOR);
		}else{
			result.setBackgroundResource(android.R.color.background_dark);
			holder.name.setTextColor(COLOR_NORMAL);
			holder.position.setTextColor(COLOR_NORMAL);
			holder.date.setTextColor(COLOR_NORMAL);
			holder.points.setTextColor(COLOR_NORMAL);
			holder.duration.setTextColor(COLOR_NORMAL);
		}
		// This runs after the color branch, so a local entry's highlight background replaces the
		// dark one. Its text color still follows the shadow test.
		if(localScores.contains(actual)){
			result.setBackgroundResource(R.drawable.actual_score_background);
		}

	}
	/**
	 * generate listof entries where entries were updated later then actual time minus time span
	 * @param timeSpan
	 */
	void setTimedList(long timeSpan) {
		ArrayList<HighscoreEntry> list=new ArrayList<HighscoreEntry>();
		// Entries must be strictly newer than the cutoff. With a timeSpan of 86400000 ms, only
		// entries stamped within the last day remain.
		long threshold=System.currentTimeMillis()-timeSpan;
		// Shadow entries are never part of the timed list.
		for (HighscoreEntry entry:globalScores){
			if(entry.getTime()>threshold){
				list.add(entry);
			}
		}
		setList(list);
		notifyDataSetChanged();
	}
	
	public void resetList(){
		List<HighscoreEntry> list=new ArrayList<HighscoreEntry>();
		list.addAll(globalScores);
		list.addAll(shadowScores);
		// The list is sorted and then reversed, so it runs from the greatest entry in natural
		// order downward. An entry held in both source lists appears twice.
		Collections.sort(list);
		Collections.reverse(list);
		setList(list);
		notifyDataSetChanged();
	}
}
