/*
 * Shows track info for an item from its title and description alone, leaving artist, album, year
 * and shoutcast blank, then opens dialog 2.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class TrackInfoShowRunnable implements Runnable
{
  final AudioItem item;
  final Audio332483 outer;

  TrackInfoShowRunnable(Audio332483 parent, AudioItem item)
  {
    this.outer = parent;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio332483.clearTrackInfoState(this.outer);
    // Here the view is refreshed before the fields are filled, whereas TrackInfoLoadListener
    // refreshes after applying them.
    Audio332483.refreshTrackInfoView(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio332483.applyTrackInfoFields(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
