/*
 * Receives the stream metadata lookup for one item on an Audio332488 screen. A result goes
 * straight to showTrackInfo, and a failure only records the returned html.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class Audio332488_StreamInfoListener implements MetadataLoadTask.DownloadListener
{
	final Audio332488 audio;

	final AudioItem item;

	Audio332488_StreamInfoListener(
		Audio332488 audio,
		AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(
		LookupResult result)
	{
		// Success hands the result straight to the activity.
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(
		String html,
		int failureReason)
	{
		switch (failureReason)
		{
			// Only these two codes keep the HTML. Other failure codes are ignored.
			case -3:
			case -1:
				audio.lastBadHtml = html;
		}
	}
}
