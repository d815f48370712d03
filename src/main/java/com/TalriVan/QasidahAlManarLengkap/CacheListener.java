package com.TalriVan.QasidahAlManarLengkap;

/** Listens to a screen's audio cache; the screens hold one while the cache service is bound. */
public interface CacheListener {
}
