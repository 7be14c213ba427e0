/*
 * Drives each album screen end to end under Robolectric. The screen is opened from the launcher
 * list, loaded by running the intents it sends, and checked through its list rows, options menu,
 * track context menu and track info dialog. setUp creates real AudioService and AudioCacheService
 * instances and registers their binders with the shadow application. The screen therefore binds to
 * the same player the test inspects. Robolectric only records started services, so
 * runStartedServices delivers the manager's and the player's intents by hand and idles the main
 * looper after each one. Every file-descriptor data source is mapped to one key, so metadata
 * registered once applies to any bundled track.
 */
package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The album screens on their base, adapter and resources: opened from the launcher, their tracks
 * loaded through their own playlist manager (the services they start are run here) and played by
 * the bound AudioService (ShadowMediaPlayer stands in for the device), and the track info context
 * action answered through their own track-info callbacks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Each row holds the screen name and its manager class. runStartedServices uses the class to
	 * pick out the manager's intents.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
			{"Audio182404", Audio182404_PlaylistManager.class},
			{"Audio182412", Audio182412_PlaylistManager.class},
			{"Audio324670", Audio324670_PlaylistManager.class},
			{"Audio324678", Audio324678_PlaylistManager.class},
			{"Audio324680", Audio324680_PlaylistManager.class}});
	}

	private final String screen;
	private final Class<? extends IntentService> managerClass;
	private Application app;
	private AudioService service;
	/**
	 * Kept so that a test can recreate the screen. activity is reassigned after a recreate.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreensTest(String screen, Class<? extends IntentService> managerClass) {
		this.screen = screen;
		this.managerClass = managerClass;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Any descriptor and offset map to the same string. The transform is global to DataSource,
		// which is why tearDown resets it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		// Every source reports a 1000 ms duration with no preparation delay, so playback can start
		// without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// A bind to AudioService returns this instance's binder, so whatever the screen starts is
		// visible through service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Only a bind with this exact START intent receives the cache service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev663317.app656589.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	/**
	 * Returns 0 when the name is not found.
	 */
	private int res(String name, String type) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	private String[] array(String name) {
		return app.getResources().getStringArray(res(screen + "_track_" + name, "array"));
	}

	private void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Intents for services other than the manager and AudioService are taken off the queue and
		// dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(managerClass.getName())) {
				// Each manager intent gets a new instance, and onHandleIntent runs on the test
				// thread, so its broadcasts are queued before the idle below.
				IntentService manager = Robolectric.buildIntentService(managerClass, intent).create().get();
				Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(manager, intent);
			} else if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				// Start id 1 is used for every start command sent to the player.
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A frame, so the list lays out its rows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Opens the screen as the launcher does; with load, its manager's answers are delivered too. */
	private void open(boolean load) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		// The row is found by matching the screen's title in main_screen_titles, so that array's
		// order decides which row is clicked.
		int row = Arrays.asList(app.getResources().getStringArray(R.array.main_screen_titles)).indexOf(app.getString(res(screen + "_activity_title", "string")));
		shadowOf(list).performItemClick(row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The launcher has to target the class named after the screen, for example the package
		// name plus ".Audio182404".
		assertEquals(app.getPackageName() + "." + screen, intent.getComponent().getClassName());
		// The screen is built with the launcher's own intent, so it sees the same extras a real
		// launch would give it.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		activity = controller.get();
		// Without load, the manager's intents stay queued and the screen never gets a playlist.
		// withNoPlaylistTheScreenSaysSo depends on this.
		if (load) {
			runStartedServices();
		}
	}

	private String sentText() {
		// Takes the next started activity off the queue, so each call uses up one send.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void showsItsHeadingArtAndTracksAndUpReturnsToTheLauncher() throws Exception {
		open(true);
		assertEquals(app.getString(res(screen + "_activity_title", "string")), activity.getTitle().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.album_art)).getDrawable());

		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		String[] titles = array("titles");
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) recycler.getAdapter().getItem(i)).title);
		}
		// Child 1 is the second row. It exists only after the layout frame that runStartedServices
		// idles for.
		View row = recycler.getChildAt(1);
		assertEquals(titles[1], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals(array("descriptions")[1], ((TextView) row.findViewById(R.id.row_description)).getText().toString());

		// A click on a row plays its track, and the row is marked.
		row.performClick();
		// The click only sends a request. The player acts once runStartedServices delivers that
		// request to AudioService.
		runStartedServices();
		assertEquals(array("files")[1], service.getCurrentItem().uri);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertNotNull(((ImageView) recycler.getChildAt(1).findViewById(R.id.row_state)).getDrawable());
		// Only the playing row shows a state drawable. Row 0 shows none.
		assertEquals(null, ((ImageView) recycler.getChildAt(0).findViewById(R.id.row_state)).getDrawable());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// Up starts the launcher with FLAG_ACTIVITY_CLEAR_TOP set and finishes this screen.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuActs() throws Exception {
		open(true);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.share));

		// Refresh rebuilds the playlist through the manager.
		shadowOf(app).clearStartedServices();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Intent expand = shadowOf(app).peekNextStartedService();
		assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
		runStartedServices();
		assertEquals(array("titles").length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

		((PlaylistAdapter.OnItemClickListener) activity).onItemClick(0);
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		shadowOf(activity).clickMenuItem(R.id.share);
		// Share sends listening_to formatted with the current track's title.
		assertEquals(app.getString(R.string.listening_to, array("titles")[0]), sentText());

		// Active controls take the play button's colour, inactive ones another.
		ImageView play = (ImageView) activity.findViewById(R.id.play);
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		// Shuffle on gives the shuffle indicator the same colour filter as the play button. Off
		// gives it a different filter but keeps the same icon.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(R.drawable.ic_shuffle_black_24dp, shadowOf(shuffle.getDrawable()).getCreatedFromResId());

		// Single repeat and repeat-all each swap the indicator's icon and take the play button's
		// colour. Repeat off changes the colour.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.stop);
		runStartedServices();
		// Stop ends playback and shows the play button again.
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, play.getVisibility());
	}

	@Test
	public void aTracksShareActionSendsItsText() throws Exception {
		open(true);
		// Track 2 is a URL track, so its address goes with its title.
		TrackContextMenu.choose(activity, 2, R.string.audio_context_menu_share);
		assertEquals(app.getString(R.string.listening_to, array("titles")[2] + " " + array("files")[2]), sentText());
	}

	@Test
	public void withNoPlaylistTheScreenSaysSo() throws Exception {
		open(false);
		// Next with no playlist loaded shows error_no_playlist as a toast.
		activity.findViewById(R.id.next).performClick();
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTagsThroughItsOwnCallbacks() throws Exception {
		// Every bundled track is one data source to the shadows: tagged.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// AsyncTasks run inline, so the metadata lookup finishes before the main looper is idled
		// and the dialog is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open(true);
		TrackContextMenu.choose(activity, 0, R.string.audio_context_menu_track_info);
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(array("titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		// No album tag was registered, so the album row is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals(array("descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoAskedForBeforeARotationIsShownAfterIt() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		// AsyncTasks are added to a list that is never run, so the first lookup is still pending
		// when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		open(true);
		TrackContextMenu.choose(activity, 0, R.string.audio_context_menu_track_info);
		shadowOf(Looper.getMainLooper()).idle();

		// Rotated while the lookup runs. Android then restores the progress dialog (3), which the
		// new screen prepares by looking the track up again, before its playlist is back;
		// Robolectric keeps no managed dialogs across recreate, so the test shows it again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// recreate destroys this activity and builds a new one, so the field is reassigned to the
		// new instance.
		activity = controller.recreate().get();
		activity.showDialog(3);
		// The playlist is delivered only after the dialog has asked for the track, yet the dialog
		// must still end up showing track 0's title and tag.
		runStartedServices();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(array("titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
	}
}
