/*
 * Passes a metadata lookup's outcome to the Audio332487 activity: a result goes to showTrackInfo
 * with the item, and only response codes -1 and -3 keep the error HTML in lastBadHtml.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class TrackInfoDownloadListener
  implements MetadataLoadTask.DownloadListener
{
  final Audio332487 activity;
  final AudioItem item;

  TrackInfoDownloadListener(Audio332487 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LookupResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int responseCode)
  {
    if ((responseCode == -3) || (responseCode == -1))
      this.activity.lastBadHtml = html;
  }
}
