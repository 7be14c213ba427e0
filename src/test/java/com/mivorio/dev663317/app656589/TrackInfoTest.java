package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info lookups as the screens' track-info flow runs them: the task that fits the track,
 * with the screen's named callbacks attached, executed, its result handed over on the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> calls = new ArrayList<>();
	private final TrackInfoCallback constructorListener = info -> calls.add("constructor listener");
	private HttpServer server;
	private final List<String> requests = new ArrayList<>();
	private final Map<String, String> pages = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = (page == null ? "not found" : page).getBytes("UTF-8");
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private AssetFileDescriptor bundledFile() throws Exception {
		File file = folder.newFile("track.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}

	private void run(TrackInfoTask task, Object param) throws Exception {
		task.execute(param);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final TrackInfoListener tags = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			calls.add("tags " + info.artist + "/" + info.album + "/" + info.year);
		}
	};
	private final Runnable noInfo = () -> calls.add("no info");
	private final Runnable failed = () -> calls.add("failed");

	@Test
	public void bundledTrackGivesItsTags() throws Exception {
		AssetFileDescriptor fd = bundledFile();
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AssetInfoTask task = new AssetInfoTask(constructorListener);
		task.setCallbacks(null, tags, noInfo, failed);

		run(task, fd);

		assertEquals(List.of("tags The Artist/The Album/1999"), calls);
	}

	@Test
	public void trackWithoutTagsGivesNoInfoAndUnreadableTrackFails() throws Exception {
		StreamInfoTask task = new StreamInfoTask(constructorListener);
		task.setCallbacks(null, tags, noInfo, failed);
		run(task, "http://127.0.0.1:1/untagged.mp3");

		String broken = "http://127.0.0.1:1/broken.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
		StreamInfoTask brokenTask = new StreamInfoTask(constructorListener);
		brokenTask.setCallbacks(null, tags, noInfo, failed);
		run(brokenTask, broken);

		assertEquals(List.of("no info", "failed"), calls);
	}

	@Test
	public void liveStreamGivesItsStationPage() throws Exception {
		pages.put("/7.html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band - Song, live</body></html>");
		HtmlInfoTask task = new HtmlInfoTask(constructorListener);
		final List<ShoutcastInfo> loaded = new ArrayList<>();
		task.setCallbacks(new PlaylistLoader.PlaylistLoadListener() {
			@Override
			public void onInfoLoaded(ShoutcastInfo info) {
				loaded.add(info);
			}
		}, null, null, failed);

		run(task, streamUrl());

		assertTrue(calls.isEmpty());
		ShoutcastInfo info = loaded.get(0);
		assertEquals("Band - Song, live", info.getSongTitle());
		assertEquals(List.of(12, 1, 30, 100, 9, 128), List.of(info.currentListeners, info.streamStatus, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals(List.of("/7.html Mozilla/5.0"), requests);
	}

	@Test
	public void failingStationPageReportsItsUrlAndCodeAndFails() throws Exception {
		final List<String> statuses = new ArrayList<>();
		HtmlInfoTask.LoadListener listener = new HtmlInfoTask.LoadListener() {
			@Override
			public void onLoaded(LoadResult result) {
				calls.add("loaded");
			}

			@Override
			public void onStatus(String url, int code) {
				statuses.add(url + " " + code);
			}
		};
		HtmlInfoTask missing = new HtmlInfoTask(constructorListener);
		missing.setCallbacks(listener, null, null, failed);
		run(missing, streamUrl());

		pages.put("/7.html", "<html><body>Welcome</body></html>");
		ShoutcastInfoTask notStatus = new ShoutcastInfoTask(constructorListener);
		notStatus.setCallbacks(listener, null, null, failed);
		run(notStatus, streamUrl());

		assertEquals(List.of(streamUrl() + " -3", streamUrl() + " -1"), statuses);
		assertEquals(List.of("failed", "failed"), calls);
	}
}
