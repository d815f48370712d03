/*
 * Holds the mutable fields of one cached track, which AudioCacheMap sets and parcels, writing
 * status by its name.
 */
package com.TalriVan.QasidahAlManarLengkap;

/** One entry of the audio cache's index. */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The file is on disk. */
	public boolean available;
	/**
	 * A new entry is not available, has status NONE, size 0 and no path set.
	 */
	public CacheState status = CacheState.NONE;
	public int size;
	public String path = "";

	/** A new entry for a uri the cache does not know. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
