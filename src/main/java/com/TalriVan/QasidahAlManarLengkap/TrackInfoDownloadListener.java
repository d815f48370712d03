package com.TalriVan.QasidahAlManarLengkap;

final class TrackInfoDownloadListener
  implements Downloader.DownloadListener
{
  final Audio332487 activity;
  final AudioItem item;

  TrackInfoDownloadListener(Audio332487 paramAudio332487, AudioItem paramAudioItem)
  {
    this.activity = paramAudio332487;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult paramDownloadResult)
  {
    this.activity.onTrackInfoDownloaded(this.item, paramDownloadResult);
  }

  @Override
  public final void onFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml; other failure codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
