/*
 * Passes both outcomes of a lookup for one item on to the activity. onResult hands the item and
 * the result to showTrackInfo, and onError may record the returned HTML in the activity's
 * lastBadHtml field.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * This is the lookup listener for a single item. A result goes straight to the track info display.
 */
final class Audio332481_StreamInfoListener implements MetadataLoadTask.DownloadListener {
    final Audio332481 activity;
	final AudioItem item;

    Audio332481_StreamInfoListener(Audio332481 activity, AudioItem _item) {
    	this.activity = activity;
		this.item = _item;
	}

	@Override
	public final void onResult(LookupResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the returned HTML on the activity. All other errors are
		// ignored.
		if (status != -3 && status != -1) {
			return;
		}
		activity.lastBadHtml = html;
	}
}
