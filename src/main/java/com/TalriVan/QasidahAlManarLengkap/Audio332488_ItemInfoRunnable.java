/*
 * Shows an item's own title and description in dialog 2 of an Audio332488 screen when there are no
 * tags or stream data to show. run() closes dialog 3, resets the screen's shared trackInfo fields
 * and refreshes the view. It then fills title and description, blanks every other field, applies
 * them and opens the dialog.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class Audio332488_ItemInfoRunnable implements Runnable
{
	final Audio332488 audio;

	final AudioItem item;

	Audio332488_ItemInfoRunnable(
		Audio332488 audio,
		AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same display as a metadata load, but with no trackInfo: only title and description are
		// filled in.
		audio.removeDialog(3);
		Audio332488.clearTrackInfoState(audio);
		Audio332488.refreshTrackInfoView(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio332488.applyTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
