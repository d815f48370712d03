/*
 * Drives a track-list screen with playback controls for one fixed playlist, acting as the front
 * end of a separately running AudioService and AudioCacheService. The playlist is either built at
 * once from string-array resources or, when it needs expansion, obtained through
 * Audio332488_PlaylistManager, whose LOAD, EXPAND and SAVE requests answer with broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field. That playlist field is shared with the
 * bound audio service and the list adapter, and syncWithService keeps the service's copy and
 * current track lined up with it. onStart binds both services and registers the receivers, and
 * onStop undoes each of these, so the receivers only hear broadcasts between those two calls.
 * Context-menu actions, ringtone permissions and the managed track-info dialogs all work from this
 * same state.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-menu listener, so taps on a row and long-press menus come back here with the row index.
 */
public class Audio332488 extends AndromoActivity implements View.OnClickListener, 
TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; only isParentReachable uses it, asking whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private   TextView       titleView = null;
	private   String         statusText;
	private   SeekBar        seekBar = null;
	private   TextView       currentTimeView = null;
	private   TextView       totalTimeView = null;
	private   ImageButton    playButton = null;
	private   ImageButton    pauseButton = null;
	private   int            toolbarColor;
	/**
	 * Resource index handed to AppColors.getAppName when share text falls back to the app name; -1
	 * means not yet resolved, and onCreate fills it once.
	 */
	int                      fallbackIndex = -1;
	private   Playlist       playlist;

	/**
	 * Holds a ringtone, notification or alarm request across the write-settings screen and the
	 * storage permission prompt, because the answer arrives in a later callback; -1 in either
	 * field means nothing is pending, and every path that ends the request resets both.
	 */
	private   int            pendingRequestCode = -1;
	private   int            pendingItemIndex = -1;

	/**
	 * Request codes 1 to 3 double as the permission request codes, so onRequestPermissionsResult
	 * can tell which sound type was asked for; 50 marks the return from the system write-settings
	 * screen.
	 */
	private   static final int RINGTONE_REQUEST_CODE =  1;
	private   static final int NOTIFICATION_SOUND_REQUEST_CODE =  2;
	private   static final int ALARM_SOUND_REQUEST_CODE =  3;
	private   static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Ids for the managed dialogs; removeDialog with these ids throws the dialog away so
	 * onCreateDialog builds it fresh next time.
	 */
	private   static final int DIALOG_TRACK_INFO = 2;
	private   static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Used as the group id of context-menu entries, while the entry's item id carries the track
	 * index; onContextItemSelected switches on the group and reads the index back from the item
	 * id.
	 */
	private   static final int MENU_ITEM_RINGTONE = 1;
	private   static final int MENU_ITEM_NOTIFICATION = 2;
	private   static final int MENU_ITEM_ALARM = 3;
	private   static final int MENU_ITEM_SHARE = 4;
	private   static final int MENU_ITEM_TRACK_INFO = 6;
	private   static final int MENU_ITEM_CACHE_DOWNLOAD = 11;
	private   static final int MENU_ITEM_CACHE_QUEUE = 12;
	private   static final int MENU_ITEM_CACHE_DEQUEUE = 13;
	private   static final int MENU_ITEM_PLAY = 14;
	private   static final int MENU_ITEM_PLAY_TRACK = 15;
	private   static final int MENU_ITEM_PAUSE = 16;
	private   static final int MENU_ITEM_STOP = 17;
	private   static final int MENU_ITEM_RESET_POSITION = 18;
	private   static final int MENU_ITEM_CACHE_DELETE = 19;
	/**
	 * Path given to Playlist.Builder both for the resource-built playlist and for the empty one
	 * handed to the manager before an expand, so both describe the same playlist.
	 */
	private   static final String PLAYLIST_NAME = 
			"Audio332488/playlist_811377_633959_332488";

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; most callers test it for
	 * null because the bind finishes asynchronously after onStart.
	 */
	private   AudioService   audioService;
	private   AudioServiceReceiver audioServiceReceiver;

	private   SetRingtoneReceiver ringtoneReceiver;
	private   PlaylistManagerReceiver playlistReceiver;
	/**
	 * Only non-null while cacheConnection is bound; onStop clears it, and the context-menu cache
	 * actions fall back to starting AudioCacheService with an intent when it is null.
	 */
	private   AudioCacheService cacheService;
	/**
	 * At most one sync pass is kept; syncCache cancels the previous one before starting another.
	 */
	private   CacheSyncTask  cacheSyncTask;

	private   PlayerType     playerType = PlayerType.STREAM;
	private   Toast          toast = null;
	/**
	 * Both colors are recomputed by applyColorTheme; selectedColor tints the main controls and an
	 * active shuffle or repeat icon, unselectedColor tints inactive indicator icons.
	 */
	private   int            selectedColor = 0xdfffffff;
	private   int            unselectedColor = 0xdfffffff;

	/**
	 * serviceBinding marks a bind in progress, so onStart does not bind twice. onStop clears both
	 * flags once it has unbound.
	 */
	private   boolean        serviceBound = false;
	private   boolean        serviceBinding = false;
	/**
	 * Set once cacheConnection connects; onStart binds the cache service again only while this is
	 * false.
	 */
	private   boolean        cacheBound;
	private   CacheListener   cacheLoadTask;

	private   boolean        ringtoneEnabled = true;
	private   boolean        notificationEnabled = true;
	private   boolean        alarmEnabled = true;
	private   boolean        shareEnabled = true;
	private   boolean        shareShownAsAction = true;
	/**
	 * Flipped on each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private   boolean        blinkVisible = false;

	/**
	 * The inflated body of the track-info dialog, created in onCreateDialog and read in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The lookup running for the info dialog; set in onPrepareDialog and cancelled by the progress
	 * dialog's cancel or by onDestroy.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * The item whose info is being fetched; saved in onSaveInstanceState so a restart during a
	 * lookup reloads metadata.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Scroll offset of the info dialog, saved on rotation and reapplied after its text is laid
	 * out.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is meant to be on screen; both dialog buttons clear it, and
	 * onCreate uses it to load fresh metadata after a restart.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings fill the dialog sections in onPrepareDialog, and an empty or null
	 * string hides that section; all of them survive rotation through the instance-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last URL recorded as having no usable live metadata; isNewBadHtml compares against it to
	 * decide whether a live lookup is tried again. Declared volatile since it is read alongside
	 * background lookups.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource playlist needs the manager to expand it; this decides whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean          playlistExpandable;
	/**
	 * When set, the first track is played once a playlist and the service are both present;
	 * onCreate starts it false.
	 */
	private boolean          refreshPending;
	private boolean          retainingInstance;
	/**
	 * The refresh entry of the options menu, or null before the menu exists or when refresh is
	 * removed; the refresh animation runs through it.
	 */
	private MenuItem         refreshItem;
	/**
	 * Remembers a refresh animation requested before refreshItem existed so onCreateOptionsMenu
	 * can start it; it is also kept across rotation.
	 */
	private boolean          startProgressWhenReady;
	private boolean          needRefreshAction;
	/**
	 * Posts lookup results and error messages onto the main thread.
	 */
	private final Handler    handler = new Handler();
	private int              displayRotation = -1;

	/**
	 * On connect it takes the service out of the binder's weak reference, then either adopts the
	 * service's playlist or gives the service this one, always resetting startIndex to 0 and
	 * turning autoplay off so binding alone never starts playback.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar now that the service can report position and duration.
			updateSeekBar();

			// Resumes the blinking time label when the service is already paused on this playlist.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist())
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// With a playlist already loaded, the service and the activity must end up holding one
			// playlist object.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already holds the same playlist, that instance replaces the
					// local one so its current index and play state are what the list shows.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}

				// A play deferred until the service connected starts here, at the first track.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Icons are drawn from the saved preferences, not from either playlist object, so they
			// match what the menus show.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Loads the cache index file before syncCache runs, because the sync pass asks the service
	 * which URLs it holds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("Audio332488_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	// Toggles the current time text on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The label may not have been looked up yet; the tick then does nothing and
			// blinkVisible stays as it was.
			if (currentTimeView != null)
			{
				// The visibility is applied from the flag first and the flag flipped after, so
				// successive ticks show, hide, show, and so on.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position, then reschedules itself 1000 ms
	 * later only while the service is playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 means the service has none to report, so the label shows
					// 0:00 instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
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

	/**
	 * Receives the playlist manager's results; loaded and expanded playlists replace the local
	 * one, a failed load starts an expand, and an expand error ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();

			if ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one: true when the service has no playlist or holds the
				// same playlist as before.
				boolean wasPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) 
						|| audioService.getPlaylist().isSameAs(playlist)));
				// The saved repeat and shuffle modes override whatever the loaded playlist
				// carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				Playlist newPlaylist = Audio332488_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					if ((audioService != null) && (playlist != null))
					{
						// Carries the service's current track over to the new playlist before the
						// adapter is pointed at it.
						syncWithService(audioService, playlist);
					}

					refreshPlaylistView();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Writes the freshly loaded playlist back through the manager.
					savePlaylist();

					// Hands the new playlist to the service again when the service was on this
					// playlist or had none.
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					
					// Restarts blinking when playback is paused on this playlist, since the time
					// label may have been left visible.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) 
						|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				Playlist newPlaylist = Audio332488_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					if ((audioService != null) && (playlist != null))
					{
						syncWithService(audioService, playlist);
					}

					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
						"com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
					// Only an expand failure changes the screen, by stopping the spinner that
					// expandPlaylist started.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reflects the audio service's broadcasts in the controls; anything arriving while the service
	 * is on another playlist is ignored so this screen does not mirror a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.STATE");
				intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				// Paused shows the play button and starts blinking the time label.
				case Paused:
					updatePlayButtons(false);
					if (blinker != null)
					{
						blinker.start();
					}
					break;

				// A new track is starting: the title comes from the service, the pause button
				// shows, blinking stops with the label left visible, and the time resets to zero.
				case Preparing:
					if (audioService != null)
					{
						String title = audioService.getTrackTitle();
						setTitleText(title);
					}

					updatePlayButtons(true);

					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Playing:
					updateSeekBar();
					updatePlayButtons(true);

					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;

				// onStop nulls seekBar, so it is looked up again before being reset.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayButtons(false);

					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// A stopped player clears the title unless the title already holds the
					// no-track text.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTitleText("");
					}

					break;

				default:
					break;
				}
				
				// Rows draw their play state from the playlist, so the whole list is redrawn and
				// the cache states are synced after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				syncCache();
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.SEEK_POSITION", 
							0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no-track string; otherwise, with the player
				// stopped and a title other than the no-track text showing, the text is blanked.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getPlaybackState() == 
							AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTitleText(text);
			}
			else if (!"com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR".equals(action))
			{
				String errMsg = intent.getStringExtra(
						"com.TalriVan.QasidahAlManarLengkap.extra.ERROR_MESSAGE");

				if (errMsg != null)
				{
					setTitleText(errMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
		}
	}

	/** Runs a cache sync pass while the cache service is bound; a running pass is replaced. */
	private void syncCache()
	{
		if (cacheService != null)
		{
			// cancel(true) means the old task's onPostExecute is replaced by onCancelled, so a
			// stale pass cannot redraw the list.
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Brings cache entries in line with the files on disk and the player's state on a background
	 * thread, returning true when it changed anything so onPostExecute redraws the list; it reads
	 * the activity's fields directly and checks isCancelled between items.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio332488 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// The first setting decides whether an available flag may stay set at all; the
				// second decides whether queued entries are sent to download.
				boolean cacheUsable = CacheSettings.isAutoDelete();
				boolean continueQueued = CacheSettings.isAutoDownload();

				if (activity.audioService != null)
				{
					// isPlaying here means the service holds this playlist, not that audio is
					// sounding; when it does not, AudioItem.empty() is used as the current item.
					boolean isPlaying = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : 
						AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.url;
							boolean isSelectedItem = audioItem.isSameAs(currentItem);

							if (activity.cacheService.contains(uri))
							{
								CacheItem item = activity.cacheService.getItem(uri);

								// Clear the downloaded flag when the local file can't be used
								if (item.available && !(cacheUsable && activity.hasLocalFile(uri)))
								{
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = item.status;

								// Auto-queue missing files if needed
								if (continueQueued && (state == CacheItem.CacheState.QUEUED))
								{
									// Live streams and items that cannot be downloaded are left
									// queued.
									if (audioItem.isDownloadable() && !audioItem.type.isLive())
									{
										activity.cacheService.download(audioItem.url, false, 
												false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == 
										CacheItem.CacheState.STREAMING)) && (!isPlaying || !isSelectedItem))
								{
									// Reset states of files that aren't being played anymore
									activity.cacheService.setStatus(
											uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Update current item's state if needed
							if (isPlaying && isSelectedItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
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
				else
				{
					int count = activity.playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.url;

							if (activity.cacheService.contains(uri) 
									&& activity.cacheService.getItem(uri).available
									&& !(cacheUsable && activity.hasLocalFile(uri)))
							{
								activity.cacheService.setAvailable(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		/**
		 * A cancelled pass never touches the adapter, and an unchanged one skips the redraw.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			if (!isCancelled())
			{
				if (changed && (activity.recyclerView != null))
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
	 * Builds the controls and list, restores dialog and status state from the bundle, then either
	 * builds the playlist at once from resources or asks the playlist manager for it, unless the
	 * manager is already busy.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		setToolbarTitle(R.string.Audio332488_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub, which is what onToolbarSwatchReady looks up to color the bar.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not cached yet, and each listener is attached only
		// when the view exists in the layout.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not resolved yet, so the app-name lookup for share text is computed once per
		// instance.
		if (fallbackIndex == -1)
		{
			fallbackIndex = AppColors.getDefaultTitleRes(this);
		}

		boolean loadCurrentMetadata = false;

		// Restores what onSaveInstanceState wrote; the keys must match there exactly, including
		// "LastBad7Html".
		if (state != null)
		{
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			loadCurrentMetadata = showingTrackInfo;
			lastBadHtml = state.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");

			// A lookup that was under way when the activity was recreated also forces fresh
			// metadata.
			if (gettingTrackInfoItem != null)
			{
				loadCurrentMetadata = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");

			if (statusText != null)
			{
				setTitleText(statusText);
			}

			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// Load existing playlists from disk; otherwise build or expand them
		boolean managerBusy = Audio332488_PlaylistManager.isLoadingOrExpanding(this);

		// The manager is idle, so this call decides how the playlist is obtained.
		if (!managerBusy)
		{
			playlistExpandable = Playlist.needsExpansion(
					this, R.array.Audio332488_track_types,
					R.array.Audio332488_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of 0 is passed while track-info state is being restored, and 86400000
				// ms (24 hours) otherwise; the value goes to the manager as the MAX_AGE_MILLISECS
				// extra.
				long maxAgeMillis = ((showingTrackInfo || loadCurrentMetadata) ? 0 : 
					86400000L);
				requestPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays, with the saved modes, and shown at once.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = PLAYLIST_NAME;
				playlistBuilder = playlistBuilder.fromResources(this,
						R.array.Audio332488_track_files,
						R.array.Audio332488_track_titles,
						R.array.Audio332488_track_descriptions,
						R.array.Audio332488_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = this.getSavedShuffleMode();
				playlistBuilder.repeatMode = this.getSavedRepeatMode();
				playlistBuilder.className = getClass().getName();
				playlist = playlistBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (state == null)
			{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audio332488_track_types,
						R.array.Audio332488_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio332488_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display ad banners and interstitials at appropriate times
		LinearLayout contentAdLayout = 
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, contentAdLayout);

		// The rotation at creation time is kept in displayRotation.
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 selects the theme's contrast color until a palette color arrives through
		// onToolbarSwatchReady.
		applyColorTheme(-1);
	}

	/**
	 * Second step of setting a sound: with storage permission it sets the sound at once, otherwise
	 * it asks for the permission and the result continues in onRequestPermissionsResult with the
	 * stored pending values.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first; the permission is requested if the user agrees.
				this.showChoiceDialog(this.getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The stored request code goes with the request so
							// onRequestPermissionsResult's switch picks the right sound type.
							ActivityCompat.requestPermissions(Audio332488.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingRequestCode);
							break;

						// Both Cancel and any other button drop the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio332488.this.pendingRequestCode = -1;
							Audio332488.this.pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio332488.this.pendingRequestCode = -1;
						Audio332488.this.pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
			case RINGTONE_REQUEST_CODE:
				this.setAsSound(itemIndex, 
						RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_SOUND_REQUEST_CODE:
				this.setAsSound(itemIndex, 
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_SOUND_REQUEST_CODE:
				this.setAsSound(itemIndex, 
						RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * A paletteColor of -1 means no palette color, and the controls bar keeps its background; the
	 * text color is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int swatchBodyTextColor)
	{
		if (paletteColor != -1)
		{
			toolbarColor = paletteColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(swatchBodyTextColor);
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent playlistMgrIntent = new Intent(
				"com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.action.LOAD", null, 
				this, Audio332488_PlaylistManager.class);
		playlistMgrIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", 
				"Audio332488_playlist.json");
		playlistMgrIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(playlistMgrIntent);
	}

	/** Ends a lookup: no task runs and no item waits for its info. */
	static void clearTrackInfoState(Audio332488 audio)
	{
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
	}

	/** The info dialog opens at the top of its new fields. */
	static void applyTrackInfoFields(Audio332488 audio)
	{
		audio.trackInfoScrollY = 0;
	}

	/** The info dialog is built again, from the current fields, when it is next shown. */
	static void refreshTrackInfoView(Audio332488 audio)
	{
		audio.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Ends a lookup by filling the trackInfo fields and showing the info dialog; the fields are
	 * cleared at once, but the dialog work is posted so it runs on the main thread whichever
	 * thread calls this.
	 */
	void showTrackInfo(final AudioItem gettingMetadataItem, 
			final LookupResult result)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The result is compared by identity with LookupResult.empty(); either that or
					// null means no stream statistics, leaving just the title.
					if ((result != null) && (result != LookupResult.empty()))
					{
						String separator = System.getProperty("line.separator");

						// With a summary, the title gets it after a blank line: title "A" and
						// summary "B" give "A", separator, separator, "B".
						if (result.getSummary().length() > 0)
						{
							trackInfoTitle = gettingMetadataItem.title + 
									separator + separator + result.getSummary();
						}
						else
						{
							trackInfoTitle = gettingMetadataItem.title;
						}

						// Builds one line each for online state, current and unique listeners,
						// peak, maximum and bitrate, joined with the platform line separator.
						trackInfoShoutcast = getString(result.online != 0 ? 
								R.string.metadata_status_online : 
									R.string.metadata_status_offline) + 
								separator + getString(R.string.metadata_current_listeners, 
										result.currentListeners, result.uniqueListeners) + 
								separator + getString(R.string.metadata_peak_listeners, 
										result.peakListeners) + 
								separator + getString(R.string.metadata_max_listeners, 
										result.maxListeners) + 
								separator + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = gettingMetadataItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = gettingMetadataItem.description;
					trackInfoScrollY = 0;
					// Setting showingTrackInfo before showDialog matters, because onPrepareDialog
					// fills the view only while it is true.
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(gettingMetadataItem.url);
				}
			});
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant it receives;
	 * cancelling by back or outside touch goes to cancelListener instead.
	 */
	private void showChoiceDialog(String message, 
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Chooses the control colors and tints every control with them; -1 asks for the toolbar
	 * theme's contrast color and keeps the previous color when the theme attribute is missing, any
	 * other value is taken as is.
	 */
	private void applyColorTheme(int paletteBodyColor)
	{
		if (paletteBodyColor == -1)
		{
			int textTheme = ThemeUtils.getAttrResourceId(this, 
					R.attr.toolbar_theme);

			if (textTheme != 0)
			{
				selectedColor = ThemeUtils.contrastColor(ThemeUtils.themeFromRes(this, 
						textTheme));
			}
		}
		else
		{
			selectedColor = paletteBodyColor;
		}

		// Colors for indicator tint
		unselectedColor = selectedColor;
		int operator = ThemeUtils.getAttrResourceId(this, 
				R.attr.toolbar_theme);

		if (operator != 0)
		{
			unselectedColor = ThemeUtils.mixColor(ThemeUtils.themeFromRes(this, operator), 
					selectedColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);

		if (image != null)
		{
			image.setColorFilter(selectedColor, 
					PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);

		if (image != null)
		{
			image.setColorFilter(selectedColor, 
					PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);

		if (text != null)
		{
			text.setTextColor(selectedColor);
		}

		text = (TextView)findViewById(R.id.time_current);

		if (text != null)
		{
			text.setTextColor(selectedColor);
		}

		image = (ImageView)findViewById(R.id.prev);

		if (image != null)
		{
			image.setColorFilter(selectedColor, 
					PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.next);

		if (image != null)
		{
			image.setColorFilter(selectedColor, 
					PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);

		if (image != null)
		{
			image.setColorFilter(unselectedColor, 
					PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_repeat);

		if (image != null)
		{
			image.setColorFilter(unselectedColor, 
					PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);

		if (text != null)
		{
			text.setTextColor(selectedColor);
		}
	}

	/**
	 * Hands the selected track to SetRingtoneService as the given sound type after checks in this
	 * order: storage mounted, playlist present, valid index, not a live stream, and for ringtones
	 * a phone radio; each failure shows its own toast.
	 */
	private void setAsSound(final int index, final int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null)
				{
					// getSoundTypeLabel throws for any type other than ringtone, notification or
					// alarm, and the callers here only pass those three.
					if (audioItem.type.isLive())
					{
						Toast.makeText(Audio332488.this, 
								getString(R.string.unable_to_set_live_stream, 
										getSoundTypeLabel(type)), 
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(Audio332488.this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneServiceIntent = new Intent(Audio332488.this, 
							SetRingtoneService.class);
					ringtoneServiceIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_ITEM", 
							audioItem);
					ringtoneServiceIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_FOLDER", 
							playlist.folder);
					ringtoneServiceIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_TYPE", 
							type);
					startService(ringtoneServiceIntent);
				}
				else
				{
					Toast.makeText(Audio332488.this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio332488.this, 
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio332488.this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeLabel(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes index the current track and starts the service playing it; without an adapter item or
	 * a bound service only the playlist's current index changes.
	 */
	private void playTrackAt(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null)
		{
			// The item comes from the adapter, which was given the same playlist object in
			// refreshPlaylistView.
			audioItem = (AudioItem)adapter.getItem(index);
		}

		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), 
					null, Audio332488.this, audioService.getClass());
			playIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX", 
					index);
			startService(playIntent);
			// Dropping the cached title view makes the next updateSeekBar write the service's
			// track title into the header.
			titleView = null;

			// A service not yet bound is bound now, and playerConnection refreshes the seek bar
			// when it connects.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	@Override
	public void onTrackClick(int index)
	{
		// A negative index means the tap could not be mapped to a row.
		if (index < 0)
		{
			return;
		}

		playTrackAt(index);
		Audio332488.getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards, restores the list
	 * scroll written by savePlaybackState, and starts a deferred play when one is pending.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, 
					this, this, playlist, 
					R.layout.audio_list_row_audio332488));
		}
		else
		{
			TrackListAdapter adapter = 
					((TrackListAdapter)recyclerView.getAdapter());

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is private to this activity, unlike the named file getPrefs uses for the
		// play modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (refreshPending && (playlist != null) && (audioService != null))
		{
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

			// The first track plays only when the service is stopped, or is paused on another
			// playlist, so a pause on this playlist is left alone.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !samePlaylist))
			{
				playTrackAt(0);
			}

			refreshPending = false;
		}
	}

	/**
	 * Gives the manager an empty playlist with the saved modes and the four resource arrays to
	 * expand into it, asks it to save afterwards, and spins the refresh action until
	 * PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), 
				Audio332488_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = PLAYLIST_NAME;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getSavedShuffleMode();
		builder.repeatMode = this.getSavedRepeatMode();
		builder.className = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio332488_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio332488_track_files);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio332488_track_titles);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio332488_track_descriptions);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio332488_track_types);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", 
				"Audio332488_playlist.json");
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Returns "audio" followed by "_event", so "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeLabel(int type)
	{
		int resId = 0;

		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * statusText keeps the last title so it survives rotation and can be compared against the
	 * no-track text elsewhere.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Back from the write-settings screen: with the permission now granted, a pending request goes
	 * on to the storage permission step, otherwise it is dropped; other codes go only to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (this.canWriteSettings())
			{
				if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1))
				{
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setCurrentTimeText(final String valueAsString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = 
					(TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(valueAsString);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
		Intent intent;

		if (view != null)
		{
			int id = view.getId();

			// Play hands this playlist to the service and starts at the playlist's current index,
			// or 0 without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(
							audioService.getPlayAction(), null, 
							this, 
							audioService.getClass());
					intent.putExtra(
							"com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX", 
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 
							0);
					startService(intent);

					Audio332488.getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// The service moves to the previous track only when it holds this playlist;
				// otherwise only the highlighted row moves.
				if (isPlayingThisPlaylist())
				{
					// Play the previous track
					intent = new Intent(
							audioService.getPrevAction(), null, 
							this, 
							audioService.getClass());
					startService(intent);
				}
				else
				{
					// Change selection without playing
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
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Next works the same way; advance is told the move is MANUAL.
				if (isPlayingThisPlaylist())
				{
					// Play the next track
					intent = new Intent(
							audioService.getNextAction(), null, 
							this, 
							audioService.getClass());
					startService(intent);
				}
				else
				{
					// Change selection without playing
					if (playlist != null)
					{
						playlist.advance(Playlist.PlaylistTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The saved mode, not the playlist's field, decides which way the toggle goes.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					final String messageText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							messageText);
				}
				else
				{
					final String messageText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							messageText);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				String messageText;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				// Cycle to the next repeat mode
				switch (repeatMode)
				{
				case OFF:
					messageText = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, messageText);
					break;

				case ONE_TRACK:
					messageText = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, messageText);
					break;

				case ALL_TRACKS:
					messageText = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, messageText);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Each entry's item id is the row index and its group id the action, which
	 * onContextItemSelected decodes; the ringtone entry needs a phone radio, and the track-info
	 * entry is added only when the row has an item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(selectedIndex))
			{
				AudioItem audioItem = playlist.getItem(selectedIndex);

				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);

					menu.add(MENU_ITEM_TRACK_INFO, 
							selectedIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasPhoneService())
				{
					menu.add(MENU_ITEM_RINGTONE, selectedIndex, 0, 
							R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					menu.add(MENU_ITEM_NOTIFICATION, selectedIndex, 0, 
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(MENU_ITEM_ALARM, 
							selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(MENU_ITEM_SHARE, 
							selectedIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service, carrying over the current track when the service's
	 * playlist is a different version of the same playlist; if the service plays an unrelated
	 * playlist it is left untouched and nothing is handed over.
	 */
	private void syncWithService(AudioService service, Playlist newPlaylist)
	{
		if ((service == null) || (newPlaylist == null))
		{
			return;
		}

		Playlist servicePlaylist = service.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.beginUpdate();

			// playlist here is still the old local list; a service playlist that matches it needs
			// no index work, only the state copy below.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				// Same playlist, but different version: carry the current track over
				AudioItem currentAudioItem = null;
				int currentIndex = servicePlaylist.getCurrentIndex();

				// The service's own index is kept when it still points at its current item;
				// otherwise that item is looked up in the new list, first as an item and then by
				// URL. For example, index -1 with the current item at position 4 of the new list
				// gives 4.
				if ((currentIndex == -1) || !AudioItem.isSame(
						servicePlaylist.getItem(currentIndex), 
						service.getCurrentItem()))
				{
					currentAudioItem = service.getCurrentItem();

					if (currentAudioItem != null)
					{
						currentIndex = newPlaylist.indexOf(currentAudioItem);

						if (currentIndex == -1)
						{
							// Try again, using URI
							currentIndex = newPlaylist.indexOfUrl(currentAudioItem.url);
						}
					}
					else
					{
						currentIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(currentIndex))
				{
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}

			// The new playlist takes over the service's playback state so its rows show play or
			// pause correctly.
			newPlaylist.playbackState = service.getPlaybackState();
		}

		service.setPlaylist(newPlaylist);
		service.startIndex = 0;
	}

	/**
	 * True when the bound service holds the same playlist as this screen, whether or not audio is
	 * sounding.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * False when the cache service is unbound or the URI is null or empty; otherwise it checks the
	 * cache's path for that URI on disk.
	 */
	private boolean hasLocalFile(String uri)
	{
		return ((cacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(cacheService.getFilePath(uri)).exists());
	}

	/**
	 * The SAVE request carries only the file name, so the playlist to save is put in the manager
	 * first.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.action.SAVE", 
				null, this, Audio332488_PlaylistManager.class);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", 
				"Audio332488_playlist.json");
		Audio332488_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * First step of setting a sound when the app may not change system settings: it explains, and
	 * OK opens the system write-settings screen for this package, with the outcome back in
	 * onActivityResult under code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = position;
		this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Launch settings for this app
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.TalriVan.QasidahAlManarLengkap"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio332488.this.pendingRequestCode = -1;
					Audio332488.this.pendingItemIndex = -1;
					break;
				}
			}
		}, 
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio332488.this.pendingRequestCode = -1;
				Audio332488.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Reads the track index from the item id and the action from the group id; an index of -1 or
	 * an unknown group goes to super, and a known group reports the item handled even when its
	 * checks stop it.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		int position = item.getItemId();

		if (position != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
			case MENU_ITEM_RINGTONE:
				if (ringtoneEnabled)
				{
					// A sound needs write-settings access first and storage permission second;
					// without the first, the request waits for the settings screen.
					if (canWriteSettings())
					{
						this.setRingtoneWithPermission(RINGTONE_REQUEST_CODE, 
								position);
					}
					else
					{
						this.requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, 
								position);
					}
				}

				break;

			case MENU_ITEM_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						this.setRingtoneWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, 
								position);
					}
					else
					{
						this.requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, 
								position);
					}
				}

				break;

			case MENU_ITEM_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						this.setRingtoneWithPermission(ALARM_SOUND_REQUEST_CODE, 
								position);
					}
					else
					{
						this.requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, 
								position);
					}
				}

				break;

			case MENU_ITEM_SHARE:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null)
						{
							String stringValue = describeItem(selectedItem);

							// The fallback text uses the app name.
							if (stringValue.length() == 0)
							{
								stringValue = getString(R.string.listening_to, 
										AppColors.getAppName(this, fallbackIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, 
									stringValue);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}

				break;

			case MENU_ITEM_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null)
					{
						selectedItem.type.isLive();
						// Recording the item before showDialog matters, because onPrepareDialog
						// starts the lookup for whatever item is recorded.
						gettingTrackInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;

			case MENU_ITEM_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					Intent intent;

					if ((selectedItem != null) && selectedItem.isDownloadable() 
							&& !selectedItem.type.isLive())
					{
						// A bound cache service downloads directly; otherwise AudioCacheService is
						// started with a DOWNLOAD intent. Download passes true for the last
						// argument and the AUTOPLAY extra, queue passes false.
						if (cacheService != null)
						{
							cacheService.download(selectedItem.url, false, 
									true);
						}
						else
						{
							intent = new Intent(
									"com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", 
									selectedItem.url);
							intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", 
									true);
							startService(intent);
						}

						Audio332488.getEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;

			case MENU_ITEM_CACHE_QUEUE:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					Intent intent;

					if ((selectedItem != null) && selectedItem.isDownloadable() 
							&& !selectedItem.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.download(selectedItem.url, false, 
									false);
						}
						else
						{
							intent = new Intent(
									"com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", 
									selectedItem.url);
							intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", 
									false);
							startService(intent);
						}
					}
				}

				break;

			case MENU_ITEM_CACHE_DEQUEUE:
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.url);
					}
				}

				break;

			case MENU_ITEM_PLAY:
			case MENU_ITEM_PLAY_TRACK:
				playTrackAt(position);
				Audio332488.getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_ITEM_PAUSE:
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && 
							playlist.isPlayable(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getPauseAction(), 
								null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			case MENU_ITEM_STOP:
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && 
							playlist.isPlayable(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getStopAction(), 
								null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			case MENU_ITEM_RESET_POSITION:
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					// On this playlist's playing track the player also seeks to 0; in either case
					// the cached size entry for the URI is reset to 0 and the list redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) && 
							playlist.isPlayable(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setSize(playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setSize(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case MENU_ITEM_CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					Intent intent;

					if (selectedItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(selectedItem.url);
						}
						else
						{
							intent = new Intent(
									"com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DELETE", 
									null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", 
									selectedItem.url);
							startService(intent);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * True for a non-null URL that differs from the last one recorded as bad, so a lookup is
	 * attempted.
	 */
	private boolean isNewBadHtml(String html)
	{
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Builds share text from the item: the title with album, artist and year in parentheses and
	 * the URL after a space, or the bare URL when there is no title, all wrapped in the
	 * listening-to string. For example title "T", album "A", year "Y" and URL "u" give "T (A, Y)
	 * u".
	 */
	private String describeItem(AudioItem audioItem)
	{
		String result = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			StringBuilder builder;

			if ((title != null) && (title.length() > 0))
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							builder = new StringBuilder();
							title = builder.append(title).append(", ").append(year).toString();
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							builder = new StringBuilder();
							title = builder.append(title).append(", ").append(year).toString();
						}
					}
					else if (hasYear)
					{
						// With only a year the parenthesis itself separates it, as in "T (Y)".
						builder = new StringBuilder();
						title = builder.append(title).append(year).toString();
					}

					title += ")";
				}

				if (audioItem.hasUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += audioItem.url;
				}

				result = title;
			}
			else
			{
				String uri = audioItem.url;

				if ((uri != null) && (uri.length() > 0))
				{
					result = audioItem.url;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Cancels a running lookup so it cannot post into a destroyed activity, and stops the
	 * blinker's timer.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
		blinker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		int itemId = item.getItemId();
		String message = null;

		if (itemId == R.id.refresh)
		{
			// The list scroll is saved before re-expanding so refreshPlaylistView can restore it.
			savePlaybackState();
			expandPlaylist();

			Audio332488.getEventName();
			getActivityTitleForAnalytics();
			result = true;
		}
		else if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(stopIntent);
			}

			result = true;
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, message);
			result = false;
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, message);
			result = false;
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (this.playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, message);
				result = true;
			}
			else
			{
				result = false;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (this.playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, message);
				result = true;
			}
			else
			{
				result = false;
			}

		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (this.playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, message);
				result = true;
			}
			else
			{
				result = false;
			}
		}
		else if (itemId == R.id.share)
		{
			String messageText = "";
			String trackTitle;

			// A track in the service supplies the share text from its title and URL; otherwise the
			// playlist's current item is described, and the app name is the last fallback.
			if ((audioService != null) && audioService.hasTrack())
			{
				trackTitle = audioService.getTrackTitle();

				if ((trackTitle != null) && (trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track)))
				{
					messageText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem streamItem = audioService.getCurrentItem();

				if ((streamItem != null) && streamItem.hasUrl())
				{
					if (messageText.length() > 0)
					{
						messageText += " ";
					}

					messageText += streamItem.url;
				}
			}
			else
			{
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					messageText = this.describeItem(playlist.getCurrentItem());
				}
			}

			if (messageText.length() == 0)
			{
				messageText = getString(R.string.listening_to, 
						AppColors.getAppName(this, fallbackIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(intent);
			result = true;
		}
		else
		{
			result = false;
		}

		if (!result)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Checks the radio entries from the saved modes each time the menu opens; an unknown repeat
	 * mode leaves the OFF entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				MenuItem child;
				Playlist.ShuffleMode mode = this.getSavedShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					child = submenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					child = submenu.findItem(R.id.shuffle_mode_on);
				}

				if (child != null)
				{
					child.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				MenuItem child;
				Playlist.RepeatMode mode = this.getSavedRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
				case OFF:
					break;
				}

				child = submenu.findItem(id);

				if (child != null)
				{
					child.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps or removes the share and refresh actions, and starts a refresh animation requested
	 * before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Hide share action if not needed
		if (shareShownAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hide refresh action if not needed
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// A refresh begun in onCreate, before refreshItem existed, starts animating now.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Display ad banners and interstitials at appropriate times
		LinearLayout contentAdLayout = 
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, contentAdLayout);
	}

	/**
	 * Binds the audio and cache services and registers the three receivers; each step is guarded
	 * so repeated starts do not bind or register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService so another onStart before the connection
		// arrives does not bind a second time.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playIntent = new Intent(
					"com.TalriVan.QasidahAlManarLengkap.audio.action.START", null, this, 
					AudioService.class);
			playIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 
					0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, and onStop unregisters it and
		// nulls the field.
		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = 
					new IntentFilter("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, 
						playlistFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
	 * cache pass, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio332488_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// onStart bound the cache service, connected or not.
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		// An unfinished bind is undone as well, since bindService was already called for it.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped and looked up again after the next start.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * SHUFFLE keeps the current drawable and only changes its tint, while SEQUENTIAL resets the
	 * drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			int color;

			switch (mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = unselectedColor;
				break;

			case SHUFFLE:
				color = selectedColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable; OFF is
	 * tinted with the inactive color, the other two with the active one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			int color;

			switch (repeatMode)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = unselectedColor;
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = selectedColor;
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				color = selectedColor;
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Named file shared by every activity using the same name, holding the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the saved shuffle mode, defaulting to SEQUENTIAL when none is stored; valueOf throws
	 * for a stored name that matches no constant, and the fallbacks below run only when the
	 * preferences object is null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;

		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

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

	/**
	 * Same pattern as getSavedShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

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
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the local and the service playlists, shuffling each on SHUFFLE, then
	 * updates the icon, saves the mode with a synchronous commit and shows the message when one is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// Don't shuffle the same playlist a second time
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && 
					((playlist == null) || !servicePlaylist.isSameContent(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through its own setter, the local playlist through its field,
	 * and the choice is saved for the next launch.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, along with the playlist's state and
	 * current index, into this activity's private preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = 
						prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Before API 23 (M) apps may write system settings without asking, so the result is true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a device reporting
	 * PHONE_TYPE_NONE is refused ringtones.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return ((telephonyManager == null) || 
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * For the info dialog it copies the trackInfo strings into the view and hides any empty
	 * section; for the progress dialog it starts the lookup that will end in showTrackInfo or an
	 * error message.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Nothing is filled when the dialog is not meant to be showing or its view does not
			// exist.
			if (!showingTrackInfo || (trackInfoView == null))
			{
				break;
			}

			TextView textView;
			View divider;

			textView = (TextView)trackInfoView.findViewById(R.id.title_text);

			if (textView != null)
			{
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				{
					textView.setText(trackInfoTitle);
				}
				else
				{
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			divider = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.
					description_heading);
			divider = trackInfoView.findViewById(R.id.
					description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.
					description_text);

			if ((trackInfoDescription != null) && 
					(trackInfoDescription.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = 
							(ScrollView)trackInfoView.findViewById(
									R.id.scrollview);

					// Scrolling is posted so it runs after the text is laid out; run at once it
					// would have no height to scroll into.
					if (scrollView != null)
					{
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
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			break;

		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem selectedItem = gettingTrackInfoItem;

			if (selectedItem != null)
			{
				// Live streams use the remote metadata lookup unless their URL is already recorded
				// as bad, in which case the item's own info is posted without a lookup.
				if (selectedItem.type.isLive())
				{
					// Live streams use the remote metadata lookup
					if (isNewBadHtml(selectedItem.url))
					{
						gettingTrackInfoItem = selectedItem;
						MetadataLoadTask metadataTask = new MetadataLoadTask(new Audio332488_StreamInfoListener(this, selectedItem));
						trackInfoTask = metadataTask;
						metadataTask.execute(selectedItem.url);
					}
					else
					{
						// Don't bother trying again
						handler.post(new Audio332488_ItemInfoRunnable(this, selectedItem));
					}
				}
				else
				{
					// Use basic metadata download for files
					gettingTrackInfoItem = selectedItem;
					InfoLoadTask.TaskListener serverMetadataListener = new Audio332488_TrackTagsListener(this, selectedItem);
					String selectedUri = selectedItem.url;

					// Asset files are opened through AssetManager with the playlist folder in
					// front: folder "audio" and URL "a.mp3" give "audio/a.mp3"; other files go
					// through RemoteInfoTask with the URL.
					if (selectedItem.isAsset())
					{
						AssetInfoTask metadataTask = new AssetInfoTask(serverMetadataListener);
						trackInfoTask = metadataTask;

						try
						{
							String uri = selectedUri;
							String folder = playlist.folder;

							if ((folder != null) && !"".equals(folder))
							{
								uri = folder + '/' + uri;
							}

							metadataTask.execute(this.getAssets().openFd(uri));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending lookup is cleared and the
							// progress dialog removed with the failure told, so the user is not left
							// waiting.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Audio332488_InfoErrorRunnable(this));
							}
						}
					}
					else
					{
						RemoteInfoTask metadataTask = new RemoteInfoTask(serverMetadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(selectedUri);
					}
				}
			}
			else
			{
				// Without a recorded item there is nothing to look up, so the error runnable is
				// posted.
				if (handler != null)
				{
					handler.post(new Audio332488_InfoErrorRunnable(this));
				}
			}

			break;

		default:
			break;
		}    
	}

	/**
	 * Builds each managed dialog once; removeDialog forces a fresh build, and both ways of closing
	 * the info dialog clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(
					trackInfoView).setPositiveButton(
							android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							}).setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog)
										{
											showingTrackInfo = false;
										}
									}
									).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the lookup and forgets its item, so no
					// result dialog follows.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/**
	 * Saves the list position and play state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Finishes a storage permission request; a grant sets the stored item as the requested sound
	 * type, an empty result array (a cancelled request) or a denial does nothing, and the pending
	 * values are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], 
			int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_REQUEST_CODE:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				this.setAsSound(this.pendingItemIndex, 
						RingtoneManager.TYPE_RINGTONE);
			}

			break;
			
		case NOTIFICATION_SOUND_REQUEST_CODE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				this.setAsSound(this.pendingItemIndex, 
						RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
			
		case ALARM_SOUND_REQUEST_CODE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				this.setAsSound(this.pendingItemIndex, 
						RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, 
					grantResults);
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio332488_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Writes the same keys onCreate reads back; the scroll offset is read from the live dialog
	 * view while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (gettingTrackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (showingTrackInfo && (this.trackInfoView != null))
		{
			View view = this.trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				this.trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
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

	/**
	 * For an expandable playlist, an EXPANDED status triggers another expand, and a SAVED one
	 * reloads the file if it is under 86400000 ms (24 hours) old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio332488_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained; onPause clears the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Looks the seek bar up again each call, enables it only while the service holds this
	 * playlist, loads duration, position and title from the service, and starts the once-a-second
	 * progressUpdater while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				boolean isPlaying = audioService.hasTrack();

				if (isPlaying)
				{
					seekBar.setMax(audioService.getDuration());

					// A null titleView means no title has been shown since the view cache was
					// cleared, so the service's title is written.
					if (titleView == null)
					{
						setTitleText(audioService.getTrackTitle());
					}

					int currentPosition;

					currentPosition = audioService.getPosition();

					String currentTime;

					// A position or duration of -1 shows as 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(
								currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					this.setCurrentTimeText(currentTime);

					int durationMilliseconds = audioService.getDuration();

					String totalTime;

					if (durationMilliseconds != -1)
					{
						totalTime = TimeFormatter.format(durationMilliseconds);
					}
					else
					{
						totalTime = "0:00";
					}

					this.setTotalTimeText(totalTime);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, 
							int progress,
							boolean fromUser)
					{
						// Only drags by the user seek, and only when the service is on this
						// playlist; the label follows the drag either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(
										progress));
							}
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

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private void setTotalTimeText(final String valueAsString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = 
					(TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(valueAsString);
		}
	}

	/**
	 * The pause button shows only while playing this playlist, and the play button shows in every
	 * other case, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean showPauseButton = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPauseButton)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
	 * the last one; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}  

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
}
