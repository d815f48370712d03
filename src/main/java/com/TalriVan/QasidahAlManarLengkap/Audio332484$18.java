package com.TalriVan.QasidahAlManarLengkap;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared so no earlier track's values remain.
 */
final class Audio332484$18 implements Runnable {
    final com.TalriVan.QasidahAlManarLengkap.Audio332484 this$0;
    final com.TalriVan.QasidahAlManarLengkap.AudioItem val$item;

    @Override
    public final void run() {

        this$0.removeDialog(3);

        Audio332484.clearTrackInfoState(this$0);
        Audio332484.refreshTrackInfoView(this$0);

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Audio332484.applyTrackInfoFields(this$0);

        this$0.showingTrackInfo = true;

        this$0.showDialog(2);

    } // end method run

    Audio332484$18(Audio332484 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
}
