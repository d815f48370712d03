package com.TalriVan.QasidahAlManarLengkap;

final class Audio332480$16 implements RemoteMetadataTask.DownloadListener {
	
	final Audio332480 owner;
	final AudioItem item;
	
	Audio332480$16(final Audio332480 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		Audio332480.showTrackInfoFrom(owner, item, result);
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
