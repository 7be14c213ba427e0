/*
 * Drives an audio-playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls. Playback runs in a bound AudioService and downloads in a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or, for an
 * expandable list, asks Audio324680_PlaylistManager to load it; the manager's broadcasts then
 * install the new list, sync it into the service and save it to JSON. onStart binds both services
 * and registers four broadcast receivers, and onStop releases each of them again. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the local playlist and the
 * service's. Setting a track as a ringtone, notification or alarm sound first checks the
 * write-settings permission and then the storage permission.
 */
package com.mivorio.dev663317.app656589;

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

/*
 * Audio activity. This activity shows a playlist of audio tracks, and allows the user
 * to start and stop the tracks and move through the playlist in various ways. 
 */
public class Audio324680
		extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.OnItemClickListener,
			PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean autoStart = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on screen; the manager's loaded copy replaces it, and onServiceConnected
	 * replaces it with the service's own object when the two match, so the activity and the
	 * service may then share one playlist instance.
	 */
	private Playlist playlist;
	private MenuItem refreshItem;
	/**
	 * True when the track resources mark the list as expandable; it chooses between loading
	 * through the playlist manager and building from resources, decides whether onStop saves the
	 * list, and survives rotation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; while true, the next refreshPlaylistAdapter or service connection plays
	 * track 0 once and clears it again.
	 */
	private boolean playFirstTrackPending;
	/**
	 * Remembers that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu replays the request once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; when false, onCreateOptionsMenu removes the item and
	 * refreshItem stays null, so showRefreshAction only sets progressPending.
	 */
	private boolean refreshAction;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the theme has not been read yet; onCreate fills it once and it is later used to
	 * pick the app name in share text.
	 */
	int colorTheme = -1;

	/**
	 * Set true while the activity hands out its retained instance and false again in onPause.
	 */
	private boolean retainingInstance;

	// Preference keys
	private static final String LIST_INDEX_KEY = "listIndex"; 

	// Analytics app info
	private static final String ANALYTICS_TYPE = "Audio";

	// Analytics helper methods
	private static String getAnalyticsEventName() { return ANALYTICS_TYPE.toLowerCase() + "_event"; }

	// Player
	private PlayerType playerType = PlayerType.STREAM;

	// Toasts
	private Toast toast = null;

	// UI
	private int accentColor = -536870913;
	/**
	 * Colour for the shuffle and repeat icons in their off state; applyThemeColors derives it from
	 * the accent colour and the toolbar theme.
	 */
	private int tintColor = -536870913;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Cleared in onStop; updateSeekBar looks the view up again on every call.
	 */
	private SeekBar seekBar;

	// Service
	private AudioService service;
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop; playTrackAt
	 * binds again while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Display rotation recorded in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Set before bindService in onStart so a later onStart does not start a second bind while the
	 * first connection is still pending; onStop clears it with serviceBound.
	 */
	private boolean bindRequested = false;

	// Cache service
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Created by each cache LOADED broadcast; onStop cancels the latest one.
	 */
	private CacheSyncTask cacheTask;
	private CacheLoader cacheLoader;

	/*
	 * Called when the activity is first created. This is where you should do all of your normal static set up: 
	 * create views, bind data to lists, and so on. This method is passed a Bundle object containing the activity's previous
	 * frozen state, if there was one. Always followed by onStart().
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Sets up the controls and list, restores saved dialog and menu state, then starts the
		// playlist: a manager load that is already running is left alone, an expandable list is
		// loaded through the manager service, and any other list is built here from resource
		// arrays.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio324680_activity_title);

		// Set up the music controls, maybe
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// When the layout has the stub, the music controls are inflated into it;
		// setInflatedId(NO_ID) keeps whatever id the inflated layout itself gives its root view,
		// and the stub is hidden only if inflation returns no view.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) stub.setVisibility(View.GONE);
		}

		// Play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous button
		final ImageButton prev_button = (ImageButton)findViewById(R.id.prev);
		if (prev_button != null) {
			prev_button.setOnClickListener(this);
		}

		// Next button
		final ImageButton next_button = (ImageButton)findViewById(R.id.next);
		if (next_button != null) {
			next_button.setOnClickListener(this);
		}

		// Shuffle button
		final ImageButton shuffle_button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle_button != null) {
			shuffle_button.setOnClickListener(this);
		}

		// Repeat button
		final ImageButton repeat_button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat_button != null) {
			repeat_button.setOnClickListener(this);
		}

		// Set up the recycler and its layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row size does not depend on the adapter contents, so the list can skip relayout when
		// items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorTheme == -1) { 
			colorTheme = AppInfo.getColorTheme(this); 
		}

		// True when a track-info fetch was running when the state was saved (pendingItem came
		// back); it makes the playlist load below pass a max age of 0.
		final boolean restoringTrackInfo;
		// Restores the values onSaveInstanceState wrote. statusText is pushed back into the title
		// view at once, and the menu flags are kept so onCreateOptionsMenu rebuilds the same
		// refresh item.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STRING);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_STRING);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STRING);
			restoringTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STRING);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STRING);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STRING);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STRING);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STRING);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STRING);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STRING, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_STRING);
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_STRING);
			refreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STRING);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STRING);
		}
		else {
			restoringTrackInfo = false;
		}

		// Build or load the playlist
		playFirstTrackPending = false;
		// If the manager is already loading, for example after a rotation, no new load is started;
		// PlaylistManagerReceiver installs the list when the manager broadcasts its result.
		if (Audio324680_PlaylistManager.isLoading(this)) {
			// Set refreshAction true and progressPending true (if necessary), which will cause Refresh Playlist
			// to be shown as long as an expansion is in progress
			if (savedInstanceState == null) {
				// Only a fresh start computes expandability here; after a restore the saved
				// playlistExpandable and refreshAction values are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio324680_track_types, R.array.Audio324680_track_files);
				refreshAction = playlistExpandable;
			}
			// During an expansion the spinner is requested; without a menu yet this only sets
			// progressPending for onCreateOptionsMenu.
			if (Audio324680_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio324680_track_types, R.array.Audio324680_track_files);
			if (playlistExpandable) {
				refreshAction = true;
				// A fresh launch accepts a cached playlist up to a day old. While track info is
				// showing or being fetched after a restore, 0 is passed so the load does not reuse
				// that cache.
				final long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
				// The load intent names the JSON file and the largest cache age the manager may
				// accept; on a fresh launch that is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, and
				// otherwise 0.
				final Intent loadIntent = new Intent("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.action.LOAD", null, this, Audio324680_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", "Audio324680_playlist.json");
				loadIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			}
			else {
				// Create the playlist from the track resources
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio324680/playlist_656589_663317_324680";
				final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio324680_track_files, R.array.Audio324680_track_titles, 
						R.array.Audio324680_track_descriptions, R.array.Audio324680_track_types);
				tracksBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.tag = getClass().getName();
				playlist = tracksBuilder.build();
				// Installs or updates the list adapter and scrolls to the row saved by
				// savePlaybackState.
				refreshPlaylistAdapter();
			}
		}

		// So that pressing the hardware volume buttons sets the volume of music
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 

		// Set up the banner ad
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember starting orientation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null, in which case displayRotation keeps -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply theme colors (Music controls)
		applyThemeColors(-1);
	}

	/////////////////////////////
	// ACTIVITY OVERRIDES
	////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) { 
		// Inflate the menu; this adds items to the Action Bar if it is present.
		final MenuInflater inflater = getMenuInflater();
		// Keeps or removes the share and refresh items according to the flags, and captures
		// refreshItem so showRefreshAction can expand it later.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// If the spinner was requested before the menu existed (progressPending), it is shown now
		// that refreshItem is known.
		if (refreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true for the items it handles and otherwise defers to the superclass; the shuffle
	 * items change the mode but leave handled false, so they are also passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// savePlaybackState first records the scroll row and current track, then
			// loadPlaylistFromManager starts an expansion and shows the spinner; the new list
			// arrives later through PlaylistManagerReceiver.
			case R.id.refresh:
				// Refresh the playlist; the refreshing actions are in the playlist manager receiver.
				savePlaybackState();
				loadPlaylistFromManager();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// With a prepared service, the text is the now-playing title (unless it is the
			// no-track placeholder) plus the URL when the item allows sharing it; otherwise the
			// list's current item is described. An empty result becomes "listening to" plus the
			// app name.
			case R.id.share:
				String stringToShare = "";
				if (service != null && service.isPrepared()) {
					final String  trackName = service.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						stringToShare = getString(R.string.listening_to, trackName);
					}
					final AudioItem currentItem = service.getCurrentItem();
					if (currentItem != null && currentItem.isUrlShareable()) {
						if (stringToShare.length() > 0) stringToShare += " ";
						stringToShare += currentItem.url;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem currentItem = playlist.getCurrentItem();
						stringToShare = describeItem(currentItem);
					}
				}
				if (stringToShare.length() == 0) {
					stringToShare = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));
				}
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);
				startActivity(shareIntent);
				handled = true;
				break;
			// Menu choices pass a null toast text, so only the button toggles in onClick show a
			// toast.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat choices apply only when a playlist exists; otherwise handled stays false and
			// the superclass sees the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Stop is sent to the service as a start intent carrying its stop action, so it goes
			// through the service's own command handling.
			case R.id.stop:
				if (service != null) {
					final Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			} 
		}
		return true;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * reflects preferences rather than the local playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				final MenuItem subitem = shuffleSubmenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts at the off entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
				// "off".
				int repeatSubItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatSubItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatSubItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem repeatSubItem = repeatSubmenu.findItem(repeatSubItemId);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The ad helper's restart hook runs only for expandable playlists.
		if (playlistExpandable) {
			AdHelper.onRestart();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is read from preferences on every start, so a change made elsewhere is
		// picked up on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Attach to the audio service
		if (!serviceBound) {
			// Binding is asked for only once per start; the bind intent carries the start action
			// and a player type of 0, and the connection callback finishes the setup.
			if (!bindRequested) {
				bindRequested = true;
				final Intent audioIntent = new Intent("com.mivorio.dev663317.app656589.audio.action.START", null, this, AudioService.class);
				audioIntent.putExtra("com.mivorio.dev663317.app656589.extra.PLAYER_TYPE", 0);
				bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so it becomes true as soon as the bind
			// has started and onStop knows to unbind even before the connection arrives.
			cacheBound = bindService(new Intent("com.mivorio.dev663317.app656589.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the audio service broadcast receiver
		if (serviceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev663317.app656589.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev663317.app656589.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev663317.app656589.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev663317.app656589.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev663317.app656589.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}

		// Create the cache service broadcast receiver
		if (cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev663317.app656589.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheFilter);
		}

		// Create the ringtone receiver
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev663317.app656589.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Create the playlist receiver
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Set up the seek bar and play time/total time display and start the updater
		updateSeekBar();
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad again when the base class reports a delayed ad load.
		super.onDelayedAdLoad();

		// Show the banner ad
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/////////////////////////////
	// RESUME AND PAUSE
	////////////////////////////
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stores the scroll row, playback state and current track each time the screen leaves the
		// foreground.
		super.onPause();
		savePlaybackState();

		retainingInstance = false;
	}

	/////////////////////////////
	// STOP AND DESTROY
	////////////////////////////
	@Override
	protected void onStop() {
		// Saves an expandable playlist, stops the cache sync, and releases both bindings and all
		// four receivers; the cached title and seek-bar views are dropped so the next start looks
		// them up again.
		super.onStop();

		// If this is a playlist from the PlaylistManager and it is not already saved, save it
		if (playlistExpandable && !Audio324680_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		// Stop the cache sync task
		if (cacheTask != null) {
			// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
			// list is not refreshed from a cancelled sync, and the loop in doInBackground stops at
			// its next isCancelled check.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from the audio service
		if (serviceBound || bindRequested) {
			// Both flags are reset so the next onStart binds again; a pending bind is unbound too.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Destroy the audio service broadcast receiver
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		// Destroy the cache service broadcast receiver
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Destroy the ringtone broadcast receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Destroy the playlist manager broadcast receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears progressPending so a stale request is not replayed on
		// the next menu creation.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any running track-info task is cancelled; the service reference is dropped here because
		// the binding itself was already released in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		service = null;
	}

	/////////////////////////////
	// SAVE AND RESTORE INSTANCE STATE
	////////////////////////////
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Saves dialog state, menu flags and title text; the scroll offset is read live from the
		// track-info dialog only while it is showing, and otherwise onCreate reads the default 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_STRING, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML_STRING, lastBadHtml); 
		outState.putBoolean(SHOWING_TRACK_INFO_STRING, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY(); 
				outState.putInt(TRACK_INFO_SCROLL_Y_STRING, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_STRING, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_STRING, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_STRING, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_STRING, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_STRING, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_STRING, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_STRING, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION_STRING, refreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STRING, playlistExpandable);
		outState.putString(STATUS_TEXT_STRING, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/////////////////////////////
	// RETAIN OBJECTS
	////////////////////////////
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained, then returns whatever the superclass retains.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/////////////////////////////
	// USER CLICKS
	////////////////////////////
	@Override
	public void onClick(final View view) {
		// Routes the transport buttons. Play, pause and stop are sent to the service as start
		// intents; previous and next go to the service only when it is playing this list, and
		// otherwise only move the local current index.
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// The service is given this playlist before the play intent so TRACK_INDEX refers
				// to it; without a playlist the index sent is 0, and retryCount is reset for the
				// new start.
				if (service != null) {
					service.setPlaylist(playlist);
					service.retryCount = 0;
					final Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
					playIntent.putExtra("com.mivorio.dev663317.app656589.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev663317.app656589.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (service != null) {
					final Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (service != null) {
					final Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// Previous button
				if (isServiceOnThisPlaylist()) {
					final Intent prevIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
					startService(prevIntent);
				}
				else {
					// When the service is on another list, only the local current index moves and
					// the list is redrawn to show the new highlight.
					if (playlist != null) {
						playlist.moveToPrevious();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				// Next button
				if (isServiceOnThisPlaylist()) {
					final Intent nextIntent = new Intent(service.getNextAction(), null, this, service.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle button
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat button
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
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
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
		// Each entry uses its group id as the action type and its item id as the playlist index;
		// onContextItemSelected decodes both, so the index must stay in the item id.
		if (playlist == null || !playlist.isValidIndex(itemIndex)) return;

		final AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TYPE_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);	
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only when hasTelephony is true, which is when the phone
		// type is not NONE.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(CONTEXT_MENU_TYPE_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_TYPE_NOTIFICATION, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_TYPE_ALARM, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(CONTEXT_MENU_TYPE_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
		// Download and playback entries appear only for downloadable items that are not live
		// streams.
		if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
			menu.add(CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(CONTEXT_MENU_TYPE_DOWNLOAD, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(CONTEXT_MENU_TYPE_CACHE, itemIndex, Menu.NONE, R.string.audio_context_menu_full_download);
			menu.add(CONTEXT_MENU_TYPE_PLAY, itemIndex, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(CONTEXT_MENU_TYPE_PLAY_WITHOUT_DOWNLOADING, itemIndex, Menu.NONE, R.string.audio_context_menu_play_without_downloading);
			menu.add(CONTEXT_MENU_TYPE_PAUSE, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
			menu.add(CONTEXT_MENU_TYPE_STOP, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(CONTEXT_MENU_TYPE_REWIND, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
			menu.add(CONTEXT_MENU_TYPE_DELETE, itemIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Get the current position; if it is NO_POSITION, just return super
		final int currentPosition = menuItem.getItemId();
		if (currentPosition == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(menuItem);
		}

		// Perform the actions
		boolean result = true;
		// The group id set in onCreateItemContextMenu selects the action, and currentPosition is
		// the playlist index.
		final int type = menuItem.getGroupId();
		switch (type) {
			case CONTEXT_MENU_TYPE_TRACK_INFO:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentPosition);
					if (item != null) {
						item.source.isLiveStream();
						// Storing pendingItem before showDialog is what makes onPrepareDialog
						// start the info fetch for this item.
						pendingItem = item;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case CONTEXT_MENU_TYPE_SHARE:
				Intent shareIntent = null;
				if (shareAllowed) {
					if (playlist != null) {
						final AudioItem item = playlist.getItem(currentPosition);
						if (item != null) {
							String stringToShare = describeItem(item);
							if (stringToShare.length() == 0) {
								stringToShare = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// The sound entries need WRITE_SETTINGS first; without it the request code and index
			// are stored and the user is sent to the system settings screen, and onActivityResult
			// resumes from there.
			case CONTEXT_MENU_TYPE_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE, currentPosition);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE, currentPosition);
					}
				}
				break;
			case CONTEXT_MENU_TYPE_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION, currentPosition);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION, currentPosition);
					}
				}
				break;
			case CONTEXT_MENU_TYPE_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM, currentPosition);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM, currentPosition);
					}
				}
				break;
			case CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentPosition);
					if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
						// The bound cache service is called directly when available; otherwise
						// AudioCacheService is started with a DOWNLOAD intent carrying AUTOPLAY
						// true, which the cache receiver uses to play the track once the file is
						// ready.
						if (cacheService != null) {
							cacheService.download(item.url, false, true);
						}
						else {
							final Intent downloadIntent = new Intent("com.mivorio.dev663317.app656589.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_TYPE_DOWNLOAD:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentPosition);
					if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.url, false, false);
						}
						else {
							final Intent downloadIntent = new Intent("com.mivorio.dev663317.app656589.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_TYPE_CACHE:
				// A full cache download runs only through the bound cache service; without one the
				// choice does nothing.
				if (playlist != null && cacheService != null) {
					final AudioItem item = playlist.getItem(currentPosition);
					if (item != null) {
						cacheService.download(item.url, true, false);
					}
				}				
				break;
			case CONTEXT_MENU_TYPE_DELETE:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentPosition);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteFile(item.url);
						}
						else {
							final Intent deleteIntent = new Intent("com.mivorio.dev663317.app656589.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", item.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_TYPE_REWIND:
				if (service != null && playlist != null) {
					final boolean currentPlaylist = playlist.matches(service.getPlaylist());
					// Rewinding the playing track seeks it to 0 and also turns
					// autostart off. For other tracks, only the cache progress is reset.
					final boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(currentPosition); 
					// Stays false when the chosen track is not current and no cache service is
					// bound, in which case nothing changes and the list is not redrawn.
					boolean refreshPlaylist = false;
					if (currentTrack) {
						service.retryCount = 0;
						service.setAutoStart(false);
						service.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(currentPosition), 0);
						}
						refreshPlaylist = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(currentPosition), 0);
						refreshPlaylist = true;
					}
					if (refreshPlaylist) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_TYPE_PAUSE:
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing; for any other row the choice does nothing.
				if (service != null && playlist != null) {
					final boolean currentPlaylist = playlist.matches(service.getPlaylist());
					final boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(currentPosition); 
					if (currentTrack) {
						service.retryCount = 0;
						service.setAutoStart(false);
						final Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case CONTEXT_MENU_TYPE_STOP:
				if (service != null && playlist != null) {
					final boolean currentPlaylist = playlist.matches(service.getPlaylist());
					final boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(currentPosition); 
					if (currentTrack) {
						service.retryCount = 0;
						service.setAutoStart(false);
						final Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Both play choices start the same playback of the chosen row.
			case CONTEXT_MENU_TYPE_PLAY:
			case CONTEXT_MENU_TYPE_PLAY_WITHOUT_DOWNLOADING:
				playTrackAt(currentPosition);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				result = super.onContextItemSelected(menuItem);
				break;
		}
		return result;
	}

	/////////////////////////////
	// TRACK INFO DIALOG / TASKS
	////////////////////////////
	AudioItem pendingItem;
	/**
	 * The running info task; cancelling the progress dialog and onDestroy cancel it, and
	 * showTrackInfoDialog clears it when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose fetch returned no info; isNewBadHtml compares against it
	 * so that stream is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the pending state at once and posts the dialog work to the handler, which was created
	 * with the activity, so the progress dialog is removed and the info dialog shown on that
	 * thread whichever thread delivered the result.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	// For the track-info callbacks Audio324680_ShoutcastInfoListener, _TrackInfoListener,
	// _NoTrackInfo and _TrackInfoFailed
	static void showTrackInfo(Audio324680 activity, AudioItem item, ShoutcastInfo info) { activity.showTrackInfoDialog(item, info); }
	/**
	 * Entry points the separate callback classes use to reach the activity's dialog state; they
	 * clear the pending task and item, or reset the saved scroll offset.
	 */
	static void resetTrackInfoState(Audio324680 activity) { activity.pendingTask = null; activity.pendingItem = null; }
	static void resetTrackInfoScroll(Audio324680 activity) { activity.trackInfoScrollY = 0; }
	static void prepareTrackInfoDialog(Audio324680 activity) { } // showDialog(2) prepares the dialog in onPrepareDialog

	// Fill the track info fields from the item and the optional stream metadata
	private void setTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Real stream metadata (compared by reference with the shared empty instance) adds the
		// current song to the title and builds a five-line status block; otherwise only the item's
		// title is used. Artist, album and year are always blanked, so onPrepareDialog hides those
		// rows.
		String shoutcastInfos;
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			final String newline = System.getProperty("line.separator");
			// For an item titled "Radio" whose stream reports the song "Song A", the title becomes
			// "Radio", two line separators, then "Song A"; an empty song title leaves just
			// "Radio".
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
					? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
			shoutcastInfos = 
				getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
				newline +
				getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
				newline +
				getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
				newline +
				getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
				newline +
				getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfos = "";
		}
		trackInfoShoutcast = shoutcastInfos;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(final String html) {
		// A null URL gives false, so it never counts as new.
		return (html != null && !html.equals(lastBadHtml));
	}

	// Text used when sharing a track
	private String describeItem(final AudioItem item) {
		// Builds share text as title plus any artist, album and year in parentheses, then the URL
		// if the item allows sharing it; an item without a title contributes only its URL. The
		// result is always wrapped in the "listening to" string.
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Artist "A", album "B", year "Y" gives "T (A, B, Y)"; album and year only give "T
				// (B, Y)"; year only gives "T (Y)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					}
					else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				// With a shareable URL "u", the text is "T (A, Y) u"; otherwise only the title
				// part is kept.
				description = item.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else {
				final String url = item.url;
				if (url != null && url.length() > 0) {
					description = item.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/////////////////////////////
	// SHUFFLE / REPEAT
	////////////////////////////
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastString) {
		// Applies the mode to the local list and to the service's list, stores it, updates the
		// icon and shows any toast. The service's list is reshuffled only when it does not already
		// have the same order as the just-shuffled local list.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE_PREFS, mode.name());
				// commit() writes synchronously, so getShuffleMode reads the new value right
				// away.
				prefsEditor.commit();
			}
		}

		// Toast
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Sets the mode on the service first, then on the local list, then updates the icon and stores
	 * the mode, so getRepeatMode returns the new value right away.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString) {
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_PREFS, repeatMode.name());
				prefsEditor.commit();
			}
		}

		// Toast
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf throws IllegalArgumentException for
	 * an unknown name rather than returning null, so the playlist and service fallbacks run only
	 * when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() { 
		Playlist.RepeatMode result = null;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final String resultString = prefs.getString(REPEAT_MODE_PREFS, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(resultString);
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (service != null) {
				return service.getRepeatMode();
			}
			result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final String resultString = prefs.getString(PLAYLIST_MODE_PREFS, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(resultString);
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (service != null) {
				return service.getShuffleMode(); 
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Named preferences file that holds the two mode keys; savePlaybackState writes to the
	 * activity's own getPreferences file instead.
	 */
	private static final String PREFERENCES = "com.mivorio.dev663317.app656589.AudioActivity";
	private static final String PLAYLIST_MODE_PREFS = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFS = "REPEAT_MODE";

	/**
	 * SHUFFLE tints the current drawable with the accent colour; SEQUENTIAL and any other value
	 * restore the plain shuffle icon with the off tint.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL: 
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: 
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable and ALL_TRACKS keeps the plain one, both ending
	 * with the accent filter; OFF and any other value show the plain icon with the off tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
				case OFF: 
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS: 
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK: 
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		// Both icons come from the stored preferences, not from the playlist's own fields.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Gate the matching context-menu entries and their handlers; showShareAction decides whether
	 * the toolbar share item is kept.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/////////////////////////////
	// MENU
	////////////////////////////
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names are read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//////////////////////
	// Preferences
	//////////////////////
	@Override
	protected boolean getHandleCustomWindowColor() {
		// Tells the base class not to apply a custom window colour for this screen.
		return false;
	}

	/////////////////////////////
	// THEME
	////////////////////////////

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
		// A toolbarColor of -1 leaves the controls' background alone; the accent, which may itself
		// be -1, is passed on so applyThemeColors can fall back to the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * For -1 the accent comes from the toolbar theme's control colour, and if that theme attribute
	 * resolves to 0 the previous this.accentColor is kept. tintColor starts as the accent and is
	 * then derived from the themed context; transport buttons and time texts take the accent,
	 * while shuffle and repeat take the tint.
	 */
	private void applyThemeColors(final int accentColor) {
		int accent = accentColor;
		if (accentColor == -1) {
			final int themeId = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accent = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
				this.accentColor = accent;
			}
		}
		else {
			this.accentColor = accent;
		}
		tintColor = this.accentColor;
		final int themeId = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
		}

		final ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView track = (TextView)findViewById(R.id.track_title);
		if (track != null) {
			track.setTextColor(this.accentColor);
		}
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.accentColor);
		}
		final ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}		
		final ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.accentColor);
		}
	}

	/////////////////////////////
	// DIALOGS
	////////////////////////////
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog: onCreateDialog builds each dialog once and onPrepareDialog
	 * refreshes it before each show, while removeDialog drops the progress dialog so the next
	 * request creates it afresh.
	 */
	static final int DIALOG_PROGRESS = 3;
	private static final String GETTING_TRACK_INFO_STRING = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_STRING = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_STRING = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_STRING = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_STRING = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_STRING = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_STRING = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_STRING = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_STRING = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_STRING = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE_STRING = "PlaylistIsExpandable";
	/**
	 * Track-info text and scroll offset; setTrackInfo fills them, onSaveInstanceState and onCreate
	 * carry them across rotation, and onPrepareDialog reads them to fill the dialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Root of the inflated track-info layout; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Builds the track-info alert, whose OK and cancel both clear showingTrackInfo, and an
	 * indeterminate progress dialog whose cancel cancels the pending task and removes the dialog;
	 * if no task is pending, cancelling leaves the state as it is.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflate the track info dialog layout
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState need it after the dialog is built.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Create an alert dialog builder
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				// Set the title
				alertDialogBuilder.setTitle(R.string.track_info_dialog_title);

				// Set the view
				alertDialogBuilder.setView(trackInfoView);

				// Set up the "OK" button
				alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});

				// Set up the cancel handler
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				// The result is an alert dialog created from the builder
				dialog = alertDialogBuilder.create();
				break;
			case DIALOG_PROGRESS:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The title falls back to a placeholder; each other section (artist, album, year,
				// stream status, description) shows its heading, divider and text only when its
				// value is non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText;
					View heading;
					View line;
					TextView text;

					// Dialog Title row		
					titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// a ScrollView clamps scrollTo to its content height, so scrolling
								// before layout would lose the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_PROGRESS:
				// Preparing the progress dialog is what starts the fetch for pendingItem; with no
				// pendingItem the dialog is removed on the next pass of the main loop.
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream is queried for metadata only if its URL differs from
					// lastBadHtml; a null result records the URL, and a repeat request for that
					// stream shows the empty metadata at once.
					if (item.source.isLiveStream()) {
						// Live stream
						if (isNewBadHtml(item.url)) {
							pendingItem = item;
							final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfoReady(final ShoutcastInfo shoutcastInfo) {
									if (shoutcastInfo == null) {
										lastBadHtml = item.url;
									}
									showTrackInfoDialog(item, shoutcastInfo);
								}
							};
							final HtmlInfoTask task = new HtmlInfoTask(streamListener);
							pendingTask = task;
							task.setCallbacks(new Audio324680_ShoutcastInfoListener(this, item), null, null, new Audio324680_TrackInfoFailed(this));
							task.execute(new String[]{item.url});
						}
						else {
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					}
					else {
						pendingItem = item;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(final ShoutcastInfo shoutcastInfo) {
								showTrackInfoDialog(item, shoutcastInfo);
							}
						};
						// Asset tracks are opened from the app's assets and read by AssetInfoTask;
						// other tracks are read from their URL by StreamInfoTask. Both report
						// through the same listener and the callback classes.
						if (item.isAsset()) {
							// Asset - get it from the application assets
							final AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							task.setCallbacks(null, new Audio324680_TrackInfoListener(this, item), new Audio324680_NoTrackInfo(this, item), new Audio324680_TrackInfoFailed(this));
							try {
								final String url = item.url;
								// Before the playlist is back after a rotation, its path gives the folder.
								final String folder = playlist != null ? playlist.folder : "Audio324680/playlist_656589_663317_324680";
								// A folder "Audio324680/playlist_656589_663317_324680" and URL
								// "track.mp3" give
								// "Audio324680/playlist_656589_663317_324680/track.mp3"; a null or
								// empty folder uses the URL alone.
								final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfoDialog(item, null);
										}
									});
								}
							}
						}
						else {
							final StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.setCallbacks(null, new Audio324680_TrackInfoListener(this, item), new Audio324680_NoTrackInfo(this, item), new Audio324680_TrackInfoFailed(this));
							task.execute(new String[]{item.url});
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	/////////////////////////////
	// USER FEEDBACK
	////////////////////////////
	private void showToast(final String toastText) {
		// A single Toast is created once and reused with new text, so a rapid series of mode
		// changes updates one message rather than stacking several.
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons call the same listener, so callers tell them apart by the which argument;
	 * dismissing with back calls cancelListener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Without a menu item yet, progressPending records the request so onCreateOptionsMenu can show
	 * the spinner later; otherwise the action view is expanded and the flag cleared.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a cancelled request is not replayed
	 * later.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Sound types 1, 2 and 4 are what setAsSound sends to SetRingtoneService and what
	 * getSoundTypeName accepts; the context-menu group ids and request codes below are separate
	 * numbering that also uses 1 and 2.
	 */
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_TYPE = 2;
	private static final int ALARM_TYPE = 4;
	private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
	private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_TYPE_ALARM = 3;
	private static final int CONTEXT_MENU_TYPE_SHARE = 4;
	private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_TYPE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_TYPE_CACHE = 13;
	private static final int CONTEXT_MENU_TYPE_PLAY = 14;
	private static final int CONTEXT_MENU_TYPE_PLAY_WITHOUT_DOWNLOADING = 15;
	private static final int CONTEXT_MENU_TYPE_PAUSE = 16;
	private static final int CONTEXT_MENU_TYPE_STOP = 17;
	private static final int CONTEXT_MENU_TYPE_REWIND = 18;
	private static final int CONTEXT_MENU_TYPE_DELETE = 19;

	private static final String STATUS_TEXT_STRING = "StatusText";
	private static final String START_PROGRESS_STRING = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_STRING = "NeedRefreshAction";

	/////////////////////////////
	// SETTING SOUNDS
	////////////////////////////
	private String getSoundTypeName(final int soundType) {
		// Any value other than the three sound types throws IllegalArgumentException.
		final int resId;
		switch (soundType) {
			case RINGTONE_TYPE: 
				resId = R.string.ringtone; 
				break;
			case NOTIFICATION_TYPE: 
				resId = R.string.notification_sound; 
				break;
			case ALARM_TYPE: 
				resId = R.string.alarm_sound; 
				break;
			default: 
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Each serves as the storage-permission request code and, held in pendingRequestCode, as the
	 * record of which sound to set after the user returns from the settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM = 3;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning from the write-settings screen: if permission is now granted and a request is
		// pending, the flow goes on to the storage check; otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					applySoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A cancelled request yields empty result arrays and sets nothing; the pending code and index
	 * are cleared in every case, including for request codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// If request is cancelled, the result arrays are empty
		switch (requestCode) {
			case REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RINGTONE_TYPE);
				}
				break;
			}
			case REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, NOTIFICATION_TYPE);
				}
				break;
			}
			case REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, ALARM_TYPE);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private boolean canWriteSettings() {
		// Before Android M, write-settings access is granted at install time, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this); 
		}
		return true;
	}

	/**
	 * Stores the request and index, then asks for confirmation; OK opens the system write-settings
	 * screen for this package, which reports back to onActivityResult with code 50, and cancel or
	 * negative drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev663317.app656589"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Stores the request, then asks for the storage permission, with an explanation first if the
	 * platform advises one; once the permission is already granted, it sets the sound at once and
	 * clears the pending values.
	 */
	private void applySoundWithPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		// Need to request permission?
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// pendingRequestCode equals the requestCode stored above unless
								// another request has replaced it meanwhile, and the permission
								// result handler reads it back as the sound type.
								ActivityCompat.requestPermissions(Audio324680.this, new String[]{permission}, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// Just show the request
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			return;
		}

		// Already granted
		switch (requestCode) {
			case REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE: 
				setAsSound(index, RINGTONE_TYPE);
				break;
			case REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION: 
				setAsSound(index, NOTIFICATION_TYPE);
				break;
			case REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM: 
				setAsSound(index, ALARM_TYPE);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void setAsSound(final int position, final int type) {
		// Setting a sound needs mounted external storage. Live streams cannot be used, and
		// ringtones need hasTelephony to be true.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.source.isLiveStream()) {
						if (hasTelephony() || type != RINGTONE_TYPE) {
							// The service receives the item, the playlist's asset folder and the
							// sound type; its success or error broadcast reaches
							// SetRingtoneReceiver, which shows the toast.
							final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						// Can't set live streams as sounds
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns the
		// ringtone option off.
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/////////////////////////////
	// IMPLEMENTATION
	////////////////////////////

	private void savePlaybackState() {
		// Saves the first fully visible row (NO_POSITION becomes 0), which refreshPlaylistAdapter
		// scrolls back to; the playback state and current track are written only when a playlist
		// exists. Nothing is saved before the layout manager exists.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(LIST_INDEX_KEY, position);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isServiceOnThisPlaylist() {
		// True only when both the service and the playlist exist and the playlist matches the
		// service's; every transport and seek action tests this.
		return (service != null && playlist != null && playlist.matches(service.getPlaylist()));
	}

	/**
	 * Last text put in the title; it is saved across rotation and compared with the no-track
	 * placeholder when playback stops.
	 */
	private String statusText;
	private void setTrackTitle(final String text) {
		// statusText is updated even when the view is missing, so a later restore can show it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(final String time) {
		// Views are looked up lazily and cached; if the lookup fails, the text is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/////////////////////////////
	// EXPANDABLE PLAYLIST
	////////////////////////////
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Both receivers are registered in onStart and unregistered in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	// Apply the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service's list is not identical to the activity's playlist field (both callers
		// have just set it to newPlaylist) and does not match newPlaylist, nothing changes and the
		// service keeps its list. On a match, the service's current track is carried over and the
		// new list takes the service's playback state.
		if (service != null && newPlaylist != null) {
			final Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isSyncEnabled();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// When the service's list no longer holds the playing item at its current
					// index, the item is looked up in the new list, first as an item and then by
					// URL. For example, if the playing track now sits at 5, the new list's current
					// index becomes 5.
					if (currentTrack == -1 || 
							!AudioItem.areSame(servicePlaylist.getItem(currentTrack), service.getCurrentItem())) {
						final AudioItem serviceAudioItem = service.getCurrentItem();
						if (serviceAudioItem != null) {
							currentTrack = newPlaylist.indexOf(serviceAudioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUrl(serviceAudioItem.url);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) { 
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playbackState = service.getPlaybackState();
			}
			service.setPlaylist(newPlaylist);
			service.retryCount = 0;
		}
	}

	/**
	 * Toasts the result of SetRingtoneService; a missing type extra defaults to the ringtone type,
	 * so getSoundTypeName does not throw.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET".equals(action)) {
				Toast.makeText(context, getString(R.string.ringtone_set, getSoundTypeName(intent.getIntExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", RINGTONE_TYPE))), Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev663317.app656589.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, getString(R.string.unable_to_set_ringtone, getSoundTypeName(intent.getIntExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", RINGTONE_TYPE))), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's list with the stored modes, sync it into the
	 * service and refresh the screen; LOADED also saves the file and restarts the blink if paused,
	 * while EXPANDED hides the spinner. NOT_LOADED falls back to an expansion, and ERROR hides the
	 * spinner only for an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Get the playing status and repeat and shuffle modes
				final boolean isOnThisPlaylist = service != null &&
				(service.getPlaylist() == null || service.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Add it
				final Playlist loadedPlaylist = Audio324680_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// Stored modes override whatever the loaded file carried, so the user's last
					// choice wins.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Apply the new playlist to the service playlist, if this is the current list
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylistFile();
					if (isOnThisPlaylist) {
						service.setPlaylist(playlist);
						service.retryCount = 0;
					}
					updateSeekBar();
					if (service != null && isServiceOnThisPlaylist()
							&& service.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is built again by expanding the
				// resources.
				loadPlaylistFromManager();
			}
			else if ("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Get the playing status and repeat and shuffle modes
				final boolean isOnThisPlaylist = service != null &&
				(service.getPlaylist() == null || service.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Add it
				final Playlist loadedPlaylist = Audio324680_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Apply the new playlist to the service playlist, if this is the current list
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateModeIcons();
					if (isOnThisPlaylist) {
						service.setPlaylist(playlist);
						service.retryCount = 0;
					}
				}

				// Reset the refresh icon
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An unknown status name would make valueOf throw; save and load errors are
				// ignored here.
				final String statusString = intent.getStringExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/////////////////////////////
	// WEB CACHE
	////////////////////////////

	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * The activity is set before execute; doInBackground reads its playlist, service and cache
		 * fields from the background thread.
		 */
		Audio324680 owner;

		/**
		 * Reconciles cache records with the playlist and reports whether any record changed. A
		 * record marked cached is reset to not downloaded unless the device is on Wi-Fi and the
		 * file exists. With the player service bound, queued items start downloading when allowed,
		 * and playing or streaming records of other tracks are set to stopped.
		 */
		@Override
		protected final Boolean doInBackground(final Object... unused) {
			final Playlist ownerPlaylist = owner.playlist;
			boolean cacheUpdated = false;
			// Without a playlist or cache service, nothing is synced and false is returned.
			if (ownerPlaylist != null && owner.cacheService != null) {
				final boolean isWifi = NetworkChecker.isWifiConnected();
				final boolean allowDownloads = NetworkChecker.isDownloadAllowed();
				if (owner.service != null) {
					// Get the current audio item if this is the service playlist
					final boolean currentPlaylist = owner.playlist.matches(owner.service.getPlaylist());
					// serviceItem is the empty item when the service plays another list; each
					// later use of currentTrack is paired with currentPlaylist.
					final AudioItem serviceItem = currentPlaylist ? owner.service.getCurrentItem() : AudioItem.empty();

					// Sync the cache
					final int numUrls = owner.playlist.getTrackCount();
					cacheUpdated = false;
					for (int i = 0; i < numUrls && !isCancelled(); i++) {
						final AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null) {
							final String playlistUrl = playlistItem.url;
							final boolean currentTrack = playlistItem.matches(serviceItem);
							if (owner.cacheService.contains(playlistUrl)) {
								final CacheItem cacheItem = owner.cacheService.getItem(playlistUrl);
								if (cacheItem.cached && !(isWifi && owner.isCached(playlistUrl))) {
									// Remove downloaded files and set the cache record to "not downloaded"
									owner.cacheService.setCompleted(playlistUrl, false);
									cacheUpdated = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									// Start downloading queued items if downloads are allowed
									if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
										owner.cacheService.download(playlistItem.url, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !currentTrack)) {
									// Stop cached item (non-current)
									owner.cacheService.setState(playlistUrl, CacheItem.CacheState.STOPPED);
									cacheUpdated = true;
								}
							}

							// The current track's record follows the service: streaming or playing
							// while it plays, paused while it is paused, and unchanged otherwise.
							if (currentPlaylist && currentTrack) {
								if (owner.service.isPlaying()) {
									owner.cacheService.setState(playlistUrl, owner.service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									cacheUpdated = true;
								}
								else if (owner.service.isPaused()) {
									owner.cacheService.setState(playlistUrl, CacheItem.CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				}
				else {
					// Sync the cache
					final int numUrls = owner.playlist.getTrackCount();
					cacheUpdated = false;
					for (int i = 0; i < numUrls && !isCancelled(); i++) {
						final AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null) {
							final String playlistUrl = playlistItem.url;
							if (owner.cacheService.contains(playlistUrl)
									&& owner.cacheService.getItem(playlistUrl).cached
									&& !(isWifi && owner.isCached(playlistUrl))) {
								// Remove downloaded files and set the cache record to "not downloaded"
								owner.cacheService.setCompleted(playlistUrl, false);
								cacheUpdated = true;
							}
						}
					}
				}
			}

			return cacheUpdated;
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			if (!isCancelled() && result && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and the cache file exists on
	 * disk.
	 */
	private boolean isCached(final String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getCacheFilePath(url)).exists();
	}

	/////////////////////////////
	// PLAYLIST LOADING
	////////////////////////////

	private void loadPlaylistFromManager() {
		// Hands the manager a base playlist that has the folder path and stored modes but no
		// tracks, then asks it to expand from the four resource arrays and save the result to the
		// JSON file. The spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
		final Intent loadIntent = new Intent("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324680_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio324680/playlist_656589_663317_324680";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.tag = getClass().getName();
		Audio324680_PlaylistManager.setPlaylist(builder.build());
		loadIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324680_track_files);
		loadIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324680_track_titles);
		loadIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324680_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324680_track_types);
		loadIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", "Audio324680_playlist.json");
		loadIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter, with this activity as its click and context-menu
	 * listener; later calls only swap the playlist. The list then scrolls to the row saved by
	 * savePlaybackState.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324680));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int firstVisible = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}

		// If playFirstTrackPending is set, play the first track
		if (playFirstTrackPending && playlist != null && service != null) {
			final boolean sameList = playlist.matches(service.getPlaylist());
			// With playFirstTrackPending set, track 0 plays only when the service is stopped, or
			// paused on a different list, so the current playback is not cut off.
			if (service.isStopped() || (service.isPaused() && !sameList)) {
				playTrackAt(0);
			}
			playFirstTrackPending = false;
		}
	}

	// Update the playlist file with the central playlist object
	private void savePlaylistFile() {
		// The manager's static playlist is set before the service starts so the save writes the
		// current list.
		final Intent saveIntent = new Intent("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.action.SAVE", null, this, Audio324680_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", "Audio324680_playlist.json");
		Audio324680_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/////////////////////////////
	// AUDIO SERVICE BROADCASTS
	////////////////////////////
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Registered in onStart and unregistered in onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Ignores every service broadcast unless the service is playing this list. State changes
	 * switch the play and pause buttons, the blink and the seek bar; position changes move the
	 * seek bar; text changes update the title; and errors show their message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isServiceOnThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev663317.app656589.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.STATE");
				intent.getIntExtra("com.mivorio.dev663317.app656589.extra.PLAYER_TYPE", 0);
				// Preparing resets the time to 0:00 and shows the pause button; Stopped resets the
				// seek bar and clears the title; Playing restarts the updater through
				// updateSeekBar; Paused starts the blink.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing: 
						if (service != null) {
							setTrackTitle(service.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped: 
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless it already holds the no-track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Update the playing/paused indicators 
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev663317.app656589.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev663317.app656589.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev663317.app656589.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder; non-empty text while the service is
				// stopped becomes blank unless the title is the placeholder, so a stopped player
				// shows no stale song name.
				if (name == null || name.length() == 0) {
					name = getString(R.string.no_track);
				}
				else if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					name = "";
				}
				setTrackTitle(name);
			}
			else if (!"com.mivorio.dev663317.app656589.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev663317.app656589.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * LOADED starts a new cache sync task; ERROR shows its message in the title; any other
	 * broadcast carrying AUTOPLAY true plays the track whose URI it names. Every broadcast ends by
	 * redrawing the list, so download progress stays visible.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev663317.app656589.AudioCache.broadcast.LOADED".equals(action)) {
				// A new task is made for each LOADED broadcast, since an AsyncTask can run only
				// once; onStop cancels the latest one.
				cacheTask = new CacheSyncTask();
				cacheTask.owner = Audio324680.this;
				cacheTask.execute();
			}
			else if ("com.mivorio.dev663317.app656589.AudioCache.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
			else if (playlist != null && intent.getBooleanExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", false)) {
				// DOWNLOADED or ALREADY_IN_CACHE for "download and play": the player takes the cached file.
				final int position = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI"));
				if (playlist.isValidIndex(position)) {
					playTrackAt(position);
				}
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/////////////////////////////
	// PLAYER SERVICE
	///////////////////////////
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Adopts the service's list when it is non-empty and matches, so both share one object and
		// one current index; otherwise hands the service this list. Autostart is turned off in
		// both cases, and a pending first-track play runs once.
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder) {
			service = (AudioService)((ServiceBinder)serviceBinder).reference.get();
			serviceBound = true;
			updateSeekBar();

			// If paused, blink the current time
			if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && service != null) {
				final Playlist servicePlaylist = service.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						service.retryCount = 0;
						service.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					service.setPlaylist(playlist);
					service.retryCount = 0;
					service.setAutoStart(false);
				}
				if (playFirstTrackPending) {
					playTrackAt(0);
					playFirstTrackPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder) {
			// Asks the cache service to load its records file; the LOADED broadcast that follows
			// starts CacheSyncTask.
			cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).reference.get();
			cacheBound = true;
			cacheService.requestLoad("Audio324680_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			// Clears the bound flag and the loader reference.
			cacheLoader = null;
		}
	};

	/////////////////////////////
	// PLAYER UI
	////////////////////////////
	private boolean blinkOn = false;
	/**
	 * Created with the activity; track-info results are posted through it so dialog work runs on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time view between visible and invisible while paused;
	 * stopBlinking restores it to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Refreshes the bar and time, then reposts itself every 1000 ms only while the service is
	 * playing. A -1 position shows 0:00, and the bar clamps the -1 progress to its minimum.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (service != null && seekBar != null) {
				final int progress = service.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (service.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000L);
				}
			}
		}
	};

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been looked up, since there would be no view to
		// restore.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// Resets the bar and time to 0:00, looking the bar up first if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Enables seeking only while the service plays this list. With a prepared track, the bar's
	 * maximum is the duration and both times are filled in (-1 shows 0:00). The updater is posted
	 * if playing, and the listener is reattached on every call; otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Configure the seekbar and update the times if there is a service
			// and it knows the duration
			if (service != null && isServiceOnThisPlaylist()) {
				seekBar.setEnabled(true);

				if (service.isPrepared()) {
					int progress;
					int duration;
					seekBar.setMax(service.getDuration());
					// playTrackAt clears trackTitleView, so the next update fetches a fresh
					// now-playing title here.
					if (trackTitleView == null) {
						setTrackTitle(service.getNowPlayingText());
					}
					progress = service.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = service.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (service.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek, and only on this list; programmatic updates from
						// the updater do not seek the player.
						if (fromUser && service != null) {
							if (isServiceOnThisPlaylist()) {
								service.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(service.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/////////////////////////////
	// SUPPORT
	////////////////////////////
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Reachability is decided by the shared resolver for the given style name.
	 */
	@Override
	protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio324680_activity_title);
	}

	@Override
	protected void setContentView() {
		// The base class calls this to set the screen's layout.
		setContentView(R.layout.audio_main);
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause shows only while playing on this list, and play shows otherwise; exactly one of
		// the two is visible.
		final boolean pauseVisible = isPlaying && isServiceOnThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pauseVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the current index, then hands the service this list and sends a play intent with the
	 * position. If the service is not bound yet, the same intent is used to bind and the method
	 * returns; onServiceConnected then updates the seek bar. Without a service or an adapter item,
	 * only the index moves.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.retryCount = 0;
			service.setAutoStart(false);
			final Intent startIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
			startIntent.putExtra("com.mivorio.dev663317.app656589.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Force it to be reset
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_TYPE;
	}

}
