package com.TalriVan.QasidahAlManarLengkap;

/**
 * Replaces the progress dialog with dialog 2, filled from the received info and the item.
 */
final class Audio332484$17 implements InfoLoadTask.TaskListener {
    final com.TalriVan.QasidahAlManarLengkap.Audio332484 this$0;
    final com.TalriVan.QasidahAlManarLengkap.AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info) {

        this$0.removeDialog(3);

        Audio332484.clearTrackInfoState(this$0);

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoShoutcast = "";

        // A null info leaves artist, album and year empty, so the dialog still shows with title
        // and description.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoDescription = val$item.description;

        Audio332484.applyTrackInfoFields(this$0);

        this$0.showingTrackInfo = true;

        Audio332484.refreshTrackInfoView(this$0);

        this$0.showDialog(2);

    } // end method onTrackInfoReceived

    Audio332484$17(Audio332484 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;

    }
}
