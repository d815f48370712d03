/*
 * Shows one fixed audio playlist as a scrolling track list with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService that reports back
 * by broadcasts. In onCreate the playlist is built straight from array resources, or, when those
 * tracks need expansion, it is requested from Audio332486_PlaylistManager, whose load, expand and
 * error broadcasts hand a new Playlist to PlaylistManagerReceiver. AudioServiceReceiver turns
 * playback broadcasts into seek bar, title and button updates. A bound AudioCacheService and a
 * background PlaylistCacheTask reconcile each track's download state with the disk and the player.
 * Services and receivers are bound and registered in onStart and released in onStop, and the
 * long-press menu adds downloads, sound setting with its permission steps, sharing and a track
 * info dialog.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TalriVan.QasidahAlManarLengkap.AudioService.PlaybackState;
import com.TalriVan.QasidahAlManarLengkap.Playlist.Builder;
import com.TalriVan.QasidahAlManarLengkap.Playlist.PlaylistSource;
import com.TalriVan.QasidahAlManarLengkap.Playlist.PlaylistTrigger;
import com.TalriVan.QasidahAlManarLengkap.Playlist.RepeatMode;
import com.TalriVan.QasidahAlManarLengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener for the list adapter, so taps on rows arrive in onTrackClick and long presses
 * arrive in onCreateTrackContextMenu.
 */
