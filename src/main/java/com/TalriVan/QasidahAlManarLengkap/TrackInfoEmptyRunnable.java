/*
 * Shows the track-info dialog for an item with no looked-up metadata. It closes dialog 3, resets
 * and refreshes the activity's track-info state, fills only the title and description from the
 * item and blanks the rest, then marks the info as showing and opens dialog 2.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class TrackInfoEmptyRunnable
  implements Runnable
{
  final Audio332487 activity;
  final AudioItem item;

  TrackInfoEmptyRunnable(Audio332487 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio332487.clearTrackInfoState(this.activity);
    Audio332487.refreshTrackInfoView(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio332487.applyTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
