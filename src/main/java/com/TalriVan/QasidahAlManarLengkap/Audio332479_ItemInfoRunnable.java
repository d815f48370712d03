/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * the shoutcast field empty. It then removes dialog 3, marks track info as showing and opens
 * dialog 2.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class Audio332479_ItemInfoRunnable implements Runnable {
	
	final Audio332479 owner;
	final AudioItem item;
	
	Audio332479_ItemInfoRunnable(final Audio332479 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio332479.clearTrackInfoState(owner);
		Audio332479.refreshTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio332479.applyTrackInfoFields(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
