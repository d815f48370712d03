package com.TalriVan.QasidahAlManarLengkap;

/**
 * Passes a successful lookup for the captured item to the outer instance.
 */
final class Audio332484$16 implements MetadataLoadTask.DownloadListener {
    final com.TalriVan.QasidahAlManarLengkap.Audio332484 this$0;
    final com.TalriVan.QasidahAlManarLengkap.AudioItem val$item;

    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other failure codes are
        // ignored.
        case -3:
        case -1:

            this$0.lastBadHtml = html;

            return;
        }
    } // end method onDownloadFailed

    @Override
    public final void onResult(LookupResult lookupResult) {

        this$0.showTrackInfo(val$item, lookupResult);

    } // end method onDownloadSucceeded

    Audio332484$16(Audio332484 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
}
