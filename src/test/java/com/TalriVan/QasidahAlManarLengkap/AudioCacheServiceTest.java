/*
 * Drives AudioCacheService through its start intents and checks its cache states, its stored files
 * and its broadcasts. A test sends an action with send, and the service turns it into further
 * service starts. runStartedServices replays those starts: it hands action-bearing intents
 * straight to one shared FileDownloader and runs the rest through ServiceHost, idling the main
 * looper so their broadcasts arrive. last reads the newest broadcast of a given name from
 * ServiceHost, and AudioHost serves the files the downloads fetch.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService started with its intents, its helper services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix shared by the service's action, broadcast and extra names.
	 */
	static final String P = "com.TalriVan.QasidahAlManarLengkap.";
	static final String TRACK = "http://localhost:" + AudioHost.PORT + "/audio/remote1.wav";
	private Application app;
	private AudioCacheService service;
	/**
	 * One downloader serves the whole test, so a CANCEL it receives is still in effect when a
	 * queued download later reaches the same instance.
	 */
	private final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();

	@Before
	public void setUp() throws Exception {
		AudioHost.start();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@Test
	public void downloadKeepsTheTrackInTheCache() {
		send("DOWNLOAD", TRACK);
		runStartedServices();
		// The stored file must be longer than 44 bytes, not merely present.
		assertTrue(new File(service.getFilePath(TRACK)).length() > 44);
		assertTrue(service.isCached(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(TRACK));
		assertEquals(TRACK, last("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(service.getFilePath(TRACK), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

		// A second request for a stored track is answered at once with ALREADY_IN_CACHE, before
		// any started service runs. It also moves the state from DOWNLOADED to READY.
		send("DOWNLOAD", TRACK);
		assertEquals(TRACK, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(CacheItem.CacheState.READY, service.getStatus(TRACK));
	}

	@Test
	public void anHtmlAnswerIsAnError() {
		String page = "http://localhost:" + AudioHost.PORT + "/pages/7.html";
		// The error message must name the text/html type of this page, and no file may be left
		// behind for it.
		send("DOWNLOAD", page);
		runStartedServices();
		Intent error = last("ERROR");
		assertEquals(page, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getStatus(page));
		assertFalse(new File(service.getFilePath(page)).exists());
	}

	@Test
	public void tracksWhoseUrlsEndAlikeKeepFilesOfTheirOwn() {
		String episode = "http://localhost:" + AudioHost.PORT + "/episodes/episode1.wav";
		send("DOWNLOAD", episode);
		// Both URLs end in episode1.wav and differ only by the query. Each must still get its own
		// file, holding the served file's full length.
		send("DOWNLOAD", episode + "?from=feed");
		runStartedServices();
		assertFalse(service.getFilePath(episode).equals(service.getFilePath(episode + "?from=feed")));
		for (String uri : new String[] { episode, episode + "?from=feed" }) {
			assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
			assertEquals(new File("stubs/host/www/episodes/episode1.wav").length(), new File(service.getFilePath(uri)).length());
		}
	}

	@Test
	public void cancelStopsTheDownload() {
		send("DOWNLOAD", TRACK);
		// The state is forced to DOWNLOADING and the download is cancelled before the queued work
		// runs. runStartedServices then delivers the CANCEL to the downloader ahead of the
		// download.
		service.setStatus(TRACK, CacheItem.CacheState.DOWNLOADING);
		service.cancelDownload(TRACK);
		runStartedServices();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(TRACK));
		assertFalse(service.isCached(TRACK));
		assertFalse(new File(service.getFilePath(TRACK)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		send("DOWNLOAD", TRACK);
		runStartedServices();
		String path = service.getFilePath(TRACK);
		send("DELETE", TRACK);
		// The delete completes later, so the loop sleeps and idles up to 100 times of 20 ms, about
		// two seconds, until DELETED has been sent.
		for (int i = 0; i < 100 && !sent("DELETED"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(TRACK));

		send("DOWNLOAD", TRACK);
		runStartedServices();
		send("DELETE", TRACK);
		// Destroying the service before DELETED arrives must still let the file go; the loop waits
		// up to about two seconds for it to vanish.
		service.onDestroy(); // before the delete reports back
		for (int i = 0; i < 100 && new File(path).exists(); i++)
			Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
	}

	@Test
	public void theIndexIsSavedAndLoadedBack() {
		send("DOWNLOAD", TRACK);
		runStartedServices();
		// SAVE_CACHE and LOAD_CACHE take a FILENAME extra instead of FROM_URI, so they are built
		// here rather than through send.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "index.dat"), 0, 1);
		runStartedServices();
		assertEquals("index.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

		// A fresh service starts with an empty index, which shows that the load below is what
		// brings the track back.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(service.contains(TRACK));
		service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "index.dat"), 0, 1);
		runStartedServices();
		assertEquals("index.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isCached(TRACK));

		// Loading a file that does not exist still reports LOADED, and it empties the index,
		// dropping the entry loaded just before.
		service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"), 0, 1);
		runStartedServices();
		assertEquals("none.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertFalse(service.contains(TRACK));
	}

	private void send(String action, String uri) {
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
	}

	/**
	 * Runs the helper services the cache service started, then delivers their broadcasts. A
	 * downloader's CANCEL reaches it on the main thread, before its queued downloads run.
	 */
	private void runStartedServices() {
		// Intents without an action are collected here, while those with one go to the downloader
		// at once. This way a CANCEL is handled before any queued download runs.
		List<Intent> started = new java.util.ArrayList<Intent>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getAction() != null)
				downloader.onStartCommand(i, 0, 1);
			else
				started.add(i);
		for (Intent i : started) {
			try {
				String name = i.getComponent().getClassName();
				// A FileDownloader intent reuses the shared downloader so it sees any
				// cancellation; any other class is built fresh from its name.
				ServiceHost.handle(name.equals(FileDownloader.class.getName()) ? downloader
						: Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class)).create().get(), i);
			} catch (ReflectiveOperationException e) {
				// A helper class that cannot be found or built fails the test instead of being
				// skipped.
				throw new AssertionError(e);
			}
			// Idling after each service delivers its broadcasts before the next one runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean sent(String name) {
		return last(name) != null;
	}

	private Intent last(String name) {
		return ServiceHost.lastBroadcast(P + "AudioCache.broadcast." + name);
	}
}
