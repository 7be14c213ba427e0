/*
 * Keeps an in-memory map of audio cache items keyed by source URI and serves the CacheLoader
 * queries and updates from it. Downloads go to FileDownloader, and saving or loading the map to or
 * from a named file goes to AudioCacheSaver and AudioCacheLoader. Their results come back as
 * broadcasts to three inner receivers registered in onCreate, which update the map and rebroadcast
 * under AudioCache actions. Switching to another cache file first saves the current one and holds
 * the new name in pendingCacheFile until that save reports back. savingFile and loadingFile name
 * the job in flight, so replies for any other file name are ignored.
 */
package com.mivorio.dev663317.app656589;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader {
	/**
	 * Backing map for every delegating method. The LOADED reply replaces it with the loaded map,
	 * and onDestroy sets it to null, which is why the public accessors check for null and fall
	 * back to a neutral value.
	 */
	private CacheLoader cacheMap;

	/**
	 * External listener; each status change is broadcast first and then passed here.
	 */
	private CacheListener listener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Set when a save job is started and cleared when a reply for it arrives or the receiver is
	 * registered or unregistered.
	 */
	private boolean saving;
	private boolean loading;

	/**
	 * Name of the file the current map came from. It stays empty until a LOADED reply is accepted;
	 * requestLoad compares against it.
	 */
	private String currentCacheFile = "";

	/**
	 * Names the save or load job in flight. A reply whose FILENAME differs is ignored, and a
	 * second request for the same name while in flight is skipped.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * File to load once the save of currentCacheFile finishes, or "" for none.
	 */
	private String pendingCacheFile = "";

	private final Handler handler = new Handler();

	/**
	 * Creates a map so delegating calls work before onCreate; onCreate keeps it unless it is null
	 * or the EMPTY sentinel.
	 */
	public AudioCacheService() {
		this.cacheMap = new AudioCacheMap();
	}

	/**
	 * Starts AudioCacheSaver with the whole map as an extra. Nothing happens for a null or empty
	 * name, no map, or a name already being saved; for example, calling this twice with "a.dat"
	 * before its reply arrives starts only one job.
	 */
	private void saveCache(final String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || (cacheMap == null)
				|| fileName.equals(savingFile)) {
			return;
		}
		
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		saverIntent.putExtra("com.mivorio.dev663317.app656589.extra.AUDIO_CACHE",
				(AudioCacheMap)cacheMap);
		saverIntent.putExtra("com.mivorio.dev663317.app656589.extra.FILENAME", fileName);
		// The name is recorded before startService so the saver's reply can be matched against
		// savingFile.
		saving = true;
		savingFile = fileName;
		startService(saverIntent);
	}

	/**
	 * The delegating getters below return CacheItem.empty(), "", false or NONE once cacheMap is
	 * null, which happens after onDestroy.
	 */
	@Override
	public final CacheItem getItem(final String fromUri) {
		if (null != cacheMap) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		if (null != cacheMap) {
			return cacheMap.getCacheDirectory();
		}
		return "";
	}

	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String fromUri, final int progress) {
		if (null != cacheMap) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressWithStatus(final String fromUri,
			final int progress, final CacheItem.CacheState status) {
		if (null != cacheMap) {
			cacheMap.setProgressWithStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setStatus(final String fromUri,
			final CacheItem.CacheState status) {
		if (null != cacheMap) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setFilePath(final String fromUri, final String filePath) {
		if (null != cacheMap) {
			cacheMap.setFilePath(fromUri, filePath);
		}
	}

	@Override
	public final void setCompleted(final String fromUri,
			final boolean isCompleted) {
		if (null != cacheMap) {
			cacheMap.setCompleted(fromUri, isCompleted);
		}
	}

	/**
	 * setCached, setState, setPosition and getCacheFilePath are plain aliases for the CacheLoader
	 * methods.
	 */
	public final void setCached(final String fromUri, final boolean isCached) {
		setCompleted(fromUri, isCached);
	}

	public final void setState(final String fromUri, final CacheItem.CacheState status) {
		setStatus(fromUri, status);
	}

	public final void setPosition(final String fromUri, final int position) {
		setProgress(fromUri, position);
	}

	public final String getCacheFilePath(final String fromUri) {
		return getFilePath(fromUri);
	}

	/**
	 * Returns true when the item is already on disk or a download job was started. It returns
	 * false for a null or empty URI, no map, or no network. An item counts as already present only
	 * if forceDownload is false, the map says it is cached and its file still exists; a cached
	 * entry whose file is gone is downloaded again.
	 */
	public final boolean download(final String fromUri, final boolean forceDownload,
			final boolean autoplayAfter) {
		if ((null == cacheMap) || (null == fromUri) || (fromUri.length() <= 0)) {
			return false;
		}

		if (!forceDownload && cacheMap.isCached(fromUri)) {
			String path = cacheMap.getFilePath(fromUri);
			if (new File(path).exists()) {
				// The item is marked READY and ALREADY_IN_CACHE carries the path and autoplay
				// flag, so the caller can play it without any network access.
				cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev663317.app656589.extra.TO_PATH", path);
				broadcast.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", autoplayAfter);
				sendBroadcast(broadcast);
				return true;
			}
		}

		// Checked only after the cache lookup, so cached items stay usable offline.
		if (!NetworkChecker.isAvailable()) {
			return false;
		}

		cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
		// Creates the cache directory so the downloader can write there; if it already exists this
		// does nothing.
		new File(cacheMap.getCacheDirectory()).mkdirs();
		// The map builds the target path and stores it on the item, so the DOWNLOADED handling and
		// deleteFile later find the same path.
		String toPath = cacheMap.createFilePath(fromUri);
		cacheMap.setFilePath(fromUri, toPath);

		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.mivorio.dev663317.app656589.extra.TO_PATH",
				cacheMap.getFilePath(fromUri));
		downloadIntent.putExtra("com.mivorio.dev663317.app656589.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", autoplayAfter);
		// The downloader is told not to overwrite, and only audio responses are requested through
		// the Accept header.
		downloadIntent.putExtra("com.mivorio.dev663317.app656589.extra.OVERWRITE", false);

		// The downloader receives text/html as its only unacceptable MIME type.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra(
				"com.mivorio.dev663317.app656589.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableMimeTypes);
		startService(downloadIntent);

		return true;
	}

	/**
	 * Generic ERROR broadcast with an empty FILE extra, used when no message or file name is
	 * available.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FILE", "");
		sendBroadcast(broadcast);
	}

	/**
	 * The status is sent as the enum constant's name, so a receiver can turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(final String uri,
			final CacheItem.CacheState status) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev663317.app656589.extra.STATUS", status.name());
		broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FILE", uri);
		sendBroadcast(broadcast);
	}

	@Override
	public final boolean contains(final String fromUri) {
		if (null != cacheMap) {
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	@Override
	public final boolean isCached(final String fromUri) {
		if (null != cacheMap) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	@Override
	public final CacheItem.CacheState getStatus(final String fromUri) {
		if (null != cacheMap) {
			return cacheMap.getStatus(fromUri);
		}
		return CacheItem.CacheState.NONE;

	}

	@Override
	public final String getFilePath(final String fromUri) {
		if (null != cacheMap) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	@Override
	public final String getFileName(final String fromUri) {
		if (null != cacheMap) {
			return cacheMap.getFileName(fromUri);
		}
		return "";
	}

	@Override
	public final String createFilePath(final String fromUri) {
		if (null != cacheMap) {
			return cacheMap.createFilePath(fromUri);
		}
		return "";
	}

	/**
	 * Starts AudioCacheLoader for the named file with the same guards as saveCache.
	 * currentCacheFile changes only when the LOADED reply is accepted, not here.
	 */
	final void loadCache(final String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || (cacheMap == null)
				|| fileName.equals(loadingFile)) {
			return;
		}
		
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.mivorio.dev663317.app656589.extra.FILENAME", fileName);
		loading = true;
		loadingFile = fileName;
		startService(loaderIntent);
		// A pending request for this same file is dropped so the saver receiver does not start a
		// second load of it.
		if (fileName.equals(pendingCacheFile)) {
			pendingCacheFile = "";
		}
	}

	/**
	 * fileName must not be null, and an empty name is ignored. With no current file, the load
	 * starts at once. With current "a.dat", requestLoad("b.dat") sets pending to "b.dat" and saves
	 * "a.dat"; the saver receiver then loads "b.dat" after SAVED, CANCELLED or ERROR. Requesting
	 * the current file only clears any pending load.
	 */
	public final void requestLoad(final String fileName) {
		if (fileName.length() > 0) {
			if ((currentCacheFile == null) || (currentCacheFile.length() == 0)) {
				loadCache(fileName);
			} else if (!fileName.equals(currentCacheFile)) {
				pendingCacheFile = fileName;
				saveCache(currentCacheFile);
			} else {
				pendingCacheFile = "";
			}
		}
	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL intent to FileDownloader; QUEUED and every other state
	 * are left alone. The status becomes CANCELLED only when the downloader's CANCELLED broadcast
	 * arrives.
	 */
	public final void cancelDownload(final String fromUri) {
		if ((null == cacheMap) || (null == fromUri) || (fromUri.length() <= 0)) {
			return;
		}

		CacheItem.CacheState state = cacheMap.getStatus(fromUri);
		if ((state == CacheItem.CacheState.QUEUED)) {
			// queued entries are left as they are
		} else if (state == CacheItem.CacheState.DOWNLOADING) {
			final Intent cancelIntent = new Intent(
					"com.mivorio.dev663317.app656589.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", fromUri);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns true whenever the map marks the item cached, even though deletion finishes later on
	 * FileDeleteTask. It returns false for bad input, no map or an uncached item. An empty stored
	 * path returns true with no change. A missing file resets the item at once; an existing file
	 * is reset only in the callback after a successful delete.
	 */
	public final boolean deleteFile(final String fromUri) {
		if ((null == cacheMap) || (null == fromUri) || (fromUri.length() <= 0)) {
			return false;
		}

		if (cacheMap.isCached(fromUri)) {
			final String path = cacheMap.getFilePath(fromUri);
			if ((null == path) || (path.length() <= 0)) {
				return true;
			}

			if (new File(path).exists()) {
				FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {

					@Override
					public final void onDeleteFinished(boolean isDeleted) {
						if (isDeleted) {
							// Resetting means not completed and status READY, the same as the
							// branch where the file was already missing.
							cacheMap.setCompleted(fromUri, false);
							cacheMap.setStatus(fromUri,
									CacheItem.CacheState.READY);
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.DELETED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI",
									fromUri);
							broadcast.putExtra("com.mivorio.dev663317.app656589.extra.TO_PATH", path);
							sendBroadcast(broadcast);
						} else {
							// On failure an ERROR broadcast carries a localized message with the
							// path and the URI as FILE; the item stays marked cached.
							String msg = getString(R.string.unable_to_delete_file, path);
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE", msg);
							broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FILE", fromUri);
							sendBroadcast(broadcast);
						}
					}
				};
				FileDeleteTask deleteTask = new FileDeleteTask(callback);
				deleteTask.execute(path);
			} else {
				cacheMap.setCompleted(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Used for save and load jobs, so it carries FILENAME rather than a URI.
	 */
	final void broadcastCancelled(final String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}

	/**
	 * Turns FileDownloader broadcasts into map updates and AudioCache rebroadcasts. A missing or
	 * empty URI, or one the map does not contain, is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev663317.app656589.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}
				if (cacheMap.contains(fromUri)) {
					final String toPath = intent
							.getStringExtra("com.mivorio.dev663317.app656589.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev663317.app656589.extra.TO_PATH", toPath);
					sendBroadcast(broadcast);
				}
			}
			if ("com.mivorio.dev663317.app656589.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}
				if (cacheMap.contains(fromUri)) {
					final String toPath = intent
							.getStringExtra("com.mivorio.dev663317.app656589.extra.TO_PATH");
					// Marked completed before the status change, so isCached is already true by
					// the time the status reads DOWNLOADED.
					cacheMap.setCompleted(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(
							"com.mivorio.dev663317.app656589.extra.AUTOPLAY", false);

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev663317.app656589.extra.TO_PATH", toPath);
					broadcast.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);

				}
				return;
			}

			if ("com.mivorio.dev663317.app656589.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}
				if (cacheMap.contains(fromUri)) {
					// A cancelled download only updates the status; no AudioCache broadcast is
					// sent from here.
					cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
				return;
			}

			if ("com.mivorio.dev663317.app656589.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}
				if (cacheMap.contains(fromUri)) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String message = intent
							.getStringExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE");
					// Forwards the downloader's message when it has one; otherwise the generic
					// error with an empty FILE is sent.
					if ((message != null) && (message.length() > 0)) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE", message);
						sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
				}
				return;
			}
		}
	}

	/**
	 * Accepts loader replies only for loadingFile, so a late reply for an earlier request is
	 * dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev663317.app656589.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadingFile)) {
					currentCacheFile = fileName;
					// The loaded map replaces the old one. It has no listener yet, so one is
					// attached below; without it, status changes in the new map would not be
					// broadcast.
					cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev663317.app656589.extra.AUDIO_CACHE");

					if (fileName.equals(pendingCacheFile)) {
						pendingCacheFile = "";
					}

					cacheMap.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
							broadcastStatus(fileName, status);
							if (null != listener) {
								listener.onStatusChanged(fileName, status);
							}
						}
					});

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FILENAME", fileName);
					sendBroadcast(broadcast);

					// The in-flight markers are cleared only after LOADED is broadcast, so a
					// repeat request for the same file is skipped until then.
					loading = false;
					loadingFile = "";
				}
				return;
			}

			if ("com.mivorio.dev663317.app656589.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFile = "";
				}
				return;
			}

			if ("com.mivorio.dev663317.app656589.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
				return;
			}
		}

	}

	/**
	 * Every outcome of the current save (SAVED, CANCELLED or ERROR) clears the in-flight markers
	 * and then loads pendingCacheFile if one is set. This is the second half of requestLoad's
	 * save-then-load switch; a failed save does not block the switch.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev663317.app656589.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFile)) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev663317.app656589.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FILENAME", fileName);
					sendBroadcast(broadcast);

					// savingFile is cleared before loadCache runs, so the job state is already
					// reset when the next load starts.
					saving = false;
					savingFile = "";

					if ((null != pendingCacheFile)
							&& (pendingCacheFile.length() > 0)) {
						loadCache(pendingCacheFile);
						pendingCacheFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev663317.app656589.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFile = "";

					if ((null != pendingCacheFile)
							&& (pendingCacheFile.length() > 0)) {
						loadCache(pendingCacheFile);
						pendingCacheFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev663317.app656589.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";

					if ((null != pendingCacheFile)
							&& (pendingCacheFile.length() > 0)) {
						loadCache(pendingCacheFile);
						pendingCacheFile = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Binding clients get a ServiceBinder holding this service, giving them the public methods
	 * directly.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// NetworkChecker gets its context here, before download can call isAvailable.
		NetworkChecker.setContext(this);
		// A null map or the EMPTY sentinel is replaced so delegation and listener setup below have
		// a real map.
		if ((null == cacheMap) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap();
		}

		// Each status change in the map is rebroadcast as STATUS_CHANGE and then passed to the
		// external listener.
		cacheMap.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
				broadcastStatus(fileName, status);
				if (null != listener) {
					listener.onStatusChanged(fileName, status);
				}
			}
		});

		// Each receiver is created and registered only once, guarded by its field.
		if (null == downloaderReceiver) {
			IntentFilter downloaderFilter = new IntentFilter(
					"com.mivorio.dev663317.app656589.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev663317.app656589.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev663317.app656589.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev663317.app656589.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver) {
				registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (null == saverReceiver) {
			IntentFilter saverFilter = new IntentFilter(
					"com.mivorio.dev663317.app656589.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev663317.app656589.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev663317.app656589.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver) {
				registerReceiver(saverReceiver, saverFilter);
				// Starting with no save in flight means saveCache never skips a name left over
				// from earlier.
				saving = false;
				savingFile = "";
			}
		}

		if (null == loaderReceiver) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.mivorio.dev663317.app656589.AudioCacheLoader.broadcast.LOADED");
			loaderFilter
					.addAction("com.mivorio.dev663317.app656589.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev663317.app656589.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver) {
				registerReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no reply can touch the map once it is cleared. Clearing
	 * savingFile lets saveCache start even if the same file was in flight. The save must run
	 * before cacheMap is set to null, because saveCache does nothing without a map. Its reply
	 * arrives after the receiver is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFile = "";
		}

		saveCache(currentCacheFile);
		if (cacheMap != null) {
			cacheMap.setListener(null);
		}
		cacheMap = null;
	}

	/**
	 * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to a default file
	 * name when FILENAME is missing or empty. START and SET_ITEM only make sure the service is
	 * running. START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev663317.app656589.AudioCache.action.START")) {
			// nothing to do for this action
		} else if (action
				.equals("com.mivorio.dev663317.app656589.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
			if ((fileName == null) || (fileName.length() == 0)) {
				fileName = "com.mivorio.dev663317.app656589_cache.dat";
			}
			saveCache(fileName);
		} else if (action
				.equals("com.mivorio.dev663317.app656589.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
			if ((fileName == null) || (fileName.length() == 0)) {
				fileName = "com.mivorio.dev663317.app656589_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.mivorio.dev663317.app656589.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		} else if (action.equals("com.mivorio.dev663317.app656589.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI");
			boolean forceDownload = intent.getBooleanExtra(
					"com.mivorio.dev663317.app656589.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(
					"com.mivorio.dev663317.app656589.extra.AUTOPLAY", false);
			// The OVERWRITE extra becomes forceDownload, which skips the already-cached check.
			download(fromUri, forceDownload, autoplay);
		} else if (action.equals("com.mivorio.dev663317.app656589.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI");
			deleteFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}
}
