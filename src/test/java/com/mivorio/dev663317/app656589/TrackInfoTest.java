/*
 * Robolectric tests for the track info tasks and the screens' track-info dialog. A local
 * HttpServer on the port of Audio182404's live-stream URL serves whatever pages maps to a path,
 * returns 404 otherwise, and logs each path with its User-Agent in requests. Callbacks append to
 * calls, so each test compares one ordered list. run executes a task, blocks until its background
 * work ends, then idles the main looper so the result callback runs. runUntil drives started
 * services and the looper until a screen reaches a given state.
 */
package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info lookups as the screens' track-info flow runs them: the task that fits the track,
 * with the screen's named callbacks attached, executed, its result handed over on the UI thread;
 * then the track info context action of the first-commit screens on their live track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Holds the bundled file and is deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> calls = new ArrayList<>();
	/**
	 * No test expects this entry, so results must reach the callbacks given to setCallbacks.
	 */
	private final TrackInfoCallback constructorListener = info -> calls.add("constructor listener");
	private HttpServer server;
	private final List<String> requests = new ArrayList<>();
	private final Map<String, String> pages = new HashMap<>();
	/**
	 * Services by class name; runUntil starts these same instances, which the screen is also bound
	 * to.
	 */
	private final Map<String, Service> bound = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(array("Audio182404", "files")[live("Audio182404")]).getPort()), 0);
		server.createContext("/", exchange -> {
			// An entry looks like "/7.html Mozilla/5.0".
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = (page == null ? "not found" : page).getBytes("UTF-8");
			// An unregistered path gets 404 with the body "not found".
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stops at once so the next test's server can bind the same port.
		server.stop(0);
	}

	private String streamUrl() {
		// The page request is logged as /7.html, so the HTML tasks ask that path on this host and
		// port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** The screen's live stream track, whose URL the arrays point at 127.0.0.1. */
	private static int live(String screen) {
		// The index of the first LIVE_STREAM type; -1 if there is none, which fails the array
		// lookups that use it.
		return Arrays.asList(array(screen, "types")).indexOf("LIVE_STREAM");
	}

	private static String[] array(String screen, String name) {
		Application app = RuntimeEnvironment.getApplication();
		// Builds the resource name screen + "_track_" + name, e.g. Audio182404_track_types.
		return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName()));
	}

	private AssetFileDescriptor bundledFile() throws Exception {
		File file = folder.newFile("track.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// 64 zero bytes: the shadow retriever answers from metadata registered for the data
			// source, not from the content.
			out.write(new byte[64]);
		}
		// Offset 0 and the whole length, the same triple the test registers metadata for.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}

	private void run(TrackInfoTask task, Object param) throws Exception {
		task.execute(param);
		// get blocks until the background work ends and rethrows its failure, and idle then runs
		// the result on the main looper.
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
		// The data source is built from the same descriptor, offset and length, so the shadow
		// retriever finds these tags for it.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AssetInfoTask task = new AssetInfoTask(constructorListener);
		// Arguments in order: a load listener, the info listener, the no-info action and the
		// failure action.
		task.setCallbacks(null, tags, noInfo, failed);

		run(task, fd);

		// Only the tag callback ran, with artist, album and year in that order.
		assertEquals(List.of("tags The Artist/The Album/1999"), calls);
	}

	@Test
	public void trackWithoutTagsGivesNoInfoAndUnreadableTrackFails() throws Exception {
		StreamInfoTask task = new StreamInfoTask(constructorListener);
		task.setCallbacks(null, tags, noInfo, failed);
		// No metadata is registered for this URL, so the task reports no info.
		run(task, "http://127.0.0.1:1/untagged.mp3");

		String broken = "http://127.0.0.1:1/broken.mp3";
		// The exception is keyed by this exact URL with no headers, so only brokenTask's read
		// fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
		StreamInfoTask brokenTask = new StreamInfoTask(constructorListener);
		brokenTask.setCallbacks(null, tags, noInfo, failed);
		run(brokenTask, broken);

		// The first task gave no info and the second failed, neither one the other outcome.
		assertEquals(List.of("no info", "failed"), calls);
	}

	@Test
	public void liveStreamGivesItsStationPage() throws Exception {
		// Six numbers then the title, which keeps its own comma: 12 current, status 1, 30 peak,
		// 100 max, 9 unique, bitrate 128.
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

		// Success calls neither the failure action nor the constructor listener.
		assertTrue(calls.isEmpty());
		ShoutcastInfo info = loaded.get(0);
		assertEquals("Band - Song, live", info.getSongTitle());
		assertEquals(List.of(12, 1, 30, 100, 9, 128), List.of(info.currentListeners, info.streamStatus, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		// Exactly one request was made, for /7.html with a Mozilla/5.0 User-Agent.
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
		// No page is registered, so the server answers 404, which the listener gets as code -3.
		run(missing, streamUrl());

		// A page without the numbers is fetched but gives code -1.
		pages.put("/7.html", "<html><body>Welcome</body></html>");
		ShoutcastInfoTask notStatus = new ShoutcastInfoTask(constructorListener);
		notStatus.setCallbacks(listener, null, null, failed);
		run(notStatus, streamUrl());

		// Both statuses carry the stream URL that was passed in, not the page URL.
		assertEquals(List.of(streamUrl() + " -3", streamUrl() + " -1"), statuses);
		assertEquals(List.of("failed", "failed"), calls);
	}

	/** The services the screen started run (its playlist manager loads its tracks), then the main looper. */
	private void runUntil(Callable<Boolean> condition) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// At most 500 rounds of about 10 ms each; every round starts the queued services, then
		// idles the main looper.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				Service service = bound.get(started.getComponent().getClassName());
				if (service != null) {
					// A bound service gets the start on the instance the screen holds, not on a
					// new copy.
					service.onStartCommand(started, 0, 1);
				} else {
					Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
				}
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never held.
		assertTrue(condition.call());
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A view that is not visible reads as "(hidden)", so one string checks both visibility and
		// text.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
	}

	@Test
	public void eachScreenShowsTheStationTextThenTheFailureThenTitleAndDescriptionAlone() throws Exception {
		// AsyncTasks run inline on the calling thread, so a task's work is done when the call that
		// started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		bound.put(AudioService.class.getName(), Robolectric.buildService(AudioService.class).create().get());
		bound.put(AudioCacheService.class.getName(), Robolectric.buildService(AudioCacheService.class).create().get());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), bound.get(AudioService.class.getName()).onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev663317.app656589.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), bound.get(AudioCacheService.class.getName()).onBind(null));
		// The dialog joins its lines with the platform line separator.
		String newline = System.getProperty("line.separator");
		for (String name : new String[] {"Audio182404", "Audio182412", "Audio324680"}) {
			int live = live(name);
			String title = array(name, "titles")[live];
			String description = array(name, "descriptions")[live];
			Activity screen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup().get();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// Waits until the adapter has a row at the live track's index.
			runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > live);
			// Clears the loading traffic so the count checked at the end covers only the three
			// menu choices.
			requests.clear();

			pages.put("/7.html", "<html><body>12,1,30,100,9,128,Band - Song</body></html>");
			TrackContextMenu.choose(screen, live, R.string.audio_context_menu_track_info);
			runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(title + newline + newline + "Band - Song", text(dialog, R.id.title_text));
			// Status 1 reads as online, and listeners show as 12 with 9 unique.
			assertEquals(List.of("Status: online", "Listeners: 12 (9 unique)", "Peak listeners: 30", "Max listeners: 100", "Bitrate: 128 kbps"), List.of(text(dialog, R.id.shoutcast_text).split(newline)));
			assertEquals(List.of("(hidden)", "(hidden)", "(hidden)", description), List.of(text(dialog, R.id.artist_text), text(dialog, R.id.album_text), text(dialog, R.id.year_text), text(dialog, R.id.description_text)));

			// With the page gone, the next choice gets a 404 and ends in a toast.
			pages.remove("/7.html");
			int toasts = ShadowToast.shownToastCount();
			TrackContextMenu.choose(screen, live, R.string.audio_context_menu_track_info);
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one toast is shown for the failure.
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

			// The page that failed is not asked again: the dialog shows the title and description alone.
			// (Robolectric prepares a managed dialog only when it creates it, Android on every showDialog.)
			screen.removeDialog(2);
			TrackContextMenu.choose(screen, live, R.string.audio_context_menu_track_info);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
			// The title shows without the song, and the station text is hidden.
			assertEquals(List.of(title, "(hidden)", description), List.of(text(dialog, R.id.title_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)));
			assertTrue(dialog.isShowing());
			// Two requests: the page that loaded and the one that failed; the third choice asked
			// nothing.
			assertEquals(2, requests.size());
		}
	}
}
