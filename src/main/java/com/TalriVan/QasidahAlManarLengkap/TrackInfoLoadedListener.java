/*
 * Takes a finished track-info lookup and fills the Audio332487 activity's track-info fields, then
 * opens dialog 2. Title and description always come from the item; artist, album and year come
 * from the TrackInfo.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class TrackInfoLoadedListener
  implements InfoLoadTask.TaskListener
{
  final Audio332487 activity;
  final AudioItem item;

  TrackInfoLoadedListener(Audio332487 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio332487.clearTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year left blank.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio332487.applyTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    // Here the view is refreshed after the fields are applied, so it shows the new values.
    Audio332487.refreshTrackInfoView(this.activity);
    this.activity.showDialog(2);
  }
}
