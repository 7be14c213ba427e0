package com.mivorio.dev663317.app656589;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the IntentService worker thread. Status is mirrored into
 * shared preferences so other components can poll it, and results are reported by broadcasts.
 */
public class Audio182412_PlaylistManager extends IntentService
{

	public Audio182412_PlaylistManager()
	{
		super("Audio182412_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist()
	{
		return loadedPlaylist;
	}

	private Playlist loadPlaylist(String s, long l)
	{
		playlistLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if(playlistLoader != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				long l1 = System.currentTimeMillis();
				playlistLoader.load(this, s);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasError())
				{
					// a saved playlist older than the allowed age is not used
					l1 = l1 - playlistLoader.timestamp;
					// A max age of zero or less disables the check. A timestamp in the future
					// (negative age) also counts as stale. With the default 86,400,000 ms, a file
					// saved 25 hours ago is rejected.
					if(l > 0L && (l1 < 0L || l1 > l))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
				// A cancelled load returns null without setting a status (the caller sets
				// CANCELLED_LOADING); one with an error sets ERROR_LOADING.
				if(playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			catch(FileNotFoundException filenotfoundexception)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException ioexception)
			{
				ioexception.printStackTrace();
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

	private void savePlaylist(Playlist playlist, String s)
	{
		// A null playlist or a null or empty name skips the save and falls through to
		// ERROR_SAVING.
		if(playlist != null && s != null && !"".equals(s))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if(playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(this, s);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", s);
				sendBroadcast(intent);
				return;
			}
			catch(IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(s, null);
	}

	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		// Status is committed synchronously, so readers in other components see it as soon as
		// setStatus returns.
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager", 0);
		if(sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String s, String s1)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Carries the status current at the time of the call, so setStatus must run before this.
		intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS", status.name());
		if(s != null)
			intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", s);
		if(s1 != null)
			intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.PLAYLIST_ID", s1);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isRunning(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		// EXPANDING counts as both loading and saving, because an expand can be followed by a
		// save.
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager", 0);
		if(sharedpreferences != null)
		{
			if(sharedpreferences.contains("STATUS"))
				playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playliststatus;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled, so a partly written file is not left behind.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = com.mivorio.dev663317.app656589.Playlist.PlaylistFile.State.CANCELLED;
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
			String s1 = intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME");
			// Defaults to 0x5265c00, which is 86,400,000 ms or 24 hours.
			long l = intent.getLongExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if(s1 == null || "".equals(s1))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(s1, null);
				return;
			}
			Playlist playlist = loadPlaylist(s1, l);
			// Checks both the service-wide cancel flag and each worker's own flag, since a cancel
			// can arrive while the work is in progress.
			if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(s1, null);
				return;
			}
			if(playlist != null)
			{
				if(playlist != null)
				{
					Intent intent1 = new Intent();
					intent1.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent1.addCategory("android.intent.category.DEFAULT");
					loadedPlaylist = playlist;
					intent1.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", s1);
					sendBroadcast(intent1);
				}
			} else
			{
				Intent intent2 = new Intent();
				intent2.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent2.addCategory("android.intent.category.DEFAULT");
				// The status tells listeners why loading failed, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				intent2.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS", status.name());
				intent2.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", s1);
				sendBroadcast(intent2);
			}
			return;
		}
		if("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist1 = loadedPlaylist;
			if(playlist1 == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept before expanding so that error broadcasts can still name the playlist.
			String playlistId = playlist1.id;
			// A missing resource ID defaults to 0; getStringArray throws for ID 0.
			int i = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILES_RES_ID", 0);
			int j = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TITLES_RES_ID", 0);
			int k = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int i1 = intent.getIntExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String s2 = intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME");
			boolean flag;
			// A null filename passes this check, but savePlaylist later rejects it.
			if(!"".equals(s2) && intent.getBooleanExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				flag = true;
			else
				flag = false;
			Playlist expanded = null;
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist1.id);
				return;
			} else
			if(playlist1 != null)
			{
				Resources resources = getResources();
				if(resources != null)
				{
					playlistExpander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.title);
					if(playlistExpander != null)
					{
						String as[] = resources.getStringArray(i);
						String as1[] = resources.getStringArray(j);
						String as2[] = resources.getStringArray(k);
						String as3[] = resources.getStringArray(i1);
						playlistExpander.author = playlist1.author;
						playlistExpander.description = playlist1.description;
						playlistExpander.imageUrl = playlist1.imageUrl;
						playlistExpander.link = playlist1.link;
						expanded = playlistExpander.addTracks(as, as1, as2, as3).build();
					}
				}
			}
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
					Intent intent1 = new Intent();
					intent1.setAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent1.addCategory("android.intent.category.DEFAULT");
					// The expanded playlist replaces the shared loaded playlist before listeners
					// are notified.
					loadedPlaylist = expanded;
					intent1.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					sendBroadcast(intent1);
				}
				if(flag)
					savePlaylist(expanded, s2);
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
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME"));
		} else
		{
			"com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j)
	{
		// Cancel is handled here instead of in onHandleIntent, because IntentService queues
		// intents. The flags must be set while the current job is still running.
		if(intent != null && "com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistLoader != null)
				playlistLoader.state = com.mivorio.dev663317.app656589.Playlist.PlaylistFile.State.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, i, j);
	}

	private static Playlist loadedPlaylist = null;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile PlaylistStatus status;
}
