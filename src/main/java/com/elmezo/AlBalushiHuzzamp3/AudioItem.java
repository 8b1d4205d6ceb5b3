package com.elmezo.AlBalushiHuzzamp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The track type tells where it lives: "file" (uri is an absolute path
 * on the device), "asset" (uri is a path inside the app's assets), "url" (uri is a remote URL that
 * can be streamed or downloaded) or "stream" (uri is a live stream URL, never downloaded).
 */
public class AudioItem implements Parcelable {
	public static final String TYPE_FILE = "file";
	public static final String TYPE_ASSET = "asset";
	public static final String TYPE_URL = "url";
	public static final String TYPE_STREAM = "stream";

	public String uri;
	public String title;
	/** Last path segment of the file string. */
	public String name;
	/** The file string as given. */
	public String file;
	public String description;
	public String artist;
	public String album;
	public String pubDate;
	/** Duration in seconds, 0 when unknown. */
	public int duration;
	public String type;

	public AudioItem(String file, String title, String description, String type, String artist, String album) {
		this.file = file;
		// uri starts as the file string; both are kept and both travel in the parcel.
		this.uri = file;
		this.name = lastSegment(file);
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		name = in.readString();
		file = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		pubDate = in.readString();
		duration = in.readInt();
		type = in.readString();
	}

	/** The part after the last '/', without a URL's query or fragment. */
	static String lastSegment(String file) {
		if (file == null) {
			return null;
		}
		String path = file;
		int end = path.length();
		int query = path.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = path.indexOf('#');
		// Whichever of '?' and '#' comes first ends the path.
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		path = path.substring(0, end);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public boolean isLocalFile() {
		return TYPE_FILE.equals(type);
	}

	public boolean isAsset() {
		return TYPE_ASSET.equals(type);
	}

	public boolean isRemoteUrl() {
		// Live streams count as remote too; isLiveStream tells them apart.
		return TYPE_URL.equals(type) || TYPE_STREAM.equals(type);
	}

	public boolean isLiveStream() {
		return TYPE_STREAM.equals(type);
	}

	/** Same source and same kind. */
	public boolean isSame(AudioItem other) {
		// Title and other details are ignored: items match by uri and type alone, with null
		// matching null.
		return other != null && equal(uri, other.uri) && equal(type, other.type);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match the Parcel constructor field for field.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(name);
		out.writeString(file);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(pubDate);
		out.writeInt(duration);
		out.writeString(type);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
