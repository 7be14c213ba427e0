package com.mivorio.dev663317.app656589;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs playlist LOAD, EXPAND and SAVE requests from intents, tracks progress as a LoadStatus, and
 * reports each outcome by broadcast. Requests run one at a time on the IntentService worker
 * thread, while CANCEL is handled at once on the main thread in onStartCommand.
 */
public class Audio324678_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onHandleIntent writes it
	 * on the worker thread while onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handlers;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * The file object of the most recent load or save, replaced on each call, so onStartCommand
	 * and onDestroy can mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	public Audio324678_PlaylistManager() {
		super("Audio324678_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the open was neither cancelled nor failed and the file is young
	 * enough; otherwise it returns null and the status records why (STALE, NOT_FOUND or
	 * ERROR_LOADING). A maxAgeInMillisecs of zero or less accepts a file of any age.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMillisecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before open, so the time spent opening the file does not count
				// toward its age.
				long timeNow = System.currentTimeMillis();
				playlistFile.open(this, playlistFileName);
				// If the open is cancelled, the status stays whatever the caller last set,
				// normally LOADING; if it fails, it is ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = timeNow - playlistFile.timestamp;
					// With the default one-day limit of 86400000 ms, a file stamped two hours ago
					// has age 7200000 and loads as FRESH. A timestamp in the future gives a
					// negative age and is treated as STALE.
					if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
						result = playlistFile.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. A
	 * successful save gives SAVED and a PLAYLIST_SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			setStatus(LoadStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) return;
			try {
				playlistFile.save(this, playlistFileName);
				setStatus(LoadStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", playlistFileName);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}
	
	/**
	 * Stores the status both in the field and in private shared preferences under "STATUS". The
	 * static readers, which get only a ContextWrapper, read it from there. commit writes
	 * synchronously, so the value is stored before the caller moves on.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Includes the current status name so receivers can tell which error occurred; callers set the
	 * error status first. Null arguments are left out of the intent rather than added as null
	 * extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Shared across the process: LOAD and EXPAND replace it on success, while EXPAND and SAVE take
	 * it as their input.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
		
	/**
	 * Gives UNKNOWN when nothing has been stored yet. The stored string always comes from a status
	 * name written by setStatus, so valueOf can map it back.
	 */
	private static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			result = LoadStatus.valueOf(sharedPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		return result;
	}
	
	// ************************************************************************
	//			SERVICE LIFECYCLE
	// *************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The playlist file is not cancelled while a save is under way, so a save that has started
		// can finish. The expander is cancelled whatever the status.
		if (status != LoadStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) 
			playlistExpander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
           	// Status is set to LOADING before the file name is checked, so even a bad request
           	// briefly reads as loading. The maximum age defaults to one day.
           	if ("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.action.LOAD".equals(action)) {
               	setStatus(LoadStatus.LOADING);
        	   	String playlistFilename = intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME");
        	   	long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
       		   	if (playlistFilename == null || "".equals(playlistFilename)) {
       		   		setStatus(LoadStatus.ERROR_LOADING);
       		   		broadcastError(playlistFilename, null);
       		   	} else {
               	   	// Cancellation is checked before the result, so a CANCEL that arrives during
               	   	// the load turns even a loaded playlist into CANCELLED_LOADING.
               	   	Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs); // side-effects set status
    				if (cancelled 
    						|| (playlistFile != null && playlistFile.isCancelled()) 
    						|| (playlistExpander != null && playlistExpander.isCancelled())) {
           		   		setStatus(LoadStatus.CANCELLED_LOADING);
           		   		broadcastError(playlistFilename, null);
           		   	} else if (playlist != null) {
                       	if (playlist != null) {
                       		Intent broadcastIntent = new Intent();
                       		broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.broadcast.PLAYLIST_LOADED");
                       		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       		currentPlaylist = playlist;
                       		broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", playlistFilename);
                       		sendBroadcast(broadcastIntent);
                       	}
       		   		} else {
                   		// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                   		// or ERROR_LOADING, and it is sent so receivers can tell a stale file from
                   		// a missing one.
                   		Intent broadcastIntent = new Intent();
                   		broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   		broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS", status.name());
                   		broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", playlistFilename);
                   		sendBroadcast(broadcastIntent);
       		   		}
       		   	}
       	   	} else if ("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.action.EXPAND".equals(action)) {
       	   		setStatus(LoadStatus.EXPANDING);
       	   		Playlist playlist = null;
       	   		String playlistId = null;
       	   		// Takes a local copy of the shared playlist so that a concurrent
       	   		// setCurrentPlaylist cannot swap it out part way through the expansion.
       	   		Playlist sourcePlaylist = currentPlaylist;
       	   		if (sourcePlaylist != null) {
       	   			playlistId = sourcePlaylist.id;
	   				// Each of these extras is the ID of a string-array resource. The four arrays
	   				// are passed to addTracks together.
	   				int filesResourceId = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILES_RES_ID", 0);
	   				int titlesResourceId = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TITLES_RES_ID", 0);
	   				int descsResourceId = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	   				int typesResourceId = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	   				String saveAsFileName = intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME");
	   				// An empty name turns the save off. A missing name passes this test, but
	   				// savePlaylist then rejects it with ERROR_SAVING.
	   				boolean saveAfterExpanding = !"".equals(saveAsFileName) && intent.getBooleanExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	   				if (cancelled) {
	   					setStatus(LoadStatus.CANCELLED_EXPANDING);
	   					broadcastError(null, sourcePlaylist.id);
	   					return;
	   				} else if (sourcePlaylist != null) {
	   					Resources resources = getResources();
	   					if (resources != null) {
	   						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
	   						if (playlistExpander != null) {
	   							String[] filenames = resources.getStringArray(filesResourceId);
		   						String[] titles = resources.getStringArray(titlesResourceId);
		   						String[] descriptions = resources.getStringArray(descsResourceId);
		   						String[] trackTypes = resources.getStringArray(typesResourceId);
		   						playlistExpander.title = sourcePlaylist.title;
		   						playlistExpander.description = sourcePlaylist.description;
		   						playlistExpander.author = sourcePlaylist.author;
		   						playlistExpander.imageUrl = sourcePlaylist.imageUrl;
		   						playlist = playlistExpander
		   								.addTracks(filenames, titles, descriptions, trackTypes)
		   								.build();
	       	   					}
	       	   				}
	   					}
	   					// Expander cancellation is checked before the result, so a cancelled build
	   					// reports CANCELLED_EXPANDING even if it produced a playlist.
	   					if (playlistExpander != null && playlistExpander.isCancelled()) {
	   						setStatus(LoadStatus.CANCELLED_EXPANDING);
	   						broadcastError(null, playlistId);
       	   				} else if (playlist != null) {
	   						setStatus(LoadStatus.EXPANDED);
	       	       			if (playlist != null) {
		   						Intent broadcastIntent = new Intent();
		   						broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		   						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		   						currentPlaylist = playlist;
		   						broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		   						sendBroadcast(broadcastIntent);
		   					}
					   		// The save runs after the EXPANDED broadcast, so the status then moves
					   		// on to SAVING and then to SAVED or ERROR_SAVING.
					   		if (saveAfterExpanding) savePlaylist(playlist, saveAsFileName);
       	   				} else {
       	   					setStatus(LoadStatus.ERROR_EXPANDING);
	   						broadcastError(null, playlistId);
       	   				}
       	   		} else { // no playlist to expand
   					// With no current playlist there is neither a file name nor an ID to report.
   					setStatus(LoadStatus.ERROR_EXPANDING);
   					broadcastError(null, null);
       	   		}
       	   	} else if ("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.action.SAVE".equals(action)) {
               	// savePlaylist sets the status again, either SAVING again or ERROR_SAVING when
               	// there is no current playlist or no file name.
               	setStatus(LoadStatus.SAVING);
	   			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME"));
       	   	} else if ("com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.action.CANCEL".equals(action)) {
       	   		// nothing to do here
       	   	}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so CANCEL flags the
    	// running load or expansion at once instead of waiting behind it. The CANCEL intent is
    	// still queued afterward, where onHandleIntent does nothing with it.
    	if (intent != null && "com.mivorio.dev663317.app656589.Audio324678.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
       	   	cancelled = true;
    	   	if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    	   	if (playlistExpander != null) playlistExpander.cancel();
    		stopSelf();
    	}
    	// The super call queues the intent for onHandleIntent, CANCEL intents included.
    	return super.onStartCommand(intent, flags, startId);
    }

}
