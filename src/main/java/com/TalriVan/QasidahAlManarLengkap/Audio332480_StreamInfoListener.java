/*
 * Carries the result of a stream metadata lookup for one item back to its owner. The item is fixed
 * at construction, a result goes straight to showTrackInfo, and an error opens no dialog.
 */
package com.TalriVan.QasidahAlManarLengkap;

final class Audio332480_StreamInfoListener implements MetadataLoadTask.DownloadListener {
	
	final Audio332480 owner;
	final AudioItem item;
	
	Audio332480_StreamInfoListener(final Audio332480 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(LookupResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String raw, final int errCode) {
		switch (errCode) {
			// Only codes -3 and -1 keep the raw response in lastBadHtml. Other codes are ignored.
			case -3:
			case -1: {
				owner.lastBadHtml = raw;
			}
		}
	}

}
