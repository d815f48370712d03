/*
 * Keeps one MediaPlayer at a time and a PlaybackState; every state change goes out in a
 * STATE_CHANGED broadcast and is mirrored into the playlist. Commands arrive as intents through
 * onStartCommand, or as START through onBind. play() releases any old player, points the playlist
 * at the new index and prepares asynchronously, and onPrepared then starts playback. On completion
 * the playlist's advance decides whether to play on or stop. Any failure releases the player and
 * reports ERROR.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the Playlist it is handed (the same object the screen holds) with a
 * MediaPlayer: a bundled item from the assets under the playlist's folder, any other by its URL.
 * Screens bind it with START and drive it with the intents the get...Action() methods name; it
 * reports back in broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.TalriVan.QasidahAlManarLengkap.";
	private static final String ACTION = PREFIX + "audio.action.";

	/** The track that START plays when autoplay is on. */
	public int startIndex;
	private boolean autoplay;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release, so position, duration and seeking never
	 * touch a player that is still preparing or already released.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Taken from START and sent back with every state broadcast.
	 */
	private int playerType;
	private Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding with the START action starts playback just as a START intent sent to
		// onStartCommand does.
		if ((ACTION + "START").equals(intent.getAction()))
			start(intent);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as when the system restarts the service, matches no action and does
		// nothing.
		String action = intent == null ? null : intent.getAction();
		if ((ACTION + "START").equals(action)) {
			start(intent);
		} else if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			// Without TRACK_INDEX (-1) the playlist's current track plays; with no playlist, -1 is
			// passed on and play() ignores it.
			play(index != -1 || playlist == null ? index : playlist.getCurrentIndex());
		} else if (getPauseAction().equals(action)) {
			// A pause while Preparing or Stopped is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (getNextAction().equals(action) && playlist != null) {
			// When advance returns false for a manual skip, nothing is played and the current
			// playback stays as it is.
			if (playlist.advance(Playlist.PlaylistTrigger.MANUAL))
				play(playlist.getCurrentIndex());
		}
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	private void start(Intent intent) {
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		// With autoplay off, START only records the player type.
		if (autoplay)
			play(startIndex);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Keeps the playlist; nothing starts playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Off: nothing starts until a play intent is sent. */
	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		defaultRepeat = mode;
		// The default is kept for getDefaultRepeat even when there is no playlist; setPlaylist
		// does not copy it onto a playlist set later.
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getDefaultRepeat() {
		return defaultRepeat;
	}

	public Playlist.ShuffleMode getDefaultShuffle() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		// Once Stopped, the title falls back to no_track even though currentItem is kept.
		return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
	}

	/** A track is prepared, so position, duration and seeking apply. */
	public boolean hasTrack() {
		return prepared;
	}

	public int getPosition() {
		// -1 means there is no prepared track.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int milliseconds) {
		if (prepared) {
			player.seekTo(milliseconds);
			// Reports the requested position, not one read back from the player.
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", milliseconds));
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Playing or preparing to. */
	public boolean isActive() {
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	/** The current track comes from the network rather than the APK. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset() && state != PlaybackState.Stopped;
	}

	/** Plays track index of the playlist; the paused current track resumes. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// Resumes only when the same track, by type and url, is paused on a prepared player;
		// anything else starts over from the beginning.
		if (state == PlaybackState.Paused && prepared && AudioItem.isSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player is released before the new one is made, so two players never play at
		// once.
		releasePlayer();
		// The index is stored before preparing, so previous and next work from it even if
		// preparing fails.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor has been handed to the player, so it is closed here.
				fd.close();
			} else {
				player.setDataSource(currentItem.url);
			}
			// Preparing is reported before prepareAsync, so listeners see it before onPrepared
			// reports Playing.
			setState(PlaybackState.Preparing);
			sendBroadcast(broadcast("TRACK_CHANGED"));
			sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.title));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Bad asset paths, unreachable urls and illegal player states all end here, with the
			// url at the start of the message.
			fail(currentItem.url + ": " + e.getMessage());
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void releasePlayer() {
		// Cleared first, so nothing reads position or duration from a released player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
	}

	private Intent broadcast(String name) {
		// For example, broadcast("ERROR") gives an action of PREFIX followed by broadcast.ERROR.
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on as the playlist's repeat mode says, or stops after the last track. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When advance returns false, stop() releases the player, reports Stopped and sends an
		// empty now-playing text.
		if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.COMPLETION))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(currentItem.url + ": MediaPlayer error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would move to the next track.
		return true;
	}
}
