/*
 * Tag lookup listener for Audio332484. It closes dialog 3, resets the shared track info state, and
 * writes title, shoutcast, artist, album, year and description into the owner. It then applies
 * them and marks the info as showing before opening dialog 2.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Replaces the progress dialog with dialog 2, filled from the received info and the item.
 */
final class Audio332484_TrackTagsListener implements InfoLoadTask.TaskListener {
    final Audio332484 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {

        owner.removeDialog(3);

        Audio332484.clearTrackInfoState(owner);

        owner.trackInfoTitle = item.title;
        // Always blanked, since this listener never reads a shoutcast value from info.
        owner.trackInfoShoutcast = "";

        // A null info leaves artist, album and year empty, so the dialog still shows with title
        // and description.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoDescription = item.description;

        Audio332484.applyTrackInfoFields(owner);

        owner.showingTrackInfo = true;

        // Runs after showingTrackInfo is set. The ItemInfo runnable refreshes earlier, before any
        // field is filled.
        Audio332484.refreshTrackInfoView(owner);

        owner.showDialog(2);

    } // end method onTrackInfo

    Audio332484_TrackTagsListener(Audio332484 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;

    }
}
