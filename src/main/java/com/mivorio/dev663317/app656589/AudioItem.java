package com.mivorio.dev663317.app656589;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a file bundled in the assets (under the playlist's folder), a remote
 * audio file or a live stream, with its title and description from the screen's track arrays.
 * The screens read the track type as {@link #type}, {@link #trackType} or {@link #source} and the
 * file as {@link #uri} or {@link #url}: each pair holds the same value.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track, as named (by their constant names) in the screens' track_types arrays.
	 */
	public enum TrackType
	{
		/** A file bundled in the app's assets, named relative to the playlist's folder. */
		ASSET,
		/** A remote audio file: it can be cached, downloaded and shared. */
		URL,
		/** A live stream: it has no end, so it is never cached or downloaded. */
		LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public final String uri, url;
	public final String title;
	public final String description;
	public final TrackType type, trackType, source;
	/** Tag details, shown when sharing what is playing; the track arrays don't give them. */
	public String artist, album, year;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		// Both names of each pair are set from one argument, and the fields are final, so they
		// never differ.
		this.uri = url = uri;
		this.title = title;
		this.description = description;
		this.type = trackType = source = type;
	}

	/**
	 * An item that matches no track: it stands in for the current item when another playlist plays.
	 */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	static AudioItem none()
	{
		return empty();
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean isUrl()
	{
		// This is true for live streams too, not only for the URL type.
		return type != TrackType.ASSET;
	}

	public boolean isCacheable()
	{
		// Only the URL type counts; live streams are left out.
		return type == TrackType.URL;
	}

	public boolean isDownloadable()
	{
		return isCacheable();
	}

	/**
	 * Only remote tracks have a URI that means something outside the app.
	 */
	public boolean hasShareableUri()
	{
		return isUrl();
	}

	public boolean isUrlShareable()
	{
		return hasShareableUri();
	}

	/**
	 * @return true if the other item is the same track: the same file of the same type
	 */
	public boolean isSameTrack(AudioItem other)
	{
		// Title, description and tags are not compared. A null other gives false.
		return other != null && type == other.type && uri.equals(other.uri);
	}

	public boolean matches(AudioItem other)
	{
		return isSameTrack(other);
	}

	public static boolean matches(AudioItem a, AudioItem b)
	{
		// A null on either side gives false.
		return a != null && a.isSameTrack(b);
	}

	public static boolean isSame(AudioItem a, AudioItem b)
	{
		return matches(a, b);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return matches(a, b);
	}

	JSONObject toJson() throws JSONException
	{
		// JSONObject.put with a null value removes the key, so an unset artist, album or year is
		// left out.
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
				.put("type", type.name()).put("artist", artist).put("album", album).put("year", year);
	}

	static AudioItem fromJson(JSONObject json) throws JSONException
	{
		// uri and type are required: JSONException if either is missing, and
		// IllegalArgumentException if type is not a TrackType constant name.
		AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
				json.optString("description", null), TrackType.valueOf(json.getString("type")));
		item.artist = json.optString("artist", null);
		item.album = json.optString("album", null);
		item.year = json.optString("year", null);
		return item;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// This order must match createFromParcel: uri, title, description, type, then artist,
		// album and year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads follow the order they were
			// written in.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
