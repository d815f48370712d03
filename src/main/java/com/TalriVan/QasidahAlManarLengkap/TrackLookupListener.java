/*
 * Holds the activity and the item from construction, so each lookup needs a listener of its own.
 * Neither callback calls back into the lookup; each only writes to the activity.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Ties a metadata lookup to the AudioItem it was started for and passes results back to the
 * activity together with that item.
 */
final class TrackLookupListener implements MetadataLoadTask.DownloadListener
{
  final Audio332485 activity;
  final AudioItem item;
  
  TrackLookupListener(Audio332485 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
  
  /**
   * Any error code other than -1 or -3 drops the page and leaves lastBadHtml unchanged, so a page
   * stored earlier stays stored.
   */
  @Override
  public final void onError(String html, int errorCode)
  {
    // the page is only kept for these two error codes
    if ((errorCode == -1) || (errorCode == -3))
      this.activity.lastBadHtml = html;
  }
}
