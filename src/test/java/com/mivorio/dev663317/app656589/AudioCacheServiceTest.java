/*
 * Checks the cache end to end under Robolectric: each test starts AudioCacheService, waits for its
 * cache file to load, then sends intents and polls until the expected status or broadcast appears.
 * Robolectric only records the helper services the cache starts, so waitFor builds and starts each
 * one itself, then idles the main looper so broadcasts reach the receiver registered in setUp.
 * That receiver fills the shared broadcasts list, which last() reads newest first and startCache
 * clears. The server counts tone requests so a test can show that a cached file is not fetched
 * twice.
 */
package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The cache as the screens drive it: AudioCacheService started with its DOWNLOAD / DELETE /
// LOAD_CACHE intents, the services it starts (FileDownloader, AudioCacheLoader/Saver) run in turn,
// and a local HTTP server on 127.0.0.1 serving one of the app's bundled tones.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name the cache uses, joined with a suffix such as
	 * "extra.FROM_URI".
	 */
	private static final String P = "com.mivorio.dev663317.app656589.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Atomic because the server's handler threads increment it while the test thread reads it.
	 */
	private final AtomicInteger toneRequests = new AtomicInteger();
	private HttpServer server;
	/**
	 * The bundled tone's bytes, served at /tone.wav and compared with the downloaded copy.
	 */
	private byte[] tone;
	private String base;

	@Before
	public void setUp() throws Exception {
		// The path is relative, so the test must run with the module directory as its working
		// directory.
		tone = Files.readAllBytes(new File("src/main/assets/Audio182404/playlist_656589_663317_182404/tone_1.wav").toPath());
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			toneRequests.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(200, tone.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(tone);
			}
		});
		// A 200 answer whose body is an HTML page under a .wav name, so this download must fail on
		// its content type rather than its status.
		server.createContext("/page.wav", exchange -> {
			byte[] page = "<html>moved</html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// Five cache broadcasts plus the saver's SAVED are recorded, in the order they are
		// delivered.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	// The screens load their cache file once the service is up; the map is saved on destroy.
	private ServiceController<AudioCacheService> startCache() throws Exception {
		broadcasts.clear();
		// Only created here; each command is delivered later through send.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		send(controller, new Intent(P + "AudioCache.action.LOAD_CACHE"));
		// Until LOADED arrives the cache map may not be read yet, so every test waits for it
		// before sending its own commands.
		waitFor(() -> last("AudioCache.broadcast.LOADED") != null);
		return controller;
	}

	private void send(ServiceController<AudioCacheService> controller, Intent intent) {
		// Flags 0 and start id 1 for every command; the tests never stop the service by start id.
		controller.withIntent(intent).startCommand(0, 1);
	}

	private Intent download(String path, boolean autoplay) {
		Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD");
		intent.putExtra(P + "extra.FROM_URI", base + path);
		intent.putExtra(P + "extra.AUTOPLAY", autoplay);
		return intent;
	}

	// Runs the services the cache started, then delivers broadcasts, until the condition holds.
	private void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds with a 20 ms sleep each, roughly ten seconds, before the test fails.
		for (int i = 0; i < 500; i++) {
			Intent started;
			// Each started service is built from its intent's class name and started; any service
			// it starts in turn is picked up by the same loop.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = Class.forName(started.getComponent().getClassName())
						.asSubclass(Service.class);
				Robolectric.buildService(cls, started).create().startCommand(0, 1);
			}
			// Delivers queued broadcasts and main-thread posts before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	private Intent last(String action) {
		// Searched from the end, so a repeated action returns its latest intent.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if ((P + action).equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	@Test
	public void downloadWritesTheFileAndEndsDownloaded() throws Exception {
		ServiceController<AudioCacheService> controller = startCache();
		AudioCacheService cache = controller.get();
		String uri = base + "/tone.wav";
		send(controller, download("/tone.wav", false));
		// Status is polled because the file arrives only after the downloader service has run.
		waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);

		String path = cache.getFilePath(uri);
		assertTrue(path.startsWith(cache.getCacheDirectory()));
		assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.getItem(uri).cached);
		Intent done = last("AudioCache.broadcast.DOWNLOADED");
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
		// The default of true makes this check fail unless AUTOPLAY was actually sent as false.
		assertFalse(done.getBooleanExtra(P + "extra.AUTOPLAY", true));
	}

	@Test
	public void downloadAndPlayHandsTheFileOnForPlaying() throws Exception {
		ServiceController<AudioCacheService> controller = startCache();
		AudioCacheService cache = controller.get();
		String uri = base + "/tone.wav";
		send(controller, download("/tone.wav", true));
		waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
		Intent done = last("AudioCache.broadcast.DOWNLOADED");
		// The default of false makes this check fail unless AUTOPLAY was actually sent as true.
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		assertEquals(cache.getFilePath(uri), done.getStringExtra(P + "extra.TO_PATH"));

		// Asked again, the cached file is played as it is, without a second fetch.
		send(controller, download("/tone.wav", true));
		waitFor(() -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
		Intent again = last("AudioCache.broadcast.ALREADY_IN_CACHE");
		assertTrue(again.getBooleanExtra(P + "extra.AUTOPLAY", false));
		assertEquals(cache.getFilePath(uri), again.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(1, toneRequests.get());
	}

	@Test
	public void deleteRemovesTheFileAndTheCachedMark() throws Exception {
		ServiceController<AudioCacheService> controller = startCache();
		AudioCacheService cache = controller.get();
		String uri = base + "/tone.wav";
		send(controller, download("/tone.wav", false));
		waitFor(() -> cache.isCached(uri));
		File file = new File(cache.getFilePath(uri));

		// Deleting the cached file needs no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent delete = new Intent(P + "AudioCache.action.DELETE");
		delete.putExtra(P + "extra.FROM_URI", uri);
		send(controller, delete);
		waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// After the delete the item stays known to the cache but goes back to READY.
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void httpErrorsAndHtmlPagesEndInError() throws Exception {
		ServiceController<AudioCacheService> controller = startCache();
		AudioCacheService cache = controller.get();
		// No handler exists for /missing.wav, so the server answers 404; /page.wav returns 200
		// with HTML.
		for (String path : new String[] {"/missing.wav", "/page.wav"}) {
			String uri = base + path;
			// Cleared each round so the first path's ERROR cannot satisfy the second path's wait.
			broadcasts.clear();
			send(controller, download(path, true));
			waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.ERROR);
			assertFalse(cache.isCached(uri));
			// getFilePath still gives a path for the failed item, and no file may exist there.
			assertFalse(new File(cache.getFilePath(uri)).exists());
			waitFor(() -> last("AudioCache.broadcast.ERROR") != null);
			// The message is the string resource formatted with the requested URL.
			assertEquals(app.getString(R.string.unable_to_download_file, uri),
					last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		}
	}

	@Test
	public void aRecreatedServiceStillHoldsTheDownloadedItem() throws Exception {
		ServiceController<AudioCacheService> controller = startCache();
		String uri = base + "/tone.wav";
		send(controller, download("/tone.wav", false));
		waitFor(() -> controller.get().isCached(uri));
		String path = controller.get().getFilePath(uri);
		// Destroying the service saves the map; SAVED must arrive before a new service loads it,
		// or the load could read the old file.
		controller.destroy();
		waitFor(() -> last("AudioCacheSaver.broadcast.SAVED") != null);

		// A fresh instance that knows the item only through the saved cache file.
		AudioCacheService cache = startCache().get();
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
		assertEquals(path, cache.getFilePath(uri));
	}
}
