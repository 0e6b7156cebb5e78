/*
 * Hosts the game and its side pages in a ViewPager: the game field, the global highscores, the
 * local highscores and the help page. One HighscoreStorage feeds the game field and both list
 * adapters. The game field also serves both adapters as the source of the current score. Selecting
 * a page can trigger work: the global list is rebuilt each time it is shown, and the help HTML is
 * loaded once on a background thread. Game state is loaded at the end of onCreate and saved in
 * onPause, both with the same preferences.
 */
package de.melnorix.games.android.lines;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

/**
 * lines game activity
 * 
 */
public class LinesActivity extends Activity { 
	/**
	 * This one object is the first page and also the CurrentScoreProvider passed to both highscore
	 * adapters.
	 */
	private GameField gameField;
	private WebView helpView;
	/**
	 * toast showing the korean game board rating
	 */
	private Toast grb;

	public final static String LOG_TAG=LinesActivity.class.getName();

	/**
	 * strings for titles
	 */
	private String[] titles;

	/**
	 * all vies to be displayed
	 */
	private ArrayList<View> views;

	/**
	 * custom paging adapter
	 */
	private PagerAdapter pagerAdapter;


	private ViewPager pager;

	/**
	 * global highscore adapter
	 */
	private GlobalHighscoreAdapter globalHighscoreAdapter;

	/**
	 * highscore storage, stores score for later reference
	 */
	private HighscoreStorage<HighscoreEntry> highscoreStorage;

	/**
	 * A single fixed broadcast intent, sent once per onCreate.
	 */
	private static final Intent HIGHSCORE_INTENT=new Intent("de.melnorix.games.android.lines.HIGHSCORE_ALARM");

	/** local highscore boardy
	 * 
	 */
	private LocalHighscoreAdapter localHighscoreAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initialize highscore storage
		this.highscoreStorage = HighscoreStorageFactory.getInstance(this, HighscoreEntry.class);
		setContentView(R.layout.main);
		// collector for game views
		this.pager=(ViewPager) findViewById(R.id.mainPager);
		// add game view
		gameField=new GameField(this, highscoreStorage);
		// resources

		titles=new String[] {		
				getString(R.string.app_name),
				getString(R.string.globalScores),
				getString(R.string.localScores),
				getString(R.string.help)
		};

		// views to be paged around

		views = new ArrayList<View>();
		// The views list and the titles array share indices, and onPageSelected switches on those
		// same positions. Pages must be added in title order.
		views.add(gameField);

		// global highscores
		ListView globalHigshcoreView = new ListView(this) ;
		// The local list goes both to this adapter, for highlighting, and to the local adapter
		// below.
		globalHighscoreAdapter = new GlobalHighscoreAdapter(highscoreStorage.getGlobal(), highscoreStorage.getLocal(),highscoreStorage.getShadow(), this, gameField);

		globalHigshcoreView.setAdapter(globalHighscoreAdapter);				
		views.add(globalHigshcoreView);

		// local highscores
		ListView localHighscoreView = new ListView(this);
		// The active entry is read once here. When it is null, the local adapter highlights no
		// row.
		localHighscoreAdapter=new LocalHighscoreAdapter(highscoreStorage.getLocal(), gameField.activeHighscoreEntry, this, gameField);
		localHighscoreView.setAdapter(localHighscoreAdapter);
		views.add(localHighscoreView);
		// help screen
		helpView=new WebView(this);
		helpView.setBackgroundColor(0xA0000000);
		views.add(helpView);

