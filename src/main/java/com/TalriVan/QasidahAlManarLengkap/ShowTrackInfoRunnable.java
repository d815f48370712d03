/*
 * Shows a track's info without reading any tags. It closes dialog 3, resets and fills the
 * activity's track-info fields from the item alone, then shows dialog 2.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Like TrackInfoReadyCallback with no result: only title and description are shown. Here
 * refreshTrackInfoView runs before the fields are set, not after the flag.
 */
final class ShowTrackInfoRunnable implements Runnable
{
  final Audio332485 activity;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio332485 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio332485.clearTrackInfoState(this.activity);
    Audio332485.refreshTrackInfoView(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // The tag fields get empty strings rather than null, the same as TrackInfoReadyCallback's
    // no-result case.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio332485.applyTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