public class Audio332486 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
	/*================================================================================
	 * Inner classes
	 *================================================================================
	 */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the five audio service actions and unregistered in onStop, so
		 * it only runs while the activity is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped, so the controls and rows of this
			// screen only follow the service while it plays this activity's list.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state that is now in effect
				String stateName = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.STATE");
				intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or names no PlaybackState
				// constant, so the service must always send one of the constant names.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state)
				{
				// A new track is being prepared: the title is taken from the service, the buttons
				// switch to the playing layout, the time label starts blinking and the position
				// restarts at 0:00.
				case Preparing:
					// Update state indicator
					if (audioService != null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					updateControlsVisibility(true);
					if ((blinkController != null) && (currentTimeView != null))
					{
						blinkController.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					// syncSeekBar sets the seek bar range to the new track's duration and starts
					// the once-a-second progress updater while the service reports playing.
					syncSeekBar();
					updateControlsVisibility(true);
					if ((blinkController != null) && (currentTimeView != null))
					{
						blinkController.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					// Passing false shows the play button and hides pause; stopping the blink
					// timer freezes the time label in whatever visibility its last tick left.
					updateControlsVisibility(false);
					if (blinkController != null)
					{
						blinkController.stop();
					}
					break;

				case Stopped:
					// Reset the display
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updateControlsVisibility(false);
					if ((blinkController != null) && (currentTimeView != null))
					{
						blinkController.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clear state indicator if it doesn't already show the "no track" message
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Refresh visible list rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws all rows so each row's state icon follows the player,
				// then a cache pass re-marks the current track as playing, streaming, paused or
				// stopped.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				syncCache();
			}

			else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seek bar
				if (seekBar != null)
				{
					// The position extra is in the same units as the seek bar maximum, which
					// syncSeekBar takes from getDuration; a missing extra reads as 0.
					int seek = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTime(TimeFormatter.format(seek));
				}
			}

			else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track message; a real title that arrives
				// while the service is stopped blanks the label instead, unless the label already
				// shows the no-track message, matching the Stopped branch above.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped))
				{
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}

			else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR".equals(action))
			{
				// The service's error text replaces the title; a broadcast without text leaves the
				// label as it was.
				String text = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Runs a cache sync pass while the cache service is bound; a running pass is replaced. */
	private void syncCache()
	{
		// A pass only runs while the cache service is bound. The running pass is interrupted
		// first, and a new task object is made each time because an AsyncTask can execute only
		// once.
		if (cacheService != null)
		{
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new PlaylistCacheTask();
			// The task reads all its state through this reference, so it must be set before
			// execute starts doInBackground.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Walks the playlist off the UI thread, corrects cache entries against the disk and against
	 * the player's current track, and returns whether any entry changed so onPostExecute knows to
	 * redraw the list.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean>
	{
		/*================================================================================
		 * Private fields
		 *================================================================================
		 */

		Audio332486 activity;

		/*================================================================================
		 * Protected methods
		 *================================================================================
		 */

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service the pass changes nothing and returns
			// false.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Both cache settings are read once per pass, so a change during the pass applies
				// from the next one.
				boolean deleteStale = CacheSettings.isAutoDelete();
				boolean queuedDownloads = CacheSettings.isAutoDownload();
				if (activity.audioService != null)
				{
					// The player's current item only counts when the service holds this same
					// playlist; otherwise a placeholder from AudioItem.empty() is compared
					// instead, and the checks below that also require matchesPlaylist treat no row
					// as current.
					boolean matchesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (matchesPlaylist) ? activity.audioService.getCurrentItem()
																: AudioItem.empty();
					int size = activity.playlist.size();
					// Checking isCancelled on every iteration lets cancel(true) from syncCache or
					// onStop end a long pass between tracks.
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.url;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							// Only URLs the cache service already tracks are reconciled; tracks it
							// has never seen are skipped apart from the current-track sync further
							// down.
							if (activity.cacheService.contains(uri))
							{
								// Compare cache list with what's actually on the disk
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.available)
								{
									boolean available = ((deleteStale) && (activity.cacheService != null) && (uri != null)
											&& (uri.length() > 0) && (new File(activity.cacheService.getFilePath(uri)))
											.exists());
									if (!available)
									{
										// Use what's actually on disk
										activity.cacheService.setAvailable(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState status = cacheItem.status;
								// With auto-download on, a download still marked QUEUED is started
								// again, as the Download only menu entry starts it; live streams
								// and items that are not downloadable stay queued.
								if ((queuedDownloads) && (status == CacheItem.CacheState.QUEUED))
								{
									// Restart the queued download
									if ((audioItem.isDownloadable()) && !audioItem.type.isLive())
									{
										activity.cacheService.download(audioItem.url, false, false);
									}
								}

								// Reset a playing or streaming state left over for a track that isn't current
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								{
									if (!matchesPlaylist || !isCurrentItem)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// If this file is currently playing, sync the status
							if (matchesPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else // no audio service
				{
					// Without a player there is no current track, so this pass only re-checks
					// whether cached files are still marked available.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.url;
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.available)
								{
									boolean available = ((deleteStale) && (activity.cacheService != null) && (uri != null)
											&& (uri.length() > 0) && (new File(activity.cacheService.getFilePath(uri)))
											.exists());
									if (!available)
									{
										activity.cacheService.setAvailable(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Runs on the UI thread; a cancelled pass or one that changed nothing leaves the list
			// as it is.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles messages broadcast by the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the playlist manager's results for the load, expand and save requests sent by
		 * loadPlaylist, expandPlaylist and savePlaylist; the saved result needs no UI work.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the old one; a service with no playlist yet also counts.
				boolean isPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read from preferences and copied onto the loaded list, so the
				// user's last choice wins over whatever modes the loaded playlist carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio332486_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// By this point the playlist field already holds the new list, so
					// syncServicePlaylist compares the service's list against the new one when
					// deciding whether to carry over the current track.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save asynchronously
					savePlaylist();

					if (isPlaying)
					{
						// Ensure that the AudioService state is consistent with this activity
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Force a display update
					syncSeekBar();
					// Refreshing the controls restarts nothing for a paused track, so the blink
					// timer is stopped to leave the time label steady.
					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == PlaybackState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.stop();
							}
						}
					}
				}
			}

			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager could not load a saved playlist, the tracks are expanded from
				// the resources instead, which also saves the result afterwards.
				expandPlaylist();
			}

			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handles the expansion result the same way as a load, without a save here because
				// expandPlaylist already asked the manager to save after expanding.
				boolean isPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio332486_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying)
					{
						// Ensure that the AudioService state is consistent with this activity
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist, so a failed
				// expansion does not leave it spinning.
				hideRefreshing();
			}

			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error needs a UI change, closing the spinner that
				// expandPlaylist opened; saving and loading errors are ignored here.
				String statusName = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws if the status extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshing();
						break;

					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the two ringtone service results; both branches are empty, so
		 * the results cause no UI change.
		 */
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			String action = intent.getAction();

			if ("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			else if ("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/*================================================================================
	 * Private static fields
	 *================================================================================
	 */

	private static AndromoActivity.ActivityHelper sParentNavigator = new AndromoActivity.ActivityHelper();
	private static boolean sFirstRun = true;

	/*================================================================================
	 * Package fields
	 *================================================================================
	 */

	int sharingCode = -1;

	/**
	 * Fields of the track info dialog. They are filled when a lookup finishes, read by
	 * onPrepareDialog when dialog 2 is shown, and saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is non-null only while a lookup runs, and it is
	 * saved so onCreate can tell that a lookup was interrupted.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * The stream URL kept as lastBadHtml; isNewBadHtml skips a new stream metadata lookup for
	 * exactly this URL. Volatile, so a write from a worker thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is up; cleared by its OK button or by cancelling it, and saved so
	 * a restart knows the dialog was open.
	 */
	boolean showingTrackInfo;

	/*================================================================================
	 * Private fields
	 *================================================================================
	 */

	private View trackInfoView;

	/**
	 * Receives the player when the bind made in onStart or playTrack completes, and brings the
	 * player's playlist and the controls into line with this activity.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Connected to the service
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries the service in serviceRef; from here on audioService is non-null
			// until onDestroy clears it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			syncSeekBar();
			// Match the blinking to the state
			if (audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.stop();
				}
			}

			// Ensure that the player has the proper playlist
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				// A player with no or an empty playlist is handed this one without autoplay, so
				// binding alone starts nothing. A player already holding the same playlist keeps
				// its copy, and the activity and adapter switch to that object so both see one
				// current index and state.
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}
				else if (playlist.isSameAs(serviceList))
				{
					// Use the service's copy of the list
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}
				if (awaitingPlaylistLoad)
				{
					playTrack(0);
					awaitingPlaylistLoad = false;
				}
			}

			// Fix any modes that were changed while the service was stopped
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// No longer connected to the service.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On connection the cache service is pointed at this activity's own cache file, and a
		// first reconcile pass runs at once.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Connected to the cache service; select this activity's cache
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache("Audio332486_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// No longer connected to the service.
			cacheServiceBound = false;
			cacheUpdateTask = null;
		}
	};

	// Services
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;

	/** The request code of the pending sound-setting request. */
	private int pendingRequestCode = -1;

	/** The track index of the pending sound-setting request. */
	private int pendingItemIndex = -1;

	/** The playlist associated with this activity */
	private Playlist playlist;

	private CacheListener cacheUpdateTask;

	/** The type of player in use */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * At most one cache pass runs at a time; syncCache cancels the running one before replacing
	 * it, and onStop cancels it.
	 */
	private PlaylistCacheTask cacheSyncTask;

	/**
	 * One Toast is reused, so quick successive mode changes replace the shown text instead of
	 * queueing messages.
	 */
	private Toast toast = null;

	/** The text of the active status label */
	private String statusText;

	/** The primary color of the toolbar theme, which styles the toolbar buttons and UI labels */
	private int primaryColor = -536870913;
	/** The secondary color associated with the primary color, which styles the inactive controls */
	private int secondaryColor = -536870913;

	/**
	 * True once the player connection is made; false again after onStop unbinds or the service
	 * disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and kept until onStop, so onStop knows a bind exists even if
	 * it never connected; it also keeps onStart from binding twice.
	 */
	private boolean bindingPending = false;
	private int toolbarColor;

	/**
	 * Feature switches for the long-press menu and the share toolbar item; all start enabled and
	 * nothing in this class turns them off.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnToolbar = true;

	/**
	 * Flipped on every blink tick; it starts false, so the first tick hides the label, the second
	 * shows it, and so on.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private int displayRotation = -1;
	private boolean awaitingPlaylistLoad;
	/**
	 * True when the tracks need expansion by the playlist manager; only then is the playlist
	 * loaded, saved and refreshed through the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * The toolbar refresh item whose action view acts as the spinner; null when the menu is not
	 * built yet or has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * it once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;

	/**
	 * The tick toggles the current time label's visibility, making it blink while a track is
	 * preparing or stopped.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms through the seek bar while the
	 * service is playing; the chain ends once the service is gone, the seek bar is cleared, or
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 shows 0:00 on the label.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/*================================================================================
	 * Protected methods
	 *================================================================================
	 */

	// AndromoActivity methods

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The title and the type below are the values this activity hands to the analytics hooks
		// of AndromoActivity.
		return getString(R.string.Audio332486_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentNavigator.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 is the write settings screen opened by requestWriteSettingsPermission.
		// If the permission is now granted, the pending sound request carries on to the storage
		// permission step; otherwise it is dropped by resetting both pending values to -1.
		switch (requestCode)
		{
		case 50: // returned from the write settings screen
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
				{
					handleSetSoundPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Each control button registered in onCreate lands here, picked by its view id.
			switch (v.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent actionIntent = new Intent(audioService.getPlayAction(),
							null,
							Audio332486.this,
							audioService.getClass());
					actionIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					actionIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE",
							0);
					startService(actionIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							Audio332486.this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							Audio332486.this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				// When the service plays this list, previous is sent to the service; otherwise
				// only the local playlist cursor moves back and the rows are redrawn to show it.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(),
							null,
							Audio332486.this,
							audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					// Our playlist isn't being played; just move its position
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null,
							Audio332486.this,
							audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Same as previous but forward; the MANUAL trigger tells the playlist the
						// user asked for the move.
						playlist.advance(PlaylistTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_repeat:
				// Each tap moves the repeat mode one step along OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF, with a toast naming the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				break;

			case R.id.indicator_shuffle:
				// Anything other than SEQUENTIAL counts as on, so a tap turns shuffle off; from
				// SEQUENTIAL it turns on.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu stores the track index as the item id and the action as the group id,
		// so -1 means the item does not belong to a track.
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		// Group numbers 1, 2 and 3 also serve as the permission request codes that
		// onRequestPermissionsResult maps to ringtone, notification and alarm sounds. Setting a
		// sound needs write settings access first, then storage access.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					handleSetSoundPermission(1,
							index);
				}
				else
				{
					requestWriteSettingsPermission(1,
							index);
				}
				return true;
			}
			// A disabled feature breaks out of the switch to the final return true, so the item
			// still counts as handled.
			break;

		case 2:
			if (notificationSoundEnabled)
			{
				if (canWriteSettings())
				{
					handleSetSoundPermission(2,
							index);
				}
				else
				{
					requestWriteSettingsPermission(2,
							index);
				}
				return true;
			}
			break;

		case 3:
			if (alarmSoundEnabled)
			{
				if (canWriteSettings())
				{
					handleSetSoundPermission(3,
							index);
				}
				else
				{
					requestWriteSettingsPermission(3,
							index);
				}
				return true;
			}
			break;

		// Shares a text line describing the long-pressed track; a missing playlist or item shows a
		// toast and sends nothing.
		case 4: // Share
			if (shareEnabled)
			{
				Intent sharingIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Compose the "Listening To" subject line for sharing
						String sharing = describeTrack(audioItem);

						// If no track is described, generically state what we're listening to
						if (sharing.length() == 0)
						{
							sharing = getString(R.string.listening_to,
									AppColors.getAppName(this, sharingCode));
						}

						sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT,
								sharing);
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.error_could_not_get_selected_item),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
							getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG).show();
				}

				if (sharingIntent != null)
				{
					// Send the sharing Intent
					startActivity(sharingIntent);
					return true;
				}
			}
			break;

		case 6: // Track info
			// Only stores the item and opens the progress dialog; the lookup itself starts in
			// onPrepareDialog, case 3, when that dialog is prepared.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.type.isLive();
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;

		// Download and play: the last argument, and the AUTOPLAY extra when the cache service is
		// not bound, is true here and false for Download only below. Live streams and items that
		// are not downloadable are ignored.
		case 11: // Download
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.url,
								false,
								true);
					}
					else
					{
						// Without a bound cache service the request goes to AudioCacheService by
						// intent instead, carrying the URL and the same autoplay flag.
						Intent cacheIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI",
								audioItem.url);
						cacheIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY",
								true);
						startService(cacheIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case 12: // Download only
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.url,
								false,
								false);
					}
					else
					{
						Intent cacheIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI",
								audioItem.url);
						cacheIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					}
				}
			}
			return true;

		case 13: // Cancel download
			// Cancelling needs the bound cache service; without it the item is simply handled with
			// no effect.
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.url);
				}
			}
			return true;

		case 14: // Play with
		// Both play entries start the long-pressed track through playTrack.
		case 15: // Play
			this.playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16: // Pause
			if (audioService != null)
			{
				boolean isPlayingThisPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
				// Pause acts only when the service holds this playlist and the index is playable,
				// and then pauses whatever the service is playing.
				if (isPlayingThisPlaylist && playlist.isPlayable(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							Audio332486.this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			return true;

		case 17: // Stop
			if (audioService != null)
			{
				boolean isPlayingThisPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
				if (isPlayingThisPlaylist && playlist.isPlayable(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							Audio332486.this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			return true;

		case 18: // Reset
			if ((audioService != null) && (playlist != null))
			{
				boolean refreshList = false;
				// When the service holds this playlist, the player is also sought back to 0 before
				// the cached size is reset; otherwise only the cache entry is reset, if the cache
				// service is bound.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setSize(playlist.getUri(index),
								0);
					}
					refreshList = true;
				}

				// In any case, set the play position to 0
				else if (cacheService != null)
				{
					cacheService.setSize(playlist.getUri(index),
							0);
					refreshList = true;
				}

				// Refresh the list rows
				if (refreshList)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19: // Delete
			// Removes the cached copy of the track, through the bound service when there is one
			// and by a DELETE intent to AudioCacheService otherwise.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null))
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.url);
					}
					else
					{
						Intent cacheIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI",
								audioItem.url);
						startService(cacheIntent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Setup the toolbar
		setToolbarTitle(R.string.Audio332486_activity_title);

		// Bind the audio controls
		ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated into the stub; -1 equals View.NO_ID, so the inflated root
		// keeps the id its own layout gives it.
		if (stubView != null)
		{
			stubView.setLayoutResource(R.layout.music_controls);
			stubView.setInflatedId(-1);
			View controls = stubView.inflate();
			if (controls == null)
			{
				stubView.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because updateControlsVisibility toggles
		// them often.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(Audio332486.this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(Audio332486.this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(Audio332486.this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(Audio332486.this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(Audio332486.this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(Audio332486.this);
		}

		// Construct the content
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		// Initialize the sharing code, if necessary
		if (sharingCode == -1)
		{
			sharingCode = AppColors.getDefaultTitleRes(Audio332486.this);
		}

		// True if track info was being shown or fetched before the restart
		boolean trackInfoPending = false;
		// Restores what onSaveInstanceState wrote; the keys must match those in
		// onSaveInstanceState exactly.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was cut off by the restart, which also counts as
			// info in progress.
			if (pendingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		awaitingPlaylistLoad = false;

		// When the manager is idle, this screen starts the work itself; when it is still loading
		// or expanding, its broadcast will deliver the playlist instead.
		if (!Audio332486_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Test for files
			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Audio332486_track_types,
					R.array.Audio332486_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a saved playlist up to one day old
				long maxAge = (!showingTrackInfo
						&& !trackInfoPending) ? 86400000L
						: 0L;
				loadPlaylist(maxAge);
			}

			else
			{
				// Load the playlist from the array resources
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio332486/playlist_811377_633959_332486";
				builder = builder.fromResources(this,
						R.array.Audio332486_track_files,
						R.array.Audio332486_track_titles,
						R.array.Audio332486_track_descriptions,
						R.array.Audio332486_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy the flags are recomputed; after a restart
			// they came from the saved state.
			if (savedInstanceState == null)
			{
				// Test for files
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Audio332486_track_types,
						R.array.Audio332486_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio332486_PlaylistManager.isExpanding(this))
			{
				showRefreshing();
			}
		}

		// Adjust the audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad if necessary
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Read the rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies a swatch
		// color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		AlertDialog.Builder builder = null;
		// Id 2 is the track info dialog and id 3 the lookup progress dialog; both are managed
		// dialogs that onPrepareDialog fills each time they are shown, and removeDialog makes the
		// next show build them again.
		switch (id)
		{
		case 2: // track info
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);

			builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;

		case 3: // show progress dialog
			// Show a modal progress dialog that can be cancelled
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling the progress dialog also cancels the lookup and clears the
					// pending item, so a later save does not record it as interrupted;
					// removeDialog(3) discards this dialog so the next lookup gets a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);
		boolean useActionBarNav = false;
		// With sharing on the toolbar, the share item is always shown as an icon; otherwise it is
		// removed from the menu.
		if (shareOnToolbar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is started now that the item is available.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, useActionBarNav);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the running lookup and stops the blink timer, so no callback or tick works on
		// this activity's views after it is gone.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinkController.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean selected = false;

		switch (item.getItemId())
		{
		case R.id.refresh:
			// The list position is saved first because the reloaded list scrolls back to it in
			// refreshList.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			selected = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			selected = true;
			break;

		case R.id.share:
			// Compose content description for sharing
			String sharing = "";
			// Prefers the service's current track and its URL; without a loaded track the
			// description comes from this playlist's current item.
			if ((audioService != null) && audioService.hasTrack())
			{
				String track = audioService.getTrackTitle();
				if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track)))
				{
					sharing = getString(R.string.listening_to, track);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasUrl())
				{
					// For example, a title Song and a URL a.mp3 give the listening_to text for
					// Song followed by a space and a.mp3.
					sharing += ((sharing.length() > 0) ? " " : "")
							+ audioItem.url;
				}
			}
			else
			{
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					sharing = describeTrack(playlist.getCurrentItem());
				}
			}

			// If no track is playing, generically state what we're listening to
			if (sharing.length() == 0)
			{
				sharing = getString(R.string.listening_to, AppColors.getAppName(this, sharingCode));
			}

			// Share the content
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, sharing);
			startActivity(sharingIntent);
			selected = true;
			break;

		case R.id.shuffle_mode_off:
			// The shuffle items leave selected false, so after changing the mode the item is still
			// passed to the parent class, whose answer decides the return value.
			setShuffleMode(ShuffleMode.SEQUENTIAL,
					null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE,
					null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF,
						null);
				selected = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK,
						null);
				selected = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS,
						null);
				selected = true;
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						Audio332486.this,
						audioService.getClass());
				startService(stopIntent);
			}
			selected = true;
			break;
		}

		if (!selected)
		{
			// No matching menu items found - check the parent class
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			return true;
		}

		// No menu items were selected
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Save current list position
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId,
			Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
		case 2: // track info
			// Each section is shown only when its value is non-empty and hidden entirely
			// otherwise; only the title falls back to the no-title text.
			if (showingTrackInfo && (trackInfoView != null))
			{
				// Set the title
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Set the artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if ((artistView != null))
					{
						artistView.setVisibility(View.GONE);
					}
				}

				// Set the album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				// Set the year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				// Set Shoutcast server info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// Set the description
				View descrHeading = trackInfoView.findViewById(R.id.description_heading);
				View descrLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descrHeading != null)
					{
						descrHeading.setVisibility(View.VISIBLE);
					}
					if (descrLine != null)
					{
						descrLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog's views have been
							// laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descrHeading != null)
					{
						descrHeading.setVisibility(View.GONE);
					}
					if (descrLine != null)
					{
						descrLine.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3: // get track info
			// Starts the lookup for the item stored before dialog 3 was shown; results and errors
			// come back through the listener and runnable classes posted to the handler.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					// A live stream whose URL equals lastBadHtml skips the metadata request and
					// shows the item's own fields instead.
					if (isNewBadHtml(item.url))
					{
						// This item's query hasn't been found to fail yet
						pendingTrackInfoItem = item;
						MetadataLoadTask metadataTask = new MetadataLoadTask(new Audio332486_StreamInfoListener(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(item.url);
					}
					else
					{
						// Don't bother trying again
						handler.post(new Audio332486_ItemInfoRunnable(this, item));
					}
				}

				// If not a live stream, read the track info from the file
				else
				{
					pendingTrackInfoItem = item;
					InfoLoadTask.TaskListener infoListener = new Audio332486_TrackTagsListener(this, item);

					// A bundled asset is opened relative to the playlist folder; for a folder
					// music and a file a.mp3 the path is music/a.mp3, and an empty or null folder
					// leaves just the file name.
					if (item.isAsset())
					{
						// Read the tag from the bundled asset asynchronously
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try
						{
							String fileName = item.url;
							String folder = playlist.folder;
							String filePath = ((folder != null) && !"".equals(folder)) ? (folder + "/" + fileName)
									: fileName;
							assetTask.execute(getAssets().openFd(filePath));
						}
						catch (IOException e)
						{
							// A failed open ends the lookup state and posts the error runnable, so
							// the progress dialog does not wait for a task that never started.
							e.printStackTrace();
							// Restore consistent state and send error message
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio332486_InfoErrorRunnable(this));
							}
						}
					}

					else
					{
						// Read the tag from the remote file
						RemoteInfoTask infoTask = new RemoteInfoTask(infoListener);
						trackInfoTask = infoTask;
						infoTask.execute(item.url);
					}
				}
			}
			else
			{
				// With no pending item there is nothing to look up, so an error is reported at
				// once.
				if (handler != null)
				{
					handler.post(new Audio332486_InfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current modes from preferences each time the
		// menu opens.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null)
			{
				// Select the current shuffle mode
				int shuffleModeId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleSubmenu.findItem(shuffleModeId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null)
			{
				// Select the current repeat mode
				int repeatModeId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem selectedItem = repeatSubmenu.findItem(repeatModeId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// The request codes are the sound groups from onContextItemSelected; a grant sets the
		// pending track as the matching sound type.
		switch (requestCode)
		{
		case 1: // ringtone
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsRingtone(pendingItemIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2: // notification sound
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsRingtone(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3: // alarm sound
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsRingtone(pendingItemIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared in every case, so a denied or foreign request leaves no pending sound request
		// behind.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's stored status decides the reload: an expanded
		// list is expanded again, and a saved one is loaded if at most one day old.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio332486_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The lookup item is saved only while a lookup runs; its presence is what onCreate reads
		// as an interrupted lookup.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open dialog only; otherwise nothing is written and
		// onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			// Save the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the playback service if possible
		if (!serviceBound && !bindingPending)
		{
			// The player is bound with its START action intent; bindingPending keeps a second
			// onStart from binding again before onStop unbinds.
			bindingPending = true;
			Intent playIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.audio.action.START",
					null,
					this,
					AudioService.class);
			playIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
			this.bindService(playIntent,
					playerConnection,
					BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start because onStop unbinds it unconditionally.
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Attach broadcast receivers to handle messages from the audio service
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar and title in line with a service that may already be connected from
		// an earlier bind.
		syncSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// The playlist is saved on stop unless the manager is already saving or expanding it.
			if (!Audio332486_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// A cache pass must not outlive the unbind below, since it calls the cache service.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// onStart bound the cache service, connected or not.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		cacheService = null;
		// Only unbind if a bind was made, connected or not, since unbinding a connection that was
		// never bound throws IllegalArgumentException.
		if (serviceBound || bindingPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached title view makes the next syncSeekBar re-set the title from the
		// service; the seek bar is looked up again there too.
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor,
			int foregroundColor)
	{
		// A swatch color of -1 leaves the control bar background as it is.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// foregroundColor may be -1, which selects the theme's primary color.
		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The layout that onCreate expects: it holds the controls stub, the list, the seek bar and
		// the ad area.
		setContentView(R.layout.audio_main);
	}

	/*================================================================================
	 * TrackClickListener methods
	 *================================================================================
	 */

	@Override
	public final void onTrackClick(int index)
	{
		// A negative index does not point at any track, so the click is ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/*================================================================================
	 * TrackMenuListener methods
	 *================================================================================
	 */

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
	{
		// Set the menu title
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a telephony radio, as isPhone
			// reports.
			if (ringtoneEnabled && isPhone())
			{
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*================================================================================
	 * Private methods
	 *================================================================================
	 */

	/**
	 * Returns true unless the device reports that it has no telephony radio.
	 *
	 * @return true if the device can make calls
	 */
	private boolean isPhone()
	{
		// A missing telephony manager counts as a phone; only a reported PHONE_TYPE_NONE rules it
		// out.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Applies the indicated color to the control buttons and labels.
	 *
	 * @param toolbarColor the color applied to the active controls, or -1 to use the toolbar theme's color
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		// -1 takes the contrasting color of the toolbar theme as the primary color; without a
		// theme the previous primary color stays.
		if (toolbarColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.primaryColor = ThemeUtils.contrastColor(ThemeUtils.themeFromRes(this, themeId));
			}
		}
		else
		{
			this.primaryColor = toolbarColor;
		}

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// The secondary color, used for the shuffle and repeat icons, is a mix of the theme and
		// the primary color, and equals the primary color when there is no toolbar theme.
		this.secondaryColor = this.primaryColor;
		if (themeId != 0)
		{
			this.secondaryColor = ThemeUtils.mixColor(ThemeUtils.themeFromRes(this, themeId), primaryColor);
		}

		// Set the button tints
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Requests the SetRingtoneService to set the item at the index position as a phone sound.
	 *
	 * @param index the index of the track to set
	 * @param type the sound type: 1 for the ringtone, 2 for a notification sound, 4 for an alarm sound
	 */
	private void setAsRingtone(int index,
			int type)
	{
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// live stream, and a phone for the ringtone type; the first failing check shows a toast
		// and stops.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(Audio332486.this,
					getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index)
					: null;
			if (item != null)
			{
				// Check for a live stream
				if (item.type.isLive())
				{
					Toast.makeText(Audio332486.this,
							getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone type needs telephony; notification and alarm sounds are
				// set on any device.
				if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(Audio332486.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// Configure the service, then start it.
				Intent serviceIntent = new Intent(Audio332486.this,
						SetRingtoneService.class);
				// The service receives the item, the playlist folder so it can find a bundled
				// file, and the RingtoneManager type to set.
				serviceIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
				Audio332486.this.startService(serviceIntent);
			}
			else
			{
				Toast.makeText(Audio332486.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio332486.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		// Below API 23 there is no runtime write settings check, so the permission counts as
		// granted.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
						: true;
	}

	private String describeTrack(AudioItem item)
	{
		// For example, a title Song with artist A, no album and year 1999 gives Song (A, 1999),
		// followed by a space and the URL when the item has one. Without a title the URL alone is
		// used, or an empty text.
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				// Format the track information
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.hasUrl())
				{
					result = title + ((title.length() > 0) ? " " : "") + item.url;
				}
				else
				{
					result = title;
				}
			}
			else
			{
				// No title: fall back to the URI
				String uri = item.url;
				if ((uri != null) && (uri.length() > 0))
				{
					result = item.url;
				}
			}
		}
		// The result is wrapped in the listening_to text in every case, including when it is
		// empty.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Handles SET_xxx_SOUND permission requests.
	 *
	 * @param requestCode the type of sound that is being set: 1 ringtone, 2 notification, 3 alarm
	 * @param itemIndex the index of the track being set
	 */
	private void handleSetSoundPermission(final int requestCode,
			final int itemIndex)
	{
		// The pending values are stored first because the permission answer arrives later, in
		// onRequestPermissionsResult or through the rationale dialog.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request waits for the user's OK; cancelling or
			// answering no drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int button)
					{
						switch (button)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Request the file storage permission
							ActivityCompat.requestPermissions(Audio332486.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// Without a rationale the system dialog is requested at once, using the sound group as
			// request code.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}

		// Permission is available
		switch (requestCode)
		{
		case 1:
			setAsRingtone(itemIndex,
					RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsRingtone(itemIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsRingtone(itemIndex,
					RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Shows a confirmation dialog with the indicated message.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart by the button argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager to load the saved playlist, if it is no older than the indicated age.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.LOAD",
				null,
				this,
				Audio332486_PlaylistManager.class);
		loadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
				"Audio332486_playlist.json");
		loadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		startService(loadIntent);
	}

	private SharedPreferences getPrefs()
	{
		// Holds the shuffle and repeat modes; the list position goes to the activity's own
		// getPreferences file instead.
		return getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/** Ends a lookup: no task runs and no item waits for its info. */
	static void clearTrackInfoState(Audio332486 activity)
	{
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	/** The info dialog opens at the top of its new fields. */
	static void applyTrackInfoFields(Audio332486 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/** The info dialog is built again, from the current fields, when it is next shown. */
	static void refreshTrackInfoView(Audio332486 activity)
	{
		activity.removeDialog(2);
	}

	void showTrackInfo(final AudioItem item, final LookupResult result)
	{
		// The lookup state is cleared at once, while the dialog work is posted to the handler so
		// it runs on the UI thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss the modal dialog
					removeDialog(3);

					String description = "";
					// The result is compared by reference with LookupResult.empty(); for an empty
					// or missing result only the track title is shown.
					if ((result != null) && (result != LookupResult.empty()))
					{
						// Build the track description
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = (result.getSummary().length() > 0) ? item.title + newLine
								+ newLine
								+ result.getSummary()
								: item.title;
						// The server block lists the online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate on separate
						// lines, and is shown in the Shoutcast section.
						description = getString((result.online != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						// Show just the track title
						trackInfoTitle = item.title;
					}
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = description;
					trackInfoDescription = item.description;

					// Display the track info
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the playing track where possible.
	 *
	 * @param newPlaylist the loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a bound player or a new list there is nothing to hand over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.beginUpdate();
				// The playlist field already holds the new list at both call sites, so this tests
				// whether the player's list differs from it; a player list with no same identity
				// as the new one is left alone and the method returns.
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Try to preserve the current track
					int oldQueueIndex = oldPlaylist.getCurrentIndex();
					// The player's old index is kept when it still points at the playing item;
					// otherwise the playing item is searched in the new list by item and then by
					// URL. For example, a track at index 4 of the old list found at index 2 of the
					// new one makes 2 current.
					if ((oldQueueIndex == -1)
							|| !AudioItem.isSame(oldPlaylist.getItem(oldQueueIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							oldQueueIndex = newPlaylist.indexOf(currentTrack);
							if (oldQueueIndex == -1)
							{
								oldQueueIndex = newPlaylist.indexOfUrl(currentTrack.url);
							}
						}
						else
						{
							oldQueueIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldQueueIndex))
					{
						newPlaylist.setCurrentIndex(oldQueueIndex);
					}
				}

				// The new list takes over the player's state so rows draw the same state as
				// before.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the built-in resources.
	 */
	private void expandPlaylist()
	{
		// The manager rebuilds the tracks from the four resource arrays into a seeded playlist
		// that carries the path, source, modes and class name, then saves the result to the same
		// file that loadPlaylist reads.
		Intent expandIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio332486_PlaylistManager.class);

		Builder builder = new Builder(this);
		builder.path = "Audio332486/playlist_811377_633959_332486";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio332486_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio332486_track_files);
		expandIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio332486_track_titles);
		expandIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio332486_track_descriptions);
		expandIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio332486_track_types);
		expandIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
				"Audio332486_playlist.json");
		expandIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);

		// Show that work is in process
		showRefreshing();
	}

	private static String getEventName()
	{
		// Evaluates to audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Show the "Loading..." spinner.
	 */
	private void showRefreshing()
	{
		// Before the menu exists the request is remembered, and onCreateOptionsMenu starts the
		// spinner once the refresh item is there.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hide the "Loading..." spinner.
	 */
	private void hideRefreshing()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once; later calls only hand it the current playlist.
		if (recyclerView.getAdapter() == null)
		{
			TrackListAdapter playlistAdapter = new TrackListAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio332486);
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			TrackListAdapter playlistAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the top row that savePosition stored, or to row 0 when none was
			// stored.
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topIndex);
			}
		}

		if (awaitingPlaylistLoad)
		{
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean matchesPlaylist = playlist.isSameAs(servicePlaylist);

				// Start playing at the first track, if not playing already
				if (audioService.getPlaybackState() == PlaybackState.Stopped || (audioService.isPaused() && !matchesPlaylist))
				{
					playTrack(0);
				}
				awaitingPlaylistLoad = false;
			}
		}
	}

	/**
	 * Gets the playlist's repeat mode.
	 *
	 * @return the playlist's repeat mode
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored name is no RepeatMode constant; a missing value reads as
		// OFF.
		RepeatMode mode = (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				RepeatMode.OFF.name()))
				: null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getDefaultRepeat();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Gets the playlist's shuffle mode.
	 *
	 * @return the playlist's shuffle mode
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// Same as getRepeatMode: a missing value reads as SEQUENTIAL, and an unknown stored name
		// throws.
		ShuffleMode mode = (prefs != null) ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name()))
				: null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getDefaultShuffle();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean isNewBadHtml(String fileUri)
	{
		// A null URL never counts as new, so a stream without a URL gets no metadata request.
		return ((fileUri != null) && !fileUri.equals(lastBadHtml));
	}

	private void playTrack(int index)
	{
		// Update the current queue index
		if (playlist != null)
		{
			// The local cursor moves first so the list highlights the chosen row even without a
			// player.
			playlist.setCurrentIndex(index);
		}

		// Play this track at this playlist
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index)
				: null;
		// Nothing plays until the player is bound and the adapter has an item at that index.
		if ((item != null) && (audioService != null))
		{
			// Pass the playlist to the audio service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);
			// Start playing the indicated track
			Intent actionIntent = new Intent(audioService.getPlayAction(),
					null,
					Audio332486.this,
					audioService.getClass());
			actionIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX", index);
			this.startService(actionIntent);

			// Clearing the cached title view makes the next syncSeekBar re-set the title from the
			// service.
			trackTitleView = null;

			// When the player is not bound yet, it is bound with the same play intent so the
			// controls can follow it once connected.
			if (!serviceBound)
			{
				bindingPending = true;
				this.bindService(actionIntent,
						playerConnection,
						BIND_AUTO_CREATE);
			}
			else
			{
				// Update the display
				syncSeekBar();
			}
		}
	}

	private void requestWriteSettingsPermission(int requestCode,
			int itemIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,
					int button)
			{
				switch (button)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Take the user to the screen where they can grant the permission
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.TalriVan.QasidahAlManarLengkap"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void savePlaylist()
	{
		// Save the playlist asynchronously
		Intent saveIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.SAVE",
				null,
				this,
				Audio332486_PlaylistManager.class);
		saveIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
				"Audio332486_playlist.json");
		// The manager reads the playlist from this static slot, so it must be set before the save
		// intent is started.
		Audio332486_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Sets the current position display.
	 *
	 * @param time the current time text
	 */
	private void setCurrentTime(String time)
	{
		// The view is looked up on first use and then cached.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Updates the repeat mode indicator.
	 *
	 * @param mode the new repeat mode
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int tint;
			// OFF uses the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the
			// primary color, and ALL_TRACKS the plain icon in the primary color; the colorPrimary
			// filter set for ALL_TRACKS is replaced by the tint applied after the switch.
			switch (mode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = secondaryColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = primaryColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getThemeColor(Audio332486.this, R.attr.colorPrimary));
				tint = primaryColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the shuffle mode indicator.
	 *
	 * @param mode the new shuffle mode
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// Shuffle on only re-tints the button and keeps its current drawable; off swaps in the
			// shuffle icon in the secondary color.
			if (mode == ShuffleMode.SHUFFLE)
			{
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
			else if (mode == ShuffleMode.SEQUENTIAL)
			{
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
			else
			{
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Updates the visible control buttons.
	 *
	 * @param isPlaying true if the track is playing
	 */
	private void updateControlsVisibility(boolean isPlaying)
	{
		// Pause shows and play hides only while the player is playing this activity's list; any
		// other case shows play.
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is; commit writes at once so
			// the value is there for the next refreshList.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			topIndex = (topIndex != RecyclerView.NO_POSITION) ? topIndex
					: 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", topIndex);
					if (playlist != null)
					{
						// The playlist's state and current index are stored beside the scroll
						// position.
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * Updates the seek bar and time labels from the audio service.
	 */
	private void syncSeekBar()
	{
		// Looked up on every call because onStop clears the cached seek bar; it stays disabled
		// unless the player is on this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// A track is loaded and ready to play
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getPosition();
					String sPos;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						sPos = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						sPos = "0:00";
					}
					setCurrentTime(sPos);
					int duration = audioService.getDuration();
					sPos = (duration != -1) ? TimeFormatter.format(duration)
							: "0:00";
					setTotalTime(sPos);
					if (audioService.isPlaying())
					{
						// While playing, the updater keeps the bar moving once a second after this
						// first sync.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is installed on each sync; a drag seeks the player only while it
				// still plays this playlist, and always updates the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress,
							boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							// The user is dragging the progress indicator
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updateControlsVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows the indicated message as a toast
	 *
	 * @param message the message to show
	 */
	private void showToast(String message)
	{
		// Empty or null messages show nothing.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(Audio332486.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the content of the status text view, which is almost always a track title.
	 *
	 * @param text the status message text
	 */
	private void setTrackTitle(String text)
	{
		// The text is stored even when the view cannot be found, so it is saved and restored with
		// the instance state.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the total time display.
	 *
	 * @param time the total time text
	 */
	private void setTotalTime(String time)
	{
		// The view is looked up on first use and then cached.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Returns the localized label for the indicated sound type.
	 *
	 * @param type the sound type
	 * @return the localized label of the sound type
	 */
	private String getSetTypeLabel(int type)
	{
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		int id = R.string.ringtone;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Sets the playlist's repeat mode.
	 *
	 * @param mode the new playlist repeat mode
	 * @param message an optional message to show in a toast, if message.length() &gt; 0
	 */
	private void setRepeatMode(RepeatMode mode,
			String message)
	{
		// The mode goes to the player, the local playlist, the indicator and the preferences, so
		// getRepeatMode returns it from now on.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Sets the playlist's shuffle mode and reshuffles the queue as required.
	 *
	 * @param mode the new shuffle mode
	 * @param message an optional message to show in a toast, if message.length() &gt; 0
	 */
	private void setShuffleMode(ShuffleMode mode,
			String message)
	{
		// Turning shuffle on reshuffles the local list; the player's list is shuffled separately
		// only when isSameContent reports that its content differs from the local list.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !servicePlaylist.isSameContent(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

}
