/*
 * Both settings are fixed: each method always returns true.
 */
package com.TalriVan.QasidahAlManarLengkap;

/** How the screens keep the audio cache in step with their playlists. */
public class CacheSettings {

	/** A cached track stays available while its file is on disk. */
	public static boolean isAutoDelete() {
		return true;
	}

	/** Queued tracks are downloaded when a screen syncs its cache. */
	public static boolean isAutoDownload() {
		return true;
	}
}
