/*
 * Runs each of the ten generated Audio<n>_PlaylistManager services, n from 332479 to 332488,
 * through its EXPAND, SAVE, LOAD and CANCEL intents. Each step builds a fresh service for one
 * intent with run, then checks the short names of the newest broadcasts and the manager's shared
 * state. That state is reached through static methods found by signature using reflection: a
 * setter taking a Playlist, a getter returning one, and a status getter taking a ContextWrapper.
 * setUp clears the current playlist so tests do not see one another's, and it starts AudioHost for
 * playlists that read a feed.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The ten PlaylistManagers, each started with its intents as its screen starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra names are the same for every manager; only the action and broadcast names carry the
	 * Audio<n> part.
	 */
	static final String EXTRA = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> all = new ArrayList<Object[]>();
		// Each n names a manager class, its action prefix and its Audio<n>_track_* resource
		// arrays.
		for (int n = 332479; n <= 332488; n++)
			all.add(new Object[] {String.valueOf(n)});
		return all;
	}

	private final int n;
	private final Class<? extends IntentService> manager;
	private Application app;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String n) throws Exception {
		this.n = Integer.parseInt(n);
		// A missing class fails construction, so every n in the range needs a manager.
		manager = (Class<? extends IntentService>) Class.forName("com.TalriVan.QasidahAlManarLengkap.Audio" + n + "_PlaylistManager");
	}

	@Before
	public void setUp() throws Exception {
		AudioHost.start();
		app = RuntimeEnvironment.getApplication();
		setCurrent(null);
	}

	@Test
	public void expandSavesThenLoadReadsItBack() throws Exception {
		setCurrent(seed());
		run(expandIntent("Audio" + n + "_playlist.json"));
		Playlist expanded = current();
		// Expansion gives one entry per files entry, except for 332483, whose feed adds one more.
		assertEquals(array("files").length + (n == 332483 ? 1 : 0), expanded.size()); // the feed gives two episodes
		assertEquals("Audio" + n, expanded.folder);
		// With SAVE_AFTER_EXPANDING, EXPANDED is broadcast and then SAVED, as the newest two in
		// that order.
		assertEquals("PLAYLIST_EXPANDED", lastBroadcasts(2).get(0));
		assertEquals("PLAYLIST_SAVED", lastBroadcasts(1).get(0));

		setCurrent(null);
		// A max age of 86400000 ms, one day, accepts the file just written, so it loads and the
		// status is FRESH.
		run(loadIntent("Audio" + n + "_playlist.json", 86400000L));
		assertEquals("PLAYLIST_LOADED", lastBroadcasts(1).get(0));
		assertEquals(expanded.size(), current().size());
		assertEquals(expanded.getItem(0).url, current().getItem(0).url);
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		// Built straight from the resource arrays, with no path and no expansion.
		setCurrent(new Playlist.Builder(app).fromResources(app, res("files"), res("titles"), res("descriptions"), res("types")).build());
		run(new Intent(action("SAVE"), null, app, manager).putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals("PLAYLIST_SAVED", lastBroadcasts(1).get(0));
		assertEquals(PlaylistStatus.SAVED, status());
		// Without a FILENAME extra the save fails, broadcasting ERROR with status ERROR_SAVING.
		run(new Intent(action("SAVE"), null, app, manager));
		assertEquals("ERROR", lastBroadcasts(1).get(0));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void loadReportsMissingAndStaleFiles() throws Exception {
		run(loadIntent("missing.json", 86400000L));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcasts(1).get(0));
		assertEquals("NOT_FOUND", lastIntent().getStringExtra(EXTRA + "STATUS"));

		setCurrent(seed());
		run(new Intent(action("SAVE"), null, app, manager).putExtra(EXTRA + "FILENAME", "old.json"));
		// After the 20 ms sleep the file is older than the 10 ms limit, so the load reports STALE,
		// while a max age of 0 loads it anyway.
		Thread.sleep(20);
		run(loadIntent("old.json", 10L));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcasts(1).get(0));
		assertEquals("STALE", lastIntent().getStringExtra(EXTRA + "STATUS"));
		run(loadIntent("old.json", 0L));
		assertEquals("PLAYLIST_LOADED", lastBroadcasts(1).get(0));
	}

	@Test
	public void cancelStopsTheWork() throws Exception {
		setCurrent(seed());
		run(new Intent(action("SAVE"), null, app, manager).putExtra(EXTRA + "FILENAME", "any.json"));
		setCurrent(null);
		// One instance receives CANCEL through onStartCommand and then handles work directly, so
		// the cancellation applies to both intents that follow.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager).create();
		controller.get().onStartCommand(new Intent(action("CANCEL"), null, app, manager), 0, 1);
		// The cancelled load broadcasts ERROR with CANCELLED_LOADING, and the playlist cleared
		// above stays null.
		ServiceHost.handle(controller.get(), loadIntent("any.json", 0L));
		assertEquals("ERROR", lastBroadcasts(1).get(0));
		assertEquals("CANCELLED_LOADING", lastIntent().getStringExtra(EXTRA + "STATUS"));
		assertNull(current());

		Playlist seed = seed();
		setCurrent(seed);
		int sent = shadowOf(app).getBroadcastIntents().size();
		ServiceHost.handle(controller.get(), expandIntent(""));
		// A cancelled expand sends exactly one broadcast and keeps the seed as the current
		// playlist, the same object.
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("CANCELLED_EXPANDING", lastIntent().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(seed, current());
	}

	@Test
	public void expandFailsWithoutSeedOrFeed() throws Exception {
		// With no current playlist, set to null in setUp, the expand fails even though the
		// resource ids are given.
		run(expandIntent(""));
		assertEquals("ERROR", lastBroadcasts(1).get(0));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		if (n == 332483) {
			// For 332483, a seeded expand also fails while the host is stopped; finally restarts
			// the host so later tests have it.
			AudioHost.stop();
			try {
				setCurrent(seed());
				run(expandIntent(""));
				assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
			} finally {
				AudioHost.start();
			}
		}
	}

	private Playlist seed() {
		Playlist.Builder builder = new Playlist.Builder(app);
		// A seed has only a path and no tracks; EXPAND fills it from the resources and, for
		// 332483, from the feed.
		builder.path = "Audio" + n + "/playlist_811377_633959_" + n;
		return builder.build();
	}

	private Intent expandIntent(String filename) {
		return new Intent(action("EXPAND"), null, app, manager)
				.putExtra(EXTRA + "FILES_RES_ID", res("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", res("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("types"))
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent loadIntent(String filename, long maxAge) {
		return new Intent(action("LOAD"), null, app, manager).putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private String action(String name) {
		return "com.TalriVan.QasidahAlManarLengkap.Audio" + n + ".PlaylistManager.action." + name;
	}

	private int res(String kind) {
		return app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", app.getPackageName());
	}

	private String[] array(String kind) {
		return app.getResources().getStringArray(res(kind));
	}

	private void run(Intent intent) {
		// Each call uses a new service instance that handles exactly one intent and is then
		// destroyed.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
	}

	private Intent lastIntent() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/** The short names of the last count broadcasts, oldest first. */
	private List<String> lastBroadcasts(int count) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		List<String> names = new ArrayList<String>();
		// Throws if fewer than count broadcasts have been sent, since the start index would be
		// negative.
		for (Intent i : sent.subList(sent.size() - count, sent.size()))
			names.add(i.getAction().replace("com.TalriVan.QasidahAlManarLengkap.Audio" + n + ".PlaylistManager.broadcast.", ""));
		return names;
	}

	private Method staticMethod(Class<?> returns, Class<?>... params) {
		// Matching is by return type, parameter types and the static modifier. Methods whose names
		// start with is are passed over, and the first other match in getDeclaredMethods order is
		// used.
		for (Method m : manager.getDeclaredMethods())
			if (m.getReturnType() == returns && java.util.Arrays.equals(m.getParameterTypes(), params)
					&& java.lang.reflect.Modifier.isStatic(m.getModifiers()) && !m.getName().startsWith("is")) {
				m.setAccessible(true);
				return m;
			}
		throw new AssertionError("no static method");
	}

	private void setCurrent(Playlist p) throws Exception {
		// Passing null clears the manager's current playlist.
		staticMethod(void.class, Playlist.class).invoke(null, p);
	}

	private Playlist current() throws Exception {
		return (Playlist) staticMethod(Playlist.class).invoke(null);
	}

	private PlaylistStatus status() throws Exception {
		// The status getter takes a ContextWrapper, so the Application is passed as one.
		return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, app);
	}
}
