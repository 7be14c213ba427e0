/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, binds AudioService for
 * playback and AudioCacheService for downloads, and keeps controls, seek bar and title in step
 * through receivers registered in onStart and removed in onStop. An expandable playlist is loaded,
 * or else expanded, by Audio182404_PlaylistManager and handed back through that class's static
 * playlist; otherwise it is built from resource arrays. isPlayingPlaylist decides whether service
 * events and controls apply. Shuffle and repeat modes persist in shared preferences, and a
 * CacheSyncTask reconciles cache flags after the cache loads. Context-menu actions manage cached
 * copies, show track info, or walk permission steps to set a ringtone.
 */
package com.mivorio.dev663317.app656589;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
@SuppressWarnings({"unused"})
public class Audio182404 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean firstRun = true;
	// Static, so every instance of this screen shares one helper; isParentReachable asks it
	// whether the parent screen can be reached.
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	// True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	private boolean retainingInstance;
	// Last background colour from onToolbarSwatchReady, which also paints the music controls bar
	// with it.
	private int toolbarColor;
	// Mirrors the text last passed to setTrackTitle. It is saved across recreation, and the
	// receivers compare it with the no-track message to decide whether a stopped player should
	// blank the title.
	private String statusText;

	private boolean shareMenuEnabled = true; // Whether the share menu item is being shown
	// Both colours are replaced in onCreate by applyToolbarColor(-1). activeColor tints the play,
	// pause, prev and next buttons and the time and title texts; inactiveColor tints the shuffle
	// and repeat indicators while their mode is off.
	private int activeColor = 0xdfffffff; // ARGB
	private int inactiveColor = 0xdfffffff; // ARGB

	// Remembers whether the blink runnable last hid the current-time text, so the next tick shows
	// it again.
	private boolean blinkHidden = false;
	// Created with the activity on the main thread, so runnables posted to it run on the UI thread
	// and may touch views.
	private final Handler handler = new Handler();
	// Stays -1 until onCreate reads the default display's rotation.
	private int displayRotation = -1;
	// Starts as STREAM and is read again from PodcastPreferences on every onStart.
	private PlayerType playerType = PlayerType.STREAM;
	// Cleared when the cache service disconnects.
	private CacheLoader pendingLoad;
	// -1 means not looked up yet; onCreate fills it once from AppInfo, and the share actions use
	// it to name the app when they have no track text.
	int appNameResId = -1;

	// Turns SetRingtoneService results into a long toast naming the sound type. A missing
	// RINGTONE_TYPE extra is read as TYPE_RINGTONE, and the type name comes from
	// getRingtoneTypeName.
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET".equals(action)) {
				Toast.makeText(context, getString(R.string.ringtone_set, getRingtoneTypeName(intent.getIntExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev663317.app656589.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, getString(R.string.unable_to_set_ringtone, getRingtoneTypeName(intent.getIntExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
			}
		}
	}

	// Handles the playlist manager's replies: a loaded or expanded playlist replaces the field and
	// is pushed to the views and the service, a failed load triggers expansion, and an expansion
	// error stops the refresh spinner. Save replies and load or save errors need no action.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced: it records whether the service had no
				// playlist or was playing the one this screen held so far, and in that case the
				// new playlist is handed to the service again once the views are updated.
				boolean pushToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes are taken from preferences before the swap so the user's saved choice
				// overrides whatever the stored playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager returns its result through a static field, not through the intent;
				// null means nothing is available and the broadcast changes nothing.
				Playlist myPlaylist = Audio182404_PlaylistManager.getPlaylist();
				if (myPlaylist != null) {
					playlist = myPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Lets the service keep its current track and state inside the new list before
					// the adapter redraws.
					updatePlaylistAfterLoad(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Sends the adopted playlist back to the manager for saving, so the stored
					// copy carries the current modes.
					savePlaylist();
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					// Re-syncs the seek bar with the service; if the service is paused on this
					// playlist, the current time starts blinking again.
					setupSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored copy was young enough, so the list is built from the resource arrays
				// through EXPAND, which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, minus the save, because expandPlaylist already
				// asked the manager to save after expanding. The spinner stops whether or not a
				// playlist came back.
				boolean pushToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist myPlaylist = Audio182404_PlaylistManager.getPlaylist();
				if (myPlaylist != null) {
					playlist = myPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistAfterLoad(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS carries a PlaylistStatus name and valueOf throws if it names no constant.
				// Only ERROR_EXPANDING needs work here: the spinner started by expandPlaylist has
				// to stop.
				String status = intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Mirrors AudioService broadcasts into the controls. Everything is ignored unless the service
	// is playing this screen's playlist, so playback of a different playlist leaves this seek bar,
	// title and buttons alone.
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev663317.app656589.broadcast.STATE_CHANGED".equals(action)) {
				// STATE must hold a PlaybackState name; valueOf throws on an unknown name and on a
				// missing extra.
				String stateExtra = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.STATE");
				intent.getIntExtra("com.mivorio.dev663317.app656589.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
				switch (state) {
					case Stopped:
						// onStop nulls the seek bar field, so it is looked up again before being
						// reset to the start.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// Blinking stops and the time is made visible, since a previous pause may
						// have left the view hidden mid-blink.
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title unless it already shows the no-track message,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						setupSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Pausing starts the blink timer, which keeps toggling the current-time view
					// until a Stopped, Preparing or Playing broadcast stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so anything they show that depends on
				// playback state follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev663317.app656589.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null between onStop and the next setupSeekBar, so position updates
				// are dropped during that time.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev663317.app656589.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev663317.app656589.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track message. While the service is stopped, any
				// other text is blanked unless the title already holds that message. Example:
				// stopped, statusText "Song A", newText "Song B" gives an empty title.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
				}
				setTrackTitle(newText);
			} else if ("com.mivorio.dev663317.app656589.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev663317.app656589.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the track title; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Reacts to cache service broadcasts: LOADED starts a fresh CacheSyncTask, ERROR shows its
	// message in the title, and any other action carrying AUTOPLAY plays the track named by
	// FROM_URI. Every broadcast then redraws the list, since any of them may change per-track
	// cache state.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev663317.app656589.AudioCache.broadcast.LOADED".equals(action)) {
				// The task reaches the activity only through its activity field, which must be set
				// before execute; onStop cancels whichever task was started last.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio182404.this;
				cacheSyncTask.execute();
			} else if ("com.mivorio.dev663317.app656589.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			} else if (playlist != null && intent.getBooleanExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", false)) {
				// DOWNLOADED or ALREADY_IN_CACHE for "download and play": the player takes the cached file.
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI"));
				// Playback happens only when isValidIndex accepts the position found for FROM_URI,
				// so a URI outside this playlist plays nothing.
				if (playlist.isValidIndex(index)) {
					playTrackAt(index);
				}
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	// Set from bindService's result in onStart and again on connection; onStop unbinds only while
	// it is true.
	private boolean cacheServiceBound;
	// On connection the cache service is told to load its records from Audio182404_cache.dat; the
	// LOADED broadcast handled above is what starts the sync task.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the service returns a ServiceBinder, whose serviceRef holds the
			// service object itself.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = ((AudioCacheService) binder.serviceRef.get());
			cacheServiceBound = true;
			audioCacheService.loadCache("Audio182404_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoad = null;
		}
	};

	// Hands a freshly loaded playlist to the service while keeping the track it is on. With no
	// service playlist the new one is pushed as is; if contents already match, only the playback
	// state is copied. If they differ but isSameAs still holds, the current track is found in the
	// new list and selected. A service playing an unrelated playlist is left untouched.
	private void updatePlaylistAfterLoad(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			Playlist.prepareComparison();
			if (!audioServicePlaylist.contentEquals(playlist)) {
				if (!audioServicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// Example: the service is on index 3 and its item 3 still matches its current
				// item, so 3 is reused; if not, indexOf and then indexOfUri search the new list. A
				// result of -1, or no current item, leaves the new playlist's index as it was.
				int trackIndex = audioServicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.matches(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						trackIndex = newPlaylist.indexOf(currentTrack);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// Copied so the new playlist reports the same playback state the service is in.
			newPlaylist.playbackState = audioService.getState();
		}
		// Resetting retryCount gives the service a fresh retry budget for the new playlist.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	// Set on connection and cleared in onDestroy; controls check it for null because binding
	// completes asynchronously after onStart.
	private AudioService audioService;
	private boolean serviceBound = false;
	// True from bindService until the connection is unbound in onStop; with serviceBound it keeps
	// onStart and playTrackAt from binding a second time.
	private boolean serviceBinding = false;
	// On connection the two playlists are reconciled: a service with no or an empty playlist
	// receives this screen's one, while a service already on the same playlist has its instance
	// adopted, so from then on both sides share one object and the adapter shows it.
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = ((AudioService) binder.serviceRef.get());
			serviceBound = true;
			setupSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					// The playlist is handed over with play-when-ready off, the same way
					// playTrackAt and the pause and stop actions do it.
					audioService.setPlayWhenReady(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setPlayWhenReady(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// A first-track play that was requested before binding finished is carried out
				// now, at position 0.
				if (playFirstTrackPending) {
					playTrackAt(0);
					playFirstTrackPending = false;
				}
			}
			// Indicators are refreshed from preferences, which take precedence over the modes
			// stored in either playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// The task started by the last LOADED broadcast; onStop cancels and clears it.
	private CacheSyncTask cacheSyncTask;

	// Background pass that reconciles the cache service's per-track records with reality: cached
	// flags are cleared when caching is not allowed or the file is gone, queued cacheable non-live
	// tracks are downloaded when downloads are allowed, and PLAYING, STREAMING or PAUSED states
	// are set to match the audio service. It returns whether anything changed so the list redraws
	// only then.
	final class CacheSyncTask extends AsyncTask {

		Audio182404 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean hasChanges = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// The network rules are read once per pass, not once per track.
				boolean cacheFilesAllowed = NetworkChecker.isCachingAllowed();
				boolean downloadsAllowed = NetworkChecker.isDownloadingAllowed();
				if (activity.audioService != null) {
					// A current track exists only when the service plays this playlist; otherwise
					// the item from AudioItem.empty() is compared instead.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentSong = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int last = activity.playlist.size();
					// isCancelled is checked on every iteration so onStop can end a long pass
					// early.
					for (int trackPos = 0; trackPos < last && !isCancelled(); trackPos++) {
						AudioItem song = activity.playlist.getItem(trackPos);
						if (song != null) {
							String songUri = song.uri;
							boolean isCurrentSong = song.isSameTrack(currentSong);
							if (activity.audioCacheService.contains(songUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(songUri);
								// Example: a record marked cached whose file was deleted, or any
								// cached record while caching is not allowed, is unmarked and
								// counted as a change.
								if (cacheItem.cached && !(cacheFilesAllowed && activity.cacheFileExists(songUri))) {
									activity.audioCacheService.setCached(songUri, false);
									hasChanges = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks get a plain download with the same arguments as
								// the context menu's Download item: not full, no autoplay.
								if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
									if (song.isCacheable()) {
										if (!song.type.isLiveStream()) {
											activity.audioCacheService.download(song.uri, false, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record for anything other than the
									// service's current track of this playlist is stale and is
									// reset to STOPPED.
									if (!playingPlaylist || !isCurrentSong) {
										activity.audioCacheService.setState(songUri, CacheItem.CacheState.STOPPED);
										hasChanges = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							// Any other service state leaves the record as it is.
							if (playingPlaylist && isCurrentSong) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(songUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(songUri, CacheItem.CacheState.PLAYING);
									}
									hasChanges = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(songUri, CacheItem.CacheState.PAUSED);
									hasChanges = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service no track counts as current, so only the cached
					// flags are reconciled.
					int last = activity.playlist.size();
					for (int trackPos = 0; trackPos < last && !isCancelled(); trackPos++) {
						AudioItem song = activity.playlist.getItem(trackPos);
						if (song != null) {
							String songUri = song.uri;
							if (activity.audioCacheService.contains(songUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(songUri);
								if (cacheItem.cached && !(cacheFilesAllowed && activity.cacheFileExists(songUri))) {
									activity.audioCacheService.setCached(songUri, false);
									hasChanges = true;
								}
							}
						}
					}
				}
			}
			// hasChanges is boxed to a Boolean, which onPostExecute casts back.
			return hasChanges;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task skips the redraw; otherwise the adapter is refreshed only when some
			// record changed.
			if (!isCancelled()) {
				if (((Boolean) result).booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	// Null until the cache connection completes; while it is null, several context-menu actions
	// start the cache service with an intent instead.
	private AudioCacheService audioCacheService;
	// After onServiceConnected adopts the service's playlist, this may be the very object the
	// service plays, so a change to one shows in the other.
	private Playlist playlist;
	// Each receiver is created and registered in onStart only while its field is null, and
	// unregistered and nulled in onStop, which keeps registrations paired.
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Checks the file on disk at the path the cache service assigns to the URI; false for a null
	// or empty URI and while the cache service is unbound.
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCacheFilePath(uri)).exists();
	}

    // The analytics title is the localized screen title.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio182404_activity_title);
    }

	// Fixed type label for analytics.
	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	// The parent classes come from the activity_000_classes string array resource.
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	// Whether the parent can be reached is asked of the shared NavigationHelper under the material
	// key.
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	// audio_main supplies the views that onCreate looks up: the music_controls stub, the recycler
	// and the content ad container.
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Builds the screen in order: inflate the controls stub, wire buttons, set up the list,
	// restore saved state, then obtain the playlist. With the manager idle, an expandable playlist
	// is requested by LOAD with a max age and any other is built straight from resource arrays;
	// with the manager busy, the screen waits for its broadcast and shows the spinner during an
	// expansion.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio182404_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID lets the inflated root keep whatever id its own layout gives it instead of
			// taking one from the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons are only wired to this listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		// Saved state is restored before the playlist is requested, since an open or pending
		// track-info dialog changes the max age used below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Each key read here must match the one written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track-info lookup counts as restoring track info, the same as an open info
			// dialog.
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		playFirstTrackPending = false;
		if (!Audio182404_PlaylistManager.isRunning(this)) {
			// isExpandable decides from the track type and file arrays whether the manager has to
			// build the list.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio182404_track_types, R.array.Audio182404_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Cached playlists stay valid for a day. When track info is being shown or
				// restored, the max age is 0, so any stored copy counts as stale.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver
				// for them is registered in onStart, which runs after onCreate.
				Intent intent = new Intent("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.action.LOAD", null, this, Audio182404_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", "Audio182404_playlist.json");
				intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// A fixed playlist is built here from the asset folder and resource arrays and
				// shown at once, with no manager round trip.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.assetPath = "Audio182404/playlist_656589_663317_182404";
				Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio182404_track_files,
						R.array.Audio182404_track_titles, R.array.Audio182404_track_descriptions,
						R.array.Audio182404_track_types);
				trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh launch while the manager is running has no saved flags, so they are worked
			// out again from the resource arrays.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio182404_track_types, R.array.Audio182404_track_files);
			}
			// An expansion already under way gets the spinner; startRefreshAnimation defers it
			// until the options menu exists.
			if (Audio182404_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys adjust playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The content ad goes into contentAdLayout; onDelayedAdLoad repeats this later.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is read once here, when the activity is created.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarColor take its colours from the toolbar theme before any swatch is
		// available.
		applyToolbarColor(-1);
	}

	// A delayed ad load reloads the content ad into the same container.
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Constructs the text that is to be sent to the user.
     */
    private String buildListeningText(AudioItem song) {
        // Example: title "Song", artist "A", no album, year "1999" and no shareable URI give "Song
        // (A, 1999)", which becomes the argument of R.string.listening_to. Without a title the URI
        // alone is used, and a null song formats an empty string.
        String message = "";
        if (song != null) {
            String title = song.title;
            if (title != null && title.length() > 0) {
                message = title;
                String artist = song.artist;
                String album = song.album;
                String year = song.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message = message + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasYear) {
                        message = message + year;
                    }
                    message = message + ")";
                }
                // The URI is appended, after a space, only when the item reports it as shareable.
                if (song.hasShareableUri()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + song.uri;
                }
            } else {
                String url = song.uri;
                if (url != null && url.length() > 0) {
                    message = song.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    // Starts playback at a list position: selects it in the playlist, pushes the playlist to the
    // service with play-when-ready off, then sends the play action with TRACK_INDEX so the service
    // starts that track. The item is read from the adapter, so the adapter must exist; without a
    // song there or a service, nothing is sent.
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem songToPlay = null;
        if (adapter != null) {
            songToPlay = (AudioItem) adapter.getItem(pos);
        }
        if (songToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev663317.app656589.extra.TRACK_INDEX", pos);
                startService(startIntent);
                // Nulling the title view makes the next setupSeekBar reload the now-playing text
                // into it.
                trackTitleView = null;
                if (serviceBound) {
                    setupSeekBar();
                } else {
                    // If the connection was lost, the same intent binds again and
                    // onServiceConnected sets up the seek bar once it completes.
                    serviceBinding = true;
                    bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    // These views are looked up lazily and cached; onStop nulls trackTitleView and seekBar so the
    // next start finds them again.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    // Reads the repeat mode saved under REPEAT_MODE, defaulting to OFF when nothing is stored;
    // valueOf throws if the stored text names no RepeatMode. The playlist's or the service's mode
    // is consulted only when no mode came from preferences.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev663317.app656589.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; an unknown
    // stored name makes valueOf throw.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev663317.app656589.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Stores in this activity's own preferences the first fully visible row, or 0 when none is,
    // for refreshPlaylistView to scroll back to, plus the playlist's playback state and current
    // index. commit writes synchronously, so the values are stored before the caller continues.
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Lower-cases "Audio" and appends the suffix, giving "audio_event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // True only when both sides exist and the service's playlist isSameAs this one; it gates
    // service-driven UI updates, seeking, the pause button and prev or next delegation.
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

	// Cancels any running track-info lookup and drops the pending item and the service reference;
	// unbinding already happened in onStop, which precedes onDestroy.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}
	// Scroll and playback position are saved every time the screen leaves the foreground.
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	// Marks that the framework asked for a non-configuration instance; the base class supplies the
	// object returned.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	// Only screens with an expandable playlist refresh their ads when the user comes back.
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
		}
	}
	// Writes the keys onCreate reads back. The info dialog's scroll offset is read from the live
	// view only while the dialog is showing; otherwise the last stored value is not written again.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	// Binds both services and registers the four receivers. serviceBinding is set before
	// bindService so a repeated onStart before the connection arrives does not bind twice; the
	// audio service is bound with player type 0.
	@Override
	protected void onStart() {
		super.onStart();
		// Read the current player type preference
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev663317.app656589.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev663317.app656589.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The bind result is stored directly, so a failed bind leaves the flag false and
			// onStop does not unbind.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev663317.app656589.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Register for notifications from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663317.app656589.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663317.app656589.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev663317.app656589.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
		// Register for notifications from the playlist manager service
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Refreshes the seek bar with whatever service state is known now; onServiceConnected
		// repeats this once binding completes.
		setupSeekBar();
	}
	// Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
	// the sync task, unbinds both services, unregisters every receiver and forgets cached views so
	// the next start finds them again.
	@Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable) {
		    if (!Audio182404_PlaylistManager.isSaving(this)) {
			    savePlaylist();
		    }
        }
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even while a bind is still pending, pairing with the bindService call made in
		// onStart or playTrackAt.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	// The playlist reaches the manager through its static setter, which runs before startService
	// so the SAVE request finds it in place.
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.action.SAVE", null, this, Audio182404_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", "Audio182404_playlist.json");
		Audio182404_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	// Asks the manager to build the playlist from the resource arrays passed by id. A default
	// playlist with the asset path and current modes is handed over first through the static
	// setter; the manager is told to save after expanding, and its PLAYLIST_EXPANDED or ERROR
	// reply stops the spinner started here.
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev663317.app656589.Audio182404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio182404_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.assetPath = "Audio182404/playlist_656589_663317_182404";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist defaultPlaylist = builder.build();
		Audio182404_PlaylistManager.setPlaylist(defaultPlaylist);
		intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILES_RES_ID", R.array.Audio182404_track_files);
		intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio182404_track_titles);
		intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio182404_track_descriptions);
		intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio182404_track_types);
		intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", "Audio182404_playlist.json");
		intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
    // Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
    // to the row saved by savePlaybackState. A pending first-track play runs once both playlist
    // and service exist.
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio182404);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restore the scroll position
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // If playing the music was delayed, do it now
        if (playFirstTrackPending) {
            // Example: a stopped service, or one paused on a different playlist, starts the first
            // track; a service paused on this playlist is not restarted. The pending flag clears
            // either way.
            if (playlist != null && audioService != null) {
                boolean different = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && different)) {
                    playTrackAt(0);
                }
                playFirstTrackPending = false;
            }
        }
    }
    // The layout manager is kept for savePlaybackState and the scroll restore in
    // refreshPlaylistView.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	// Set only while the refresh item is in the menu; while it is null, spinner requests are
	// remembered in actionProgressPending.
	private MenuItem refreshMenuItem;
	private boolean actionProgressPending;
	// Whether the menu keeps the refresh item; true for expandable playlists and carried across
	// recreation.
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean playFirstTrackPending;
	// Inflates the options menu, keeps or removes the share and refresh items, and replays a
	// spinner request made before the menu existed.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// If sharing is disabled, remove the share menu item
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The 'refresh' action is only shown when the playlist can be expanded.
		if (needRefreshAction) {
			// The item is kept so the spinner can later expand and collapse its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (actionProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	// Checks the submenu items that match the saved modes each time the menu opens; any repeat
	// mode other than ALL_TRACKS or ONE_TRACK checks the Off item.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the shuffle mode to the appropriate mode
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu sub = shuffleMode.getSubMenu();
			if (sub != null) {
				// Any shuffle mode other than SEQUENTIAL checks the On item.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Set the repeat mode to the appropriate mode
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu sub = repeatMode.getSubMenu();
			if (sub != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	// Expands the refresh item's action view when the item exists; otherwise actionProgressPending
	// makes onCreateOptionsMenu start it later.
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			actionProgressPending = false;
		} else {
			actionProgressPending = true;
		}
	}
	// The pending flag is cleared even without a menu, so a later menu creation does not start a
	// spinner that was already stopped.
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		actionProgressPending = false;
	}
	// Handles menu actions; callSuper marks items that also go to the base class. Repeat items go
	// there when there is no playlist, and shuffle items are handled here and then passed on as
	// well.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that are not handled here are passed on to the super class.
		boolean callSuper = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					callSuper = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					callSuper = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					callSuper = true;
				}
				break;
			// Prefers the service's now-playing text and the current item's shareable URI. Without
			// a service track, the playlist's current item is described through
			// buildListeningText, and an empty result falls back to naming the app.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem song = audioService.getCurrentItem();
					if (song != null && song.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + song.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				callSuper = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				callSuper = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				callSuper = true;
				break;
		}
		if (!callSuper) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}
	// Applies a shuffle mode to this playlist and the service's one, refreshes the indicator,
	// stores the mode under PLAYLIST_MODE and shows the toast when one is given.
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When both sides share one playlist object, the shuffle above already reordered
				// it, hasSameOrder holds and it is not shuffled a second time; a separate service
				// copy in a different order gets its own shuffle.
				boolean shouldRandomize = playlist == null || !servicePlaylist.hasSameOrder(playlist);
				if (shouldRandomize) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev663317.app656589.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
    // Pushes the mode to the service and this playlist, updates the indicator and stores it under
    // REPEAT_MODE, the value getRepeatMode reads first.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev663317.app656589.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // A row tap plays that position; negative positions are ignored.
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }
	// Builds a row's context menu. Each entry's item id is the row position and its group id names
	// the action, which onContextItemSelected decodes. The ringtone entry appears only on devices
	// with telephony; the download and cached-playback entries only for cacheable tracks that are
	// not live streams.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					menu.setHeaderTitle(item.title);
                    // Track info is offered only for a real item; a null item still gets the sound
                    // and share entries.
                    menu.add(AUDIO_ACTION_GROUP, pos, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
                if (ringtoneEnabled) {
                    if (hasCellularService()) {
                        menu.add(RINGTONE_ACTION_GROUP, pos, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(NOTIFICATION_SOUND_ACTION_GROUP, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(ALARM_SOUND_ACTION_GROUP, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareTrackEnabled) {
                    menu.add(SHARE_ACTION_GROUP, pos, 0, R.string.audio_context_menu_share);
                }
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    menu.add(DOWNLOAD_AND_PLAY_ACTION_GROUP, pos, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_ACTION_GROUP, pos, 0, R.string.audio_context_menu_download);
                    menu.add(FULL_DOWNLOAD_ACTION_GROUP, pos, 0, R.string.audio_context_menu_full_download);
                    menu.add(PLAY_FROM_CACHE_ACTION_GROUP, pos, 0, R.string.audio_context_menu_play);
                    menu.add(PLAY_WITHOUT_DOWNLOADING_ACTION_GROUP, pos, 0, R.string.audio_context_menu_play_without_downloading);
                    menu.add(CACHED_PLAYBACK_PAUSE, pos, 0, R.string.audio_context_menu_pause);
                    menu.add(CACHED_PLAYBACK_STOP, pos, 0, R.string.audio_context_menu_stop);
                    menu.add(REWIND_ACTION_GROUP, pos, 0, R.string.audio_context_menu_rewind);
                    menu.add(DELETE_ACTION_GROUP, pos, 0, R.string.audio_context_menu_delete_download);
                }
			}
		}
	}
    // Shows exactly one of play and pause: pause only while playing and while the service's
    // playlist is this one.
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // Syncs the seek bar, time labels and buttons with the service. The bar is enabled only while
    // the service plays this playlist; its range is the track duration, and a -1 position or
    // duration displays as 0:00. A playing service starts progressUpdater one second later.
    private void setupSeekBar() {
        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when its view was forgotten, as after playTrackAt
                    // or onStop.
                    if (trackTitleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        timeText = TimeFormatter.format(total);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call. Dragging seeks the
                // service only while this playlist plays, but the time label follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            // Only the three RingtoneManager types have a name. Any other value throws.
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // The view is found on first use and cached; a missing view makes this a no-op.
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }
    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }
    // Contents of the track info dialog, filled by setTrackInfo and saved across recreation so the
    // dialog can be rebuilt.
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    // True while dialog 2 is up; both of its exits clear it, and onPrepareDialog fills the dialog
    // only while it is true.
    boolean showingTrackInfo;
    private View trackInfoView;
    // The lookup running behind dialog 3; it is cancelled when that dialog is cancelled or the
    // activity is destroyed.
    TrackInfoTask trackInfoTask;
    // The item whose info dialog 3 should fetch; set before showDialog(3) and cleared once a
    // result arrives or the lookup is cancelled.
    AudioItem gettingTrackInfo;
    // isNewHtml compares against this URL so a stream page that failed is not fetched again; it is
    // saved across recreation.
    volatile String lastBadHtml;

	// Creates dialog 2, the track info view, and dialog 3, an indeterminate progress dialog. Both
	// exits of dialog 2 clear showingTrackInfo; cancelling dialog 3 stops a running lookup and
	// removes the dialog so it is rebuilt fresh next time.
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
				getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				getTrackInfoDialog.setIndeterminate(true);
				getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// With no task running, cancelling only dismisses the dialog and leaves
						// the fields as they are.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return getTrackInfoDialog;
			}
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	// For dialog 2, fills the views from the trackInfo fields, hiding each section whose text is
	// empty. For dialog 3, starts the lookup for gettingTrackInfo: live streams use
	// ShoutcastInfoTask unless their URL last failed, assets use AssetInfoTask on the opened file,
	// and anything else StreamInfoTask; each reports through showTrackInfo.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title still shows a placeholder message, unlike the other sections,
					// which disappear.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider line and text of a section share one visibility, so an empty
				// artist hides all three; album, year, stream details and description follow the
				// same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Captured in a final local so the callbacks show info for this item even if the field
			// changes meanwhile.
			final AudioItem song = gettingTrackInfo;
			if (song != null) {
				if (song.type.isLiveStream()) {
					// A URL equal to lastBadHtml skips the network and shows the dialog with empty
					// stream info at once.
					if (isNewHtml(song.uri)) {
						gettingTrackInfo = song;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoCallback() {
							@Override
							public void notifyDone(ShoutcastInfo info) {
								showTrackInfo(song, info);
							}
						});
						trackInfoTask = task;
						task.setCallbacks(new Audio182404_ShoutcastInfoListener(this, song), null, null, new Audio182404_TrackInfoFailed(this));
						task.execute(new String[]{song.uri});
						return;
					}
					showTrackInfo(song, ShoutcastInfo.empty());
					return;
				}
				gettingTrackInfo = song;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void notifyDone(ShoutcastInfo info) {
						showTrackInfo(song, info);
					}
				};
				if (song.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					task.setCallbacks(null, new Audio182404_TrackInfoListener(this, song), new Audio182404_NoTrackInfo(this, song), new Audio182404_TrackInfoFailed(this));
					try {
						String fileName = song.uri;
						// Before the playlist is back after a rotation, its asset path gives the folder.
						String folder = playlist != null ? playlist.audioFolder : "Audio182404/playlist_656589_663317_182404";
						// Example: folder "Audio182404/playlist_656589_663317_182404" and file
						// "a.mp3" give "Audio182404/playlist_656589_663317_182404/a.mp3"; a null
						// or empty folder leaves the file name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(song, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(callback);
				trackInfoTask = task;
				task.setCallbacks(null, new Audio182404_TrackInfoListener(this, song), new Audio182404_NoTrackInfo(this, song), new Audio182404_TrackInfoFailed(this));
				task.execute(new String[]{song.uri});
				return;
			}
			// With nothing to fetch, the progress dialog is removed in a posted runnable, after
			// this prepare call has returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	// False for a null URL or for the one stored in lastBadHtml.
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

    // Fills the dialog fields from an item and optional stream info. With real info the stream's
    // song title follows the item title, and the station details list status, listeners, peak,
    // maximum and bitrate, one per line; with none the details are empty. Artist, album and year
    // are always cleared, and the description comes from the item.
    private void setTrackInfo(AudioItem song, ShoutcastInfo result) {
        String stationDetails;
        // Compared by reference with ShoutcastInfo.empty(), so only that exact object counts as no
        // info. Example: title "Radio" and stream song "Tune" give "Radio", two line separators,
        // then "Tune"; an empty stream song leaves just "Radio".
        if (result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? song.title + lineSeparator + lineSeparator + result.getSongTitle() : song.title;
            // streamStatus 0 reads as offline and any other value as online.
            stationDetails = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = song.title;
            stationDetails = "";
        }
        trackInfoShoutcast = stationDetails;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = song.description;
    }

    // Ends a lookup: the pending task and item are cleared at once, then on the main thread the
    // progress dialog is removed, the fields are filled, the scroll is reset to the top and dialog
    // 2 is shown, which triggers onPrepareDialog to fill its views.
    private void showTrackInfo(final AudioItem song, final ShoutcastInfo result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
				public final void run() {
                    removeDialog(3);
                    setTrackInfo(song, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(song.uri);
                }
            });
        }
    }

    // For the track-info callbacks Audio182404_ShoutcastInfoListener, _TrackInfoListener,
    // _NoTrackInfo and _TrackInfoFailed
    static void showTrackInfo(Audio182404 activity, AudioItem item, LoadResult result) { activity.showTrackInfo(item, result); }
    // Clears the pending lookup for callbacks that end without showing a result.
    static void resetTrackInfoState(Audio182404 activity) { activity.trackInfoTask = null; activity.gettingTrackInfo = null; }
    // Makes the next info dialog open scrolled to the top.
    static void resetTrackInfoScroll(Audio182404 activity) { activity.trackInfoScrollY = 0; }
    static void prepareTrackInfoDialog(Audio182404 activity) { } // showDialog(2) prepares the dialog in onPrepareDialog

    // Routes the control buttons. Play pushes this playlist to the service and plays its current
    // index, or 0 without a playlist. Prev and next go through the service while it plays this
    // playlist; otherwise they only move the selection locally and redraw, and with no playlist a
    // toast reports it.
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev663317.app656589.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev663317.app656589.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast; the mode is read from preferences first.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Context-menu group ids name the action, while the item id carries the track position.
    private static final int RINGTONE_ACTION_GROUP = 1;
    private static final int NOTIFICATION_SOUND_ACTION_GROUP = 2;
    private static final int ALARM_SOUND_ACTION_GROUP = 3;
    private static final int SHARE_ACTION_GROUP = 4;
    private static final int AUDIO_ACTION_GROUP = 6;

    // Feature switches for the context menu; each one is checked again when its entry is picked.
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;

    private static final int DOWNLOAD_AND_PLAY_ACTION_GROUP = 11;
    private static final int DOWNLOAD_ACTION_GROUP = 12;
    private static final int FULL_DOWNLOAD_ACTION_GROUP = 13;
    private static final int PLAY_FROM_CACHE_ACTION_GROUP = 14;
    private static final int PLAY_WITHOUT_DOWNLOADING_ACTION_GROUP = 15;
    private static final int CACHED_PLAYBACK_PAUSE = 16;
    private static final int CACHED_PLAYBACK_STOP = 17;
    private static final int REWIND_ACTION_GROUP = 18;
    private static final int DELETE_ACTION_GROUP = 19;

    // Dispatches context-menu picks by group id, reading the track position from the item id.
    // Entries with id -1 and unknown groups go to the base class. Each handled group returns true
    // even when its preconditions fail and nothing happens.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == AUDIO_ACTION_GROUP) {
            if (playlist != null) {
                AudioItem song = playlist.getItem(index);
                if (song != null) {
                    song.type.isLiveStream();
                    // showDialog(3) drives the lookup: onPrepareDialog reads gettingTrackInfo and
                    // starts the matching task.
                    gettingTrackInfo = song;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        switch (groupId) {
            case RINGTONE_ACTION_GROUP:
                if (ringtoneEnabled) {
                    // Request types 1, 2 and 3 name ringtone, notification and alarm.
                    // Write-settings access is obtained first; after that comes the storage
                    // permission step and finally setRingtone.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case NOTIFICATION_SOUND_ACTION_GROUP:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case ALARM_SOUND_ACTION_GROUP:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case SHARE_ACTION_GROUP:
                if (shareTrackEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem songToShare = playlist.getItem(index);
                        if (songToShare != null) {
                            String text = buildListeningText(songToShare);
                            if (text.length() == 0) {
                                String defaultAppName = AppInfo.getAppName(this, appNameResId);
                                text = getString(R.string.listening_to, defaultAppName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case DOWNLOAD_AND_PLAY_ACTION_GROUP:
                if (playlist != null) {
                    AudioItem song = playlist.getItem(index);
                    if (song != null && song.isCacheable() && !song.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A bound service downloads directly with autoplay. Otherwise the
                            // intent carries AUTOPLAY, the flag AudioCacheServiceReceiver looks
                            // for before playing the finished track.
                            audioCacheService.download(song.uri, false, true);
                        } else {
                            intent = new Intent("com.mivorio.dev663317.app656589.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", song.uri);
                            intent.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case DOWNLOAD_ACTION_GROUP:
                if (playlist != null) {
                    AudioItem song = playlist.getItem(index);
                    if (song != null && song.isCacheable() && !song.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(song.uri, false, false);
                        } else {
                            intent = new Intent("com.mivorio.dev663317.app656589.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", song.uri);
                            intent.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case FULL_DOWNLOAD_ACTION_GROUP:
                // Full download needs the bound service; unlike the other download entries there
                // is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem song = playlist.getItem(index);
                    if (song != null) {
                        audioCacheService.download(song.uri, true, false);
                    }
                }
                return true;
            case PLAY_FROM_CACHE_ACTION_GROUP:
            // Both play entries start playback through playTrackAt; which copy is used is left to
            // the service.
            case PLAY_WITHOUT_DOWNLOADING_ACTION_GROUP:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CACHED_PLAYBACK_PAUSE:
                // Pause and stop act only on the service's current track of this playlist; any
                // other row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case CACHED_PLAYBACK_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case REWIND_ACTION_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, playback seeks to 0 and the stored cache position is
                    // reset too; for any other track only the stored position is reset, which
                    // needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case DELETE_ACTION_GROUP:
                if (playlist != null) {
                    AudioItem songToDelete = playlist.getItem(index);
                    if (songToDelete != null) {
                        // A bound service deletes directly; otherwise a DELETE intent names the
                        // file by its URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(songToDelete.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev663317.app656589.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", songToDelete.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    // SEQUENTIAL and unknown modes restore the plain icon with the inactive tint; SHUFFLE only
    // re-tints whatever icon is already shown.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    // OFF shows the plain icon with the inactive tint, ALL_TRACKS the plain icon with the active
    // tint, and ONE_TRACK the repeat-one icon with the active tint.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    // Title changes in this class go through here so statusText matches the label, both for saving
    // and for the receivers' no-track checks.
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // A swatch background other than -1 colours the controls bar; the icons and texts are then
    // recoloured from the title colour.
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicToolbar != null) {
                musicToolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Reuses a single Toast so that the latest message is shown right away.
     */
    private Toast toast = null;
    // Null or empty messages show nothing; the Toast is created once with empty text and its text
    // replaced on each call.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Takes activeColor from the given colour, or from the toolbar theme's primary colour when
    // given -1, and derives inactiveColor from it through the theme's secondary colour before
    // tinting every control. With -1 and no toolbar theme, the previous activeColor is kept;
    // without a theme, inactive equals active.
    private void applyToolbarColor(int overlayColor) {
        if (overlayColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = overlayColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Shuffle and repeat start with the inactive tint; their indicator methods re-tint
            // them according to mode.
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility; a Stopped, Preparing or Playing broadcast stops the
            // timer and forces the view visible.
            if (timeCurrentView != null) {
                if (blinkHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkHidden = !blinkHidden;
            }
        }
    });

    // Updates the seek bar and current time once a second while the service plays. It re-posts
    // itself only while playing, so a pause ends the chain until setupSeekBar starts a new one.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Writing system settings needs explicit user approval from Android 6.0 (M) on; earlier
    // versions grant it at install time.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    // Request code for the system settings screen, kept apart from the permission request codes 1
    // to 3.
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private int pendingRequestType = -1; // Ringtone, notification, alarm
    // Both pending fields hold -1 when no request is in progress. They carry the choice across the
    // settings screen and the permission dialog, and each exit path resets them.
    private int pendingTrackIndex = -1;

    // Explains why write access is needed and, on OK, opens the system screen for this package;
    // onActivityResult then resumes with the pending values. Cancel, back or dismissal clear them.
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev663317.app656589"));
                        int requestCode = REQUEST_WRITE_SETTINGS;
                        startActivityForResult(intent, requestCode);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    // One listener serves both buttons, so it has to switch on which.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    // Last gate before setRingtone: with storage write permission already granted the sound is set
    // at once. Otherwise the permission is requested with the request type as request code, so
    // onRequestPermissionsResult knows which sound was meant, after a rationale dialog when
    // Android suggests showing one.
    private void requestStoragePermissionThenSet(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type, still equal to requestType at this point,
                                // serves as the request code.
                                ActivityCompat.requestPermissions(Audio182404.this, new String[]{permission}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestType);
            }
        } else {
            // Request type 3 (alarm) is turned into RingtoneManager.TYPE_ALARM (4) here. Request
            // types and ringtone types only agree for ringtone and notification, so this mapping
            // must stay in step with onRequestPermissionsResult.
            switch (requestType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    // Finishes a storage permission request: the request code is the request type and
    // pendingTrackIndex gives the track. An empty grant array, as Android returns when the request
    // is interrupted, counts as denied. Pending values are cleared afterwards for any code.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Example: code 3 with a grant sets the alarm sound through
                // RingtoneManager.TYPE_ALARM, not through the number 3.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    // Back from the settings screen, the permission is checked directly rather than from
    // resultCode; if granted with a request pending, the storage step follows, otherwise the
    // pending values are dropped.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    // Reports telephony unless the phone type is NONE; without a TelephonyManager it assumes
    // service.
    private boolean hasCellularService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCellularService = true;
        if (telManager != null) {
            hasCellularService = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellularService;
    }
    // Maps the two numbering schemes used here: request types 1, 2, 3 (ringtone, notification,
    // alarm) come from the context menu, while ringtoneType takes 1, 2 or 4, the values
    // getRingtoneTypeName accepts. Passing 3 as ringtoneType throws IllegalArgumentException
    // whenever a toast needs the type name.
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Make sure this device has external storage
        String state = Environment.getExternalStorageState();
        // Mounted external storage is required; otherwise a toast names the sound that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get the AudioItem
            AudioItem song = null;
            if (playlist != null) {
                boolean legal = playlist.isValidIndex(trackIndex);
                if (legal) {
                    song = playlist.getItem(trackIndex);
                }
                if (song != null) {
                    if (song.type.isLiveStream()) {
                        // Cannot use a live stream as a ringtone
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; notification and alarm sounds are allowed on
                        // any device.
                        if (hasCellularService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist's audio folder and the
                            // ringtone type; its outcome comes back through SetRingtoneReceiver as
                            // a toast.
                            intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_ITEM", song);
                            intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}
