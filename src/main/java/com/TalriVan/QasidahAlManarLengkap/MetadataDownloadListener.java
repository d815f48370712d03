/*
 * A download callback tied to one AudioItem: it passes a lookup result to the outer object's
 * showTrackInfo, and for error types -3 and -1 only it stores the returned page in lastBadHtml.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class MetadataDownloadListener implements MetadataLoadTask.DownloadListener
{
  final AudioItem item;
  final Audio332483 outer;

  MetadataDownloadListener(Audio332483 parent, AudioItem item)
  {
    this.outer = parent;
    this.item = item;
  }

  @Override
  public final void onResult(LookupResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int type)
  {
    // Only these error types keep the returned page
    switch(type)
    {
      case -3:
        this.outer.lastBadHtml = html;
        break;

      case -1:
        this.outer.lastBadHtml = html;
        break;
    }
  }
}
