/*
 * Listener that turns a finished tag lookup into dialog 2. It writes the owner's shared trackInfo
 * fields from the item and the received info, applies them, marks the info as showing and
 * refreshes the view. The refresh comes after the flag is set.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class Audio332482_TrackTagsListener implements InfoLoadTask.TaskListener {
	final Audio332482 owner;
  final AudioItem item;

  Audio332482_TrackTagsListener( Audio332482 audio, AudioItem mediaFile ) {
    owner = audio;
    item = mediaFile;
  }

  /**
   * Title and description always come from the item; a null info empties artist, album and year.
   */
  @Override
  public final void onTrackInfo( TrackInfo info ) {
    // Dialog 3 is removed and the fields are reset before dialog 2 is shown.
    owner.removeDialog( 3 );
    Audio332482.clearTrackInfoState( owner );
    owner.trackInfoTitle = item.title;
    if ( info != null ) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Shoutcast is blanked in both branches, because this listener never reads a value for it from
    // info.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio332482.applyTrackInfoFields( owner );
    owner.showingTrackInfo = true;
    Audio332482.refreshTrackInfoView( owner );
    owner.showDialog( 2 );
  }
}
