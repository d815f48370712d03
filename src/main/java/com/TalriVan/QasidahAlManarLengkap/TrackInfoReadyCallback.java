/*
 * Turns the tag task's outcome into the info dialog. Title and description always come from the
 * item; artist, album and year come from the tags when there are any.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Fills the activity's track-info fields from the result, or with empty strings when the result is
 * null. It then closes dialog 3 and shows dialog 2.
 */
final class TrackInfoReadyCallback implements InfoLoadTask.TaskListener
{
  final Audio332485 activity;
  final AudioItem item;
  
  TrackInfoReadyCallback(Audio332485 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio332485.clearTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      // When tags are present, a field the file lacks stays null, unlike the empty strings set in
      // the null case.
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, whatever the result.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio332485.applyTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    // Here the view refresh comes after the fields are applied and after the flag is set.
    Audio332485.refreshTrackInfoView(this.activity);
    this.activity.showDialog(2);
  }
}
