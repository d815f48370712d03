/*
 * Handles a finished track-info load for one item. It closes dialog 3, resets the outer's
 * track-info state and sets the item's title and description. Artist, album and year come from the
 * TrackInfo, and the shoutcast field is blanked. It then applies and refreshes the fields and
 * opens dialog 2.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class TrackInfoLoadListener implements InfoLoadTask.TaskListener
{
  final AudioItem item;
  final Audio332483 outer;

  TrackInfoLoadListener(Audio332483 parent, AudioItem item)
  {
    this.outer = parent;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio332483.clearTrackInfoState(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year left blank.
    if(trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio332483.applyTrackInfoFields(this.outer);
    this.outer.showingTrackInfo = true;
    Audio332483.refreshTrackInfoView(this.outer);
    this.outer.showDialog(2);
  }
}
