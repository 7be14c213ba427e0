package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The album screens Audio324670 and Audio324678 as the app runs them: opened from the launcher,
 * their playlist through their own manager (the services they start are run here), the bound
 * AudioService playing a track (ShadowMediaPlayer stands in for the audio device), and the track
 * info context action answered through their own $16..$19 callbacks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NewScreensTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
			{"Audio324670", Audio324670_PlaylistManager.class},
			{"Audio324678", Audio324678_PlaylistManager.class}});
	}

	private final String screen;
	private final Class<? extends IntentService> managerClass;
	private Application app;
	private AudioService service;
	private Activity activity;

	public NewScreensTest(String screen, Class<? extends IntentService> managerClass) {
		this.screen = screen;
		this.managerClass = managerClass;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every bundled track is one data source to the shadows: one second long, tagged.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev663317.app656589.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	/** Runs the services the screen started: its playlist manager's requests and the player's actions. */
	private void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(managerClass.getName())) {
				IntentService manager = Robolectric.buildIntentService(managerClass, intent).create().get();
				Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(manager, intent);
			} else if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Activity openFromLauncher() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName()));
		int row = 0;
		while (!title.equals(list.getAdapter().getItem(row))) {
			row++;
		}
		shadowOf(list).performItemClick(row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(app.getPackageName() + "." + screen, intent.getComponent().getClassName());

		activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		runStartedServices();
		return activity;
	}

	private String[] array(String name) {
		return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName()));
	}

	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysOne() throws Exception {
		openFromLauncher();
		assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())), activity.getTitle().toString());

		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		String[] titles = array("titles");
		assertEquals(titles.length, adapter.getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
		}

		((PlaylistAdapter.OnItemClickListener) activity).onItemClick(1);
		runStartedServices();

		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(array("files")[1], service.getCurrentItem().uri);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTagsThroughItsOwnCallbacks() throws Exception {
		openFromLauncher();
		final List<MenuItem> items = new ArrayList<MenuItem>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
			(proxy, method, args) -> {
				if (method.getName().equals("add") && args.length == 4 && args[3].equals(R.string.audio_context_menu_track_info)) {
					RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
					item.setGroupId((Integer) args[0]);
					items.add(item);
					return item;
				}
				return method.getReturnType() == ContextMenu.class ? proxy : null;
			});
		((PlaylistAdapter.OnItemContextMenuListener) activity).onCreateItemContextMenu(menu, 0);
		activity.onContextItemSelected(items.get(0));
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(array("titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals(array("descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}
}
