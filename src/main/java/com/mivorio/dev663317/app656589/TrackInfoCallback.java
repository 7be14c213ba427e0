package com.mivorio.dev663317.app656589;

/**
 * Gets the station info a track info task found: a ShoutcastInfo for a live stream's station page,
 * otherwise null or ShoutcastInfo.empty(). TrackInfoTask.OnTrackInfoListener and
 * TrackInfoTask.Listener are this listener under the names other screens use.
 */
interface TrackInfoCallback {
	/**
	 * Called on the UI thread from TrackInfoTask.onPostExecute, only when no named callback took
	 * the result.
	 */
	void notifyDone(ShoutcastInfo info);
}
