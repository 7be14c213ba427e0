package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

// The cache jobs from a screen: Audio182404 opened as the app opens it, with AudioService and
// AudioCacheService bound to it and the services they start run in turn; its remote track (the
// arrays' URL on 127.0.0.1) is served by a local HTTP server on the URL's own port.
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<DataSource> played = new ArrayList<>();
	private AudioService player;
	private AudioCacheService cache;
	private HttpServer server;
	private byte[] tone;
	private String url;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		List<String> types = Arrays.asList(app.getResources().getStringArray(R.array.Audio182404_track_types));
		url = app.getResources().getStringArray(R.array.Audio182404_track_files)[types.indexOf("URL")];
		tone = Files.readAllBytes(new File("src/main/assets/Audio182404/playlist_656589_663317_182404/tone_1.wav").toPath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(url).getPort()), 0);
		server.createContext(Uri.parse(url).getPath(), exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(200, tone.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(tone);
			}
		});
		server.start();

		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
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
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				String name = started.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					player.onStartCommand(started, 0, 1);
				} else if (name.equals(AudioCacheService.class.getName())) {
					cache.onStartCommand(started, 0, 1);
				} else {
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

	@Test
	public void downloadAndPlayFromTheContextMenuPlaysTheDownloadedFile() throws Exception {
		Audio182404 screen = Robolectric.buildActivity(Audio182404.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		final List<Intent> loaded = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded.add(intent);
			}
		}, new IntentFilter("com.mivorio.dev663317.app656589.AudioCache.broadcast.LOADED"));
		runUntil(() -> list.getAdapter() != null && !loaded.isEmpty());
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		int index = 0;
		while (!url.equals(((AudioItem) adapter.getItem(index)).uri)) {
			index++;
		}

		final List<MenuItem> items = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
			(proxy, method, args) -> {
				if (method.getName().equals("add") && args.length == 4) {
					RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
					item.setGroupId((Integer) args[0]);
					item.setTitle(app.getString((Integer) args[3]));
					items.add(item);
					return item;
				}
				return method.getReturnType() == ContextMenu.class ? proxy : null;
			});
		screen.onCreateItemContextMenu(menu, index);
		MenuItem downloadAndPlay = null;
		for (MenuItem item : items) {
			if (item.getTitle().equals(app.getString(R.string.audio_context_menu_download_and_play))) {
				downloadAndPlay = item;
			}
		}
		screen.onContextItemSelected(downloadAndPlay);
		runUntil(() -> player.isPlaying());

		String path = cache.getFilePath(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
		assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
		assertEquals(url, player.getCurrentItem().uri);
		assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
	}
}
