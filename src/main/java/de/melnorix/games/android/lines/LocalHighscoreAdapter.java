/*
 * Shows the local highscores and highlights the single row whose UUID matches the entry given at
 * construction. With a null entry, every row gets the plain dark background.
 */
package de.melnorix.games.android.lines;

import android.content.Context;
import android.view.View;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.util.List;

public class LocalHighscoreAdapter extends HighscoreAdapter {

	private final BaseHighscoreEntry actualEntry;

	public LocalHighscoreAdapter(List<HighscoreEntry> list,
			BaseHighscoreEntry actualEntry, Context context,
			CurrentScoreProvider currentScoreProvider) {
		super(list, context, currentScoreProvider);
		this.actualEntry=actualEntry;
	}

	@Override
	void configureRegularHighscoreView(int position, View result,
			HighscoreEntry actual) {
		super.configureRegularHighscoreView(position, result, actual);
		if(actualEntry!=null&& actualEntry.getUuid().equals(actual.getUuid())){
			result.setBackgroundResource(R.drawable.actual_score_background);
		}else{
			// The background is set in both branches because rows are recycled. A reused row would
			// otherwise keep an earlier highlight.
			result.setBackgroundResource(android.R.color.background_dark);
		}
	}
}
