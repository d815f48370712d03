/*
 * Download callback bound to one Audio332482 and one item. A successful result is passed with that
 * item to the owner's showTrackInfo. A failure only stores the returned text in the owner's
 * lastBadHtml, and only for two codes.
 */
package com.TalriVan.QasidahAlManarLengkap;

// Receives the result of a metadata lookup for a track
final class Audio332482_StreamInfoListener implements MetadataLoadTask.DownloadListener {
  final Audio332482 owner;
  final AudioItem item;

  Audio332482_StreamInfoListener(Audio332482 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  /**
   * Hands the lookup result and the tracked item to the owner for display.
   */
  @Override
  public final void onResult(LookupResult lookupResult) {
    this.owner.showTrackInfo(this.item, lookupResult);
  }

  @Override
  public final void onError(String failedTags, int failureCode) {
    // only failure codes -3 and -1 are remembered
    if ( failureCode == -3
        || failureCode == -1 ) {
      // Other failure codes leave lastBadHtml unchanged.
      this.owner.lastBadHtml = failedTags;
    }
  }
}
