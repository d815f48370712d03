/*
 * Receives a file's tags for one item and shows them in dialog 2 of an Audio332488 screen. It
 * closes dialog 3 and resets the screen's trackInfo fields. Title and description come from the
 * item, and artist, album and year come from the tags. It then applies the fields, marks the
 * screen as showing track info, refreshes the view and opens the dialog.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class Audio332488_TrackTagsListener implements InfoLoadTask.TaskListener
{
	final Audio332488 audio;

	final AudioItem item;

	Audio332488_TrackTagsListener(
		Audio332488 audio,
		AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo trackInfo)
	{
		// Old track info is cleared before the new values are set, so no field keeps an earlier
		// track's data.
		audio.removeDialog(3);
		Audio332488.clearTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings, never leftovers from an earlier track.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio332488.applyTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio332488.refreshTrackInfoView(audio);
		audio.showDialog(2);
	}
}