		// All four views are created up front and kept in the list. Paging only attaches and
		// detaches them, so each view keeps its state while off screen.
		pagerAdapter=new PagerAdapter() {				
			@Override
			public boolean isViewFromObject(View view, Object object) {					
				// Each page object is the view itself, as returned by instantiateItem.
				return view==object;
			}

			@Override
			public int getCount() {					
				return views.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {					
				View result=views.get(position);
				container.addView(result);
				return result;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {					
				container.removeView((View) object);
			}

			@Override
			public CharSequence getPageTitle(int position) {				
				return titles[position];
			}
		};

		pager.setAdapter(pagerAdapter);		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {					
				// Position 2, the local list, has no case, so its adapter is not rebuilt when the
				// page is selected.
				switch (position) {
				case 0:
					// main game
					break;

				case 1:
					// global highscores list, update list in adapter
					globalHighscoreAdapter.resetList();
					break;
				case 3:
					loadHelpContent();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {					
			}
			@Override
			public void onPageScrollStateChanged(int state) {}				
		});
		// trigger highscore synchronization
		this.sendBroadcast(HIGHSCORE_INTENT );
		// The toast exists only when the default locale's country is KR. Otherwise grb stays null,
		// which is why onPause checks it.
		if("KR".equals(Locale.getDefault().getCountry())){
			this.grb=new Toast(this);
			grb.setView(getLayoutInflater().inflate(R.layout.korean_game_board, null));
			grb.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			grb.setDuration(Toast.LENGTH_LONG);
			grb.show();
		}

		// load game state
		gameField.loadGameState(getPreferences(Context.MODE_PRIVATE));
	}

	/**
	 * flag if help was already loaded
	 */
	private boolean helpWasLoaded=false; 

	/**
	 * load html content if was not loaded yet.
	 */
	private void loadHelpContent() {		
		// The flag is set on the UI thread before the loader thread starts, so selecting the page
		// again never starts a second load. It also stays set after a failed read, so a failed
		// load is not retried.
		if(helpWasLoaded){
			// already loaded
			return;
		}
		// kickoff loading thread
		helpWasLoaded=true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Create a new Reader from an InputStream
				InputStream inputStream = getResources().openRawResource(R.raw.help);
				// The raw resource is decoded as UTF-8, matching the encoding passed to loadData.
				InputStreamReader isr = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
				int read_count = 0;
				// We create a temporary buffer. This holds what we've read as we go.
				char[] input_buffer = new char[4096]; 
				// output buffer
				StringBuilder output_buffer = new StringBuilder();
				try {
					// read returns -1 at end of stream, which ends the loop.
					while((read_count = isr.read(input_buffer)) >= 0) {						
						output_buffer.append(input_buffer, 0, read_count);					
					} 
				} catch (IOException e) {
					System.err.println("io exception:"+e);
					e.printStackTrace();
				} finally {
					try {
						isr.close();
					} catch (IOException ignored) {
					}
				}
				// After an IOException whatever was read so far is still loaded, on the UI thread
				// that the web view requires.
				final String html = output_buffer.toString();
				// The WebView may only be touched on the UI thread, so the finished HTML is handed
				// back there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						helpView.loadData(html, "text/html", "utf-8");
					}
				});
			}
		}).start();
	}

	@Override
	protected void onPause() {	
		super.onPause();
		ActualStandingWidgetProvider.update(this);
		if(grb!=null){
			grb.cancel();
		}
		// pauseLines uses the same preferences that loadGameState read in onCreate.
		gameField.pauseLines(getPreferences(MODE_PRIVATE));	
	}

	@Override
	protected void onResume() {	
		super.onResume();
		gameField.resumeLines();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	/**
	 * dispatched click after inspection of item id
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		// Unknown item ids return false, leaving the selection to the default handling.
		switch (item.getItemId()) {
		case R.action.new_game:	
			gameField.newGameDialog.show();				
			break;
		case R.action.recommend:
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.recommendation_subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.recommendation_body));
			startActivity(emailIntent);
			break;
		default:
			result=false;
		}
		return result;
	}

	/**
	 * The View parameter gives this method the signature Android expects for click handlers named
	 * in a layout.
	 */
	public void performUndo(View view) {
		gameField.performUndo();
	}

}
