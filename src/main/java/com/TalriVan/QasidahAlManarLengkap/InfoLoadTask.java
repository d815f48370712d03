/*
 * Gives the info lookups a common AsyncTask base. In TagTask, a subclass only says how to point a
 * MediaMetadataRetriever at its source. doInBackground reads artist, album and year on the worker
 * thread and always releases the retriever. onPostExecute then hands the TrackInfo to the listener
 * on the main thread.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup, run off the main thread: MetadataLoadTask reads a live stream's statistics,
 * AssetInfoTask and RemoteInfoTask a file's tags. A screen keeps the running one to cancel it.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

	/** Receives a file's tags: an empty TrackInfo when nothing could be read. */
	public interface TaskListener {
		void onTrackInfo(TrackInfo info);
	}

	/** The file lookups: the tags of the source that setSource gives the tag reader. */
	abstract static class TagTask<P> extends InfoLoadTask<P, TrackInfo> {

		private final TaskListener listener;

		TagTask(TaskListener listener) {
			this.listener = listener;
		}

		abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

		@Override
		protected TrackInfo doInBackground(P... sources) {
			TrackInfo info = new TrackInfo();
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Only the first source is read; extractMetadata gives null for a tag the file
				// lacks.
				setSource(retriever, sources[0]);
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			} catch (Exception e) {
				// A source the reader cannot open has no tags: the result stays empty.
				e.printStackTrace();
			} finally {
				// A failing release is logged as well, so the info read so far is still returned.
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return info;
		}

		@Override
		protected void onPostExecute(TrackInfo info) {
			// Not called for a cancelled task, so a cancelled lookup never reaches its listener.
			listener.onTrackInfo(info);
		}
	}
}
