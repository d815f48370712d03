/*
 * Rebuilds the activity's track info state for a single item and opens dialog 2. It removes dialog
 * 3, calls the activity's static clear and refresh helpers, writes the six track info fields,
 * calls the apply helper, and sets showingTrackInfo just before showDialog(2).
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * This shows the track info dialog with only the item's title and description. All looked-up
 * fields stay blank.
 */
final class Audio332481_ItemInfoRunnable implements Runnable {
    final Audio332481 activity;
	final AudioItem item;

    Audio332481_ItemInfoRunnable(Audio332481 activity, AudioItem _item) {
    	this.activity = activity;
		this.item = _item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio332481.clearTrackInfoState(activity);
		// The UI is refreshed right after clearing, before the new fields or the showing flag are
		// set.
		Audio332481.refreshTrackInfoView(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio332481.applyTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
