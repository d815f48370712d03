/*
 * Holds one playlist track's url, texts and Type, and parcels them so the item can travel in
 * Intents and Bundles. Two items count as the same track when type and url match. The shared EMPTY
 * item matches nothing, not even itself.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (url relative to the playlist's folder), a remote file,
 * a live stream, or a podcast feed that the PlaylistExpander replaces by its episodes.
 */
public class AudioItem implements Parcelable {

	/** The kinds named in the AudioNNN_track_types arrays, in lower case. */
	public enum Type {
		ASSET, REMOTE, LIVE, PODCAST;

		public boolean isLive() {
			return this == LIVE;
		}

		static Type parse(String name) {
			// Trims and upper-cases with Locale.US so the result does not depend on the device
			// locale: " remote " gives REMOTE. An unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	/**
	 * Returned by empty(); isSameAs compares against it by identity.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

	public String url;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY && type == other.type
				&& url.equals(other.url);
	}

	public boolean isDownloadable() {
		// Only a remote item with a non-empty url can be downloaded; asset, live and podcast items
		// never are.
		return type == Type.REMOTE && hasUrl();
	}

	public boolean hasUrl() {
		return url != null && url.length() > 0;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three strings go to url, title
			// and description in the order they were written. type is set once its name has been
			// read.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
