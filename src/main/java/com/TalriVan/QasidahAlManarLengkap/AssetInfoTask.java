package com.TalriVan.QasidahAlManarLengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled file's tags from its descriptor, then closes it. */
public class AssetInfoTask extends InfoLoadTask.TagTask<AssetFileDescriptor> {

	public AssetInfoTask(InfoLoadTask.TaskListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws Exception {
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} finally {
			file.close();
		}
	}
}
