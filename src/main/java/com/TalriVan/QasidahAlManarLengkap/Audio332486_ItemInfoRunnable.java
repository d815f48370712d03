/*
 * Runnable that, for an Audio332486 owner, replaces dialog 3 with dialog 2. Only the captured item
 * fills the dialog: the runnable writes the owner's shared trackInfo fields and applies them
 * before the dialog opens.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Fallback that shows only the item's title and description, with every other field blanked.
 */
final class Audio332486_ItemInfoRunnable
    implements Runnable
{

    final Audio332486 owner;
    final AudioItem item;

    Audio332486_ItemInfoRunnable(Audio332486 audio332486, AudioItem audioitem)
    {
        owner = audio332486;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio332486.clearTrackInfoState(owner);
        // Called here before showingTrackInfo is set to true.
        Audio332486.refreshTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio332486.applyTrackInfoFields(owner);
        // Set after applyTrackInfoFields and right before showDialog(2), the same order the other
        // owners' ItemInfo runnables use.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
