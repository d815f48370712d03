/*
 * Runnable that fills the shared trackInfo fields of its Audio332484 owner from the captured item
 * alone and then opens dialog 2.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared so no earlier track's values remain.
 */
final class Audio332484_ItemInfoRunnable implements Runnable {
    final Audio332484 owner;
    final AudioItem item;

    @Override
    public final void run() {

        owner.removeDialog(3);

        Audio332484.clearTrackInfoState(owner);
        // Called while the fields still hold the cleared state. showingTrackInfo is set only
        // later, just before showDialog(2).
        Audio332484.refreshTrackInfoView(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio332484.applyTrackInfoFields(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);

    } // end method run

    Audio332484_ItemInfoRunnable(Audio332484 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
