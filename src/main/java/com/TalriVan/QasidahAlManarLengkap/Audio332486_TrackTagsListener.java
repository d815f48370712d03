/*
 * Finishes a track info lookup for an Audio332486 owner. When the InfoLoadTask callback fires, it
 * closes dialog 3 and hands the owner to its static clear, apply and refresh helpers, in that
 * order, around filling the owner's info fields. It then opens dialog 2. Title and description
 * always come from the item, and artist, album and year come from the TrackInfo.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Fills the owner's track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio332486_TrackTagsListener
    implements InfoLoadTask.TaskListener
{

    final Audio332486 owner;
    final AudioItem item;

    Audio332486_TrackTagsListener(Audio332486 audio332486, AudioItem audioitem)
    {
        owner = audio332486;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio332486.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream statistics field is always blanked on this path, whatever the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio332486.applyTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio332486.refreshTrackInfoView(owner);
        // Shown last, after the views are refreshed and the state is updated.
        owner.showDialog(2);
    }
}
