/*
 * Exercises AudioService through the intents a screen would send and the broadcasts it answers
 * with. setUp makes every source 2000 ms long with a 100 ms preparation delay. It creates the
 * service from a START intent, takes the instance from its binder, and gives it the playlist built
 * from the Audio332486 resources. Tests advance the main looper's clock with idle so that
 * preparation, progress and completion happen, and they read results from ServiceHost's latest
 * broadcasts.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService bound and driven as a screen drives it; the device's decoder is ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	static final String P = "com.TalriVan.QasidahAlManarLengkap.";
	private Application app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// With a 100 ms preparation delay, idling 150 ms is enough to reach Playing, and 2000 is
		// the length getDuration reports.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
		// The service under test is the object the binder refers to, the same one a bound screen
		// reaches.
		service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
		playlist = playlist(332486);
		service.setPlaylist(playlist);
	}

	@Test
	public void playPauseResumeStop() {
		play(0);
		// A play request first reports Preparing and changes to Playing only after the preparation
		// delay.
		assertEquals("Preparing", lastState());
		idle(150);
		assertEquals("Playing", lastState());
		assertTrue(service.isPlaying());
		assertEquals(playlist.getItem(0).title, service.getTrackTitle());
		assertEquals(playlist.getItem(0).title, last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertEquals(2000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

		send(service.getPauseAction());
		assertEquals("Paused", lastState());
		assertTrue(service.isPaused());
		// Index -1 after a pause resumes the current track and reports Playing again.
		play(-1);
		assertEquals("Playing", lastState());

		send(service.getStopAction());
		assertEquals("Stopped", lastState());
		assertFalse(service.hasTrack());
		assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
	}

	@Test
	public void nextPreviousAndSeek() {
		play(0);
		idle(150);
		// Previous on the first track stays at index 0.
		send(service.getPrevAction());
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getNextAction());
		idle(150);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(playlist.getItem(1).title, service.getTrackTitle());
		while (playlist.getCurrentIndex() != playlist.size() - 1)
			send(service.getNextAction());
		// Next from the last track wraps around to index 0.
		send(service.getNextAction());
		assertEquals(0, playlist.getCurrentIndex());
		idle(150);
		service.seekTo(1500);
		assertEquals(1500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
		// One more millisecond lets the position move on from the seek point.
		idle(1);
		assertTrue(service.getPosition() >= 1500);
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(playlist.size() - 1);
		// 2500 ms runs past the 2000 ms track end, so with repeat off the last track's completion
		// stops playback.
		idle(2500);
		assertEquals("Stopped", lastState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(0);
		// 2200 ms is past one track's end. ONE_TRACK keeps index 0, ALL_TRACKS wraps from the last
		// track to 0, and in both cases the service stays active.
		idle(2200);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isActive());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(playlist.size() - 1);
		idle(2200);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isActive());
	}

	@Test
	public void startPlaysOnlyWithAutoplay() {
		// Without autoplay, START leaves playback Stopped; with autoplay on, START plays from
		// startIndex.
		service.onStartCommand(new Intent(P + "audio.action.START"), 0, 1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		service.setAutoplay(true);
		service.startIndex = 1;
		service.onStartCommand(new Intent(P + "audio.action.START"), 0, 2);
		idle(150);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aSourceThatFailsGivesError() {
		playlist = playlist(332482);
		service.setPlaylist(playlist);
		// Only track 0's source throws, so the later play of track 1 must still work after the
		// error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("unreachable"));
		play(0);
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("unreachable"));
		assertEquals("Stopped", lastState());
		play(1);
		idle(150);
		// Track 1 of this playlist is played as a stream.
		assertTrue(service.isStreaming());
	}

	private Playlist playlist(int n) {
		Playlist.Builder builder = new Playlist.Builder(app);
		// n picks both the playlist path and the Audio<n>_track_* arrays the tracks are read from.
		builder.path = "Audio" + n + "/playlist_811377_633959_" + n;
		return builder.fromResources(app, id(n, "files"), id(n, "titles"), id(n, "descriptions"), id(n, "types")).build();
	}

	private int id(int n, String kind) {
		// Returns 0 when no array of that name exists.
		return app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", app.getPackageName());
	}

	private void play(int index) {
		// The play action carries the track index in the TRACK_INDEX extra.
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
	}

	private void send(String action) {
		service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
	}

	private void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Intent last(String name) {
		return ServiceHost.lastBroadcast(P + "broadcast." + name);
	}

	private String lastState() {
		return last("STATE_CHANGED").getStringExtra(P + "extra.STATE");
	}
}
