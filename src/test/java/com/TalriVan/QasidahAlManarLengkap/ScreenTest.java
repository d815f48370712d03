/*
 * Opens each of the ten Audio<n> screens as an activity and drives it through taps, menus and
 * dialogs. It checks what the screen shows and what AudioService, AudioCacheService and the system
 * sound settings end up with. A ServiceHost supplies the application and the two services, and its
 * run carries out whatever the screen has started or bound so far, so nearly every user action is
 * followed by run. Helpers lay out the track list to find rows, rebuild the options menu from the
 * toolbar, and build a row's context menu to choose an item by title. Where screens behave
 * differently, a test names them with their own rule.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each screen opened from the launcher and used as a user uses it, its services bound and started
 * as Android would: AudioService plays (ShadowMediaPlayer is the device's decoder), the cache,
 * ringtone and playlist services run the intents the screen sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	static final String P = "com.TalriVan.QasidahAlManarLengkap.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new java.util.ArrayList<>();
		// These names are both the activity class names and the prefixes of each screen's string
		// and array resources.
		for (int n = 332479; n <= 332488; n++)
			screens.add(new Object[] { "Audio" + n });
		return screens;
	}

	private final String name;
	private Application app;
	private AudioService audio;
	private AudioCacheService cache;
	private AndromoActivity screen;
	private ActivityController<? extends AndromoActivity> controller;
	private ServiceHost host;

	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		// A new host for every test, so the services and their state start fresh for each screen.
		host = new ServiceHost();
		app = host.app;
		audio = host.audio;
		cache = host.cache;
		screen = open();
	}

	/** The title of the screen's track at the index, as its playlist holds it. */
	private String title(int index) {
		return audio.getPlaylist().getItem(index).title;
	}

	private int res(String type, String resName) {
		// Returns 0 when no resource of that name and type exists.
		return app.getResources().getIdentifier(resName, type, app.getPackageName());
	}

	@SuppressWarnings("unchecked")
	private ActivityController<? extends AndromoActivity> build(String screenName) throws Exception {
		// The class is looked up by name, so a screen missing from the package fails the test
		// here.
		return Robolectric.buildActivity((Class<? extends AndromoActivity>) Class.forName(P + screenName));
	}

	/** Opens the screen as the launcher does, and lets its services connect. */
	private AndromoActivity open() throws Exception {
		return open(name);
	}

	private AndromoActivity open(String screenName) throws Exception {
		// setup takes the activity through create, start and resume; run then lets its service
		// bindings connect.
		controller = build(screenName).setup();
		run();
		return controller.get();
	}

	private void run() throws Exception {
		host.run();
	}

	/** The row as the list shows it, laid out on a tall screen. */
	private View row(int index) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// The recycler is measured and laid out by hand, 480 by 2000, so rows within that height
		// have views; findViewByPosition gives null for any row outside it.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler.getLayoutManager().findViewByPosition(index);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	private Menu optionsMenu() {
		// Invalidating and idling rebuilds the toolbar menu, so optional items and checked states
		// match the current modes.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void select(int id) throws Exception {
		// The item is passed to onOptionsItemSelected directly rather than clicked.
		screen.onOptionsItemSelected(optionsMenu().findItem(id));
		run();
	}

	/** The track's context menu as a long press builds it, and the item chosen from it by title. */
	private void chooseFromTrackMenu(int index, int titleRes) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Items are matched against the title's text in the current locale, and the first match is
		// chosen.
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(app.getString(titleRes))) {
				screen.onContextItemSelected(menu.getItem(i));
				run();
				return;
			}
		// When no item has that title, the test fails and names the missing title.
		throw new AssertionError("no " + app.getString(titleRes));
	}

	private String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private Intent lastActivity() {
		// Each call removes and returns the oldest start not yet read, or null when there is none,
		// so earlier starts do not linger.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void theLauncherListsTheScreenAndOpensIt() {
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) shadowOf(launcher).getContentView();
		// The launcher lists entries in launcher_classes order, so the screen's class name gives
		// its row.
		int position = Arrays.asList(app.getResources().getStringArray(R.array.launcher_classes)).indexOf(P + name);
		assertEquals(app.getString(res("string", name + "_activity_title")), list.getAdapter().getItem(position).toString());
		shadowOf(list).performItemClick(position);
		assertEquals(P + name, shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theScreenShowsItsTracksUnderTheControls() {
		assertEquals(app.getString(res("string", name + "_activity_title")), screen.getTitle().toString());
		int count = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
		// At least two tracks, which the next and previous steps in other tests rely on.
		assertTrue(count >= 2);
		assertEquals(count, audio.getPlaylist().size());
		for (int i = 0; i < count; i++)
			assertEquals(title(i), ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertTrue(shown(R.id.seekbar));
	}

	@Test
	public void aRowPlaysAndTheControlsFollowPausePlayStopNextPreviousAndSeek() throws Exception {
		row(0).performClick();
		run();
		assertTrue(audio.isPlaying());
		assertEquals(title(0), text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(row(0).isActivated());

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertTrue(audio.isPlaying());

		click(R.id.next);
		assertEquals(title(1), text(R.id.track_title));
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(title(0), text(R.id.track_title));

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek bar's listener is called as if the user moved it to 1500. The position must
		// land between 1500 and 1700, and 1500 ms shows as 0:01, whole seconds only.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audio.getPosition() >= 1500 && audio.getPosition() < 1700);
		assertEquals("0:01", text(R.id.time_current));

		select(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
		assertTrue(shown(R.id.play));
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
	}

	/** Whether the current time hides at some tick over two seconds. */
	private boolean timeBlinks() {
		boolean hidden = false;
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The result accumulates, so one tick with time_current not visible is enough to make
			// it true.
			hidden |= !shown(R.id.time_current);
		}
		return hidden;
	}

	@Test
	public void theTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
		boolean steadyWhilePaused = name.equals("Audio332483") || name.equals("Audio332486"); // these screens' own rule, the other way round
		row(0).performClick();
		run();
		click(R.id.pause);
		// Most screens blink while paused and stay steady while playing; the two screens named
		// above do the opposite.
		assertEquals(!steadyWhilePaused, timeBlinks());
		click(R.id.play);
		assertEquals(steadyWhilePaused, timeBlinks());

		ActivityController<? extends AndromoActivity> here = controller;
		// This screen is stopped but kept while another screen plays and pauses the first track of
		// its own playlist.
		here.pause().stop();
		// 332480 is used when this screen is 332479, so the paused playlist is never this screen's
		// own.
		screen = open(name.equals("Audio332479") ? "Audio332480" : "Audio332479");
		row(0).performClick();
		run();
		click(R.id.pause);
		here.restart().resume(); // back while the service is paused on another screen's playlist
		run();
		screen = here.get();
		// Coming back must not start blinking for a pause that belongs to another playlist.
		assertTimeSteady();

		row(0).performClick();
		run();
		// Puts this screen into its blinking state: paused for most screens, playing for the two
		// reversed ones.
		if (!steadyWhilePaused)
			click(R.id.pause);
		here.pause().stop().destroy(); // left while blinking: the blinking ends with the screen
		// Once the screen is destroyed, nothing may keep toggling its time view.
		assertTimeSteady();
	}

	/** The current time neither shows nor hides over the next blink. */
	private void assertTimeSteady() {
		shadowOf(Looper.getMainLooper()).idle();
		// The first idle settles any pending change, then one 500 ms step must leave the
		// visibility as it was.
		int visibility = screen.findViewById(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(visibility, screen.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void leavingBeforeTheServicesConnectReleasesThem() throws Exception {
		int bound = shadowOf(app).getBoundServiceConnections().size();
		// Stopping before the host runs means the bindings never connected, yet every binding made
		// during create or start must be released.
		build(name).create().start().stop();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() throws Exception {
		click(R.id.indicator_shuffle);
		// The shuffle indicator turns shuffle on with a toast; one tap on the repeat indicator
		// sets ONE_TRACK.
		assertEquals(app.getString(R.string.audio_shuffle_is_on), lastToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
		select(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		select(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);

		// Opening the screen again with the same services must show the chosen modes as checked
		// menu items.
		screen = open();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void theOptionsMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
		// Only a playlist that needs expansion offers refresh, which replaces the playlist object
		// but keeps its size.
		boolean expandable = Playlist.needsExpansion(app, res("array", name + "_track_types"), res("array", name + "_track_files"));
		assertEquals(expandable, optionsMenu().findItem(R.id.refresh) != null);
		if (expandable) {
			Playlist before = audio.getPlaylist();
			select(R.id.refresh);
			assertNotSame(before, audio.getPlaylist());
			assertEquals(before.size(), audio.getPlaylist().size());
		}
		select(R.id.share);
		// With nothing playing the shared text names the app; once a track plays it names the
		// title followed by the track's URL.
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), lastActivity().getStringExtra(Intent.EXTRA_TEXT));
		row(0).performClick();
		run();
		select(R.id.share);
		assertEquals(app.getString(R.string.listening_to, title(0)) + " " + audio.getCurrentItem().url,
				lastActivity().getStringExtra(Intent.EXTRA_TEXT));
		select(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), lastToast());
		select(R.id.stop);
		assertFalse(audio.isActive());
	}

	private Dialog trackInfo(int index) throws Exception {
		chooseFromTrackMenu(index, R.string.audio_context_menu_track_info);
		// The lookup runs as a background task. Waiting on it with get and then running the host
		// lets its result reach the dialog; a null task means no lookup was started.
		InfoLoadTask<?, ?> task = infoTask();
		if (task != null)
			task.get(10, java.util.concurrent.TimeUnit.SECONDS);
		run();
		return ShadowDialog.getLatestDialog();
	}

	/** The screen's running track-info lookup. */
	private InfoLoadTask<?, ?> infoTask() throws Exception {
		// Finds the first field declared with exactly the InfoLoadTask type on the screen's own
		// class.
		for (java.lang.reflect.Field field : screen.getClass().getDeclaredFields())
			if (field.getType() == InfoLoadTask.class) {
				field.setAccessible(true);
				return (InfoLoadTask<?, ?>) field.get(screen);
			}
		throw new AssertionError("no lookup field");
	}

	private String info(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so tests can tell a hidden field from empty text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsAStreamsStatisticsAFilesTagsOrItsOwnTitle() throws Exception {
		int live = indexOfType(AudioItem.Type.LIVE);
		Dialog stream = trackInfo(live);
		// The stream's dialog shows AudioHost's listener counts, and its title ends with the
		// now-playing text.
		assertTrue(info(stream, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, AudioHost.LISTENERS, AudioHost.UNIQUE)));
		assertTrue(info(stream, R.id.title_text).endsWith(AudioHost.NOW_PLAYING));

		// A bundled file's tags are registered under offset:<its start offset in the package>, the
		// key the transform gives its file descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset:" + offset);
		int asset = indexOfType(AudioItem.Type.ASSET);
		DataSource tagged = DataSource.toDataSource("offset:" + app.getAssets().openFd(name + "/" + audio.getPlaylist().getItem(asset).url).getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog file = trackInfo(asset);
		assertEquals("An artist", info(file, R.id.artist_text));
		assertEquals("1999", info(file, R.id.year_text));
		// Album was not tagged, so its field is hidden; the title still comes from the playlist.
		assertNull(info(file, R.id.album_text));
		assertEquals(title(asset), info(file, R.id.title_text));

		int remote = indexOfType(AudioItem.Type.REMOTE);
		Dialog untagged = trackInfo(remote);
		assertEquals(title(remote), info(untagged, R.id.title_text));
		assertNull(info(untagged, R.id.artist_text));
		// A remote file without tags shows its playlist title and description and hides the artist
		// field.
		assertNotNull(info(untagged, R.id.description_text));

		// Showing dialog id 3 directly must end with the unable_to_get_track_info toast.
		screen.showDialog(3);
		run();
		assertEquals(app.getString(R.string.unable_to_get_track_info), lastToast());
	}

	@Test
	public void aBundledFileThatCannotBeOpenedEndsTheLookup() throws Exception {
		int asset = indexOfType(AudioItem.Type.ASSET);
		// The item's url is changed in place so that opening the bundled file fails.
		audio.getPlaylist().getItem(asset).url = "missing.wav";
		Dialog shown = trackInfo(asset);
		if (Arrays.asList("Audio332483", "Audio332486", "Audio332488").contains(name)) // these screens' own rule: no info dialog, the failure told
			assertEquals(app.getString(R.string.unable_to_get_track_info), lastToast());
		else
			assertEquals(title(asset), info(shown, R.id.title_text));
	}

	@Test
	public void aStreamThatAnsweredBadlyIsNotAskedAgain() throws Exception {
		int live = indexOfType(AudioItem.Type.LIVE);
		// The live track now points at a page whose statistics cannot be read, the
		// ERROR_UNREADABLE case in LookupTaskTest.
		audio.getPlaylist().getItem(live).url = LookupTaskTest.HOST + "/pages/live";
		Dialog first = trackInfo(live);
		assertNull(info(first, R.id.shoutcast_text));
		assertEquals(title(live), info(first, R.id.title_text));
		chooseFromTrackMenu(live, R.string.audio_context_menu_track_info);
		// The second choice starts no lookup, so the screen's lookup field reads null.
		assertNull(infoTask());
	}

	private int indexOfType(AudioItem.Type type) {
		Playlist playlist = audio.getPlaylist();
		for (int i = 0; i < playlist.size(); i++)
			if (playlist.getItem(i).type == type)
				return i;
		// A screen without a track of that type fails here and names the type.
		throw new AssertionError(type);
	}

	@Test
	public void theCacheSyncMarksThePlayingTrackAsTheServiceSays() throws Exception {
		int remote = indexOfType(AudioItem.Type.REMOTE);
		String url = audio.getPlaylist().getItem(remote).url;
		row(remote).performClick();
		run();
		// The cache service's status for the URL is polled: STREAMING for a remote track, PAUSED
		// after pause, and PLAYING for a bundled file.
		awaitStatus(url, CacheItem.CacheState.STREAMING);
		click(R.id.pause);
		awaitStatus(url, CacheItem.CacheState.PAUSED);
		int asset = indexOfType(AudioItem.Type.ASSET);
		row(asset).performClick();
		run();
		awaitStatus(audio.getPlaylist().getItem(asset).url, CacheItem.CacheState.PLAYING);
	}

	private void awaitStatus(String url, CacheItem.CacheState state) throws Exception {
		// Up to 200 rounds of 10 ms, about two seconds, after which the assertion reports the
		// state found.
		for (int i = 0; i < 200 && cache.getStatus(url) != state; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(state, cache.getStatus(url));
	}

	/** The user's answer on the system's "modify system settings" screen. */
	private void canWriteSettings(int mode) {
		// Sets the write-settings app-op for this app, the permission the screen checks before
		// changing a default sound.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void defaultSoundsAreSetThroughTheirPermissionSteps() throws Exception {
		// With write-settings refused the screen asks first, and its positive button opens the
		// system's manage-write-settings screen.
		canWriteSettings(AppOpsManager.MODE_ERRORED);
		chooseFromTrackMenu(indexOfType(AudioItem.Type.ASSET), R.string.audio_context_menu_ringtone);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = lastActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		canWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Returning from settings with the op allowed leads to a storage permission request, and
		// granting it lets the ringtone be set.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Result 0 is PERMISSION_GRANTED.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// Once permitted, later sounds are set without asking again, for remote as well as bundled
		// tracks.
		chooseFromTrackMenu(indexOfType(AudioItem.Type.REMOTE), R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		chooseFromTrackMenu(indexOfType(AudioItem.Type.ASSET), R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		chooseFromTrackMenu(indexOfType(AudioItem.Type.LIVE), R.string.audio_context_menu_alarm_sound);
		// A live stream cannot become a default sound; the toast names the kind of sound.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), lastToast());
	}

	@Test
	public void aDeclinedPermissionSetsNothing() throws Exception {
		canWriteSettings(AppOpsManager.MODE_ERRORED);
		chooseFromTrackMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining the question opens no settings screen.
		assertNull(lastActivity());

		canWriteSettings(AppOpsManager.MODE_ALLOWED);
		chooseFromTrackMenu(0, R.string.audio_context_menu_notification_sound);
		// Result -1 is PERMISSION_DENIED.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { -1 });
		run();
		// After the denial neither the ringtone nor the notification sound has been set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void theSharedTextNamesTheAlbumArtistAndYear() throws Exception {
		AudioItem item = audio.getPlaylist().getItem(1);
		// The tags are set on the item itself, so the share text needs no lookup.
		item.album = "Album";
		item.artist = "Artist";
		item.year = "2001";
		chooseFromTrackMenu(1, R.string.audio_context_menu_share);
		boolean artistFirst = name.equals("Audio332485") || name.equals("Audio332486"); // these screens' own order
		String details = artistFirst ? "(Artist, Album, 2001)" : "(Album, Artist, 2001)";
		// The text inside listening_to is the title, the three details in parentheses, then the
		// URL.
		assertEquals(app.getString(R.string.listening_to, title(1) + " " + details + " " + item.url), lastActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsToTheLauncher() {
		// Up is handled, returns true, starts the launcher and finishes the screen.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(MainActivity.class.getName(), lastActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
