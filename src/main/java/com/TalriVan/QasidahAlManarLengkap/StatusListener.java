/*
 * Receives the entry's uri together with its new CacheState.
 */
package com.TalriVan.QasidahAlManarLengkap;

import com.TalriVan.QasidahAlManarLengkap.CacheItem.CacheState;

/** Told of each change of a cache entry's state. */
public interface StatusListener {
	void onStatusChanged(String uri, CacheState status);
}
