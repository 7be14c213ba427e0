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
 * Implements the button click listener and both PlaylistAdapter callbacks itself, which is why
 * refreshList passes this three times when it creates the adapter, and why onClick, onItemClick
 * and onCreateItemContextMenu all receive events from views this class does not create directly.
 */
public class Audio182412
    extends MivorioActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Named preferences file holding only REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * per-activity file that getPreferences returns, which savePlaybackState and refreshList use
     * for the scroll row and playback state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev663317.app656589.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Preference key for the shuffle mode, stored as the ShuffleMode constant's name.
     * loadShuffleMode parses it with valueOf, so renaming a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException for a value stored under the old name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These three keys live in the activity's own preferences: the first fully visible list row,
     * the playlist's playback state name and its current index, all written by savePlaybackState
     * on each pause.
     */
    private static final String ARG_LIST_INDEX = "listIndex";
    private static final String ARG_PLAYER_STATE = "playerState";
    private static final String ARG_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track info
     * dialogs, the refresh progress and the title text survive a configuration change.
     */
    private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String ARG_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String ARG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String ARG_STATUS_TEXT = "StatusText";
    /**
     * Name given to every playlist this screen builds. onPrepareDialog also falls back to it as
     * the asset folder when the playlist field is still null.
     */
    private static final String PLAYLIST_NAME = "Audio182412/playlist_656589_663317_182412";
    /**
     * File name sent to Audio182412_PlaylistManager with the LOAD, EXPAND and SAVE actions, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio182412_playlist.json";
    /**
     * Passed to AudioCacheService.loadCache as soon as the cache connection is made.
     */
    private static final String CACHE_FILENAME = "Audio182412_cache.dat";
    /**
     * getAnalyticsEventName lowercases this and appends a suffix: "Audio" becomes "audio", giving
     * "audio_event".
     */
    private static final String EVENT_NAME = "Audio";
    /**
     * Delay in milliseconds between progressUpdater runs, so the seek bar and elapsed time move
     * once a second while playing.
     */
    private static final int UPDATE_INTERVAL = 1000;
    /**
     * Request codes given to ActivityCompat.requestPermissions; requestRingtonePermission and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM respectively.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; both
     * methods and every showDialog and removeDialog call must use the same values.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids. onCreateItemContextMenu puts the track position in the item id, and
     * onContextItemSelected chooses the action by group id alone, so each group value must stay
     * distinct.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int CONTEXT_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_TRACK_CACHE_FILE_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_TRACK_CACHE_FILE_GROUP = 12;
    private static final int CONTEXT_TRACK_JUST_PLAY_CACHED_FILE_GROUP = 13;
    private static final int CONTEXT_PLAY_GROUP = 14;
    private static final int CONTEXT_TRACK_PLAY_GROUP = 15;
    private static final int CONTEXT_TRACK_PAUSE_GROUP = 16;
    private static final int CONTEXT_TRACK_STOP_GROUP = 17;
    private static final int CONTEXT_TRACK_STOP_AND_SEEK_ZERO_GROUP = 18;
    private static final int CONTEXT_TRACK_DELETE_CACHED_FILE_GROUP = 19;
    private static boolean defaultEnabled = true;
    /**
     * Stays -1 until onCreate replaces it with AppInfo.getDefaultSeed; the share texts pass it to
     * AppInfo.getName when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Toolbar background colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int themeColor;
    /**
     * Both are -1 when no ringtone request is in flight; onActivityResult only resumes the chain
     * when both hold real values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Kept apart from the permission request codes 1 to 3 so onActivityResult can tell the
     * write-settings screen's return from other results.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated shuffle or repeat toggles change its text
     * instead of creating a new toast per tap.
     */
    private Toast toast = null;
    /**
     * Null until onCreate builds it or a PlaylistManager broadcast delivers one; on service
     * connection it may be replaced by the service's own playlist object when the two match.
     */
    private Playlist playlist;

    /**
     * Both colours start equal; applyThemeColor recomputes them from the toolbar theme or the
     * swatch title colour, and the indicators use activeColor when their mode is on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set from Playlist.isExpandable or from the saved bundle; when true, onStop saves the
     * playlist and onRestart calls AdHelper.reset.
     */
    private boolean playlistExpandable;
    private boolean playFirstTrackPending;
    private boolean retainingInstance;
    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle so a
     * rotation keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound is set by playerConnection once connected; serviceStarting marks a bind in
     * flight so onStart does not issue a second bindService before the first connects.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Each flag gates both the context-menu entry and its handler in onContextItemSelected, so
     * turning one off removes the entry and makes the handler do nothing.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when cacheConnection connects; cacheBound is first set from bindService's return value
     * in onStart, so a failed bind is not unbound in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created anew for each cache LOADED broadcast and cancelled in onStop.
     */
    private PlaylistSyncTask syncTask;
    private CacheLoader cacheLoader;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item is removed;
     * showRefreshAction and hideRefreshAction check it before use.
     */
    private MenuItem refreshItem;

    /**
     * Looked up lazily by the methods that use them; onStop clears seekBar so the next
     * updateSeekBar finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    /**
     * Flipped by progressBlinker on each tick to alternate the elapsed-time view between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Created with the thread that constructs the activity, the main thread, so runnables posted
     * from the info task callbacks run on the UI thread where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Refreshes the seek bar and elapsed time from the service, then schedules itself again;
     * updateSeekBar starts the loop when it finds the service playing.
     */
    private Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int currentPosition = audioService.getCurrentPosition();
                        // The service reports -1 when it has no position, in which case the
                        // elapsed text shows "0:00".
                        if (currentPosition != -1)
                        {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }

                        // Rescheduling only while playing ends the loop once playback pauses or
                        // stops; a later updateSeekBar starts it again.
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL);
                        }
                    }
                }
            }
        };

    /**
     * Blinks the elapsed time while paused: the Paused state and a paused service on connect start
     * it, and the Preparing, Stopped and Playing states stop it and force the view visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Scroll offset of the track info text: 0 for a freshly shown dialog and the saved ScrollView
     * offset after a rotation, applied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * because onPrepareDialog reads it to pick the task, and it is saved as a Parcelable so a
     * rotation restarts the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Texts shown in the track info dialog, filled by updateTrackInfo and saved in the bundle so
     * onPrepareDialog can refill a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it.
     */
    private String statusText;

    /**
     * Compared by hasNewBadHtml against a live stream's URI before an HTML info fetch; volatile so
     * a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True from just before DIALOG_TRACK_INFO is shown until its OK or cancel; onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and searched for its fields by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * A negative position such as RecyclerView.NO_POSITION is ignored; any other position goes
     * straight to playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the tapped position, which onContextItemSelected reads back as the
     * track index. An invalid index leaves the menu empty, and a null item gets a generic header
     * and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);

            contextMenu.add(CONTEXT_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // hasTelephony also returns true when no TelephonyManager is available, so only a device
        // reporting no phone type loses this entry.
        if (ringtoneAllowed && hasTelephony())
        {
            contextMenu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            contextMenu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            contextMenu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            contextMenu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }

        // The nine cache and playback entries appear only for cacheable items that are not live
        // streams, since a live stream has no file to download or rewind.
        if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
        {
            contextMenu.add(CONTEXT_TRACK_CACHE_FILE_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(CONTEXT_TRACK_CACHE_FILE_GROUP, position, 0, R.string.audio_context_menu_download);
            contextMenu.add(CONTEXT_TRACK_JUST_PLAY_CACHED_FILE_GROUP, position, 0, R.string.audio_context_menu_full_download);
            contextMenu.add(CONTEXT_PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
            contextMenu.add(CONTEXT_TRACK_PLAY_GROUP, position, 0, R.string.audio_context_menu_play_without_downloading);
            contextMenu.add(CONTEXT_TRACK_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(CONTEXT_TRACK_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(CONTEXT_TRACK_STOP_AND_SEEK_ZERO_GROUP, position, 0, R.string.audio_context_menu_rewind);
            contextMenu.add(CONTEXT_TRACK_DELETE_CACHED_FILE_GROUP, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio182412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Dispatches the control buttons by view id. Playback commands are sent through startService
     * with the service's own action strings, even though the service is bound.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given the local playlist and a zero retry count before every
                // play, so playback follows whatever this screen shows.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent =
                    new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // With no playlist the service is asked for index 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(
                    "com.mivorio.dev663317.app656589.extra.TRACK_INDEX",
                    trackIndex);
                intent.putExtra("com.mivorio.dev663317.app656589.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent =
                    new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent =
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist the service moves to the previous track;
            // otherwise only the local playlist's current index moves and the list is redrawn,
            // without starting playback.
            if (isPlayingPlaylist())
            {
                Intent intent =
                    new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Mirrors the prev branch: the service advances when it holds this playlist, otherwise
            // only the local index advances with AdvanceReason.MANUAL.
            if (isPlayingPlaylist())
            {
                Intent intent =
                    new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the persisted mode rather than the playlist field, so it flips
            // whatever loadShuffleMode reports.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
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

    /**
     * Managed dialogs: the activity calls this once per id and reuses the dialog until
     * removeDialog, while onPrepareDialog runs before every show to load or fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel stops onPrepareDialog from
                                // refilling the dialog and makes onSaveInstanceState report it
                                // closed.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    );

            return dialogBuilder.create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch, clears its state and
            // removes the dialog so the next showDialog builds a fresh one; it does nothing when
            // no task is running.
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
            );

            return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For DIALOG_GETTING_TRACK_INFO this starts the fetch each time the progress dialog is shown,
     * including its re-show after a rotation with the restored gettingTrackInfoItem. The task
     * depends on the item: live streams use HtmlInfoTask, assets use AssetInfoTask on a file
     * descriptor, and other items use StreamInfoTask on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // Could be Shoutcast
                    if (hasNewBadHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.OnTrackInfoListener listener =
                            new TrackInfoTask.OnTrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        HtmlInfoTask task = new HtmlInfoTask(listener);
                        trackInfoTask = task;
                        // The four callback slots are filled differently per task: the HTML task
                        // gets a Shoutcast listener first, the others a track-info listener and a
                        // no-info handler; all three share the same failure handler.
                        task.setCallbacks(new Audio182412_ShoutcastInfoListener(this, item), null, null, new Audio182412_TrackInfoFailed(this));
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    TrackInfoTask.OnTrackInfoListener listener =
                        new TrackInfoTask.OnTrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info)
                        {
                            showTrackInfo(item, info);
                        }
                    };

                    gettingTrackInfoItem = item;
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        task.setCallbacks(null, new Audio182412_TrackInfoListener(this, item), new Audio182412_NoTrackInfo(this, item), new Audio182412_TrackInfoFailed(this));
                        try
                        {
                            String filename = item.uri;
                            // Asset tracks live under the playlist's folder in the APK assets.
                            // Example: folder "music", file "a.mp3" opens "music/a.mp3". A null or
                            // empty folder opens the bare name. After a rotation the dialog is
                            // prepared before the playlist is back, so its name gives the folder.
                            String folder = (playlist != null) ? playlist.folder : PLAYLIST_NAME;
                            String filePath = filename;
                            if (folder != null)
                            {
                                if (!"".equals(folder))
                                {
                                    filePath = folder + "/" + filename;
                                }
                            }

                            // openFd throws IOException when the path is missing or the asset is
                            // stored compressed, which leads to the error toast below.
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                // Removal and the toast are posted rather than done here, so they
                                // run after the current showDialog call that triggered this
                                // prepare step has returned.
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String errorText =
                                                "Error getting information about file: " + item.uri;
                                            Toast.makeText(
                                                Audio182412.this,
                                                errorText,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.setCallbacks(null, new Audio182412_TrackInfoListener(this, item), new Audio182412_NoTrackInfo(this, item), new Audio182412_TrackInfoFailed(this));
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                 // Reached when the progress dialog is shown with no item to look up; the dialog
                 // is removed and an internal error toast is shown.
                 if (handler != null)
                 {
                     handler.post(
                         new Runnable()
                         {
                             @Override
                             public void run()
                             {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 String errorText = "Internal error: no currently playing item";
                                 Toast.makeText(
                                     Audio182412.this,
                                     errorText,
                                     Toast.LENGTH_LONG).show();
                             }
                         }
                     );
                 }
            }
        }
        else if (id == DIALOG_TRACK_INFO)
        {
            // The five sections below share one rule: a non-empty value shows its heading, divider
            // and text, while a null or empty value sets all three to GONE so no blank section
            // remains. The title instead falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0))
                    {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY restores the offset saved before a rotation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Task callbacks arrive here; the task fields are cleared at once and the dialog work is
     * posted to the UI thread. showingTrackInfo is set before showDialog because onPrepareDialog
     * fills the dialog only when that flag is true.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        updateTrackInfo(item, info);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        hasNewBadHtml(item.uri);
                    }
                }
            );
        }
    }

    // For the track-info callbacks Audio182412_ShoutcastInfoListener, _TrackInfoListener,
    // _NoTrackInfo and _TrackInfoFailed
    static void showTrackInfo(Audio182412 activity, AudioItem item, ShoutcastInfo info) { activity.showTrackInfo(item, info); }
    /**
     * Clears the same two fields that showTrackInfo clears, for callbacks that end a fetch without
     * showing the info dialog.
     */
    static void resetTrackInfoState(Audio182412 activity) { activity.trackInfoTask = null; activity.gettingTrackInfoItem = null; }
    static void resetTrackInfoScroll(Audio182412 activity) { activity.trackInfoScrollY = 0; }
    static void prepareTrackInfoDialog(Audio182412 activity) { } // showDialog(2) prepares the dialog in onPrepareDialog

    /**
     * Fills the dialog fields from the item and optional stream info. The info is compared with !=
     * against ShoutcastInfo.empty(), so it counts as empty only if it is the very object empty()
     * returns.
     */
    private void updateTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String textToShow;

        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            String title = info.getSongTitle();
            // A song title is appended after two line separators: item "Radio" with song "Song"
            // gives "Radio", a blank line, then "Song".
            if (title.length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }

            // Five lines: online when streamStatus is nonzero and offline for 0, then current and
            // unique listeners, peak, maximum and bitrate, each formatted by its string resource.
            StringBuilder builder =
                new StringBuilder(
                    getString(
                        info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(
                        getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners))
                    .append(lineSeparator)
                    .append(
                        getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners))
                    .append(lineSeparator)
                    .append(
                        getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners))
                    .append(lineSeparator)
                    .append(
                        getString(
                            R.string.metadata_bitrate,
                            info.bitrate));

            textToShow = builder.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            textToShow = "";
        }

        // Artist, album and year are set empty so onPrepareDialog hides those sections; only the
        // stream text and the item description can show.
        trackInfoShoutcast = textToShow;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The share action is either forced into the toolbar with its icon or removed. The refresh
     * item is kept only when needRefreshAction is set; refreshItem is captured so
     * showRefreshAction can expand it, and a request recorded earlier in refreshProgressPending is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat radio entries from the persisted modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem checkedItem =
                    shuffleMenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items this activity adds carry a track position as their id, so an id of -1 is handed to
        // the superclass untouched.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
        // Ringtone, notification and alarm follow the same chain: the write-settings grant on
        // Android M and later, then the storage permission in requestRingtonePermission, then
        // setRingtone. The method returns true while the chain waits on a dialog.
        case RINGTONE_GROUP:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                }

                return true;
            }

            // A break here reaches the final return true, so a disallowed or unmatched case still
            // counts as handled.
            break;

        case NOTIFICATION_GROUP:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                }

                return true;
            }

            break;

        case ALARM_GROUP:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(ALARM_PERMISSION_REQUEST, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, trackIndex);
                }

                return true;
            }

            break;

        case SHARE_GROUP:
            if (shareAllowed)
            {
                String postText;
                // errorStringId stays -1 unless the playlist or the chosen item is missing; an
                // error shows a toast and no share sheet.
                int errorStringId = -1;
                Intent postIntent = null;
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        postText = buildNowPlayingText(playlistItem);
                        if (postText.length() == 0)
                        {
                            postText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                        }
                    }
                    else
                    {
                        errorStringId = R.string.error_could_not_get_selected_item;
                        postText = null;
                    }
                }
                else
                {
                    errorStringId = R.string.error_no_playlist;
                    postText = null;
                }

                if (errorStringId != -1)
                {
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
                else if (postText != null)
                {
                    postIntent = new Intent(Intent.ACTION_SEND);
                    postIntent.setType("text/plain");
                    postIntent.putExtra(Intent.EXTRA_TEXT, postText);
                }

                if (postIntent != null)
                {
                    startActivity(postIntent);
                    return true;
                }
            }

            break;

        // Both play groups go through playTrack, which asks the service to play from the chosen
        // index.
        case CONTEXT_PLAY_GROUP:
        case CONTEXT_TRACK_PLAY_GROUP:
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        case CONTEXT_TRACK_INFO_GROUP:
            if (playlist != null)
            {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null)
                {
                    playlistItem.trackType.isLiveStream();

                    // This calls onPrepareDialog, which retrieves the track info
                    gettingTrackInfoItem = playlistItem;
                    // gettingTrackInfoItem must be set before showDialog, since onPrepareDialog
                    // reads it and shows an internal error toast when it is null.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;

        case CONTEXT_TRACK_PAUSE_GROUP:
            // Pausing acts only when the service holds this playlist and the chosen row is its
            // current track; for any other row the case breaks and nothing happens.
            if ((audioService != null) && (playlist != null))
            {
                boolean pausingPlaylist =
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
                if (pausingPlaylist)
                {
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                    Intent intent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);

                    return true;
                }
            }

            break;

        case CONTEXT_TRACK_STOP_GROUP:
            if ((audioService != null) && (playlist != null))
            {
                boolean stoppingPlaylist =
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
                if (stoppingPlaylist)
                {
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                    Intent intent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);

                    return true;
                }
            }

            break;

        // Resets the stored position for the row's URI in the cache service to 0. For the current
        // track of the playing playlist the service also seeks to 0; for another row only the
        // cache position is reset, which needs the cache service bound.
        case CONTEXT_TRACK_STOP_AND_SEEK_ZERO_GROUP:
            boolean refreshUi = false;
            if ((audioService != null) && (playlist != null))
            {
                boolean stoppingPlaylist =
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
                if (stoppingPlaylist)
                {
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUriAt(trackIndex), 0);
                    }

                    refreshUi = true;
                }
                else
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUriAt(trackIndex), 0);
                        refreshUi = true;
                    }
                }

                if (refreshUi)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    return true;
                }
            }

            break;

        // Queues a download: a direct call when the cache service is bound, otherwise a DOWNLOAD
        // intent whose AUTOPLAY extra carries the same false that download receives as its third
        // argument.
        case CONTEXT_TRACK_CACHE_FILE_GROUP:
            if (playlist != null)
            {
                AudioItem cachingTrackItem = playlist.getItem(trackIndex);
                if ((cachingTrackItem != null) && cachingTrackItem.isCacheable())
                {
                    if (!cachingTrackItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(cachingTrackItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent =
                                new Intent(
                                    "com.mivorio.dev663317.app656589.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", cachingTrackItem.uri);
                            intent.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
            }

            break;

        // Same as the download case but with autoplay true; the playing starts later in
        // AudioCacheServiceReceiver when a broadcast carrying AUTOPLAY and the FROM_URI arrives.
        case CONTEXT_TRACK_CACHE_FILE_AND_PLAY_GROUP:
            if (playlist != null)
            {
                AudioItem cachingTrackItem = playlist.getItem(trackIndex);
                if ((cachingTrackItem != null) && cachingTrackItem.isCacheable())
                {
                    if (!cachingTrackItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(cachingTrackItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent =
                                new Intent(
                                    "com.mivorio.dev663317.app656589.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", cachingTrackItem.uri);
                            intent.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }

            break;

        case CONTEXT_TRACK_JUST_PLAY_CACHED_FILE_GROUP:
            // Unlike the other cache cases this needs a bound cache service and has no intent
            // fallback.
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem cachingTrackItem = playlist.getItem(trackIndex);
                if (cachingTrackItem != null)
                {
                    audioCacheService.download(cachingTrackItem.uri, true, false);
                    return true;
                }
            }

            break;

        // Deletes the cached copy directly when bound, otherwise through a DELETE intent to the
        // cache service.
        case CONTEXT_TRACK_DELETE_CACHED_FILE_GROUP:
            if (playlist != null)
            {
                AudioItem cachingTrackItem = playlist.getItem(trackIndex);
                if (cachingTrackItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFile(cachingTrackItem.uri);
                    }
                    else
                    {
                        Intent intent =
                            new Intent(
                                "com.mivorio.dev663317.app656589.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", cachingTrackItem.uri);
                        startService(intent);
                    }

                    return true;
                }
            }

            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates and wires the controls, sets up the list, restores saved dialog and title state,
     * then picks the playlist source. If the playlist manager is idle, an expandable playlist is
     * loaded through it and any other is built from the resource arrays at once; if it is already
     * running, no new load starts and the playlist stays null until a manager broadcast delivers
     * one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio182412_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of replacing it with
            // another id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getDefaultSeed(this);
        }

        // Restoring these fields lets the managed dialogs, re-shown after a rotation, refill
        // themselves or restart their fetch in onPrepareDialog.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(ARG_LAST_BAD_7_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);

            trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(ARG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
        }

        playFirstTrackPending = false;

        if (!Audio182412_PlaylistManager.isRunning(this))
        {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio182412_track_types,
                    R.array.Audio182412_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAge;
                if (showingTrackInfo || (gettingTrackInfoItem != null))
                {
                    maxAge = 0;
                }
                else
                {
                    // A cached playlist file younger than a day is loaded as is. A maxAge of 0 is
                    // used while track info is shown or being fetched.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // The LOAD result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
                // makes the receiver expand the playlist instead.
                Intent intent =
                    new Intent(
                        "com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio182412_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(intent);
            }
            else
            {
                // The playlist is built from four parallel resource arrays, takes its shuffle and
                // repeat modes from preferences, and is shown at once by refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder trackBuilder =
                    builder.addTracks(
                        this,
                        R.array.Audio182412_track_files,
                        R.array.Audio182412_track_titles,
                        R.array.Audio182412_track_descriptions,
                        R.array.Audio182412_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else
        {

            // Only on a fresh start are the flags recomputed; after a rotation they come from the
            // bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio182412_track_types,
                        R.array.Audio182412_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio182412_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reload the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind carries the START action and player type 0; the service arrives later in
        // playerConnection, so updateSeekBar at the end of onStart usually finds no service and
        // leaves the seek bar disabled.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent =
                new Intent(
                    "com.mivorio.dev663317.app656589.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev663317.app656589.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so onStop only unbinds when the bind
            // was accepted.
            cacheBound = bindService(new Intent("com.mivorio.dev663317.app656589.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceReceiverFilter =
                new IntentFilter("com.mivorio.dev663317.app656589.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev663317.app656589.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev663317.app656589.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev663317.app656589.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev663317.app656589.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter audioCacheServiceReceiverFilter =
                new IntentFilter("com.mivorio.dev663317.app656589.AudioCache.broadcast.LOADED");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.DELETED");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ERROR");
            audioCacheServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, audioCacheServiceReceiverFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter setRingtoneReceiverFilter =
                new IntentFilter("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.mivorio.dev663317.app656589.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerReceiverFilter =
                new IntentFilter("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Re-finds the seek bar, then enables it only when the service holds this playlist. When the
     * track is prepared it sets the range from the duration, shows elapsed and total time with
     * "0:00" for an unknown -1, and starts progressUpdater while playing; the title is set only
     * when trackTitleView is null, as after playTrack or onStop.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService == null) || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    StringBuilder currentTimeString;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = new StringBuilder(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeString = new StringBuilder("0:00");
                    }

                    setCurrentTimeText(currentTimeString.toString());

                    int totalTime = audioService.getDuration();
                    currentTimeString = new StringBuilder();
                    if (totalTime != -1)
                    {
                        currentTimeString.append(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        currentTimeString.append("0:00");
                    }

                    setTotalTimeText(currentTimeString.toString());

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // User drags seek the service only when it holds this playlist; the
                            // elapsed text follows the thumb either way.
                            if (fromUser && (audioService != null))
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for the bundle even when
     * the view is missing.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file at the
     * service's cache path exists; PlaylistSyncTask calls this from its background thread.
     */
    private boolean isCachedFile(String url)
    {
        boolean defaultResult = false;

        if ((audioCacheService == null) || (url == null) || (url.length() == 0))
        {
            return defaultResult;
        }

        String pathname = audioCacheService.getCacheFilePath(url);
        File file = new File(pathname);
        return file.exists();
    }

    private boolean hasNewBadHtml(String url)
    {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * getString falls back to SEQUENTIAL's name, so valueOf yields a mode whenever settings exist
     * and the playlist, service and SEQUENTIAL fallbacks apply only when settings is null. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode persistedShuffleMode =
            null;

        SharedPreferences settings =
            getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            String shuffleModeString =
                settings.getString(
                    PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            persistedShuffleMode =
                Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        Playlist.ShuffleMode shuffleMode = persistedShuffleMode;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Updates the local playlist, the service's playlist, the indicator and the preference, then
     * shows the toast if given. The service's playlist is reshuffled only when sharesOrderWith
     * reports it does not follow the local playlist's order, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.sharesOrderWith(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings =
            getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(
                    PLAYLIST_MODE,
                    shuffleMode.name());
                // commit writes synchronously on the calling thread, so the next loadShuffleMode
                // reads the new value.
                editor.commit();
            }
        }


        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Works like loadShuffleMode, with OFF as the stored default; an unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode persistedRepeatMode =
            null;

        SharedPreferences settings =
            getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            String repeatModeString =
                settings.getString(
                    REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            persistedRepeatMode =
                Playlist.RepeatMode.valueOf(repeatModeString);
        }

        Playlist.RepeatMode repeatMode = persistedRepeatMode;
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field, then
     * the indicator and preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences settings =
            getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in inactiveColor; SHUFFLE only switches
     * the tint to activeColor and keeps the current image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in inactiveColor; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the repeat icon, both tinted with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's index 3 still names its current item, 3 is set on the new playlist as is; if
     * not, the item the service plays is looked up in the new playlist by item, then by URI, say
     * at 5, and 5 is used. A service playlist that does not match returns early without handing
     * anything over.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if ((audioService == null) || (playlist == null))
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepareSync();
            if (!servicePlaylist.isEqualTo(this.playlist))
            {
                if (!servicePlaylist.matches(playlist))
                {
                    return;
                }

                // The service playlist is the playlist we're updating
                int newCurrentTrack = servicePlaylist.getCurrentIndex();
                if ((newCurrentTrack == -1) ||
                    !AudioItem.isSame(servicePlaylist.getItem(newCurrentTrack), audioService.getCurrentItem()))
                {
                    AudioItem servicePlayingItem = audioService.getCurrentItem();
                    if (servicePlayingItem != null)
                    {
                        newCurrentTrack = playlist.indexOf(servicePlayingItem);
                        if (newCurrentTrack == -1)
                        {
                            newCurrentTrack = playlist.indexOfUri(servicePlayingItem.uri);
                        }
                    }
                    else
                    {
                        newCurrentTrack = -1;
                    }
                }

                if (playlist.isValidIndex(newCurrentTrack))
                {
                    playlist.setCurrentIndex(newCurrentTrack);
                }
            }

            // Copying the service's playback state lets rows and savePlaybackState reflect what
            // the service is doing.
            playlist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    private static String getAnalyticsEventName()
    {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on each pause so refreshList can scroll back to the same row after a reload or
        // restart.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible (-1), plus the
     * playback state and current index when a playlist exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(ARG_LIST_INDEX, firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString(ARG_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(ARG_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Only tells whether the service holds a playlist matching this one, not whether it is
     * playing; callers check the play state separately.
     */
    private boolean isPlayingPlaylist()
    {
        if ((audioService == null) || (playlist == null))
        {
            return false;
        }

        boolean matchingPlaylist =
            playlist.matches(audioService.getPlaylist());
        return matchingPlaylist;
    }

    /**
     * Moves the local index first, then looks the item up through the adapter, so nothing plays
     * before refreshList attaches it or without a service, though the local index has already
     * moved. trackTitleView is cleared so the next updateSeekBar writes the new track's title; if
     * the service is not bound yet the same intent is used to bind and updateSeekBar runs on
     * connection.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setStopAfterTrack(false);

        Intent intent =
            new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev663317.app656589.extra.TRACK_INDEX", index);
        startService(intent);

        trackTitleView = null;
        if (!serviceBound)
        {
            serviceStarting = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving one.
        if (playlistExpandable && !Audio182412_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceStarting is reset only here, and a pending bind is unbound too. onStart can bind
        // again after a stop, but never while a bind is pending.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared so the next start looks them up again, and refresh progress is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Hands the manager an empty playlist carrying this screen's name, modes and owner, then sends
     * the resource array ids and file name with SAVE_AFTER_EXPANDING set. The result returns as
     * PLAYLIST_EXPANDED, which also hides the progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent(
                "com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio182412_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio182412_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILES_RES_ID", R.array.Audio182412_track_files);
        intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio182412_track_titles);
        intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio182412_track_descriptions);
        intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio182412_track_types);
        intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void savePlaylist()
    {
        Intent intent =
            new Intent(
                "com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.action.SAVE",
                null,
                this,
                Audio182412_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The static hand-off must come before startService so the manager finds the playlist when
        // it handles the SAVE intent.
        Audio182412_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
     * savePlaybackState. A pending first-track play starts only when the service is stopped, or
     * paused on another playlist; a service paused on this playlist is left as is.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio182412);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt(ARG_LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playFirstTrackPending && (playlist != null) && (audioService != null))
        {
            boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
            boolean shouldChangePlaylist = (audioService.isStopped() ||
                (audioService.isPaused() && !isPlayingPlaylist));
            if (shouldChangePlaylist)
            {
                playTrack(0);
            }

            playFirstTrackPending = false;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable(ARG_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(ARG_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read and saved only while the info dialog is up; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
        outState.putBoolean(ARG_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(ARG_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any running info fetch and drops the item being fetched and the service reference,
     * so nothing held here points at the service after destruction.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * pendingRequestCode and pendingTrackIndex hold the request across the permission dialog.
     * onRequestPermissionsResult reads the track index back from pendingTrackIndex and then clears
     * both to -1.
     */
    private void requestRingtonePermission(int permissionRequest, int requestItem)
    {
        pendingRequestCode = permissionRequest;
        pendingTrackIndex = requestItem;
        // With storage permission granted, the request code is mapped to a RingtoneManager type
        // and setRingtone runs at once, after which the pending fields are cleared. Otherwise they
        // stay set for onRequestPermissionsResult.
        int permissionCheck =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, a confirm dialog explains the need first and
            // its OK button asks for the permission with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio182412.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequest);
            }
        }
        else
        {
            switch (permissionRequest)
            {
            case RINGTONE_PERMISSION_REQUEST:
                setRingtone(requestItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                setRingtone(requestItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST:
                setRingtone(requestItem, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the chosen track as ringtone, notification or alarm sound through SetRingtoneService.
     * It refuses with a toast when external storage is not mounted, there is no playlist or item,
     * the item is a live stream, or a ringtone is asked for on a device without telephony;
     * SetRingtoneReceiver reports the outcome.
     */
    private void setRingtone(int itemIndex, int type)
    {
        AudioItem item = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent =
                        new Intent(
                            this,
                            SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A background of -1 means no swatch colour, so the controls keep their background; the title
     * colour goes to applyThemeColor, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        if (backgroundColor != -1)
        {
            themeColor = backgroundColor;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor(themeColor);
            }
        }

        applyThemeColor(titleColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Shuffle entries leave handled false, so the superclass also sees them after the mode
     * changes; repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_off:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.share:
            String postText;
            // With a prepared service the text comes from its now-playing text, blank for the
            // no_track text, followed by the URI for URL items, for example "listening to Song"
            // then a space and the stream address. Otherwise it comes from the playlist's current
            // item, and an empty result falls back to the app name.
            if ((audioService != null) && audioService.isPrepared())
            {
                postText = audioService.getNowPlayingText();
                if ((postText == null) || (postText.length() == 0)
                    || postText.equals(getString(R.string.no_track)))
                {
                    postText = "";
                }
                else
                {
                    postText = getString(R.string.listening_to, postText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (currentItem.isUrl())
                    {
                        if (postText.length() > 0)
                        {
                            postText += " ";
                        }

                        postText += currentItem.uri;
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    if (playlist.getCurrentIndex() == -1)
                    {
                        postText = "";
                    }
                    else
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        postText = buildNowPlayingText(playlistItem);
                    }
                }
                else
                {
                    postText = "";
                }
            }

            if (postText.length() == 0)
            {
                postText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, postText);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent =
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE; a device reporting PHONE_TYPE_NONE gets false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With titleColor -1, activeColor comes from the toolbar theme's title colour, or keeps its
     * previous value when no toolbar theme resolves. inactiveColor is derived from the theme and
     * activeColor, or equals activeColor. Buttons and times get activeColor and both indicators
     * inactiveColor until their update methods retint them.
     */
    private void applyThemeColor(int titleColor)
    {
        if (titleColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = titleColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then asks through a confirm dialog whether to open the system
     * write-settings screen for this package; the answer comes back in onActivityResult, and
     * declining or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int requestItem)
    {
        pendingRequestCode = permissionRequest;
        pendingTrackIndex = requestItem;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev663317.app656589"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The write-settings grant is judged by canWriteSettings, not by resultCode; when granted,
        // the stored request continues to the storage permission step.
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * One handler serves both buttons and tells them apart by the which argument; back or outside
     * touches go to the cancel handler.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener buttonHandler,
        DialogInterface.OnCancelListener cancelHandler)
    {
        AlertDialog.Builder dialogBuilder =
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler);
        dialogBuilder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // An empty grantResults, as from an interrupted request, counts as a denial. The pending
        // fields are cleared afterwards in every case, including codes handed to the superclass.
        switch (requestCode)
        {
        case RINGTONE_PERMISSION_REQUEST:
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_PERMISSION_REQUEST:
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_PERMISSION_REQUEST:
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Broadcasts
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service holds this playlist, then updates title,
         * buttons, seek bar and blinking per action and redraws the list after state changes.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean playingFromPlaylist =
                isPlayingPlaylist();
            if (!playingFromPlaylist)
            {
                return;
            }

            if ("com.mivorio.dev663317.app656589.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663317.app656589.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                // While preparing, the pause button shows and progress resets to 0 with blinking
                // stopped.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if ((progressBlinker != null) && (currentTimeView != null))
                    {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if ((progressBlinker != null) && (currentTimeView != null))
                    {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // On stop a real track title is cleared to blank, while the no_track text is
                    // left in place.
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;

                case Playing:
                    // updateSeekBar sets the range and restarts progressUpdater for the new
                    // playing state.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if ((progressBlinker != null) && (currentTimeView != null))
                    {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev663317.app656589.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev663317.app656589.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev663317.app656589.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev663317.app656589.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; otherwise, while stopped with a real title still
                // shown, the text becomes blank so a stopped player keeps an empty title.
                if ((nowPlayingText == null) ||
                    (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                    (audioService.getPlaybackState()
                        == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev663317.app656589.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev663317.app656589.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        /**
         * Shows a toast for success or failure, naming the sound type from the broadcast; a
         * missing type extra is reported as a ringtone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                Toast.makeText(context, getString(R.string.ringtone_set, getRingtoneTypeName(intent.getIntExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev663317.app656589.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(context, getString(R.string.unable_to_set_ringtone, getRingtoneTypeName(intent.getIntExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        /**
         * On a loaded playlist the service's relation is judged against the old playlist before
         * the swap, and counts as playing when the service has no playlist at all. The new
         * playlist takes the preference modes, is synced with the service, shown and saved again
         * so the file keeps those modes, and the seek bar and pause blinking are refreshed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlayingPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist persistedPlaylist =
                    Audio182412_PlaylistManager.getPlaylist();
                if (persistedPlaylist != null)
                {
                    playlist = persistedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) &&
                        isPlayingPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt by expansion, whose result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED but without saving, since the EXPAND intent already
                // asked the manager to save, and with refresh progress hidden at the end.
                boolean isPlayingPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist persistedPlaylist =
                    Audio182412_PlaylistManager.getPlaylist();
                if (persistedPlaylist != null)
                {
                    playlist = persistedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev663317.app656589.Audio182412.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status =
                    intent.getStringExtra(
                        "com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error changes the screen, by hiding refresh progress.
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED starts a new PlaylistSyncTask; ERROR shows its message as the title. For
            // other actions carrying AUTOPLAY true, the row whose URI matches FROM_URI is played.
            // The list is redrawn after every action.
            String action = intent.getAction();
            if ("com.mivorio.dev663317.app656589.AudioCache.broadcast.LOADED".equals(action))
            {
                syncTask = new PlaylistSyncTask();
                syncTask.activity = Audio182412.this;
                syncTask.execute();
            }
            else if ("com.mivorio.dev663317.app656589.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
            else if ((playlist != null) && intent.getBooleanExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", false))
            {
                // DOWNLOADED or ALREADY_IN_CACHE for "download and play": the player takes the cached file.
                int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI"));
                if (playlist.isValidIndex(index))
                {
                    playTrack(index);
                }
            }
            if ((recyclerView != null) && (recyclerView.getAdapter() != null))
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgressPending = false;
    }

    private ServiceConnection playerConnection =
        new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioBinder =
                (ServiceBinder)binder;
            audioService =
                (AudioService)audioBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null) {progressBlinker.start();}
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStopAfterTrack(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // playFirstTrackPending is cleared in onCreate and nothing shown sets it again, so
                // this only fires if set elsewhere before binding finishes.
                if (playFirstTrackPending)
                {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection =
        new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder cacheBinder =
                (ServiceBinder)binder;
            audioCacheService =
                (AudioCacheService)cacheBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Reconciles the cache service's entries with the playlist on a background thread, reading the
     * activity's fields through activity, and returns whether anything changed so onPostExecute
     * redraws the list only when needed.
     */
    final class PlaylistSyncTask
        extends AsyncTask
    {
        Audio182412 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changedData = false;
            boolean isPlayingPlaylist;
            AudioItem playlistItem;
            int playlistItemIndex;
            int itemCount;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean isWiFi = NetworkChecker.isWifiConnected();
                boolean isOnline = NetworkChecker.isConnected();

                if (activity.audioService != null)
                {
                    isPlayingPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.none() stands in when the service plays another playlist, so no
                    // row matches the current item.
                    AudioItem currentlyPlaying =
                        isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

                    itemCount = activity.playlist.size();
                    for (playlistItemIndex = 0; ((playlistItemIndex < itemCount) && !isCancelled()); ++playlistItemIndex)
                    {
                        playlistItem = activity.playlist.getItem(playlistItemIndex);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            boolean matchingUri =
                                playlistItem.matches(currentlyPlaying);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The cached flag is cleared when not on Wi-Fi or when the file is
                                // missing; a cached entry seen on mobile data is cleared even
                                // though its file exists.
                                if (cacheItem.cached &&
                                    (!isWiFi || !activity.isCachedFile(uri)))
                                {
                                    activity.audioCacheService.setCached(uri, false);
                                    changedData = true;
                                }

                                CacheItem.CacheState cacheState =
                                    cacheItem.state;
                                // Queued entries start downloading when online, but only for
                                // cacheable items that are not live streams.
                                if (isOnline && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (playlistItem.isCacheable())
                                    {
                                        if (!playlistItem.trackType.isLiveStream())
                                        {
                                            activity.audioCacheService.download(playlistItem.uri, false, false);
                                        }
                                    }
                                }
                                else
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!isPlayingPlaylist || !matchingUri)
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            changedData = true;
                                        }
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other service state the row's state is left as
                            // is.
                            if (isPlayingPlaylist && matchingUri)
                            {
                                CacheItem.CacheState state =
                                    activity.audioService.isPlaying() ?
                                        (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) :
                                        (activity.audioService.isPaused() ?
                                            CacheItem.CacheState.PAUSED : null);
                                if (state != null)
                                {
                                    activity.audioCacheService.setState(uri, state);
                                    changedData = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service
                    itemCount = activity.playlist.size();
                    // Without a service only the cached flags are checked, using the same Wi-Fi
                    // and file test as above.
                    for (playlistItemIndex = 0; ((playlistItemIndex < itemCount) && !isCancelled()); ++playlistItemIndex)
                    {
                        playlistItem = activity.playlist.getItem(playlistItemIndex);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached &&
                                    (!isWiFi || !activity.isCachedFile(uri)))
                                {
                                    activity.audioCacheService.setCached(uri, false);
                                    changedData = true;
                                }
                            }
                        }
                    }
                }
            }

            return changedData;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task or an unchanged cache leaves the list as is.
            Boolean changedData =
                (Boolean)result;
            if (!isCancelled())
            {
                if (changedData)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, adds the URI for URL items,
     * falls back to the URI when there is no title, then wraps it in listening_to. For title
     * "Song", artist "A", no album and year "1999" this gives "Song (A, 1999)"; a null item
     * formats listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear)
                {
                    String additionalText = title + " (";
                    if (hasArtist)
                    {
                        additionalText += artist;
                        if (hasAlbum)
                        {
                            additionalText += ", " + album;
                        }

                        if (hasYear)
                        {
                            additionalText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        additionalText += album;

                        if (hasYear)
                        {
                            additionalText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        additionalText += year;
                    }

                    additionalText += ")";
                    title = additionalText;
                }

                if (item.isUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlayingText = title;
            }
            else
            {
                String address = item.uri;
                if ((address != null) && (address.length() > 0))
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }
}
