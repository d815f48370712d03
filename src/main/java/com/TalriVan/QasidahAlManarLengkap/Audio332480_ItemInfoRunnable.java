/*
 * Finishes a track-info request from the item alone, for when no tags were read. Dialog 3 is
 * removed and the owner's lookup helpers run before the fields are filled. showingTrackInfo is set
 * only after every field, just before showDialog(2).
 */
package com.TalriVan.QasidahAlManarLengkap;

final class Audio332480_ItemInfoRunnable implements Runnable {
	
	final Audio332480 owner;
	final AudioItem item;
	
	Audio332480_ItemInfoRunnable(final Audio332480 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description, without any fetched fields.
		owner.removeDialog(3);
		Audio332480.clearTrackInfoState(owner);
		Audio332480.refreshTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio332480.applyTrackInfoFields(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
