package com.velsafen.adkar.sabah_wa_massa;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Its type tells a packaged asset (uri is the file name in the playlist's
 * folder), a remote file and a live stream (uri is a URL) apart.
 */
public class AudioItem implements Parcelable {
	enum Type {
		ASSET, REMOTE_FILE, LIVE_STREAM;

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.ASSET);

	final String title;
	final String description;
	final String uri;
	final String artist;
	final String album;
	final String year;
	final Type type;

	AudioItem(String title, String description, String uri, String artist, String album, String year, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.type == b.type && TextUtils.equals(a.uri, b.uri);
	}

	boolean matches(AudioItem other) {
		return areSame(this, other);
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Only remote files can be downloaded into the audio cache.
	 */
	boolean isCacheable() {
		return type == Type.REMOTE_FILE;
	}

	/**
	 * A URL can be opened by whoever receives it; an asset's file name cannot.
	 */
	boolean hasShareableUri() {
		return type != Type.ASSET;
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("title", title).put("description", description).put("uri", uri)
				.put("artist", artist).put("album", album).put("year", year).put("type", type.name());
	}

	static AudioItem fromJson(JSONObject json) throws JSONException {
		return new AudioItem(json.getString("title"), json.getString("description"), json.getString("uri"),
				json.getString("artist"), json.getString("album"), json.getString("year"),
				Type.valueOf(json.getString("type")));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
