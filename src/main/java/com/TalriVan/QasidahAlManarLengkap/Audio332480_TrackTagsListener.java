/*
 * Receives the tags read for one track and opens the owner's track-info dialog from them. The item
 * is fixed at construction and supplies the title and description, while artist, album and year
 * come from the tags. Every shared field is written, and showingTrackInfo set, before the owner's
 * view helper and then showDialog(2) run, in that order.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class Audio332480_TrackTagsListener implements InfoLoadTask.TaskListener {
	
	final Audio332480 owner;
	final AudioItem item;
	
	Audio332480_TrackTagsListener(final Audio332480 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInf) {
		// Dialog 3 is removed before dialog 2 opens. A null TrackInfo still shows title and
		// description, with the other fields blank.
		owner.removeDialog(3);
		Audio332480.clearTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		if (trackInf != null) {
			owner.trackInfoArtist = trackInf.artist;
			owner.trackInfoAlbum = trackInf.album;
			owner.trackInfoYear = trackInf.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio332480.applyTrackInfoFields(owner);
		
		owner.showingTrackInfo = true;
		Audio332480.refreshTrackInfoView(owner);
		owner.showDialog(2);
	}

}
