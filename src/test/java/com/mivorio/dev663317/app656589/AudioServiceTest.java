/*
 * Checks AudioService playback under Robolectric's paused main looper, idling it after each
 * command so posted work and broadcasts run before the asserts. setUp creates the service, binds
 * it to reach the instance through its ServiceBinder, and hands it a two-track playlist cut from
 * the album's resource arrays. The receiver fills the shared broadcasts list, and sent() reads one
 * extra from each broadcast of an action, in order. The media info provider reads failing and
 * trackMs whenever a data source is set, so a test changes them before it plays. The last test
 * drives the real screen and runs the services it starts by hand.
 */
package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as the screens do: bound through its ServiceBinder, given the album's
 * playlist (its two bundled tones) and started with its actions. ShadowMediaPlayer stands in for
 * the audio device: every track lasts TRACK_MS unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * playToEnd idles 1050 ms, just past the end of a track this long.
	 */
	private static final int TRACK_MS = 1000;
	private static final String BROADCAST = "com.mivorio.dev663317.app656589.broadcast.";
	private static final String EXTRA = "com.mivorio.dev663317.app656589.extra.";

	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Application app;
	private AudioService service;
	private Playlist playlist;
	private boolean failing;
	/**
	 * The screen test raises this to 90000 so the total time shows 1:30.
	 */
	private int trackMs = TRACK_MS;

	@Before
	public void setUp() {
		// Called for each data source the player is given, so every track gets the current
		// duration and error setting.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource source) {
				MediaInfo info = new MediaInfo(trackMs, 0);
				if (failing) {
					// The error fires 100 ms into each playback, with an IO error as its extra
					// code.
					info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				}
				return info;
			}
		});
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// The binder holds the service weakly; the strong reference in created keeps it reachable,
		// and both of the binder's references must give that same instance.
		ServiceBinder binder = (ServiceBinder) created.onBind(new Intent("com.mivorio.dev663317.app656589.audio.action.START"));
		service = (AudioService) binder.serviceRef.get();
		assertSame(created, binder.reference.get());

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, "Audio182404/playlist_656589_663317_182404");
		String[][] arrays = new String[4][];
		// Track files, titles, descriptions and types, each cut to its first two entries so the
		// playlist holds exactly the album's two tones.
		int[] ids = {R.array.Audio182404_track_files, R.array.Audio182404_track_titles, R.array.Audio182404_track_descriptions, R.array.Audio182404_track_types};
		for (int i = 0; i < 4; i++) {
			arrays[i] = Arrays.copyOf(app.getResources().getStringArray(ids[i]), 2);
		}
		playlist = builder.addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
		service.setPlaylist(playlist);
	}

	private void start(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		// onStartCommand is called directly on the bound instance, then the looper is idled so the
		// command's posted work finishes.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int trackIndex) {
		start(service.getPlayAction(), trackIndex);
	}

	private List<String> sent(String action, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if ((BROADCAST + action).equals(intent.getAction())) {
				// String.valueOf turns each extra into text, so a seek position reads "400" and a
				// missing extra reads "null".
				values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(EXTRA + extra) : null));
			}
		}
		return values;
	}

	private void playToEnd() {
		// Uses TRACK_MS, not trackMs, so it only reaches the end of tracks at the default length.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 50));
	}

	@Test
	public void controlsPlayNextPauseResumeSeekAndStop() {
		// Index -1 starts at the first track, tone_1.wav, passing through Preparing to Playing.
		play(-1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("tone_1.wav", service.getCurrentItem().uri);
		assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("Tone A"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals(TRACK_MS, service.getDuration());

		// Next moves from index 0 to 1 and keeps playing.
		start(service.getNextAction(), 0);
		assertEquals("tone_2.wav", service.getCurrentItem().uri);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		service.seekTo(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(400, service.getCurrentPosition());
		// One seek gives exactly one POSITION_CHANGED, carrying the 400 ms target.
		assertEquals(Arrays.asList("400"), sent("POSITION_CHANGED", "SEEK_POSITION"));

		start(service.getPauseAction(), 0);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		// Play on the paused track goes on where it was, without preparing it again.
		broadcasts.clear();
		play(1);
		assertEquals(Arrays.asList("Playing"), sent("STATE_CHANGED", "STATE"));
		assertEquals(400, service.getCurrentPosition());

		start(service.getPrevAction(), 0);
		assertEquals("tone_1.wav", service.getCurrentItem().uri);

		start(service.getStopAction(), 0);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		// Once stopped, the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void endOfLastTrackFollowsRepeatMode() {
		// ALL_TRACKS wraps from the end of the second track back to tone_1.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);
		playToEnd();
		assertEquals("tone_1.wav", service.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		// ONE_TRACK plays tone_1 again, which still counts as one track change.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		broadcasts.clear();
		playToEnd();
		assertEquals("tone_1.wav", service.getCurrentItem().uri);
		assertEquals(1, sent("TRACK_CHANGED", "STATE").size());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		// With repeat OFF, tone_1 ends into tone_2, and the end of tone_2 stops playback while
		// tone_2 stays the current item.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playToEnd();
		assertEquals("tone_2.wav", service.getCurrentItem().uri);
		playToEnd();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("tone_2.wav", service.getCurrentItem().uri);
	}

	@Test
	public void mediaErrorIsRetriedThenBroadcast() {
		failing = true;
		play(0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// Each attempt fails 100 ms in, so 500 ms covers the first play and its three retries:
		// four track changes, then Stopped and a single ERROR.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(3, service.retryCount);
		assertEquals(4, sent("TRACK_CHANGED", "STATE").size());
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(Arrays.asList(app.getString(R.string.unable_to_play_track)), sent("ERROR", "ERROR_MESSAGE"));
	}

	/** Runs what the screen started: its playlist manager's requests and the player's actions. */
	private void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The screen only records started services; each is run here in turn until none are left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(Audio182404_PlaylistManager.class.getName())) {
				// The manager's onHandleIntent is protected, so it is called through reflection on
				// the test thread and finishes before the loop continues.
				IntentService manager = Robolectric.buildIntentService(Audio182404_PlaylistManager.class, intent).create().get();
				Method onHandleIntent = Audio182404_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(manager, intent);
			} else if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				// AudioService intents go to the test's instance, the one the screen is bound to.
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void screenControlsPlayPauseWithBlinkingTimeAndSeek() throws Exception {
		trackMs = 90000;
		// With no playlist set, the screen must load its own through its playlist manager.
		service.setPlaylist(null);
		// Binding AudioService returns the test's binder, so the screen controls the same service
		// the asserts read.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		// Binding AudioCacheService for its START intent returns a freshly created cache instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev663317.app656589.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
		Activity screen = Robolectric.buildActivity(Audio182404.class).setup().get();
		// Runs the requests the screen made while it was being set up.
		runStartedServices();

		screen.findViewById(R.id.play).performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("tone_1.wav", service.getCurrentItem().uri);
		assertEquals("Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("1:30", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The paused time blinks: hidden on one tick, shown on the next.
		TextView time = (TextView) screen.findViewById(R.id.time_current);
		// The blink ticks every 500 ms, so the time is hidden after one tick and shown after the
		// next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A user drag to 75000 ms seeks the service there; 75 s then shows as 1:15.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(75000, service.getCurrentPosition());
		assertEquals("1:15", time.getText().toString());
	}
}
