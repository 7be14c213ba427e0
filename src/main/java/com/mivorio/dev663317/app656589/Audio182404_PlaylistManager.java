package com.mivorio.dev663317.app656589;

import static com.mivorio.dev663317.app656589.PlaylistStatus.*;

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
 * Receives Intents from other components to asynchronously handle playlist management operations.
 * An IntentService receives Intents, launched by clients, handles each in a Background thread, and stops itself automatically if an Intent is not being serviced.
 * The Intent contains associated context (Intent Action and Extras) thus determining the operation to be performed and any data to operate on. 
 * The IntentService broadcasts an Intent when receiving events to handle, eg. Playlist loaded.
 * Clients should register for appropriate broadcasts using BroadcastRecievers. The names are mostly self explanatory but here is a brief description:
 * <li />{@link #ACTION_LOAD} Loads a specified playlist from a file, {@link #BROADCAST_PLAYLIST_LOADED} is broadcast if successful.
 * See also: {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS} below.
 * <li />{@link #ACTION_EXPAND} Creates a new Playlist by expanding resource arrays, then updating the current playlist.
 * {@link #BROADCAST_PLAYLIST_EXPANDED} is broadcast if successful.
 * See also: {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID} parameters below.
 * <li />{@link #ACTION_SAVE} Saves the current Playlist to a file.
 * {@link #BROADCAST_PLAYLIST_SAVED} is broadcast on success and {@link #BROADCAST_ERROR} on error
 * <li />{@link #ACTION_CANCEL} The operation currently being handled will be cancelled.
 * </p><p>
 * In addition to broadcast Intents, this service maintains the status of any long running operations, so clients can know the current state of the operation it if they just start up.
 * </p>
 **/

public class Audio182404_PlaylistManager
    extends IntentService
{

	/**
	 * @param context contextWrapper
	 * @return true if we are currently expanding the current playlist
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		// Reads the status stored in shared preferences, not this instance's field, so callers
		// outside the running service see it too.
		return readStatus(context).equals(EXPANDING);
	}

	/**
	 * @param context contextWrapper
	 * @return true if we are currently loading or expanding
	 */
	static boolean isRunning(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status.equals(LOADING) || status.equals(EXPANDING);
	}

	/**
	 * @param context contextWrapper
	 * @return true if we are currently expanding or saving the current playlist to file
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status.equals(SAVING) || status.equals(EXPANDING);
	}
	
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = UNKNOWN;
		// This name must equal PREFS_NAME, which setStatus writes to, or readers and the writer
		// would use different files.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs == null) return result;
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		if(prefs.contains("STATUS")) return PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		return result;
	}
	private final static String PREFS_NAME = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager";

	/**
	 * Static, so the playlist outlives each service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	  
	/**
	 * The playlist file and expander are volatile because onStartCommand cancels them on the main
	 * thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Action: Load the playlist from a filename specified in Intent data (if there is one)
	 */
	final static String ACTION_LOAD = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.action.LOAD";
	/**
	 * Action: Expand the current playlist. Intent data specifies the details (see EXTRA_ constants) 
	 */
	final static String ACTION_EXPAND = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.action.EXPAND";
	/**
	 * Action: Save the current playlist to a new filename (uses {@link #EXTRA_FILENAME} to be set)
	 */
	final static String ACTION_SAVE = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.action.SAVE";
	/**
	 * Action: Cancellation of current operation
	 */
	final static String ACTION_CANCEL = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast: Notification that a new playlist has been loaded from file.
	 */
	final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast: Notification that a a playlist has not been loaded successfully from file.
	 */
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast: Notification that the current playlist has been successfully expanded.
	 */
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast: Notification that the current playlist has been successfully saved to file.
	 */
	final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast: Notification that there was an error during an asynchronous playlist operation.
	 */
	final static String BROADCAST_ERROR = "com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev663317.app656589.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev663317.app656589.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Audio182404_PlaylistManager()
	{
		super("Audio182404_PlaylistManager");
	}

	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
				
		// This replaces the earlier playlistFile, so a cancel only reaches the operation in progress.
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistFile.readFile(this, filename);
				
				// Cancellation returns null without changing the status here; the caller then
				// decides what to broadcast. A failed read sets ERROR_LOADING.
				if (playlistFile.isCancelled()) {
					playlist = null;
					return playlist;
				}
				
				if (playlistFile.isFailed()) {
					setStatus(ERROR_LOADING);
					playlist = null;
					return playlist;
				}
				
				// Age of the playlist file in millisecs.
				long age = now - playlistFile.fileTimestamp;
				// maxAge of zero or less accepts any age. A timestamp in the future (age < 0)
				// counts as stale. For example, with a one-day limit, a file 25 hours old is
				// STALE.
				if (!(maxAge <= 0L || (age >= 0L && age <= maxAge))) {
					setStatus(STALE);
					playlist = null;
					return playlist;
				}
				
				// File loaded so build the Playlist from it
				playlist = playlistFile.createPlaylist(this);
				setStatus(FRESH);
				return playlist;
				
			} catch (FileNotFoundException e) {
				// NOT_FOUND falls through to the final return with playlist still null.
				setStatus(NOT_FOUND);
	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}
	
	/**
	 * Static getter / setter for current playlist
	 */
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// An empty or null filename is reported as ERROR_SAVING without touching the file system.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		if (playlistFile != null) {
			try {
				playlistFile.writeFile(this, filename);
				setStatus(SAVED);
				
				// Broadcast to successful playlist save event.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Writes the current status to the shared Preferences file
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		this.status = status;

		// Write out the status to shared preferences so clients can read it back later.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously on the worker thread, so the status is on disk
				// before the broadcasts that follow.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		// Broadcast current status as an error for listening components.
		// Optionally set various intent extras with specified values
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was last set, so setStatus must come before each call.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcast this intent to any component listening for it.
		sendBroadcast(intent);
	}
	
	/**
	 * Overrides IntentService.onCreate(). Called when the service is first created
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Overrides Service.onDestroy(). Called by the system to notify a Service it is no longer used and is being removed.
	 */
	@Override
	public void onDestroy()
	{
		// A save is never cancelled on destroy, so the write to the file can finish.
		if(status != SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isParsing())) {
			// Cancel current loading
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// Cancel current expanding
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Overrides IntentService.onHandleIntent(). This method is invoked on the worker thread with a request to process to handle.
	 * The contents of the Intent determine if a filename has been supplied, a playlist to be expanded has been specified.
	 * @param intent The value passed to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		Playlist playlist = null;
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Intent Action: Load the specified playlist which may or may not be new.
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Maximum age of the playlist file, one day by default; zero or less skips the stale check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Load the playlist from the specified file
					playlist = loadPlaylist(filename, maxAge);
						
					// cancelRequested is never reset on this instance, so once a cancel arrives,
					// later intents handled before the service stops are also treated as
					// cancelled.
					if (cancelRequested 
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Operation cancelled...
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Playlist was loaded, so send loaded intent
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The current playlist is set before the broadcast, so receivers can
							// read it straight away with getPlaylist.
							currentPlaylist = playlist;

							// Calling params for receiver
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status, NOT_FOUND, STALE or ERROR_LOADING, tells receivers why
						// nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Intent Action: Expand the current Playlist from the resource arrays given in the intent.
				// On success, broadcast the intent with information on the new playlist.
				setStatus(EXPANDING);
				
				String playlistId = null;
				playlist = currentPlaylist;
				if (playlist != null) {
					
					playlistId = playlist.id;
					
					// Read calling params
					int mapFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int mapTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int mapDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int mapTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check and is then rejected inside savePlaylist.
					if ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
												
					// Expand the Playlist, unless cancelled.
					if (cancelRequested) {
						playlist = null;
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null) {
							
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							if (playlistExpander != null) {
								// Read the resource arrays to expand the playlist with
								String mapFiles[] = resources.getStringArray(mapFilesId);
								String mapTitles[] = resources.getStringArray(mapTitlesId);
								String mapDescriptions[] = resources.getStringArray(mapDescriptionsId);
								String mapTrackTypes[] = resources.getStringArray(mapTrackTypesId);
								
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								
								playlist = playlistExpander.expand(mapFiles, mapTitles, mapDescriptions, mapTrackTypes).build();
								
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
					// Checked after expand returns, so a cancel during expansion discards the
					// result instead of reporting success.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						// Expansion successful
						setStatus(EXPANDED);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the current one before EXPANDED is
							// broadcast and before any save.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Error expanding...
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand.
					playlist = null;
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Intent Action: Save the current playlist to the file specified in the intent
				setStatus(SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist. With none set, ERROR_SAVING is broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}


	/**
	 * Overrides Service.onStartCommand(). Called by the system every time a client explicitly starts the Service by calling Context.startService(Intent)
	 * @param intent The value passed to startService(Intent).
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.
	 * @return the value returned by the superclass
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			// The cancel flag and states are set before stopSelf so the running work sees them.
			// The intent is still passed on to onHandleIntent, where it does nothing.
			cancelRequested = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; // Cancel current loading
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
