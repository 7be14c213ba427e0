package com.mivorio.dev663317.app656589;

import android.os.AsyncTask;

/**
 * Gets a track's info in the background for the track info dialog; the screen keeps the running
 * task to cancel it. doInBackground gives a TrackInfo (the track's tags), a LoadResult (the
 * station page of a live stream), null (no info) or a negative failure code. On the UI thread the
 * result goes to the screen's named callbacks given to setCallbacks; the listener given to the
 * constructor gets what none of them takes.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
	/** Failure codes: the page is no station status page, the track can't be reached or read, the server answered with an error. */
	static final int NOT_A_STATUS_PAGE = -1;
	static final int UNREADABLE = -2;
	static final int PAGE_ERROR = -3;

	/** TrackInfoCallback under the name Audio182412 uses. */
	interface OnTrackInfoListener extends TrackInfoCallback {
		void onTrackInfo(ShoutcastInfo info);

		@Override
		default void notifyDone(ShoutcastInfo info) {
			onTrackInfo(info);
		}
	}

	/** TrackInfoCallback under the name Audio324680 uses. */
	interface Listener extends TrackInfoCallback {
		void onTrackInfoReady(ShoutcastInfo info);

		@Override
		default void notifyDone(ShoutcastInfo info) {
			onTrackInfoReady(info);
		}
	}

	/**
	 * Must not be null. onPostExecute calls it whenever no named callback returns first.
	 */
	private final TrackInfoCallback callback;
	private HtmlInfoTask.PlaylistLoadListener loadListener;
	private TrackInfoListener infoListener;
	private Runnable noInfo;
	private Runnable failed;
	/** The URL HtmlInfoTask looked up; its load listener gets it with a failure code. */
	String url;

	TrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	/** Station info, tags, no info, failure; any may be null. */
	final void setCallbacks(HtmlInfoTask.PlaylistLoadListener loadListener, TrackInfoListener infoListener, Runnable noInfo, Runnable failed) {
		this.loadListener = loadListener;
		this.infoListener = infoListener;
		this.noInfo = noInfo;
		this.failed = failed;
	}

	@Override
	protected void onPostExecute(Object result) {
		// For a failure code, the load listener is told first with url. Without a failed runnable,
		// the result falls through, and the callback then gets null.
		if (result instanceof Integer) {
			if (loadListener != null) {
				loadListener.onLoadFailed(url, (Integer) result);
			}
			if (failed != null) {
				failed.run();
				return;
			}
		} else if (result instanceof LoadResult && loadListener != null) {
			loadListener.onLoaded((LoadResult) result);
			return;
		} else if (result instanceof TrackInfo && infoListener != null) {
			infoListener.onTrackInfo((TrackInfo) result);
			return;
		} else if (result == null && noInfo != null) {
			noInfo.run();
			return;
		}
		// Anything that is not a ShoutcastInfo reaches the callback as null.
		callback.notifyDone(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null);
	}
}
