package com.mivorio.dev663317.app656589;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the station of a live stream (execute with the stream URL): reads the status page
 * 7.html of the stream's server, whose body is "currentlisteners,streamstatus,peaklisteners,
 * maxlisteners,uniquelisteners,bitrate,songtitle".
 */
class HtmlInfoTask extends TrackInfoTask {
	/**
	 * Gets the station info, or the stream URL with the failure code. The screens implement it in
	 * several forms; each default hands on to the next form.
	 */
	interface PlaylistLoadListener {
		default void onLoaded(LoadResult result) {
			// The cast selects the ShoutcastInfo overload. Without it, this method would call
			// itself forever.
			onLoaded((ShoutcastInfo) result);
		}

		default void onLoaded(ShoutcastInfo info) {
		}

		default void onLoadFailed(String url, int code) {
			onError(url, code);
		}

		default void onError(String url, int code) {
		}
	}

	/** The load listener with failures handed on to onStatus. */
	interface LoadListener extends PlaylistLoadListener {
		void onStatus(String url, int code);

		@Override
		default void onError(String url, int code) {
			onStatus(url, code);
		}
	}

	HtmlInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(Object... params) {
		url = (String) params[0];
		try {
			URL stream = new URL(url);
			// Keeps the stream's protocol, host and port and replaces only the path. getPort() is
			// -1 when the URL names no port, and URL then uses the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the page instead of the stream only to a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return PAGE_ERROR;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line);
				}
				reader.close();
				// Lines are joined without separators, tags are stripped, and the body is split at
				// most 7 ways, so commas in the song title stay in the last value. For example,
				// "<body>12,1,40,100,9,128,Artist - Song, Live</body>" gives the songTitle "Artist
				// - Song, Live".
				String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
				if (values.length < 7) {
					return NOT_A_STATUS_PAGE;
				}
				LoadResult result = new LoadResult();
				result.currentListeners = Integer.parseInt(values[0].trim());
				result.streamStatus = Integer.parseInt(values[1].trim());
				result.peakListeners = Integer.parseInt(values[2].trim());
				result.maxListeners = Integer.parseInt(values[3].trim());
				result.uniqueListeners = Integer.parseInt(values[4].trim());
				result.bitrate = Integer.parseInt(values[5].trim());
				result.songTitle = values[6].trim();
				return result;
			} finally {
				connection.disconnect();
			}
		} catch (NumberFormatException e) {
			return NOT_A_STATUS_PAGE;
		} catch (IOException e) {
			return UNREADABLE;
		}
	}
}
