package com.TalriVan.QasidahAlManarLengkap;

final class TrackInfoDownloadListener
  implements MetadataLoadTask.DownloadListener
{
  final Audio332487 activity;
  final AudioItem item;

  TrackInfoDownloadListener(Audio332487 paramAudio332487, AudioItem paramAudioItem)
  {
    this.activity = paramAudio332487;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(LookupResult paramDownloadResult)
  {
    this.activity.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml; other failure codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
