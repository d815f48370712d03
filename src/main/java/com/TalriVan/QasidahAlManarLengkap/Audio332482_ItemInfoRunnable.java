/*
 * Fallback that fills dialog 2 from the captured item alone. Title and description come from the
 * item, while the other four shared trackInfo fields of the owner get empty strings before they
 * are applied and the dialog opens.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Same display as Audio332482_TrackTagsListener with no loaded info: artist, album, year and
 * shoutcast are emptied.
 */
final class Audio332482_ItemInfoRunnable implements Runnable {
	final Audio332482 owner;
  final AudioItem item;

  Audio332482_ItemInfoRunnable( Audio332482 audio, AudioItem mediaFile ) {
    this.owner = audio;
    this.item = mediaFile;
  }

  @Override
  public final void run() {
    this.owner.removeDialog( 3 );
    Audio332482.clearTrackInfoState( this.owner );
    // This runs before the new values below are assigned, so it sees the state left by
    // clearTrackInfoState rather than this item's title and description.
    Audio332482.refreshTrackInfoView( this.owner );
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio332482.applyTrackInfoFields( this.owner );
    // The flag is set before showDialog(2), as in the loaded case.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog( 2 );
  }
}
