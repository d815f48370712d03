/*
 * Runs the track-info lookup tasks to completion and inspects what their listeners were called
 * with. Both listeners append to heard. A stream lookup adds its result, or its raw text followed
 * by its error code; a file lookup adds its TrackInfo. finish clears heard, executes a task, waits
 * up to ten seconds, then idles the main looper so callbacks posted there have run. AudioHost
 * serves the statistics and remote files, and file tags come from ShadowMediaMetadataRetriever
 * entries registered per data source.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The track-info lookups as a screen runs them: a live stream's statistics and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class LookupTaskTest {

	static final String HOST = "http://localhost:" + AudioHost.PORT;
	/**
	 * One list gathers every callback, so a test can check both what was heard and how many calls
	 * were made.
	 */
	private final List<Object> heard = new ArrayList<>();
	private final MetadataLoadTask.DownloadListener streamListener = new MetadataLoadTask.DownloadListener() {
		@Override
		public void onResult(LookupResult result) {
			heard.add(result);
		}

		@Override
		public void onError(String raw, int errCode) {
			heard.add(raw);
			heard.add(errCode);
		}
	};
	private final InfoLoadTask.TaskListener fileListener = new InfoLoadTask.TaskListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			heard.add(info);
		}
	};

	@Before
	public void setUp() throws Exception {
		AudioHost.start();
	}

	@SafeVarargs
	private final <P> List<Object> finish(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		heard.clear();
		// get returns once the background work is done, but the result is delivered on the main
		// looper, hence the idle that follows.
		task.execute(params).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	@Test
	public void liveStreamGivesTheHostsStatistics() throws Exception {
		// A readable statistics page yields one result whose fields equal AudioHost's constants
		// and whose summary is its now-playing text.
		LookupResult result = (LookupResult) finish(new MetadataLoadTask(streamListener), HOST + "/live").get(0);
		assertEquals(1, heard.size());
		assertEquals(AudioHost.ONLINE, result.online);
		assertEquals(AudioHost.LISTENERS, result.currentListeners);
		assertEquals(AudioHost.UNIQUE, result.uniqueListeners);
		assertEquals(AudioHost.PEAK, result.peakListeners);
		assertEquals(AudioHost.MAX, result.maxListeners);
		assertEquals(AudioHost.BITRATE, result.bitrate);
		assertEquals(AudioHost.NOW_PLAYING, result.getSummary());
	}

	@Test
	public void statisticsThatCannotBeReadReachTheErrorCallWithTheStream() throws Exception {
		// A page, an audio file and a port with nothing listening each fail in their own way, each
		// mapped to its own code.
		String[] streams = { HOST + "/pages/live", HOST + "/audio/live", "http://localhost:1/live" };
		int[] codes = { MetadataLoadTask.ERROR_UNREADABLE, MetadataLoadTask.ERROR_STATUS, MetadataLoadTask.ERROR_CONNECTION };
		// Each failure must call onError with the stream URL and its code, then onResult with
		// null, leaving exactly those three entries in heard.
		for (int i = 0; i < streams.length; i++)
			assertEquals(Arrays.asList(streams[i], codes[i], null), finish(new MetadataLoadTask(streamListener), streams[i]));
	}

	@Test
	public void filesGiveTheirOwnTagsAndAnUntaggedFileAnEmptyResult() throws Exception {
		// The device's tag reader; a bundled file is known by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset:" + offset);
		Context context = RuntimeEnvironment.getApplication();
		// The asset's start offset inside the package becomes the key its tags are registered
		// under, through the transform above.
		long offset = context.getAssets().openFd("Audio332479/track1.wav").getStartOffset();
		tag(DataSource.toDataSource("offset:" + offset), "Asset artist", "Asset album", "2001");
		String remote = HOST + "/audio/remote1.wav";
		// A remote source is keyed by its URL with an empty header map; the lookup below finds
		// these tags under that key.
		tag(DataSource.toDataSource(remote, new java.util.HashMap<String, String>()), "Remote artist", "Remote album", "2002");

		TrackInfo asset = (TrackInfo) finish(new AssetInfoTask(fileListener), context.getAssets().openFd("Audio332479/track1.wav")).get(0);
		assertEquals(Arrays.asList("Asset artist", "Asset album", "2001"), Arrays.asList(asset.artist, asset.album, asset.year));
		TrackInfo file = (TrackInfo) finish(new RemoteInfoTask(fileListener), remote).get(0);
		assertEquals(Arrays.asList("Remote artist", "Remote album", "2002"), Arrays.asList(file.artist, file.album, file.year));

		// With no tags registered, the task still reports exactly once, with null artist, album
		// and year.
		TrackInfo untagged = (TrackInfo) finish(new AssetInfoTask(fileListener), context.getAssets().openFd("Audio332479/track2.wav")).get(0);
		assertNull(untagged.artist);
		assertNull(untagged.album);
		assertNull(untagged.year);
		// An untagged remote file also gives exactly one callback.
		assertEquals(1, finish(new RemoteInfoTask(fileListener), HOST + "/audio/remote2.wav").size());
	}

	/**
	 * Registers the artist, album and year keys the tasks read, all for one source.
	 */
	private static void tag(DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}
}
