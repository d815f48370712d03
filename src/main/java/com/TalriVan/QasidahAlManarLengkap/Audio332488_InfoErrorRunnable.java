/*
 * Runs when a track-info lookup fails: it closes dialog 3 on the Audio332488 screen and shows a
 * long toast saying the track info could not be got.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

final class Audio332488_InfoErrorRunnable implements Runnable
{
	final Audio332488 audio;

	Audio332488_InfoErrorRunnable(
		Audio332488 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
