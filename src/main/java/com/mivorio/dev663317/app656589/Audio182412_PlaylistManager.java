/*
 * Runs playlist jobs on the IntentService worker thread, choosing load, expand or save by the
 * intent action, and reports each outcome through broadcasts that carry filename, playlist id or
 * status extras. A loaded or expanded playlist is held in a static field that getPlaylist reads
 * and setPlaylist replaces, so expand and save work on whatever was left there last. Each
 * setStatus call both keeps the status in a field and commits it to private shared preferences,
 * which lets the static isRunning, isExpanding and isSaving checks read progress from any context.
 * Cancel requests arrive on the main thread through onStartCommand and reach the worker through
 * volatile fields.
 */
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

public class Audio182412_PlaylistManager extends IntentService
{

	/**
	 * The name passed to super names the worker thread; the UNKNOWN status is only held in memory
	 * until the first setStatus call stores one.
	 */
	public Audio182412_PlaylistManager()
	{
		super("Audio182412_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * The new PlaylistFile is kept in a field so onDestroy and a cancel request can reach it
	 * during the load. Returns null when the file is stale, cancelled, failing or missing, leaving
	 * STALE, ERROR_LOADING or NOT_FOUND as the status, and sets FRESH on success. A maxAge of zero
	 * or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if(playlistFile != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				// The time is read before loading, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasError())
				{
					// a saved playlist older than the allowed age is not used
					long age = now - playlistFile.timestamp;
					// With the default maxAge of one day (86,400,000 ms), a file stamped
					// 90,000,000 ms before now is STALE, and a timestamp ahead of now gives a
					// negative age, which is STALE too.
					if(maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
				// A cancelled load returns null without setting a status (the caller sets
				// CANCELLED_LOADING); one with an error sets ERROR_LOADING.
				if(playlistFile.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	static void setPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. On success it sends PLAYLIST_SAVED and returns before the error path, while an
	 * IOException falls through to that same path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and a receiver that calls readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status before they call
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only for LOADING or EXPANDING; SAVING is not counted here.
	 */
	static boolean isRunning(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while the stored status is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. Stored values are enum names written
	 * by setStatus, which valueOf maps back.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running or pending file job is marked cancelled unless a save is in progress, so a
		// save is left to finish. The builder is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = com.mivorio.dev663317.app656589.Playlist.PlaylistFile.State.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();
		if("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME");
			// The maximum age defaults to one day when the extra is absent.
			long maxAge = intent.getLongExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loadPlaylist returns, and CANCELLED_LOADING replaces
			// whatever status the load set.
			if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null)
			{
				if(playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					// The static playlist is replaced before the broadcast is sent, so a receiver
					// that calls getPlaylist gets the new one.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
				// nothing was loaded.
				broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			return;
		}
		if("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The static field is read once, so a later setPlaylist cannot change the source in
			// the middle of an expansion.
			Playlist sourcePlaylist = loadedPlaylist;
			if(sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			int filesResId = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descsResId = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding;
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				saveAfterExpanding = true;
			else
				saveAfterExpanding = false;
			Playlist expanded = null;
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else
			if(sourcePlaylist != null)
			{
				Resources resources = getResources();
				if(resources != null)
				{
					// The builder is stored in a field before tracks are added, so a cancel
					// request can stop it while it works.
					playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
					if(playlistExpander != null)
					{
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);
						// Metadata is copied from the source playlist; the tracks come only from
						// the four resource arrays.
						playlistExpander.author = sourcePlaylist.author;
						playlistExpander.description = sourcePlaylist.description;
						playlistExpander.imageUrl = sourcePlaylist.imageUrl;
						playlistExpander.link = sourcePlaylist.link;
						expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build returns, so a build that was cancelled midway is reported as
			// CANCELLED_EXPANDING rather than as an error.
			if(playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				if(expanded != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					// Replaced before the broadcast so receivers see the expanded playlist through
					// getPlaylist.
					loadedPlaylist = expanded;
					broadcastIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					sendBroadcast(broadcastIntent);
				}
				// Saving comes after the EXPANDED broadcast, so the status moves on to SAVING and
				// then to SAVED or ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(expanded, filename);
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// If no playlist is loaded, savePlaylist ends with ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME"));
		} else
		{
			"com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy with an earlier job. The CANCEL intent is still passed to super and
		// queued, and onHandleIntent takes no action for it.
		if(intent != null && "com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistFile != null)
				playlistFile.state = com.mivorio.dev663317.app656589.Playlist.PlaylistFile.State.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			// Asking the service to stop leads to onDestroy, which cancels any file or builder job
			// still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared with getPlaylist and
	 * setPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; once set, it stays set for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status;
}
