package com.TalriVan.QasidahAlManarLengkap;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

@SuppressWarnings("FieldCanBeLocal")
public class Audio332480 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	private static final int CONTEXT_MENU_PLAY                  = 14;
	private static final int CONTEXT_MENU_PLAY_ALL              = 15;
	private static final int CONTEXT_MENU_PAUSE                 = 16;
	private static final int CONTEXT_MENU_STOP                  = 17;
	private static final int CONTEXT_MENU_RESET                 = 18;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY     = 11;
	private static final int CONTEXT_MENU_DOWNLOAD              = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD       = 13;
	private static final int CONTEXT_MENU_DELETE                = 19;
	private static final int CONTEXT_MENU_RINGTONE              = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND    = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND           = 3;
	private static final int CONTEXT_MENU_TRACK_INFO            = 6;
	private static final int CONTEXT_MENU_SHARE                 = 4;

	private static final int DIALOG_TRACK_INFO                  = 2;
	private static final int DIALOG_GETTING_TRACK_INFO          = 3;

	private static final int PERMISSION_REQUEST_SET_RINGTONE    = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION= 2;
	private static final int PERMISSION_REQUEST_SET_ALARM       = 3;

	private static final int REQUEST_WRITE_SETTINGS             = 50;

	private static final String PLAYLIST_MODE                   = "PLAYLIST_MODE";
	private static final String REPEAT_MODE                     = "REPEAT_MODE";

	private static final String FILENAME_CACHE                  = "Audio332480_cache.dat";

	private static final String GETTING_TRACK_INFO              = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML                  = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO              = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE                = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST               = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM                = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR                 = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST            = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION          = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y             = "TrackInfoScrollY";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION             = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE         = "PlaylistIsExpandable";

	private static final String STATUS_TEXT                     = "StatusText";

	private static boolean serviceIsRunning = true;

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not resolved yet. onCreate resolves it once.
	 */
	private int defaultTitleRes = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 in either field means no ringtone request is pending. Every exit path of the permission
	 * flow sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	int trackInfoScrollY;

	@Nullable
	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;

	@Nullable
	private AudioServiceReceiver audioServiceReceiver;

	@Nullable
	private SetRingtoneReceiver setRingtoneReceiver;

	@Nullable
	private PlaylistManagerReceiver playlistManagerReceiver;

	@Nullable
	private CacheSyncTask cacheTask;

	@Nullable
	private CacheListener cacheListener;

	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusText;

	@Nullable
	AudioItem pendingTrackItem;

	@Nullable
	InfoLoadTask infoTask;

	/**
	 * A live item whose URL equals this value skips the metadata lookup and shows an empty result.
	 * It survives recreation through the saved bundle.
	 */
	volatile String lastBadHtml;

	private boolean retainingConfig;
	/**
	 * When true, the next service connection or playlist refresh starts track 0. onCreate always
	 * starts with false.
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private boolean playlistExpandable;

	@Nullable
	private Playlist playlist;

	@Nullable
	private MenuItem refreshMenuItem;

	@Nullable
	private SeekBar seekBar;

	@Nullable
	private TextView currentTimeView;

	@Nullable
	private TextView totalTimeView;

	@Nullable
	private TextView trackTitleView;

	@Nullable
	private View trackInfoView;

	@Nullable
	private AudioService audioService;

	@NonNull
	private PlayerType playerType = PlayerType.STREAM;

	@Nullable
	private ImageButton playButton;

	@Nullable
	private ImageButton pauseButton;

	/** Used to display a Toast for feedback when the user presses one of the indicator buttons. */
	@Nullable
	private Toast toast = null;

	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;

	/**
	 * Both flags are cleared together in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;

	/**
	 * This is created with the activity on the main thread, so posted work runs there.
	 */
	private final Handler uiHandler = new Handler();

	/** Current display rotation; -1 until it is read in onCreate(). */
	private int displayRotation = -1;

	/**
	 * On connect, the service's playlist is adopted if it is the same as this one, so both share
	 * one object and one current index. If the service has no tracks, this activity's playlist is
	 * handed to it. A service playing some other non-empty playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// This starts the blink timer while this playlist is paused, matching the Paused branch
			// of AudioServiceReceiver.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every hand-over to the service resets startIndex to 0 and turns autoplay
						// off, so nothing starts until a play intent is sent.
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}
				// A refresh that arrived before the service was bound is carried out here, by
				// starting track 0.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// The indicators are drawn from saved preferences, not from the service's playlist
			// modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache index is loaded from FILENAME_CACHE each time the cache service connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.loadCache(FILENAME_CACHE);
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Blinks the current time view while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms, but only while the service reports playing. A pause or stop
	 * ends the chain until updateSeekBar posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 from getPosition means there is no position. The bar is given -1, which
					// SeekBar clamps to its minimum, and the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles the download cache entries with the playlist and with what the service is
	 * playing, off the UI thread. It returns true when any entry changed, so onPostExecute redraws
	 * the list only then. The activity field must be set before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio332480 activity;

		@Override
		protected Boolean doInBackground(Void... voids) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean autoDelete = CacheSettings.isAutoDelete();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					final boolean isPlaylistAvailable = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem item = (isPlaylistAvailable ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int size = activity.playlist.size();
					AudioItem audioItem;
					CacheItem.CacheState cacheState;
					// The loop checks isCancelled on every item, so the cancel in onStop stops the
					// pass part-way.
					for (int i = 0; i < size && ! isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String url = audioItem.url;
							boolean isItemAvailable = audioItem.isSameAs(item);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// An entry stays available only when auto-delete is on and its
								// file is still on disk. In every other case an available entry is
								// marked unavailable.
								if (cacheItem.available && ! (autoDelete && activity.cacheFileExists(url))) {
									activity.audioCacheService.setAvailable(url, false);
									result = true;
								}
								cacheState = cacheItem.status;
								// Queued entries are downloaded only when auto-download is on, and
								// never for live or non-downloadable items.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && ! audioItem.type.isLive()) {
										activity.audioCacheService.download(audioItem.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (! isPlaylistAvailable || ! isItemAvailable)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current item takes its status from the service. A service that
							// is neither playing nor paused leaves the entry's status as set
							// above.
							if (isPlaylistAvailable && isItemAvailable) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					final int size = activity.playlist.size();
					AudioItem audioItem;
					for (int i = 0; i < size && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String url = audioItem.url;
							if (activity.audioCacheService.contains(url)
									&& activity.audioCacheService.getItem(url).available
									&& ! (autoDelete && activity.cacheFileExists(url))) {
								activity.audioCacheService.setAvailable(url, false);
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled run, or one that changed nothing, does not redraw the list.
			if (! isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/** Runs a cache sync pass while the cache service is bound; a running pass is replaced. */
	private void syncCache() {
		if (audioCacheService != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's playback does not touch this screen.
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.STATE");
				intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
				// A missing STATE extra or a name that is not a PlaybackState constant makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar reference is cleared in onStop, so it is looked up again
						// here.
						if (seekBar == null) {
							seekBar = (SeekBar) Audio332480.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stop blanks the title unless it is already showing the "no track"
						// text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the row indicators follow
				// playback.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				syncCache();
			} else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int i = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTime(TimeFormatter.format(i));
				}
			} else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// While stopped, incoming now-playing text is replaced by an empty title
					// unless the title already reads "no track". Null or empty text always becomes
					// the "no track" string.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if (! "com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlaying = true;
				// Because && binds tighter than ||, this reads as "no service, or the service
				// holds a non-null playlist that differs from ours". So wasPlaying stays true when
				// the service's playlist is null or the same as this one.
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
					wasPlaying = false;
				}
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager's shared current playlist replaces the local one. Repeat and shuffle
				// are then overwritten from preferences, so the modes stored with the loaded
				// playlist never win over the user's saved choice.
				final Playlist existingPlaylist = Audio332480_PlaylistManager.getPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// The playlist is saved only after a load, and only once the service and the
					// list have been updated. The EXPANDED branch below does not save here,
					// because the expand intent already asks the manager to save after expanding.
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
					wasPlaying = false;
				}
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				final Playlist existingPlaylist = Audio332480_PlaylistManager.getPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expansion error stops the spinner. Load and save errors leave the UI
					// as it is.
					switch (status) {
						case ERROR_LOADING:
							// fall through
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track position
	 * when the service is already playing an equivalent playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginUpdate();
				// The check is against the field playlist, not newPlaylist. Both callers in this
				// class assign newPlaylist to that field just before calling. When the service
				// holds some other playlist that is not even the same as newPlaylist, the method
				// returns here, so the service is left untouched and startIndex is not reset.
				if (! servicePlaylist.matches(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// the service reports as current. Otherwise the current item is searched for
					// in the new list, first as an item and then by URL, so the track survives
					// reordering or a reloaded copy. If neither search finds it, the index ends at
					// -1.
					if (index == -1 || ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one past the end of the new list, leaves the new
					// playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied from the service whenever the service has a
				// playlist, even when no index was remapped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean cacheFileExists(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	private void expandPlaylist() {
		startService(getPlaylistExpandIntent());
		startRefreshAnimation();
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and preferences. commit
	 * writes synchronously. A null or empty message shows no toast, which is how the menu items
	 * change modes silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The preference default is OFF, so the fallbacks below run only when getAppPreferences
	 * returns null. A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String key = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(key);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getDefaultRepeat();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The local list is shuffled first. The service's list is shuffled separately only when its
	 * content differs from the local list, so a shared or equal list is not shuffled a second
	 * time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.isSameContent(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same rules apply as for getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String key = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(key);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getDefaultShuffle();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)Audio332480.this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				// SHUFFLE only retints the current drawable. SEQUENTIAL also restores the plain
				// shuffle icon.
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)Audio332480.this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Safe to call from a lookup callback: the task and pending item are cleared at once, and all
	 * view work is posted to uiHandler. With a summary, the title becomes the title, two line
	 * separators and the summary, for example "Track\n\nLive set". A null result, or one identical
	 * to LookupResult.empty(), leaves the stream statistics empty.
	 */
	void showTrackInfo(final AudioItem item, final LookupResult result) {
		infoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (result != null && result != LookupResult.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (result.getSummary().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSummary();
						} else {
							trackInfoTitle = item.title;
						}
						String metadata = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = metadata;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.url);
				}
			});
		}
	}

	/** Ends a lookup: no task runs and no item waits for its info. */
	static void clearTrackInfoState(Audio332480 activity) {
		activity.infoTask = null;
		activity.pendingTrackItem = null;
	}

	/** The info dialog opens at the top of its new fields. */
	static void applyTrackInfoFields(Audio332480 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** The info dialog is built again, from the current fields, when it is next shown. */
	static void refreshTrackInfoView(Audio332480 activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL gives false.
	 */
	private boolean hasNewHtml(@Nullable String url) {
		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * The item is taken from the adapter rather than the playlist. With no adapter or no item at
	 * that index, no play intent is sent, but the playlist's current index has already moved.
	 */
	private void playTrackAt(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (listAdapter != null) {
			item = (AudioItem) listAdapter.getItem(i);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, Audio332480.this, audioService.getClass());
			playIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX", i);
			Audio332480.this.startService(playIntent);
			// The cached title view is dropped so the next updateSeekBar, which sets the title
			// only while this reference is null, shows the new track's title.
			trackTitleView = null;
			// If the service is not yet bound, the same intent is used to bind. onServiceConnected
			// then runs updateSeekBar, so the method returns before calling it here.
			if (! serviceBound) {
				bindRequested = true;
				Audio332480.this.bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * If the options menu does not exist yet, the request is remembered in progressWhenReady, and
	 * onCreateOptionsMenu calls this again once the item is found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(@NonNull String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The playlist is put in the manager's shared slot before startService, so it is already there
	 * when the SAVE intent is delivered.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.action.SAVE",
				null, this, Audio332480_PlaylistManager.class);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", "Audio332480_playlist.json");
		Audio332480_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * When no row is fully visible, -1 is stored as 0. This uses the per-activity preferences,
	 * which refreshPlaylistView reads back, not the shared file from getAppPreferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	
	/**
	 * This is the first stage: ask for write-settings access, then open the system screen for this
	 * package. The request is remembered in the pending fields because the answer comes back in
	 * onActivityResult, not here. Declining or dismissing the dialog forgets the request.
	 */
	private void requestWriteSettingsPermission(final int permissionRequest, final int trackIndex) {
		this.pendingRequestCode = permissionRequest;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.TalriVan.QasidahAlManarLengkap"));
						startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// fall through
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * This is the second stage of the ringtone flow: write-settings access is already granted, and
	 * external-storage permission is checked now. The request code doubles as the ringtone kind (1
	 * ringtone, 2 notification, 3 alarm), which onRequestPermissionsResult maps back.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read when the button is pressed, which is
								// the value stored on entry unless a dismissal has reset it to -1.
								ActivityCompat.requestPermissions(Audio332480.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// fall through
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// On the already-granted path, the pending values are cleared right after dispatch. On
			// the other paths they are kept until the permission result arrives.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The track comes from pendingTrackIndex, not from the permission callback. Both pending
	 * values are cleared after every result, including denials and unrelated request codes. An
	 * index of -1 ends in setRingtoneFromItem's "could not get selected item" toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, item not
	 * live, and, for ringtones only, a device that can take calls. Each failure shows its own
	 * toast and nothing is started.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types passed in this class are accepted. Any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager is treated as a device that can ring.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A phone type other than NONE means the device can place calls.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The adapter is created once and only given the new playlist afterwards. The scroll position
	 * saved in onPause is restored. A pending refresh starts track 0 only when the service is
	 * active, or paused on a different playlist, and is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio332480));
		} else {
			// Update existing adapter
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			final int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (refreshPending && playlist != null && audioService != null) {
			boolean isSame = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isActive() || (audioService.isPaused() && ! isSame)) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio332480_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.canReachParent(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio332480_activity_title);

		// Music Control
		ViewStub headerView = (ViewStub) findViewById(R.id.music_controls);
		if (headerView != null) {
			headerView.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking one
			// from the stub.
			headerView.setInflatedId(View.NO_ID);
			View inflated = headerView.inflate();
			if (inflated == null) {
				headerView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Recycler view

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. Unlike the control buttons, it is used without a
		// null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultTitleRes == -1) {
			defaultTitleRes = AppColors.getDefaultTitleRes(this);
		}
		
		// State is restored before the playlist decisions below, because the load age and
		// needRefreshAction depend on the restored track-info fields.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}

		refreshPending = false;

		// When the manager is already loading or expanding, no new request is sent.
		// PlaylistManagerReceiver takes the result. Expandability is recomputed only on a fresh
		// start; after recreation it comes from the saved bundle.
		if (Audio332480_PlaylistManager.isLoading(this)) {
			// Let the PlaylistManagerReceiver worry about it
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audio332480_track_types, R.array.Audio332480_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio332480_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio332480_track_types, R.array.Audio332480_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 while a track-info dialog is being restored or fetched,
				// otherwise 86,400,000 ms, which is 24 hours.
				startPlaylistLoad(showingTrackInfo || pendingTrackItem != null ? 0L : 86400000L);
			} else {
				// A playlist that needs no expansion is built straight from the resource arrays,
				// with the saved modes, and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio332480/playlist_811377_633959_332480";
				Playlist.Builder resourceBuilder = builder.fromResources(this,
						R.array.Audio332480_track_files,
						R.array.Audio332480_track_titles,
						R.array.Audio332480_track_descriptions,
						R.array.Audio332480_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}


		// Volume Control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means the colors are derived from the toolbar theme instead of being given.
		applyThemeColor(-1);

	}

	/**
	 * The manager's shared slot is seeded with an empty playlist carrying this screen's path,
	 * modes and class name before the intent is built. The resource arrays travel as ids. The file
	 * name matches the one used by load and save.
	 */
	private Intent getPlaylistExpandIntent() {
		Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio332480_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio332480/playlist_811377_633959_332480";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio332480_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332480_track_files);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332480_track_titles);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332480_track_descriptions);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332480_track_types);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", "Audio332480_playlist.json");
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.action.LOAD",
				null, this, Audio332480_PlaylistManager.class);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", "Audio332480_playlist.json");
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * This shared file holds only the shuffle and repeat modes. The list position and player state
	 * go to getPreferences instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreInstanceState(@NonNull Bundle savedInstanceState) {
		showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
		lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
		pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
		trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
		trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
		trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
		trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
		trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
		trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
		trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
		statusText = savedInstanceState.getString(STATUS_TEXT);
		// The track controls are inflated earlier in onCreate, so the title view can already be
		// found here.
		if (statusText != null) {
			setTrackTitle(statusText);
		}
		progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
		needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
		playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				shuffleMode = getSavedShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem checkItem = shuffleMenu.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		Playlist.RepeatMode repeatMode;
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkItem = repeatMenu.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The group id carries the action and the item id carries the track index, matching
	 * onCreateTrackContextMenu. The CONTEXT_MENU values are separate from the PERMISSION_REQUEST
	 * codes even where the numbers are equal.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index != -1) {
			switch(menuItem.getGroupId()) {
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							item.type.isLive();
							pendingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				case CONTEXT_MENU_RINGTONE:
					// Write-settings access is sought before storage permission. Each stage can
					// leave to a system screen and resume in its own callback.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
						}
					}
					return true;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
						}
					}
					return true;
				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, index);
						}
					}
					return true;
				case CONTEXT_MENU_SHARE:
					if (shareTrackEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem trackAudioItem = playlist.getItem(index);
							if (trackAudioItem != null) {
								String text = buildNowPlayingText(trackAudioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppColors.getAppName(this, defaultTitleRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && ! item.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, true);
							} else {
								Intent downloadIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					return true;
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && ! item.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, false);
							} else {
								Intent downloadIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					return true;
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
					return true;
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_PLAY_ALL:
					playTrackAt(index);
					getEventKey();
					getActivityTitleForAnalytics();
					return true;
				case CONTEXT_MENU_PAUSE:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio332480.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					return true;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio332480.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					return true;
				case CONTEXT_MENU_RESET:
					if (audioService != null && playlist != null) {
						boolean doUpdate = false;
						// A seek to 0 happens only when this playlist is loaded in the service. In
						// both branches the cached size for the track is reset to 0 and the list
						// redrawn.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(index), 0);
							}
							doUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(index), 0);
							doUpdate = true;
						}
						if (doUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.url);
							} else {
								Intent deleteIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", item.url);
								startService(deleteIntent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
		blinkTimer.stop();
	}

	@Override
	public void onTrackClick(int index) {
		// A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The seek bar is looked up again on every call, because onStop drops the reference. It is
	 * enabled only while the service plays this playlist. A drag seeks only in that case, though
	 * the time label follows the drag whenever a service exists.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(@NonNull SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(@NonNull SeekBar seekBar) {}

				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Pause is shown only when playing and the service holds this playlist. In every other case
	 * play is shown.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) Audio332480.this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) Audio332480.this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while one from here or from playTrackAt is still
		// connecting. The receivers registered below are the ones unregistered in onStop.
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * After returning to the screen, an expanded-but-unsaved playlist is expanded again. A saved
	 * one is reloaded if older than 86,400,000 ms (24 hours).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio332480_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This is true only from a configuration-change retain until the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present. The scroll offset is read from the live
		// dialog only while it is showing; otherwise the key is left out and restores as 0.
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	private static String getEventKey() {
		// This always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is not saved while the manager is already saving or expanding, so a save in
		// progress is not raced.
		if (playlistExpandable && ! Audio332480_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still connecting, or one whose service disconnected, is released too.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// onStart bound the cache service, connected or not.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped here so the next access looks them up again after the activity
		// restarts.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int dialogNum) {
		switch (dialogNum) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset. Closing the dialog either way clears
				// showingTrackInfo, so it is not reopened after recreation.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(Audio332480.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup only if one is running.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(dialogNum);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						// Any section whose text is null or empty is hidden together with its
						// heading and divider line.
						if (title == null || title.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					String artist = trackInfoArtist;
					boolean show = artist != null && artist.length() > 0;
					if (show) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(artist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					String album = trackInfoAlbum;
					show = album != null && album.length() > 0;
					if (show) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(album);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					String year = trackInfoYear;
					show = year != null && year.length() > 0;
					if (show) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(year);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					String shoutcast = trackInfoShoutcast;
					show = shoutcast != null && shoutcast.length() > 0;
					if (show) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(shoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					String description = trackInfoDescription;
					show = description != null && description.length() > 0;
					if (show) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(description);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the view has been laid
								// out. Before layout the content has no height, and the offset
								// would be clamped to 0.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}

				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// There are three lookup paths. Live items use a metadata task unless the URL
				// equals lastBadHtml. Asset items read the file from the APK. Everything else uses
				// a remote lookup. Each path ends in showTrackInfo.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLive()) {
						if (hasNewHtml(item.url)) {
							pendingTrackItem = item;
							MetadataLoadTask task = new MetadataLoadTask(new Audio332480_StreamInfoListener(this, item));
							infoTask = task;
							task.execute(item.url);
						} else {
							showTrackInfo(item, LookupResult.empty());
						}
						return;
					}
					pendingTrackItem = item;
					InfoLoadTask.TaskListener taskListener = new Audio332480_TrackTagsListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(taskListener);
						infoTask = assetTask;
						try {
							String url = item.url;
							String folder = playlist.folder;
							// A non-empty folder is prefixed, so "a.mp3" in folder "Audio332480"
							// opens "Audio332480/a.mp3".
							if (folder != null && ! "".equals(folder)) {
								url = folder + "/" + url;
							}
							assetTask.execute(getAssets().openFd(url));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio332480_ItemInfoRunnable(this, item));
							}
						}
						return;
					}
					RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
					infoTask = remoteTask;
					remoteTask.execute(item.url);
					return;
				}
				// With no pending item there is nothing to look up: the progress dialog is removed,
				// and the failure told, by a post, so the removal happens after showDialog returns.
				if (uiHandler != null) {
					uiHandler.post(new Audio332480_InfoErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * One Toast is reused, so repeated indicator presses update its text instead of creating a new
	 * toast each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 derives the active color from the toolbar theme. The inactive color is mixed from the
	 * theme and the active color, and equals the active color when no toolbar theme is set. The
	 * indicators get the inactive tint here without consulting the saved modes.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.contrastColor(ThemeUtils.themeFromRes(this, themeRes));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.mixColor(ThemeUtils.themeFromRes(this, themeRes), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		// A swatch of -1 leaves the controls' background unchanged, but the foreground color is
		// still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	/**
	 * With title "T", album "A", year "Y" and URL "u", the text is "T (A, Y) u", wrapped in the
	 * listening_to string. Without a title, only the URL is used.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (audioItem.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Intent intent;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, Audio332480.this, audioService.getClass());
				intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
				Audio332480.this.startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, Audio332480.this, audioService.getClass());
				Audio332480.this.startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, Audio332480.this, audioService.getClass());
				Audio332480.this.startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is not on this playlist, prev and next only move the local cursor
			// and redraw the list. Nothing starts playing.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, Audio332480.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, Audio332480.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			// Each press cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
			// OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		Intent intent;
		boolean done = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio332480.this, audioService.getClass());
					Audio332480.this.startService(intent);
				}
				break;
			// The service's title is used unless it is the "no track" text, followed by the track
			// URL. Without a service track, the local current item is used. Empty text falls back
			// to the app name.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String titleText = audioService.getTrackTitle();
					if ((titleText != null) && (titleText.length() > 0)) {
						String noTrackText = getString(R.string.no_track);
						if (! titleText.equals(noTrackText)) {
							text = getString(R.string.listening_to, titleText);
						}
					}
					AudioItem trackAudioItem = audioService.getCurrentItem();
					if (trackAudioItem != null) {
						if (trackAudioItem.hasUrl()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += trackAudioItem.url;
						}
					}
				} else if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppColors.getAppName(this, defaultTitleRes));
				}
				Intent intent2 = new Intent(Intent.ACTION_SEND);
				intent2.setType("text/plain");
				intent2.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent2);
				break;
			}
			// Repeat items count as handled only when a playlist exists. Otherwise the superclass
			// gets them.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					done = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					done = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					done = false;
				}
				break;
			// done stays false after a shuffle change, so the item is also passed to the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				done = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				done = false;
				break;
			default:
				done = false;
				break;
		}
		if (! done) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
