package de.melnorix.games.android.lines;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Highscore list with one extra row that marks the current score at the place it would rank.
 */
public class HighscoreAdapter extends BaseAdapter{

	/**
	 * list of displayed items
	 */
	private List<HighscoreEntry> list;
	/**
	 * context
	 */
	private final Context context;
	/** 
	 * current score provider
	 */
	private final CurrentScoreProvider currentScoreProvider;

	/** display date according to locale
	 */
	private final DateFormat dateFormat;

	
	public HighscoreAdapter(List<HighscoreEntry> list, Context context, CurrentScoreProvider currentScoreProvider) {
		this.list = list;
		this.context = context;
		this.currentScoreProvider=currentScoreProvider;
		this.dateFormat=android.text.format.DateFormat.getMediumDateFormat(context);
	}

	@Override
	public int getCount() {
		// One extra row for the current score marker, so an empty list still shows a single row.
		return list.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// The extra last row has no entry of its own.
		return position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		HighscoreEntry actual=null;
		HighscoreEntry previous=null;
		// obtain current score from provider
		final long currentScore = currentScoreProvider.getCurrentScore();
		if (position<list.size()){
			actual=list.get(position);
		}
		if (position>0){
			previous=list.get(position -1);
		}
		View result=null;
		// does current score need its own line?
		if(previous==null && actual==null ||
				(previous==null && actual.getPoints()<=currentScore)||
				(actual==null && previous.getPoints()>currentScore) || 
				(actual!=null && previous!=null && previous.getPoints()>currentScore && actual.getPoints()<=currentScore)){
			result=LayoutInflater.from(context).inflate(R.layout.actual_score_entry,viewGroup, false);
			TextView actualView=(TextView) result.findViewById(R.id.higscore_actual_score);
			actualView.setText(""+ currentScore);			
		}else{
			// regular item, no marker necessary
			
			if(actual == null){
				actual=previous;
			}
			if(actual.getPoints()<= currentScore){
				// we already shown current highscore, decrement position
				actual=previous;
			}
			result=convertView;
			// convertView may be a marker row, so only views with the regular id are reused,
			// others are inflated fresh with a new holder.
			if(result==null || result.getId()!=R.id.regular_highscore_view){
				result=LayoutInflater.from(context).inflate(R.layout.highscore_list_entry,viewGroup, false);								
				result.setTag(new ViewHolder(result));				
			}
			configureRegularHighscoreView(position,result,actual);
		}		
		return result;
	}

 	/**
 	 * possibly overriden in case of different algorithms of marking up data 
 	 * @param position
 	 * @param result
 	 * @param actual
 	 */
 	void configureRegularHighscoreView(int position, View result, HighscoreEntry actual) {
		ViewHolder holder=(ViewHolder) result.getTag();		
		holder.name.setText(actual.getName());
		// date is formatted acc to locale using medium
		holder.date.setText(dateFormat.format(new Date(actual.getTime())));
		// highscore position is determined from list
		holder.position.setText((position+1)+".");
		holder.points.setText(""+actual.getPoints());
		// format for duration of game  HH:MM:SS, remaining balls,  turns
		holder.duration.setText(DateUtils.formatElapsedTime(actual.getDuration()/1000L) + ", "+actual.getBalls()+", " + actual.getTurns());
	}

	public List<HighscoreEntry> getList() {
		return list;
	}

	/**
	 * Does not notify the view; callers follow with notifyDataSetChanged.
	 */
	public void setList(List<HighscoreEntry> list) {
		this.list = list;
	}


	/**
	 * Caches the row's text views; stored as the view tag and read back in
	 * configureRegularHighscoreView.
	 */
	public static class ViewHolder{
		public ViewHolder(View parent) {
			this.name=(TextView)parent.findViewById(R.id.highscore_list_name);
			this.date=(TextView)parent.findViewById(R.id.highscore_list_date);
			this.position=(TextView)parent.findViewById(R.id.highscore_list_position);
			this.points=(TextView)parent.findViewById(R.id.highscore_list_points);
			this.duration=(TextView)parent.findViewById(R.id.highscore_list_additional);
		}
		public  final TextView name;
		public  final TextView date;
		public  final TextView position;
		public  final TextView points;
		/**
		 * filler for additional data, currently duration of game, number of balls and turns
		 */
		public  final TextView duration;
	}
}
