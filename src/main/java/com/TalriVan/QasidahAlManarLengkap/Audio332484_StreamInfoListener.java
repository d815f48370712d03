/*
 * Download callback bound to one Audio332484 and one item. onResult hands the lookup result and
 * the item to showTrackInfo. onError only ever records the returned HTML in lastBadHtml.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Passes a successful lookup for the captured item to the outer instance.
 */
final class Audio332484_StreamInfoListener implements MetadataLoadTask.DownloadListener {
    final Audio332484 owner;
    final AudioItem item;

    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other failure codes are
        // ignored.
        case -3:
        case -1:

            // Each matching error replaces whatever lastBadHtml held before, so only the most
            // recent one is kept.
            owner.lastBadHtml = html;

            return;
        }
    } // end method onError

    @Override
    public final void onResult(LookupResult lookupResult) {

        owner.showTrackInfo(item, lookupResult);

    } // end method onResult

    Audio332484_StreamInfoListener(Audio332484 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
