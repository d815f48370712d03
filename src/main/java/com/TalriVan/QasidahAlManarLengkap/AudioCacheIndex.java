/*
 * Defines the index of cached remote tracks, keyed by each track's uri. Setters record a track's
 * size, status, file path and whether its file is on disk, and getters read them back.
 * createFilePath picks a new file name in the cache folder. The listener set here is told when a
 * track's status changes.
 */
package com.TalriVan.QasidahAlManarLengkap;

import com.TalriVan.QasidahAlManarLengkap.CacheItem.CacheState;

/** The audio cache's index: for each remote track's uri, its cached file and state. */
public interface AudioCacheIndex {
	CacheItem getItem(String uri);

	/** The folder that holds the cached files. */
	String getCachePath();

	void setListener(StatusListener listener);

	void setSize(String uri, int size);

	void setSizeAndStatus(String uri, int size, CacheState status);

	void setStatus(String uri, CacheState status);

	void setPath(String uri, String path);

	void setAvailable(String uri, boolean isAvailable);

	boolean contains(String uri);

	/** The track's file has been downloaded and not deleted since. */
	boolean isCached(String uri);

	CacheState getStatus(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	/** A path in the cache folder that no file has yet. */
	String createFilePath(String uri);
}
