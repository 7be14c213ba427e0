/*
 * Runs each album screen's playlist manager service with the EXPAND, SAVE, LOAD and CANCEL intents
 * a screen sends, and reads back what it broadcasts. The test runs once per screen. Each run gets
 * that manager's static playlist getter and setter, and setUp clears the playlist through them
 * before every test. A request runs on the test thread: onHandleIntent is called through
 * reflection on a freshly built service, and the result is the last broadcast the shadow
 * application recorded. Saved playlists go to the app's private files under a name built from the
 * screen.
 */
package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each album screen's playlist manager, driven with the intents its screen sends: EXPAND from the
 * screen's track arrays (saving afterwards), LOAD of the saved file, LOAD with no file, an
 * unreadable file, a stale file, and CANCEL while a step is handled.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every extra key is this prefix plus a name, such as EXTRA + "FILENAME". Actions and
	 * broadcasts carry the screen name, but this prefix does not, so all five managers read the
	 * same keys.
	 */
	private static final String EXTRA = "com.mivorio.dev663317.app656589.PlaylistManager.extra.";

	/**
	 * Each row holds the screen name, its manager class, and that manager's static playlist
	 * accessors. Those accessors are named differently per manager, such as getLoadedPlaylist or
	 * getCurrentPlaylist, so they are passed as method references. The "{0}" pattern labels each
	 * run by its screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			{"Audio182404", Audio182404_PlaylistManager.class,
				(Supplier<Playlist>) Audio182404_PlaylistManager::getPlaylist, (Consumer<Playlist>) Audio182404_PlaylistManager::setPlaylist},
			{"Audio182412", Audio182412_PlaylistManager.class,
				(Supplier<Playlist>) Audio182412_PlaylistManager::getPlaylist, (Consumer<Playlist>) Audio182412_PlaylistManager::setPlaylist},
			{"Audio324670", Audio324670_PlaylistManager.class,
				(Supplier<Playlist>) Audio324670_PlaylistManager::getLoadedPlaylist, (Consumer<Playlist>) Audio324670_PlaylistManager::setLoadedPlaylist},
			{"Audio324678", Audio324678_PlaylistManager.class,
				(Supplier<Playlist>) Audio324678_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio324678_PlaylistManager::setCurrentPlaylist},
			{"Audio324680", Audio324680_PlaylistManager.class,
				(Supplier<Playlist>) Audio324680_PlaylistManager::getPlaylist, (Consumer<Playlist>) Audio324680_PlaylistManager::setPlaylist},
		});
	}

	private final String screen;
	private final Class<? extends IntentService> managerClass;
	private final Supplier<Playlist> getPlaylist;
	private final Consumer<Playlist> setPlaylist;
	private Application app;
	private String file;

	public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass, Supplier<Playlist> getPlaylist, Consumer<Playlist> setPlaylist) {
		this.screen = screen;
		this.managerClass = managerClass;
		this.getPlaylist = getPlaylist;
		this.setPlaylist = setPlaylist;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The saved file name, for example Audio182404_playlist.json for the first screen.
		file = screen + "_playlist.json";
		// The manager's playlist is static and outlives this test instance, so it is cleared here
		// to stop one test's playlist leaking into the next.
		setPlaylist.accept(null);
	}

	private Intent intent(String action) {
		// The action carries the screen name, as in ...Audio182404.PlaylistManager.action.LOAD,
		// and the explicit class addresses this manager.
		return new Intent("com.mivorio.dev663317.app656589." + screen + ".PlaylistManager.action." + action, null, app, managerClass);
	}

	private int array(String name) {
		// Finds the screen's track array by name, such as Audio182404_track_files. getIdentifier
		// returns 0 when no such resource exists.
		return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
	}

	/** The expand request as the screen makes it: an empty playlist named by its folder, the four arrays, save after. */
	private Intent expandIntent() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// substring(5) drops the leading "Audio", so Audio182404 gives
		// Audio182404/playlist_656589_663317_182404.
		builder.name = screen + "/playlist_656589_663317_" + screen.substring(5);
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		// The empty playlist is installed before the request. The cancel test relies on this when
		// it finds a non-null, empty playlist after a cancelled expand.
		setPlaylist.accept(builder.build());
		Intent intent = intent("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		intent.putExtra(EXTRA + "FILENAME", file);
		// With saving on, a single request ends in two broadcasts, EXPANDED and then SAVED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent loadIntent(String filename, long maxAge) {
		Intent intent = intent("LOAD");
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** Runs one request on a new manager, the way IntentService's worker does, and returns the last broadcast. */
	private Intent handle(Intent intent) {
		// Only onCreate runs here. The intent goes straight to onHandleIntent, so the whole
		// request finishes, broadcasts included, before this method returns.
		IntentService manager = Robolectric.buildIntentService(managerClass, intent).create().get();
		invoke(manager, intent);
		return lastBroadcast();
	}

	private static void invoke(IntentService manager, Intent intent) {
		try {
			// getDeclaredMethod searches only the concrete manager class, so that class must
			// declare onHandleIntent itself. setAccessible is needed because the method is
			// protected.
			java.lang.reflect.Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(manager, intent);
		} catch (ReflectiveOperationException e) {
			// Reflection failures, including an exception thrown inside the handler and wrapped by
			// invoke, fail the test as an AssertionError.
			throw new AssertionError(e);
		}
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Null when nothing was sent. The list keeps every broadcast since the application was set
		// up, so its last entry is the newest one.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	private String broadcast(String name) {
		return "com.mivorio.dev663317.app656589." + screen + ".PlaylistManager.broadcast." + name;
	}

	@Test
	public void expandGivesTheArraysTracksAndSaveThenLoadGivesThemBack() {
		assertEquals(broadcast("PLAYLIST_SAVED"), handle(expandIntent()).getAction());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// SAVED is the last broadcast, so EXPANDED must be the one just before it, at size - 2.
		assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(sent.size() - 2).getAction());

		Playlist expanded = getPlaylist.get();
		Resources res = app.getResources();
		String[] files = res.getStringArray(array("files"));
		String[] titles = res.getStringArray(array("titles"));
		String[] descriptions = res.getStringArray(array("descriptions"));
		String[] types = res.getStringArray(array("types"));
		assertEquals(files.length, expanded.size());
		// Each item must match all four arrays at the same index. The type string must equal the
		// enum constant's name exactly.
		for (int i = 0; i < files.length; i++) {
			AudioItem item = expanded.getItem(i);
			assertEquals(files[i], item.uri);
			assertEquals(titles[i], item.title);
			assertEquals(descriptions[i], item.description);
			assertEquals(types[i], item.type.name());
		}
		// The bundled tracks are in the playlist's folder in the assets.
		assertEquals(screen + "/playlist_656589_663317_" + screen.substring(5), expanded.folder);
		assertTrue(Playlist.isExpandable(app, array("types"), array("files")));

		// The screen's own SAVE (onStop, after a load) writes the manager's playlist again.
		assertTrue(app.deleteFile(file));
		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", file);
		assertEquals(broadcast("PLAYLIST_SAVED"), handle(save).getAction());

		setPlaylist.accept(null);
		// With the static playlist cleared, the result can only come from the file. 86400000 ms is
		// one day, far more than the file's age.
		assertEquals(broadcast("PLAYLIST_LOADED"), handle(loadIntent(file, 86400000L)).getAction());
		Playlist loaded = getPlaylist.get();
		// A different object with equal content shows that the playlist came back through the file
		// and not from the earlier instance.
		assertNotSame(expanded, loaded);
		assertTrue(loaded.contentEquals(expanded));
		assertEquals(expanded.folder, loaded.folder);
		assertEquals(expanded.title, loaded.title);
		assertEquals(expanded.getItem(0).description, loaded.getItem(0).description);
		// The last track of each screen's arrays has to come back as a live stream, so the track
		// type survives the round trip.
		assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(files.length - 1).type);
	}

	@Test
	public void loadWithNoSavedFileReportsNotLoaded() {
		Intent result = handle(loadIntent(file, 86400000L));
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), result.getAction());
		assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
		// With no file, the manager leaves the cleared playlist at null.
		assertEquals(null, getPlaylist.get());
	}

	@Test
	public void unreadableSavedFileReportsAnErrorAndTheLoadEnds() throws Exception {
		// Mode 0 is MODE_PRIVATE. The content cannot be parsed as a playlist.
		try (FileOutputStream out = app.openFileOutput(file, 0)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		// A max age of 0 accepts any age, so the failure can only come from reading the file.
		Intent result = handle(loadIntent(file, 0L));
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), result.getAction());
		assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
		// The status is also kept in shared preferences named after the manager, under the key
		// "STATUS".
		assertEquals("ERROR_LOADING", app.getSharedPreferences("com.mivorio.dev663317.app656589." + screen + ".PlaylistManager", 0).getString("STATUS", null));
	}

	@Test
	public void savedFileOlderThanMaxAgeIsStale() throws Exception {
		handle(expandIntent());
		// Rewritten as saved two days ago; a max age of zero or less takes any age.
		String json = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(file).toPath()), "UTF-8");
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		try (FileOutputStream out = app.openFileOutput(file, 0)) {
			// Only the first timestamp field is replaced. The new value is 172800000 ms old, twice
			// the one-day limit used below.
			out.write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes("UTF-8"));
		}
		setPlaylist.accept(null);
		Intent result = handle(loadIntent(file, 86400000L));
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), result.getAction());
		assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
		// The same stale file loads once the max age is 0.
		assertEquals(broadcast("PLAYLIST_LOADED"), handle(loadIntent(file, 0L)).getAction());
	}

	@Test
	public void cancelEndsTheStepWithTheCancelledStatus() {
		Intent expand = expandIntent();
		// The same manager instance handles the expand and then the load, so a cancel recorded on
		// it affects both.
		IntentService manager = Robolectric.buildIntentService(managerClass, expand).create().get();
		// CANCEL is taken on the main thread while the worker handles the step.
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		invoke(manager, expand);
		Intent result = lastBroadcast();
		// A cancelled expand broadcasts ERROR and leaves the empty playlist from expandIntent in
		// place, with no tracks added.
		assertEquals(broadcast("ERROR"), result.getAction());
		assertEquals("CANCELLED_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
		assertNotNull(getPlaylist.get());
		assertEquals(0, getPlaylist.get().size());

		// The cancel still holds for the next request on this instance, so the load ends with
		// CANCELLED_LOADING. That status is also stored in preferences.
		invoke(manager, loadIntent(file, 0L));
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_LOADING", app.getSharedPreferences("com.mivorio.dev663317.app656589." + screen + ".PlaylistManager", 0).getString("STATUS", null));
	}
}
