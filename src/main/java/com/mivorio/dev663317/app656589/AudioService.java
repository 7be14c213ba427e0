package com.mivorio.dev663317.app656589;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The app's player. The screens bind to it (a ServiceBinder hands them the service), give it
 * their playlist and start it with the play, pause, stop, next and previous actions. It plays the
 * playlist's current track with a MediaPlayer: bundled tracks from the assets, the others from
 * their URL. What it does is told to the screens in broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String BROADCAST = "com.mivorio.dev663317.app656589.broadcast.";
	private static final String EXTRA = "com.mivorio.dev663317.app656589.extra.";
	/**
	 * With 3, and retryCount starting at 0, a failing track is tried up to 4 times in all before
	 * the ERROR broadcast.
	 */
	private static final int MAX_RETRIES = 3;

	// Failed tries in a row; a failed track is tried again until this reaches MAX_RETRIES. The
	// screens set it back to 0 before each request of theirs.
	public int retryCount;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	// Whether a track that is still preparing starts once it is ready, or waits paused
	private boolean playWhenReady;

	public String getPlayAction() {
		return "com.mivorio.dev663317.app656589.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev663317.app656589.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev663317.app656589.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev663317.app656589.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev663317.app656589.audio.action.PREVIOUS";
	}

	public String getPrevAction() {
		return getPreviousAction();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		// Play, next and previous are ignored until a playlist is set; pause and stop work without
		// one.
		if (getPlayAction().equals(action) && playlist != null) {
			final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
			// A paused track goes on from where it was; any other starts from the beginning.
			if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
					&& AudioItem.matches(currentItem, playlist.getItem(index))) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				// With no valid index, the first track in play order is played.
				playlist.setCurrentIndex(index);
				if (playlist.getCurrentIndex() != -1 || playlist.next(Playlist.AdvanceReason.MANUAL)) {
					play();
				}
			}
		} else if (getPauseAction().equals(action)) {
			// This is cleared even when nothing is playing, so a track that is still preparing
			// comes up paused.
			playWhenReady = false;
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) && playlist != null) {
			if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play();
			}
		} else if (getPreviousAction().equals(action) && playlist != null) {
			if (playlist.previous()) {
				play();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
	}

	// Starts the playlist's current track from the beginning.
	private void play() {
		// The old player is released before a new one is made, so at most one exists at a time.
		release();
		currentItem = playlist.getCurrentItem();
		playWhenReady = true;
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The state is Preparing until onPrepared, so hasTrack is false and seekTo, duration and
		// position are not asked of the player meanwhile.
		setState(PlaybackState.Preparing);
		try {
			if (currentItem.isAsset()) {
				// Bundled tracks are in the assets, under the playlist's folder when it has one.
				final String folder = playlist.audioFolder;
				final AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(fd);
				fd.close();
			} else {
				// A track the download cache holds (AudioCacheService's file for its URL) plays from the file.
				final String cached = new AudioCacheMap().createFilePath(currentItem.uri);
				// Only the URL type uses the cache file; a live stream always plays from its URL.
				player.setDataSource(currentItem.isCacheable() && new File(cached).exists() ? cached : currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A failure to open the source goes through onError, so it counts toward the retries
			// like a player error.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(final PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist mirrors the state, when there is one, before the broadcast goes out.
			playlist.playbackState = newState;
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void send(final Intent intent) {
		// Limited to this app's package, so only its own receivers get it.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	@Override
	public final void onPrepared(final MediaPlayer mp) {
		if (playWhenReady) {
			mp.start();
			setState(PlaybackState.Playing);
		} else {
			// A pause that came while preparing ends here: the track is ready at its start but
			// does not play.
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public final void onCompletion(final MediaPlayer mp) {
		// The playlist knows the repeat and shuffle modes: it says which track comes next, or
		// that the end is reached.
		if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			play();
		} else {
			stop();
		}
	}

	@Override
	public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
		// Each retry restarts the current item from the beginning. Returning true keeps
		// MediaPlayer from calling onCompletion after the error.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			play();
			return true;
		}
		stop();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track)));
		return true;
	}

	public PlaybackState getState() {
		return state;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPlayWhenReady(final boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public void setAutoStart(final boolean autoStart) {
		setPlayWhenReady(autoStart);
	}

	public void setStopAfterTrack(final boolean stop) {
		// Same flag as setPlayWhenReady, inverted; it only decides whether a preparing track
		// starts.
		setPlayWhenReady(!stop);
	}

	public void seekTo(final int position) {
		// Ignored while preparing or stopped.
		if (hasTrack()) {
			player.seekTo(position);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	// Duration and position are in milliseconds, -1 while no track is ready
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public boolean hasTrack() {
		// Preparing does not count, since the player cannot be asked for its position or duration
		// yet.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPrepared() {
		return hasTrack();
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// True for live streams as well as remote files.
		return currentItem != null && currentItem.isUrl();
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
