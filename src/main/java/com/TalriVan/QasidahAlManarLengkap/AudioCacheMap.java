/*
 * Keeps the audio cache index in a LinkedHashMap, so entries parcel in the order their uris were
 * first seen. Setters go through item(), which adds an entry for an unknown uri. Getters go
 * through getItem(), which hands back a fresh empty CacheItem without adding one. Only setStatus
 * tells the listener. writeToParcel and CREATOR must agree on the field order: cache path, entry
 * count, then per entry the uri, availability as 0 or 1, status name, size and path.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.TalriVan.QasidahAlManarLengkap.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index, uri to CacheItem, kept in the cache folder on external storage. It is
 * parcelled to AudioCacheSaver and back from AudioCacheLoader; its listener is not.
 */
public class AudioCacheMap implements AudioCacheIndex, Parcelable {

	/**
	 * One instance shared by every caller that uses EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Built from the external storage root when the map is created; a map rebuilt from a parcel
	 * replaces it with the saved path.
	 */
	private String cachePath = new File(Environment.getExternalStorageDirectory(), "QasidahAlManarLengkap/cache").getPath();
	private StatusListener listener;

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null)
			items.put(uri, item = CacheItem.empty());
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		// An unknown uri gets a new entry that is not stored, so setting its fields changes
		// nothing in the map; for example, isCached on an unknown uri is false.
		return items.containsKey(uri) ? items.get(uri) : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return cachePath;
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setSize(String uri, int size) {
		item(uri).size = size;
	}

	@Override
	public void setSizeAndStatus(String uri, int size, CacheState status) {
		// Size is set before status, so a status listener that reads the entry already sees the
		// new size.
		setSize(uri, size);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		item(uri).status = status;
		if (listener != null)
			listener.onStatusChanged(uri, status);
	}

	@Override
	public void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public void setAvailable(String uri, boolean isAvailable) {
		item(uri).available = isAvailable;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).available;
	}

	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	/**
	 * The uri's last segment, numbered when a file of that name is already there or is another
	 * track's, whose download may not have written it yet.
	 */
	@Override
	public String createFilePath(String uri) {
		// Drops the query and fragment, then everything up to the last slash: .../a/b.mp3?x=1
		// becomes b.mp3.
		String name = uri.replaceFirst("[?#].*$", "").replaceFirst("^.*/", "");
		// A uri that ends in a slash leaves no name here.
		if (name.length() == 0)
			name = "track";
		File file = new File(cachePath, name);
		// n counts up from 1: b.mp3, then 1-b.mp3, 2-b.mp3, until a name is neither on disk nor
		// recorded for another uri.
		for (int n = 1; file.exists() || isOtherTracksPath(uri, file.getPath()); n++)
			file = new File(cachePath, n + "-" + name);
		return file.getPath();
	}

	private boolean isOtherTracksPath(String uri, String path) {
		for (Map.Entry<String, CacheItem> e : items.entrySet())
			if (!e.getKey().equals(uri) && path.equals(e.getValue().path))
				return true;
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cachePath);
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			dest.writeString(e.getKey());
			dest.writeInt(e.getValue().available ? 1 : 0);
			dest.writeString(e.getValue().status.name());
			dest.writeInt(e.getValue().size);
			dest.writeString(e.getValue().path);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.cachePath = in.readString();
			// Entries are added through item() in saved order; a status name CacheState does not
			// know makes valueOf throw IllegalArgumentException.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.available = in.readInt() != 0;
				item.status = CacheState.valueOf(in.readString());
				item.size = in.readInt();
				item.path = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
