package de.melnorix.games.android.highscore.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import de.melnorix.android.jsonmarshaller.JSONUnmarshaller;
import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * alarm-triggered intent receiver for network data shuffling 
 * 
 *   knows about URL-s to get (PULL), to push to (PUSH), to get shadow scores (around)
 * 
 * 
 *
 */
public abstract class HighscoreService extends BroadcastReceiver {

	// tags for metadata configuration
	
	public static final String PUSH_TAG="push_url";
	public static final String PULL_TAG="pull_url";
	public static final String SHADOW_TAG="shadow_url";
	
	
	
	String pushUrl;
	String pullUrl;
	String shadowUrl;
	// underlying http client
	private HttpClient httpClient;
	
	public static final String LOG_TAG="highscore_service";
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG,"highscore service received intent:" + intent);
		final Context fcontext=context;
		// create client
		httpClient = new DefaultHttpClient();
		
		// need to get the configuration
		if(pushUrl==null || pullUrl==null ) {
			try {
				Bundle bundle=context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA).metaData;
				pushUrl=(String)bundle.get(PUSH_TAG);
				pullUrl=(String)bundle.get(PULL_TAG);
				shadowUrl=(String)bundle.get(SHADOW_TAG);
			}  catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG,"error retrieving component meta data",e);
				// can't do anything about it
				return;
			}
		
			// check for config correctness
			if(pullUrl==null || pushUrl==null  || shadowUrl==null) {
					Log.e(LOG_TAG,"please configure push, pull and shadow  URL in metadata, missing will be ignored");
			}
			Log.d(LOG_TAG,"configured push:" + pushUrl);
			Log.d(LOG_TAG,"configured pull:" + pullUrl);
			Log.d(LOG_TAG,"configured shadow:" + shadowUrl);
		}
		
		
		
		Log.d(LOG_TAG,"service activated: " + System.currentTimeMillis());
		
		// schedule on background thread and release UI. 
		
		// schedule it now and a half an hour from now 
		
		
		// create new intent for the next invocation based on action of current broadcast
		Intent i=new Intent(intent.getAction());
		
		// get manager
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		PendingIntent pintent=PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);
		Log.d(LOG_TAG,"pending intent: " + pintent);
		if(pintent==null) {
			// create the  pending intent if not created earlier
			pintent=PendingIntent.getBroadcast(context, 0, i,0 );
			// schedule this intent with inexact repeating 
			am.setInexactRepeating(AlarmManager.RTC,System.currentTimeMillis(),AlarmManager.INTERVAL_HALF_HOUR, pintent);
			Log.d(LOG_TAG,"scheduled intent: " + pintent);
		}
		
		
		Thread thread=new Thread(new Runnable(){
			public void run() {
				try {
					
					Log.d(LOG_TAG,"retrieve instance of storage");
					HighscoreStorage<? extends BaseHighscoreEntry> storage=HighscoreStorageFactory.getInstance(fcontext,getEntryClass());
					// if storage is nor loaded completely - bail out
					
					if(!storage.isLoadComplete()) {
						Log.d(LOG_TAG,"load not complete - bail out");
						return;
					}					
					
					// retrieve certificate of our application
					PackageInfo pinfo = fcontext.getPackageManager().getPackageInfo(fcontext.getPackageName(), PackageManager.GET_SIGNATURES);
					Signature[] signatures = pinfo.signatures;

					
					byte[] certificate=signatures[0].toCharsString().getBytes();
					// construct signer for application certificate
					 MessageDigest md = MessageDigest.getInstance("SHA");


					 // if push is specified - push own scores. 
					 
					 if(pushUrl!=null) {
						 Log.d(LOG_TAG,"pushing entries");
						 List<? extends BaseHighscoreEntry> entries=storage.getPendingEntries();
						 // go through pending entries and push them 
						 for (BaseHighscoreEntry entry : entries) {
							try  {
							 	Log.d(LOG_TAG,"pushing entry:" + entry);
							 	// update entry signature 
							 	digestEntry(certificate, md, entry);
							 	// and push it over network
								HttpPost post=new HttpPost(pushUrl);
								// populate request with data
								setupPushRequest(md, entry, post);
								HttpResponse response = httpClient.execute(post);
								
								Log.d(LOG_TAG,"response:" +response.getStatusLine());
								
								// react on the status line
								if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
									Log.d(LOG_TAG,"success");
									entry.setSent(true);
									storage.setDirtyLocal(true);
								}
								
								// consume all content
								if(response.getEntity()!=null)
									response.getEntity().consumeContent();
								
								// sleep 10 seconds
								Thread.sleep(10000);
							} catch(Exception e) {
								Log.e(LOG_TAG,"exception while pushing entry, ignore it",e);
							}
						 }
					 }
					 // pull updates scores
					 // retrieve last entry and pull from there
					 long lastEntry = storage.getLastEntry();
					 
					 if(pullUrl!=null) {
						 Log.d(LOG_TAG,"pulling since: " + lastEntry);
						 HttpGet get=new HttpGet(pullUrl + "?since=" + lastEntry);
						 
						 long now=System.currentTimeMillis()-AlarmManager.INTERVAL_HALF_HOUR;
						    try {
								HttpResponse response = httpClient.execute(get);
								if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
									Log.d(LOG_TAG,"successfully pulled entries!!!");
									if(response.getEntity()!=null) {
										JsonReader reader =new JsonReader(new StringReader(EntityUtils.toString(response.getEntity())));
										reader.setLenient(true);
										Log.d(LOG_TAG,"start unmarshalling");
										List<? extends BaseHighscoreEntry> entries = JSONUnmarshaller.unmarshallArray(reader,getEntryClass());
										storage.addExternalEntries(entries);
										Log.d(LOG_TAG,"unmarshalling complete");
									}
								}
							} catch (IOException e) {
								Log.e(LOG_TAG,"io exception while retrieving shadow data",e);
								e.printStackTrace();
							}
					 }
					 // pull shadow scores around the current game, if one is in progress
					 if(shadowUrl!=null && storage.getCurrentScore()!=null) {
						 try {
							 Log.d(LOG_TAG,"retrieving shadow scores");
							 // construct virtual entry with current score and our signature
							 BaseHighscoreEntry entry=storage.getCurrentScore();
							 // update it with signature 
							 digestEntry(certificate, md, entry);
							 // and push it over network
							 //  setup destination
							 HttpPost post=new HttpPost(shadowUrl);
							 // populate request with data
							 setupPushRequest(md, entry, post);
							 HttpResponse response = httpClient.execute(post);
							 
							 Log.d(LOG_TAG,"response:" +response.getStatusLine());
							 // react on the status line
							 if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK && response.getEntity()!=null ){
								// load all lines and send them to storag
								JsonReader reader =new JsonReader(new StringReader(EntityUtils.toString(response.getEntity())));
								reader.setLenient(true);
								List<? extends BaseHighscoreEntry> entries = JSONUnmarshaller.unmarshallArray(reader,getEntryClass());
								storage.addShadowEntries(entries);
								}
							 
						} catch (IOException e) {
							Log.e(LOG_TAG,"io exception while retrieving shadow data",e);
							// just dumbly absorb the junk...
							e.printStackTrace();
						}
					}
					// thread complete
					Log.d(LOG_TAG,"thread ready ");
					// notify other applications about scores being ready
					fcontext.sendBroadcast(new Intent(HighscoreStorage.HIGHSCORE_LOAD_COMPLETE));

				} catch (Exception e) {
					Log.e(LOG_TAG,"exception while processing entries",e);
				}
			}

			// create post request
			private void setupPushRequest(MessageDigest md,
					BaseHighscoreEntry entry, HttpPost post)
					throws UnsupportedEncodingException {
						// create parameter list to be sent with signature
						List <NameValuePair> nvps = new ArrayList <NameValuePair>();
						byte [] digest = md.digest();
						StringBuffer sb = new StringBuffer ();
						// turn it to hex string 
						for(int i=0;i < digest.length;++i) {
							String hex = Integer.toHexString (digest[i] & 0xff);
							if (hex.length() == 1) sb.append('0');
							sb.append (hex);
							}
						String signature=sb.toString();
						nvps.add(new BasicNameValuePair("hash",signature));
						
						Map<String, String> valueMap = entry.valueMap();
						for (String key : valueMap.keySet()) {
							nvps.add(new BasicNameValuePair(key,valueMap.get(key)));
						}
						
						
						post.setEntity(new UrlEncodedFormEntity(nvps));
					}
			// calculate hashcode of entry  - enter signature into entry
			private void digestEntry(byte[] certificate, MessageDigest md,
					BaseHighscoreEntry entry) {
				md.reset();
				 md.update (certificate);
				 // and score properties of entry
				entry.digest(md);
			}
				
				});
		thread.setPriority(Thread.MIN_PRIORITY); // better degrade prio
		thread.start();
		Log.d(LOG_TAG,"thread started");
	}

	
	/**
	 * extension has to implement class dependent  methods - e.g. entry class
	 */
	public abstract Class<? extends BaseHighscoreEntry> getEntryClass(); 
	

	public String getPullUrl() {
		return pullUrl;
	}


	public void setPullUrl(String pullUrl) {
		this.pullUrl = pullUrl;
	}


	public String getPushUrl() {
		return pushUrl;
	}


	public void setPushUrl(String pushUrl) {
		this.pushUrl = pushUrl;
	}
	
	
}
