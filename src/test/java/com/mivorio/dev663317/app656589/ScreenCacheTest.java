package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

// The cache jobs from each album screen, opened as the app opens it, with AudioService and
// AudioCacheService bound to it and the services they start run in turn; its remote track (the
// arrays' URL on 127.0.0.1) is served by a local HTTP server on the URL's own port.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Audio182404"}, {"Audio182412"}, {"Audio324670"}, {"Audio324678"}, {"Audio324680"}});
	}

	private final String screenName;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<DataSource> played = new ArrayList<>();
	private AudioService player;
	private AudioCacheService cache;
	private HttpServer server;
	private byte[] tone;
	private String url;
	private boolean missing;
	private List<Intent> heldCacheLoads;

	public ScreenCacheTest(String screenName) {
		this.screenName = screenName;
	}

	private String[] array(String name) {
		return app.getResources().getStringArray(app.getResources().getIdentifier(screenName + "_track_" + name, "array", app.getPackageName()));
	}

	@Before
	public void setUp() throws Exception {
		// Each data source handed to a player is recorded, so a test can see what was played last.
		// Each one is reported as 1000 ms long and prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// AsyncTasks run at once on the calling thread instead of in the background.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The remote track is the file whose type is "URL". With no such type, indexOf gives -1
		// and the array access throws.
		url = array("files")[Arrays.asList(array("types")).indexOf("URL")];
		// A bundled WAV file is served as the remote track, so a download can be compared byte for
		// byte.
		tone = Files.readAllBytes(new File("src/main/assets/Audio182404/playlist_656589_663317_182404/tone_1.wav").toPath());
		// Binding to the URL's own port lets the arrays' URL reach this server unchanged. A URL
		// with no explicit port gives -1, which InetSocketAddress rejects.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(url).getPort()), 0);
		server.createContext(Uri.parse(url).getPath(), exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			// With missing set, the status is 404, but the tone is still sent as the body.
			exchange.sendResponseHeaders(missing ? 404 : 200, tone.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(tone);
			}
		});
		server.start();

		player = Robolectric.buildService(AudioService.class).create().get();
		// Every bind to AudioService gets this instance's binder, so the screens and the test
		// share one player.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		startCache();
	}

	// Creates the cache service that the screens bind from now on.
	private void startCache() {
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Only a bind with this START intent reaches the cache. A later call makes later binds get
		// the newer instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev663317.app656589.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	@After
	public void tearDown() {
		server.stop(0);
		DataSource.reset();
	}

	// Runs the services started so far (the bound ones get their start commands), then delivers
	// what they posted and broadcast, until the condition holds.
	private void runUntil(Callable<Boolean> condition) throws Exception {
		// This allows at most 500 rounds with a 20 ms sleep each, about 10 seconds plus the work,
		// so work off the main thread, such as the HTTP server's, gets time.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A service's start command can start others, so the queue is drained until empty,
			// idling the main looper after each.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				String name = started.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					player.onStartCommand(started, 0, 1);
				} else if (name.equals(AudioCacheService.class.getName())) {
					cache.onStartCommand(started, 0, 1);
				} else if (heldCacheLoads != null && name.equals(AudioCacheLoader.class.getName())) {
					heldCacheLoads.add(started);
				} else {
					// Any other started service runs its start command on a new instance built
					// with its intent.
					Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().startCommand(0, 1);
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	// The intents broadcast under action from now on.
	private List<Intent> received(String action) {
		final List<Intent> intents = new ArrayList<>();
		// The receiver is registered now, so only broadcasts sent after this call are collected.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, new IntentFilter(action));
		return intents;
	}

	// Opens the screen and waits for its list, then for its cache: the cache file is read once
	// the list is shown, so that the sync run on LOADED finds the playlist.
	private ActivityController<? extends Activity> openScreen() throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(app.getPackageName() + "." + screenName).asSubclass(Activity.class)).setup();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		List<Intent> loaded = received("com.mivorio.dev663317.app656589.AudioCache.broadcast.LOADED");
		heldCacheLoads = new ArrayList<>();
		// The held loader starts are released only once the adapter exists, so the cache load runs
		// after the list.
		runUntil(() -> list.getAdapter() != null);
		for (Intent load : heldCacheLoads) {
			app.startService(load);
		}
		heldCacheLoads = null;
		runUntil(() -> !loaded.isEmpty());
		return controller;
	}

	// Opens the screen and picks the action titled titleId in the remote track's context menu.
	private ActivityController<? extends Activity> chooseOnTheRemoteTrack(int titleId) throws Exception {
		ActivityController<? extends Activity> controller = openScreen();
		Activity screen = controller.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		int index = 0;
		// This scans to the first row whose uri is the remote URL.
		while (!url.equals(((AudioItem) adapter.getItem(index)).uri)) {
			index++;
		}

		TrackContextMenu.choose(screen, index, titleId);
		return controller;
	}

	@Test
	public void downloadAndPlayFromTheContextMenuPlaysTheDownloadedFile() throws Exception {
		chooseOnTheRemoteTrack(R.string.audio_context_menu_download_and_play);
		runUntil(() -> player.isPlaying());

		String path = cache.getFilePath(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
		assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
		assertEquals(url, player.getCurrentItem().uri);
		// The last data source played is the downloaded file's path, not the URL.
		assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
	}

	@Test
	public void aFailedDownloadShowsTheErrorOnTheScreen() throws Exception {
		missing = true;
		Activity screen = chooseOnTheRemoteTrack(R.string.audio_context_menu_download).get();
		TextView title = (TextView) screen.findViewById(R.id.track_title);
		String message = app.getString(R.string.unable_to_download_file, url);
		runUntil(() -> message.equals(title.getText().toString()));
		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
	}

	// The screen's cache sync, run once its cache is LOADED: after a restart, a downloaded track
	// stays marked cached on Wi-Fi, and is unmarked on mobile data (Robolectric's default network)
	// although its file is still on disk.
	@Test
	public void theSyncOnLoadKeepsADownloadedTrackCachedOnlyOnWifi() throws Exception {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		ShadowConnectivityManager network = shadowOf(manager);
		NetworkInfo mobile = manager.getActiveNetworkInfo();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		network.setActiveNetworkInfo(wifi);
		ActivityController<? extends Activity> screen = chooseOnTheRemoteTrack(R.string.audio_context_menu_download);
		runUntil(() -> cache.isCached(url));
		String path = cache.getFilePath(url);
		List<Intent> saved = received("com.mivorio.dev663317.app656589.AudioCacheSaver.broadcast.SAVED");

		// After the Wi-Fi restart the track must still be cached. After the following mobile
		// restart it must not be.
		for (NetworkInfo active : new NetworkInfo[] {wifi, mobile}) {
			network.setActiveNetworkInfo(active);
			screen.pause().stop().destroy();
			// The next cache is created only after a new SAVED broadcast, so it loads what this
			// one saved.
			cache.onDestroy();
			// The count is taken before the save, so the wait needs a new SAVED broadcast, not one
			// from an earlier round.
			int saves = saved.size();
			runUntil(() -> saved.size() > saves);
			startCache();
			screen = openScreen();
			assertEquals(active == wifi, cache.isCached(url));
		}
		// The file outlives the mobile restart: only its cached mark was dropped.
		assertTrue(new File(path).exists());
	}
}
