/*
 * A background IntentService that loads a playlist file, expands the in-memory playlist with
 * tracks taken from resource string arrays, and saves it, reporting each outcome by broadcast.
 * Every action except cancel runs one at a time on the IntentService worker thread in
 * onHandleIntent. A successful load or expand is kept in the static loadedPlaylist, which later
 * EXPAND and SAVE intents read, so one of those or setLoadedPlaylist must come first. Progress is
 * written as a LoadStatus to both the status field and SharedPreferences, so other components can
 * poll it through the static is* helpers. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the objects the worker is using.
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

public class Audio324670_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance for as long as the process lives; it holds
     * the last playlist that was loaded, expanded or set from outside.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; it holds the reader during a load and the writer during a save.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by CANCEL and never cleared, so any later load or expand handled by this same
     * instance is also reported as cancelled.
     */
    private volatile boolean cancelled;

    public final static String LOAD_ACTION = "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager.action.LOAD";
    public final static String EXPAND_ACTION = "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager.action.EXPAND";
    public final static String SAVE_ACTION = "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager.action.SAVE";
    public final static String CANCEL_ACTION = "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager.action.CANCEL";

    public final static String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String ERROR_BROADCAST = "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager.broadcast.ERROR";

    public final static String EXTRA_FILENAME = "com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MS = "com.mivorio.dev663317.app656589.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev663317.app656589.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Mirrors the value persisted by setStatus and supplies the EXTRA_STATUS value in error and
     * not-loaded broadcasts.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
     * may go straight on to a save.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status =  readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status =  readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status =  readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * The status is stored under the key "STATUS" by enum name, and readStatus turns it back into
     * a LoadStatus.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a reader on another thread sees the new status as soon
        // as this returns.
        editor.commit();
    }

    private static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev663317.app656589.Audio324670.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return result;
        }

        if (prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // current LoadStatus constant.
            result = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return result;
    }

    public Audio324670_PlaylistManager() {
        super("Audio324670_PlaylistManager");

        status = LoadStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file can finish writing, while a load's reader
        // is marked CANCELLED.
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isStarted() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so it can reach a job the
            // worker is still running; the intent itself later reaches onHandleIntent as a no-op.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads only the header first, then checks that the file's timestamp is within maxAge before
     * reading the body. It returns null for cancel, failure, staleness or a missing file, and each
     * case except cancel records its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        LoadStatus errorStatus;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return result;
        }

        try {
            long now = System.currentTimeMillis();
            playlistFile.readHeader(this, filename);

            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                if (playlistFile.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                return result;
            }
            // Example: with the default maxAge of 86,400,000 and a file written two days ago, age
            // is 172,800,000, so the file is STALE; a future timestamp gives a negative age and is
            // stale too, and maxAge of zero or less skips the check.
            long age = now - playlistFile.timestamp;

            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(LoadStatus.STALE);
                return null;
            }

            result = playlistFile.readPlaylist(this);
            setStatus(LoadStatus.FRESH);
            return result;
        } catch (FileNotFoundException e) {
            errorStatus = LoadStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = LoadStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);

        return result;
    }

    /**
     * Checks its input, writes through a PlaylistFile and sends PLAYLIST_SAVED_BROADCAST with the
     * filename; a null or empty playlist or filename, or a failed write, ends in ERROR_SAVING plus
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // playlistFile is reused for the writer so that a cancel or onDestroy can see it.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.write(this, filename);
            setStatus(LoadStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name so receivers can tell failures apart, and adds the filename
     * and playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(LoadStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the maximum age defaults to one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist;

            playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked after loadPlaylist returns, so a file that was read in full
            // is still thrown away if a cancel came in meanwhile.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist is set before sendBroadcast so receivers can fetch it at once
                    // through getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    return;
                }
            } else {
                // The status extra says why nothing was loaded, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcastIntent);

            }
        } else if (EXPAND_ACTION.equals(action)) {
            // Get files, titles, descriptions, and track types from res ids
            setStatus(LoadStatus.EXPANDING);

            // Captured in a local so that a replacement of the static field during the expand does
            // not change which playlist is extended or which id goes into error broadcasts.
            Playlist origPlaylist = loadedPlaylist;
            Playlist playlist = null;
            if (origPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String origId = origPlaylist.id;
            // All four ids must name string-array resources, because getStringArray throws
            // Resources.NotFoundException for an id that is not one; a missing extra becomes 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so with the save flag set it still
            // reaches savePlaylist, which then reports ERROR_SAVING.
            boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylist.id);
                return;
            } else if (origPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder keeps the original id and title and copies the other metadata,
                    // so the expanded playlist replaces the original under the same id.
                    playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        playlistExpander.author = origPlaylist.author;
                        playlistExpander.link = origPlaylist.link;
                        playlistExpander.description = origPlaylist.description;
                        playlistExpander.imageUrl = origPlaylist.imageUrl;
                        playlist = playlistExpander
                                .addTracks(files, titles, descs, trackTypes)
                                .build();
                    }
                }
            }

            // If a cancel reached the builder during addTracks or build, the result is discarded
            // even when build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, origId);
                return;
            }

            if (playlist != null) {
                setStatus(LoadStatus.EXPANDED);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so later SAVE or EXPAND
                    // intents work on it.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    sendBroadcast(broadcastIntent);
                }

                // The save runs inside this same onHandleIntent call, so the status moves from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (doSave) {

                    // Switch to saving
                    savePlaylist(playlist, filename);
                    return;
                }
                return;
            } else {
                // Reached when getResources returned null or the builder produced no playlist.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, origId);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // Get filename
            setStatus(LoadStatus.SAVING);

            // Saves whatever loadedPlaylist holds at this moment; if nothing was loaded,
            // savePlaylist reports ERROR_SAVING.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (CANCEL_ACTION.equals(action)) {
            // handled in onStartCommand
        }
    }
}
