/*
 * Supplies the URL source for InfoLoadTask.TagTask. The retriever is pointed at the remote address
 * with an empty header map, so no extra request headers are sent.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags from its URL. */
public class RemoteInfoTask extends InfoLoadTask.TagTask<String> {

	public RemoteInfoTask(InfoLoadTask.TaskListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
