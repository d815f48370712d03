/*
 * Fills the activity's track info fields when a tag lookup for one item finishes, then opens
 * dialog 2. The item provides the title and description, and the lookup result provides artist,
 * album and year. The activity's static helpers are called in order: clear the old state, apply
 * the new fields, then refresh the view.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Callback that shows the track info dialog once the track info has been looked up.
 */
final class Audio332481_TrackTagsListener implements InfoLoadTask.TaskListener {
    final Audio332481 activity;
	final AudioItem item;

    Audio332481_TrackTagsListener(Audio332481 activity, AudioItem _item) {
    	this.activity = activity;
		this.item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the old track info cleared before the fields are filled and
		// dialog 2 is shown.
		activity.removeDialog(3);
		Audio332481.clearTrackInfoState(activity);
		
		// Copy all the data we wish to display into the activity's fields
		activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This listener never fills the stream statistics field, so that section of the dialog
		// stays blank.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// The fields are filled before binding, so the views show the new values.
		Audio332481.applyTrackInfoFields(activity);
		// This flag is set before updateTrackInfoUi() so that the refresh sees the dialog as
		// showing.
		activity.showingTrackInfo = true;
		Audio332481.refreshTrackInfoView(activity);
		activity.showDialog(2);
	}
}
