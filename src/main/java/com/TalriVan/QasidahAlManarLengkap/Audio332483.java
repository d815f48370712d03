/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of play, pause, previous, next,
 * seek, shuffle and repeat controls. Playback goes through a bound AudioService, and cached-file
 * states come from a bound AudioCacheService. The playlist is built directly from resource arrays,
 * or, when it needs expansion, requested from Audio332483_PlaylistManager, whose load, expand and
 * save replies return as broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns
 * playback broadcasts into seek bar, button and blink updates, and shuffle and repeat modes
 * persist in shared preferences. Bindings and receivers are made in onStart and released in
 * onStop.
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

public class Audio332483 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Color argument passed to AppColors.getAppName when share text falls back to the app name; -1
     * means unset, and onCreate replaces it with AppColors.getDefaultTitleRes before any share can
     * happen.
     */
    int themeColor = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource rather
        // than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached is decided by the shared static helper, always with
        // the fixed flavor string "material".
        final String flavor = "material";
        return sParentChecker.canReachParent(this, flavor);
    }

    /**
     * Static, so one helper instance serves every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    // Request code for requesting permissions.
    private int pendingRequestCode = -1;
    // Track, whose ringtone is being set.
    private int pendingTrackIndex = -1;

    // Player type.
    private PlayerType playerType = PlayerType.STREAM;

    // Scroll position of the track info dialog.
    int trackInfoScrollY;

    // These strings are held in fields to enable restoring dialog contents
    // after orientation changes.
    String trackInfoTitle;
    /**
     * setTrackInfo resets album, artist and year to empty strings on each lookup, so
     * onPrepareDialog hides their sections unless a saved instance state restored other values
     * into them.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text that setTrackInfo builds from a real LookupResult (online
     * state, listeners, bitrate); it stays empty for any other lookup, which hides its dialog
     * section.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the AudioItem description; null or empty hides the description section and skips
     * the scroll restore in onPrepareDialog.
     */
    String trackInfoDescription;

    // Used to show the custom toast.
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * onSaveInstanceState stores it, and the Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    // Reload playlist option menu item.
    private MenuItem refreshItem;

    // Set to true when we want to show progress bar instead of refresh action when it is possible.
    private boolean progressWhenReady;

    // Tells if refresh action should be shown.
    private boolean needRefreshAction;

    // URL for which no new track info is expected.
    volatile String lastBadHtml;

    // Audio item whose track info is being downloaded.
    AudioItem pendingItem;

    // Asynchronous task for downloading track info.
    InfoLoadTask infoTask;

    // Tells if audio playlist can be expanded.
    private boolean playlistExpandable;

    // Tells if the first track should be played once the playlist is shown.
    private boolean reloadPending;

    // Used to save and restore the current playlist.
    private Playlist playlist;

    // Tells if activity instance will be retained after onStop().
    private boolean retainingInstance;

    /**
     * Assigned in onCreate; playTrack, onClick and AudioServiceReceiver call recycler.getAdapter()
     * without testing recycler for null, so it must exist before any of them run.
     */
    protected RecyclerView recycler;
    /**
     * Carries the list scroll position: savePosition stores its first completely visible position
     * under "listIndex", and refreshList scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Connections and receivers.

    // Bound AudioService.
    private AudioService audioService;

    // Connection to the AudioService.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once binding to AudioService completes. It takes the service from the binder,
        // refreshes the controls, then reconciles playlists: if the service holds a non-empty list
        // that isSameAs the activity's, the activity adopts that object so both share one current
        // index; if the service has none or an empty one, the activity's list is handed over. A
        // different non-empty service list is left alone, and nothing is reconciled while the
        // activity has no playlist. Autoplay is switched off so the hand-over starts no playback.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to AudioService, cast the other IBinder and get the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // The service is bound.
            serviceBound = true;

            // Set up controls.
            updateSeekBar();
            // A paused player keeps the current-time view still by stopping the blink timer.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }

            // Check player's playlist.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    // Adopting the service's instance rather than replacing it keeps the service's
                    // current track and playback state in the list the adapter shows.
                    if (playlist.isSameAs(currentList)) {
                        playlist = currentList;
                        // We set this to false in order to avoid auto-playback.
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    // Set the new playlist to the player service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }
                // reloadPending asks for the first track to be played once the service is
                // available; it is cleared so this happens only once per request.
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The indicators are read back from shared preferences through getShuffleMode and
            // getRepeatMode, so they show the saved modes, not the service's.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null, so code testing audioService != null still reaches that object.
            serviceBound = false;
        }
    };

    // Tells if the activity is currently connected or connecting to the player service.
    private boolean serviceBinding;

    // Tells if AudioService is bound.
    private boolean serviceBound;

    // Connection to the AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // selectCache runs before syncCache, so the first cache update starts after the service
        // has been told which cache file this activity uses.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to AudioCacheService, cast the other IBinder and get the AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // The service is bound.
            cacheBound = true;
            // Select the cache file for requests to check cached files or download them.
            cacheService.selectCache("Audio332483_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again; cacheService itself is cleared
            // in onStop.
            cacheBound = false;
            loadTask = null;
        }
    };

    // Tells if AudioCacheService is bound.
    private boolean cacheBound;

    // Bound AudioCacheService.
    private AudioCacheService cacheService;

    // Asynchronous task used to update the cache states of the playlist's files.
    private TrackCacheTask cacheTask;

    private CacheListener loadTask;

    // Receiver used to listen to the PlaylistManager.
    private PlaylistManagerReceiver playlistReceiver;

    // Receiver used to listen to the SetRingtoneService.
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver used to listen to broadcasts from the AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // UI references.

    // Background color of the music controls.
    private int toolbarColor;

    // Colors of active and inactive controls.
    private int activeColor = 0xdfffffff;
    /**
     * Both colors start equal; applyToolbarColors later sets the active color from an override or
     * the toolbar theme and derives the inactive one by mixing it with the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;

    // Track info dialog and its contents.
    boolean showingTrackInfo;

    // <music_controls> references
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily by the setters that use them and cached here; onStop
     * clears trackTitleView and seekBar so they are looked up again, and playTrack clears
     * trackTitleView so updateSeekBar refreshes the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    // Track menu options.
    private boolean ringtoneEnabled = true;
    /**
     * Each flag both adds its entry in onCreateTrackContextMenu and allows the matching group in
     * onContextItemSelected; all start enabled and no code in this class assigns them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Action bar menu options.
    private boolean shareMenuEnabled = true;

    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it, so the
     * current-time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Handler used to work with the user interface.
    private final Handler handler = new Handler();

    /**
     * restartBlink and stopBlink start and stop the BlinkTimer that runs this task; restartBlink
     * is used for the Stopped, Preparing and Playing states, stopBlink for Paused and when a
     * paused service connects.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view may not have been looked up yet, in which case the tick does nothing
            // and blinkVisible is left unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Handles updating the seekbar.
    private Runnable progressUpdater = new Runnable() {
        // Pulls the position from the service instead of waiting for broadcasts. It reposts itself
        // on the seek bar every 1000 ms while the service reports playing, so the chain ends by
        // itself once playback stops or onStop clears the seek bar reference.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                // Get the current player position.
                int progress = audioService.getPosition();
                // -1 from getPosition means there is no position; the label then shows 0:00
                // instead of a formatted time.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    // No playback position. The player is probably inactive.
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Try again after a second (1000 ms).
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Rotation when onCreate() started.
    private int rotation = -1;

    /**
     * Ensures the permission to write to external storage is granted before setting a ringtone.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        // The request code and track are stored in fields because the rationale dialog and
        // onRequestPermissionsResult continue later and need them. Codes 1, 2 and 3 select
        // ringtone, notification and alarm throughout this class; they are also the context menu
        // group ids.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check if we have all the permissions we need.
        int writePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permission already granted the sound is set at once and the pending fields go back
        // to -1; an unknown code sets nothing but still clears them.
        if (writePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            boolean needsWriteRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system says an explanation is due, the user is asked first; OK goes on to
            // the system request with the stored code, while Cancel, back or an outside tap clears
            // the pending request.
            if (needsWriteRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button shares this listener through
                                // showConfirmDialog, so any button other than positive lands in
                                // the default branch.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio332483.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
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
                // The system answer arrives in onRequestPermissionsResult under this same code,
                // which reads the track from pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Builds share text of the form title (album, artist, year) url inside the listening_to format
     * string. With no title the URL is used alone; with a null item the format receives an empty
     * string. For example title "Song", no album, artist "A", year "1999" and a playable URL u
     * give "Song (A, 1999) u".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        // Get title. If it isn't present, use URL.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Get detailed track info if available.
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Album name, artist, and recording date (year).
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasDate) {
                                title += ", " + date;
                            }
                        } else if (hasDate) {
                            title += ", " + date;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasDate) {
                                title += ", " + date;
                            }
                        } else if (hasDate) {
                            title += date;
                        }
                    }
                    title += ")";
                }
                // Append the URL of playable tracks.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        // Create status text.
        String status = getString(R.string.listening_to, nowPlaying);
        return status;
    }

    /**
     * Loads the saved playlist unless it is older than the given age.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        // Set up and start the loader service.
        Intent expanderIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.action.LOAD", null,
                this, Audio332483_PlaylistManager.class);
        // Put the playlist's file name to the intent.
        expanderIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
                "Audio332483_playlist.json");
        // Put the caching interval to the intent.
        expanderIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The loader answers later with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver adopts the loaded list or falls back to expandPlaylist. That
        // receiver is registered only between onStart and onStop.
        startService(expanderIntent);
    }

    /**
     * Fills the track info fields that onPrepareDialog shows. A real lookup result adds its
     * summary below the title after a blank line and builds the stream status section; any other
     * case shows the item title alone with no status section. Album, artist and year are cleared
     * in both cases, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, LookupResult result) {
        String trackList = "";
        // This is a reference comparison with LookupResult.empty(), not equals. Any other instance
        // is treated as a real lookup result.
        if (result != null && result != LookupResult.empty()) {
            // The platform line separator joins the lines of both the title and the status text.
            String ls = System.getProperty("line.separator");
            // Track title.
            String trackTitle = result.getSummary();
            // Example: item title "Radio" and summary "News" give "Radio", two separators, then
            // "News"; an empty summary leaves just "Radio".
            if (trackTitle.length() > 0) {
                trackTitle = item.title + ls + ls + result.getSummary();
            } else {
                trackTitle = item.title;
            }
            trackInfoTitle = trackTitle;
            // Stream status.
            String trackSeries = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackSeries += ls;
            // Current, peak, max listeners.
            trackSeries += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            trackSeries += ls;
            trackSeries += getString(R.string.metadata_peak_listeners, result.peakListeners);
            trackSeries += ls;
            trackSeries += getString(R.string.metadata_max_listeners, result.maxListeners);
            trackSeries += ls;
            // Track bitrate.
            trackSeries += getString(R.string.metadata_bitrate, result.bitrate);
            trackList = trackSeries;
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = trackList;

        // Track album, artist, and recording date (year).
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The audio file's description.
        trackInfoDescription = item.description;
    }

    /** Ends a lookup: no task runs and no item waits for its info. */
    static void clearTrackInfoState(Audio332483 activity) {
        // Both fields are cleared together, so onSaveInstanceState no longer stores a pending item
        // and the progress dialog's cancel handler finds no task to cancel.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /** The info dialog opens at the top of its new fields. */
    static void applyTrackInfoFields(Audio332483 activity) {
        // A zero offset makes the post in onPrepareDialog scroll the description back to the top.
        activity.trackInfoScrollY = 0;
    }

    /** The info dialog is built again, from the current fields, when it is next shown. */
    static void refreshTrackInfoView(Audio332483 activity) {
        // removeDialog drops the managed instance, so the next showDialog runs onCreateDialog and
        // inflates a fresh trackInfoView.
        activity.removeDialog(DialogId.TRACK_INFO);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main thread handler so it
     * runs after the current message even when called from another thread. The progress dialog is
     * removed, the fields filled, the scroll reset and showingTrackInfo set before the info dialog
     * is shown, because onPrepareDialog fills the view only while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId.TRACK_INFO_PROGRESS);
                    // Set track info.
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode in four places: the activity's playlist, the service's playlist, the
     * indicator button and the PLAYLIST_MODE preference that getShuffleMode reads. Switching to
     * SHUFFLE reshuffles the lists; a null or empty message shows no toast, which is how the
     * options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set playlist settings.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set the player service's shuffle mode.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        // The local variable shadows the field, which is reached through this.playlist. The
        // service's list is shuffled separately only when it does not have the same content as the
        // activity's, so lists judged the same content are not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !playlist.isSameContent(this.playlist))) {
                playlist.shuffle();
            }
        }
        // Set shuffle mode indicator.
        updateShuffleIndicator(shuffleMode);
        // Save playlist mode to the preferences.
        // Next time it will be set to the restored playlists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes the preference before returning, so the saved mode is in place for
                // the next getShuffleMode call.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and any
     * other value reset the drawable and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int resId;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(getResources().getDrawable(resId));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(getResources().getDrawable(resId));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator and the
     * REPEAT_MODE preference read by getRepeatMode; unlike setShuffleMode it does not touch the
     * service's playlist object directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Set the player service repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set the playlist settings.
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Set repeat mode indicator.
        updateRepeatIndicator(repeatMode);
        // Save playlist mode to the preferences.
        // Next time it will be set to the recreated playlists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        // Show the toast message using toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK is the only mode with its own drawable; OFF and ALL_TRACKS share the repeat
     * drawable and are told apart by inactive versus active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Tells if the HTML for a particular track info page is new.
     *
     * @param trackPageUrl - URL of the track info HTML page.
     * @return true if the new HTML download has to be started, false otherwise.
     */
    private boolean hasNewHtml(String trackPageUrl) {
        // lastBadHtml marks a URL for which no new info is expected. A null URL is never new, and
        // while lastBadHtml is null any non-null URL is new. onPrepareDialog uses a false result
        // to show existing info instead of starting a metadata download.
        return (trackPageUrl != null && !trackPageUrl.equals(lastBadHtml));
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; the cancel
     * listener covers back and outside taps. The dialog is shown directly rather than through
     * showDialog, so the activity does not recreate it after a configuration change.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows pause and hides play only when the argument is true and the service holds this
     * activity's playlist; otherwise play is shown. Callers pass true for playing states, so a
     * service playing some other playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean stop) {
        boolean playing = stop && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if a file exists in the cache. Returns false if the cache service is not bound.
     *
     * @param fileUrl URL of the cached file.
     * @return true if the cached file exists.
     */
    private boolean isCachedFile(String fileUrl) {
        // Existence is checked on disk at the path the cache service maps the URL to, not in the
        // cache's own records.
        if (cacheService != null && fileUrl != null &&
                fileUrl.length() > 0) {
            File cachedFile = new File(cacheService.getFilePath(fileUrl));
            return cachedFile.exists();
        } else {
            return false;
        }
    }

    /**
     * Write-settings access cannot be granted through the runtime permission dialog, so after the
     * user agrees the system settings screen for this package is opened. Its result arrives in
     * onActivityResult under request code 50, which continues with ensureStoragePermission using
     * the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open system settings screen.
                                Intent changeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeIntent.setData(Uri.parse("package:com.TalriVan.QasidahAlManarLengkap"));
                                startActivityForResult(changeIntent, 50);
                                break;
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

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track selected in it. A service without a playlist receives the new one directly. If the
     * service's list neither matches the activity's old list nor isSameAs the new one, the service
     * is on something unrelated and is left untouched.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.beginUpdate();
                // Carry the player's current track over to a matching new playlist.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it points at the item the
                    // service is actually on; otherwise that item is looked up in the new list,
                    // first as the same item and then by URL. Example: the service plays URL u and
                    // the new list has u at position 4, so 4 becomes the new list's current index.
                    int currentIndex = currentList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(
                            currentList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is carried over to the new list before the
                // hand-over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Copy the new playlist object to the player.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows custom Toast.
     *
     * @param text The message to display.
     */
    private void showToast(String text) {
        // One Toast object is reused, so a new message replaces the text of the previous one
        // instead of queuing behind it.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * An appBarColor of -1 means no override: the active color then becomes the contrast color of
     * the toolbar theme, or stays as it was when the theme attribute resolves to 0. The inactive
     * color is the active one mixed by the toolbar theme, or equal to it without a theme. Playback
     * buttons, title and times get the active color; shuffle and repeat get the inactive one until
     * their update methods tint them for the current mode.
     */
    private void applyToolbarColors(int appBarColor) {
        if (appBarColor != -1) {
            activeColor = appBarColor;
        } else {
            // No color given; take it from the toolbar theme.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.themeFromRes(this, toolbarTheme);
                activeColor = ThemeUtils.contrastColor(toolbarContext);
            }
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.themeFromRes(this, toolbarTheme);
            inactiveColor = ThemeUtils.mixColor(toolbarContext, activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the selected file as the default or notification ringtone or as the alarm sound.
     *
     * @param trackIndex Index of the selected file in the list.
     * @param type       Ringtone, notification, or alarm.
     */
    private void setRingtone(int trackIndex, int type) {
        // Checks, in order, for mounted external storage, a playlist, a valid track, a non-live
        // track and, for the ringtone type only, a phone radio; each failure shows a long toast.
        // When all pass, SetRingtoneService does the work and reports back through
        // SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        // We need external storage for setting the ringtone.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLive()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getSetTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone radio can still set notification or alarm
                        // sounds; only TYPE_RINGTONE is refused there, with the Wi-Fi message.
                        if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Start SetRingtoneService.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // Put the audio item to the intent.
                            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_ITEM", track);
                            // Put playlist folder to the intent.
                            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            // Put ringtone type to the intent.
                            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message;
            // getSetTypeName throws for types other than the three RingtoneManager ones; every
            // caller in this class passes one of those three.
            message = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track as current in the activity's list, then, if the adapter has that item and
     * the service reference is set, hands the playlist to the service and sends a play intent
     * carrying the track index. With no service reference only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The track is read from the adapter, which holds the playlist that refreshList gave it.
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            // Set player service's playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            // Create Play intent.
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // Pass the new track index to the player service.
            playIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX", trackIndex);
            // Start AudioService for playback.
            startService(playIntent);
            // Tell the title to update.
            trackTitleView = null;
            // Try binding again in order to update the player controls.
            if (!serviceBound) {
                // trackTitleView was cleared just before so the next updateSeekBar takes the title
                // from the service. When not bound, binding with the play intent leads to
                // onServiceConnected, which calls updateSeekBar; when bound it is called directly.
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventKey() {
        String activity = "Audio";
        String key = activity.toLowerCase() + "_event";
        return key;
    }

    /**
     * Maps a RingtoneManager type to its label for toast messages and throws
     * IllegalArgumentException for any other value.
     */
    private String getSetTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved in instance state even
     * if the controls have no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expansion needs the playlist description before the service starts: path, modes and class
     * name go into a Playlist stored as the manager's current playlist, and the intent carries the
     * four resource array ids and the save flag. The result returns as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the refresh action shows progress meanwhile.
     */
    private void expandPlaylist() {
        // Set up and start the expander service.
        Intent expanderIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio332483_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio332483/playlist_811377_633959_332483";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio332483_PlaylistManager.setCurrentPlaylist(builder.build());
        // Put the playlist resource IDs to the intent.
        expanderIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio332483_track_files);
        expanderIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio332483_track_titles);
        expanderIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio332483_track_descriptions);
        expanderIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio332483_track_types);
        // Put the playlist's file name to the intent.
        expanderIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
                "Audio332483_playlist.json");
        // Put the save indication to the intent.
        expanderIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        // If the options menu does not exist yet, showRefreshAction only records progressWhenReady
        // so onCreateOptionsMenu shows the progress later.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as both click and menu listener,
     * and afterwards only swaps in the current playlist. The scroll position saved under
     * "listIndex" is restored each time, defaulting to 0.
     */
    private void refreshList() {
        // Show the list of tracks loaded from playlist.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            // Create a new adapter for the list view.
            TrackListAdapter adapter = new TrackListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio332483);
            recycler.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Set the previous scroll position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        // A pending reload plays track 0 only when the service is preparing, or is paused without
        // already holding this playlist; the request is cleared either way once the service is
        // known.
        if (reloadPending && playlist != null && audioService != null) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(0);
            }
            reloadPending = false;
        }
    }

    /**
     * A named preference file shared by the shuffle and repeat modes, separate from the
     * activity-private getPreferences file that holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null and throws
     * IllegalArgumentException for a stored name that is not a constant, so the fallbacks to the
     * playlist, the service default and OFF are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeat();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as the default; the same valueOf
     * rules mean the fallback chain runs only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffle();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row, or 0 when none is completely visible, as when a
     * single row is taller than the list; with a playlist it also saves the playback state name
     * and current index. Nothing is saved before the layout manager exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // The user may not have scrolled down at all.
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist isSameAs this one, whether playing, paused or stopped;
     * false without a service or playlist. Most control and broadcast handling is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Build.VERSION_CODES.M there is no per-app write-settings switch, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * progressWhenReady so onCreateOptionsMenu expands it once the item is found.
     */
    private void showRefreshAction() {
        boolean saved = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            saved = false;
        } else {
            saved = true;
        }
        progressWhenReady = saved;
    }

    /**
     * Collapses the action view if present and clears the deferred request, so a later menu build
     * does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar anew each time and disables it unless the service holds this playlist.
     * When it does and a track is loaded, max, position, times and, if the title view is not
     * cached, the title come from the service, and polling restarts while playing; the user-drag
     * listener and play/pause buttons are then set.
     */
    private void updateSeekBar() {
        // Show track's current position and duration in the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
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
                        // No track's position. The player is probably stopped.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Track's total duration.
                    int duration = audioService.getDuration();
                    // -1 from getDuration shows 0:00.
                    setTotalTime((duration != -1) ?
                            TimeFormatter.format(duration) :
                            "0:00");
                    if (audioService.isPlaying()) {
                        // Restart the seek bar's progress updates.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // OnSeekBarChangeListener setup.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags reach the service, and only while it holds this
                        // playlist; setProgress calls from the updater and receivers do not
                        // trigger seeks.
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
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is passed through the manager's static current playlist, since the intent
     * carries only the action and file name; the PLAYLIST_SAVED reply is received with no action
     * taken.
     */
    private void savePlaylist() {
        // Set up and start the playlist saver service.
        Intent saverIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.action.SAVE", null,
                this, Audio332483_PlaylistManager.class);
        // Put the playlist's file name to the intent.
        saverIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
                "Audio332483_playlist.json");
        // Set the current playlist so that it can be saved.
        Audio332483_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saverIntent);
    }

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Reads the modes back from preferences and applies them to both indicators.
     */
    private void refreshIndicators() {
        // Set playlist mode indicators.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Needs the current-time view to have been looked up; the view is also made visible right
     * away.
     */
    private void restartBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar and time label to the start after playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    public void onTrackClick(final int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id carries the track index and its group id the action: 6 track info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected dispatches on the
        // group. An invalid index gets no entries, a null track gets a generic header and no info
        // entry, and the ringtone entry also requires a phone radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity title string resource.
        return getString(R.string.Audio332483_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the settings screen opened by requestWriteSettingsPermission. If
        // access is granted on return, the stored request continues to the storage permission
        // step; otherwise it is dropped. The super call runs for every request code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked control. Play, pause and stop need the service reference and
        // do nothing without it; the mode indicators work from preferences alone.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play hands the activity's playlist to the service and starts the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    // Set player service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Create Play intent.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Pass the current track index to the player service.
                    playIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
                    // Start AudioService for playback.
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            case R.id.prev:
                // Previous and next ask the service only when it holds this playlist; otherwise
                // the activity's own cursor moves and the list is redrawn, and without a playlist
                // a toast is shown.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE according to the saved
                // preference, not the indicator's look.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
                return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu and the group id picks
        // the action. Groups 1 to 3 set ringtone, notification or alarm after checking
        // write-settings access; 4 shares; 6 opens the info progress dialog; 11 to 19 download,
        // cancel, play, pause, stop, reset or delete a track. Each listed group returns true, even
        // when its flag or checks let nothing happen.
        boolean stop = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage permission; without it
                        // the settings detour runs first and resumes through onActivityResult.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sendText = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                // Create share text.
                                String nowPlaying = buildNowPlayingText(selected);
                                // An empty text falls back to the listening_to string with the app
                                // name.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                                }
                                sendText = new Intent(Intent.ACTION_SEND);
                                sendText.setType("text/plain");
                                sendText.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendText != null) {
                            startActivity(sendText);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLive();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to choose and start the lookup.
                            pendingItem = track;
                            showDialog(DialogId.TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                // The bound service and the intent fallback are given the same
                                // true flag that the intent labels AUTOPLAY; group 12 below passes
                                // false.
                                cacheService.download(track.url, false, true);
                            } else {
                                // Create a download intent with autoplay.
                                Intent downloadIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                // Put file URL to the intent.
                                downloadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", track.url);
                                // Put the autoplay indication to the intent.
                                downloadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", true);
                                // Without a bound cache service the request goes out as a DOWNLOAD
                                // intent through startService.
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() &&
                                !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, false);
                            } else {
                                // Create a download intent.
                                Intent downloadIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                // Put file URL to the intent.
                                downloadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", track.url);
                                // Put the autoplay indication to the intent.
                                downloadIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null &&
                            cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback.
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track.
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the index
                    // is playable, and switch autoplay off first.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        // Update the player's state.
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        // Update the player's state.
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Reset seeks the player to 0 when it holds this playlist and the track is
                    // playable, and sets the cached size for the track's URI to 0 when the cache
                    // service is bound; the list is redrawn only when one of these happened.
                    if (audioService != null &&
                            playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isPlayable(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            // Set player's position to 0.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(itemId), 0);
                            }
                            stop = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                            stop = true;
                        }
                        if (stop) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                // Deletes the cached file directly when bound, otherwise through a
                                // DELETE intent.
                                cacheService.deleteCachedFile(track.url);
                            } else {
                                // Create a delete intent.
                                Intent deleteIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                // Put file URL to the intent.
                                deleteIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved dialog and menu state, then obtains the
        // playlist: directly from resources when it needs no expansion, or through the playlist
        // manager otherwise. Service bindings wait for onStart.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio332483_activity_title);

        // Assign click listeners to music_controls' images.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on adapter contents, which lets RecyclerView skip
        // relayouts of itself on item changes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getDefaultTitleRes(this);
        }
        // Tells if the track info dialog is shown or its info is being fetched.
        boolean restoringTrackInfo = false;
        // Saved state restores the info dialog fields, the pending lookup, the status text and the
        // refresh and expansion flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Recreate track info dialog on orientation change if it was shown.
            restoringTrackInfo = savedInstanceState.getBoolean(InstanceStateKeys.SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString(InstanceStateKeys.LAST_BAD_HTML);

            // Track whose info is being fetched.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(InstanceStateKeys.GETTING_TRACK_INFO);
            // A saved pending item means a lookup was running; the progress dialog the activity
            // recreates restarts it through onPrepareDialog.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            // Restore the track info dialog contents.
            trackInfoTitle = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(InstanceStateKeys.TRACK_INFO_SCROLL_Y, 0);

            // Set up track title text view contents.
            String title = savedInstanceState.getString(InstanceStateKeys.STATUS_TEXT);
            statusText = title;
            if (title != null) {
                setTrackTitle(statusText);
            }

            // The refresh icon is replaced with ProgressBar, if this flag is set.
            progressWhenReady = savedInstanceState.getBoolean(InstanceStateKeys.START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(InstanceStateKeys.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(InstanceStateKeys.PLAYLIST_IS_EXPANDABLE);
        }
        reloadPending = false;
        // While the manager is neither loading nor expanding, expandability is recomputed from the
        // resource arrays; an expandable list is loaded from the saved file with a one-day age
        // limit, or an age of 0 when a track info dialog is shown or being restored.
        if (!Audio332483_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio332483_track_types, R.array.Audio332483_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist unless it is older than a day.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFromCache(maxAge);
            } else {
                // This playlist isn't expandable, so we construct it immediately
                // using the local resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio332483/playlist_811377_633959_332483";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio332483_track_files,
                        R.array.Audio332483_track_titles, R.array.Audio332483_track_descriptions,
                        R.array.Audio332483_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // Load the playlist into the list view.
                refreshList();
            }
        } else {
            // While the manager is busy its result broadcast will deliver the list; a fresh start
            // recomputes the flags, a restored one keeps the saved flags, and a running expansion
            // shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio332483_track_types, R.array.Audio332483_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio332483_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume buttons to music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content view.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad banner is attached to the content layout here and again in onDelayedAdLoad.
        AdManager.attachBanner(this, contentAdLayout);

        // Initialize screen rotation from the default display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int defaultRotation = display.getRotation();
            rotation = defaultRotation;
        }

        // -1 means no override, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // TRACK_INFO inflates a fresh content view whose OK and cancel both clear
        // showingTrackInfo; its contents are filled in onPrepareDialog on each show.
        // TRACK_INFO_PROGRESS is indeterminate; its lookup starts in onPrepareDialog, and
        // cancelling the dialog cancels the running task.
        switch (id) {
            case DialogId.TRACK_INFO:
                // Track info dialog.
                LayoutInflater builder = LayoutInflater.from(this);
                trackInfoView = builder.inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new AlertDialog.Builder(this).setCancelable(true)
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
                return infoDialog;

            case DialogId.TRACK_INFO_PROGRESS:
                ProgressDialog infoLoad = new ProgressDialog(this);
                infoLoad.setMessage(getString(R.string.getting_track_info));
                infoLoad.setIndeterminate(true);
                infoLoad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and its state cleared; with no task the
                        // cancel leaves pendingItem and the dialog as they are.
                        if (infoTask != null) {
                            // Cancel asynchronous download task.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DialogId.TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return infoLoad;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar with its icon; the refresh item is kept only when
        // the list can be expanded, and a progress request recorded earlier is applied now that
        // the item exists. The base class's three-argument overload gives the return value.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the ad into the content view.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup, drops the pending item and the service reference, and stops
        // blinking; bindings and receivers were already released in onStop.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Shuffle items apply at once; repeat items need a playlist and otherwise fall through to
        // the base class. Refresh saves the list position before starting expansion.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.goto_current_track:
                // The current-track item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                return true;

            case R.id.share:
                // Create share text.
                String nowPlaying = "";
                // Share text prefers the service: its track title unless that is the no_track
                // placeholder, then the track URL. Without a loaded track in the service it uses
                // the playlist's current item, and finally the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null &&
                            track.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentTrack);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }

                Intent sendText = new Intent(Intent.ACTION_SEND);
                sendText.setType("text/plain");
                sendText.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendText);
                return true;

            case R.id.stop:
                if (audioService != null) {
                    // Update the player's state.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved at every pause; retainingInstance is reset here and set again
        // by onRetainCustomNonConfigurationInstance.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each show of a managed dialog, including ones the activity recreates after a
        // configuration change.
        switch (id) {
            case DialogId.TRACK_INFO:
                // Each section hides its heading, divider and text when its field is null or
                // empty; the title falls back to the track_has_no_title string.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    // Set track info dialog's track title.
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        view.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // Scroll to the saved position after the view is ready.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description has a height to scroll within; it is restored only
                                // when a description is shown.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DialogId.TRACK_INFO_PROGRESS:
                // Starts the lookup for pendingItem. Live streams get a metadata download unless
                // their URL equals lastBadHtml, in which case the info is shown without one. Other
                // tracks read info from the file: assets through a file descriptor, anything else
                // remotely. With no pending item a failure is posted.
                final AudioItem track = pendingItem;
                if (track != null) {
                    if (track.type.isLive()) {
                        // Ask for info from the shoutcast metadata server.
                        if (hasNewHtml(track.url)) {
                            pendingItem = track;
                            MetadataLoadTask metadataTask = new MetadataLoadTask(new MetadataDownloadListener(this, track));
                            infoTask = metadataTask;
                            metadataTask.execute(track.url);
                        } else {
                            handler.post(new TrackInfoShowRunnable(this, track));
                        }
                    } else {
                        // Ask for info from the a/v file.
                        pendingItem = track;
                        InfoLoadTask.TaskListener listener = new TrackInfoLoadListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                // Get the fully qualified audio file path.
                                String path = track.url;
                                String folder = playlist.folder;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "audio" and URL "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the lookup state is cleared and
                                // the failure is posted, as in the no-item case below.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailureRunnable(this));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(track.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending item there is nothing to fetch, so the progress dialog
                        // is removed, and the failure told, once the current show has finished.
                        handler.post(new TrackInfoFailureRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the saved mode each time the menu is shown; an unknown
        // repeat mode falls back to the off entry.
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem setShuffleModeItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleModeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    setShuffleModeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (setShuffleModeItem != null) {
                    setShuffleModeItem.setChecked(true);
                }
            }
        }

        // Repeat mode.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem setRepeatModeItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                setRepeatModeItem = subMenu.findItem(id);
                if (setRepeatModeItem != null) {
                    setRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match ensureStoragePermission. An empty result array means the request was
        // cancelled and nothing is set; the track comes from pendingTrackIndex because the
        // callback carries none. The pending fields are cleared after every result, including
        // codes passed to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission was granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission was granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission was granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset pending action.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on restart: an EXPANDED status expands again, and a
        // SAVED status reloads the file if it is at most a day old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio332483_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                loadPlaylistFromCache(86400000L);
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
        // Marks that this instance is being carried across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);

        // The track whose info the user is getting.
        if (pendingItem != null) {
            // The pending item is stored only while a lookup is running, so onCreate can restart
            // it.
            savedInstanceState.putParcelable(InstanceStateKeys.GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(InstanceStateKeys.LAST_BAD_HTML, lastBadHtml);

        // Save the current state for the track info dialog.
        savedInstanceState.putBoolean(InstanceStateKeys.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog while it is shown; otherwise nothing is
        // stored under TRACK_INFO_SCROLL_Y, which onCreate then reads as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(InstanceStateKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(InstanceStateKeys.TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(InstanceStateKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(InstanceStateKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(InstanceStateKeys.TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(InstanceStateKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(InstanceStateKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save progress bar's expansion status.
        savedInstanceState.putBoolean(InstanceStateKeys.START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        // Save expansion status.
        savedInstanceState.putBoolean(InstanceStateKeys.NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(InstanceStateKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // Save playlist status text.
        savedInstanceState.putString(InstanceStateKeys.STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first has not connected; onStop clears
        // both flags so the next start binds again.
        if (!serviceBound && !serviceBinding) {
            // Bind to the player service.
            serviceBinding = true;
            // Create intent used to bind to the player service.
            Intent startIntent = new Intent("com.TalriVan.QasidahAlManarLengkap.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound on each start when not bound; onStop unbinds it
            // unconditionally.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null, and onStop nulls it after
        // unregistering, so exactly one registration exists between start and stop.
        if (audioServiceReceiver == null) {
            // Listen to AudioService's broadcasts about playback state changes
            // while the activity is being shown.
            IntentFilter intentFilter = new IntentFilter(
                    "com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Listen to SetRingtoneService's broadcasts while the activity is being shown.
            IntentFilter intentFilter = new IntentFilter(
                    "com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Listen to the playlist manager's broadcasts while the activity is being shown.
            IntentFilter intentFilter = new IntentFilter(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // If the service has not connected yet and audioService is null, the seek bar is disabled
        // until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved at every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            boolean expanding = Audio332483_PlaylistManager.isSavingOrExpanding(this);
            if (!expanding) {
                // Automatically save the current playlist.
                savePlaylist();
            }
        }

        // Cancel the cache update task.
        if (cacheTask != null) {
            // Cancelling makes the task's loop stop before the cache service it reads is released.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // onStart bound the cache service, connected or not.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // Unbind from the AudioService if bound or still binding.
        if (serviceBound || serviceBinding) {
            // A bind that has not connected yet is released too. Both flags are reset so onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister the BroadcastReceiver listening to the AudioService.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the BroadcastReceiver listening to the SetRingtoneService.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the BroadcastReceiver listening to PlaylistManager.
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forget references to UI.
        trackTitleView = null;
        // Dropping the view references makes later setters and updateSeekBar look them up again
        // after the next start; hideRefreshAction also resets progressWhenReady to false.
        seekBar = null;
        // Hide refresh menu item without clearing its state.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int overrideColor) {
        // A defaultColor of -1 leaves the controls' background unchanged; the override color, -1
        // or not, goes to applyToolbarColors.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(overrideColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Inner classes.

    /**
     * Dialog ID's for track info dialog and its progress dialog.
     */
    private static class DialogId {
        /**
         * Ids for showDialog, removeDialog and the onCreateDialog and onPrepareDialog switches;
         * they must stay distinct from each other.
         */
        static final int TRACK_INFO = 2;
        static final int TRACK_INFO_PROGRESS = 3;
    }

    /**
     * Keys used for instance state saving and restoring.
     */
    private static class InstanceStateKeys {
        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate; because both sides
         * use these constants, each value only has to be unique.
         */
        static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        static final String STATUS_TEXT = "StatusText";
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        static final String LAST_BAD_HTML = "LastBad7Html";
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager replies. LOADED and EXPANDED adopt the manager's current
            // playlist, apply the saved modes, hand it to the service and refresh the list; LOADED
            // also saves it and updates the seek bar, while EXPANDED hides the refresh progress.
            // NOT_LOADED starts expansion, and an expansion ERROR hides the progress.
            String action = intent.getAction();
            if ("com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one that isSameAs the old activity list, in which case the new list is
                // handed over again below.
                boolean samePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio332483_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the loaded playlist.
                    playlist = loadedPlaylist;
                    // Set loaded playlist's settings.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Copy the loaded playlist to the player object if playback is ongoing.
                    syncPlaylist(playlist);
                    // Load the playlist into the list view.
                    refreshList();
                    // Refresh playlist indicators.
                    refreshIndicators();
                    // Save the playlist asynchronously.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            } else if ("com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded. Expand it and save it now.
                expandPlaylist();
            } else if ("com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist editedPlaylist = Audio332483_PlaylistManager.getCurrentPlaylist();
                if (editedPlaylist != null) {
                    // Use the expanded playlist instead.
                    playlist = editedPlaylist;
                    // Set expanded playlist's settings.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Copy the expanded playlist to the player object.
                    syncPlaylist(playlist);
                    // Load the playlist into the list view.
                    refreshList();
                    // Refresh playlist indicators.
                    refreshIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hide the progress shown during playlist expansion.
                hideRefreshAction();
            } else if ("com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TalriVan.QasidahAlManarLengkap.Audio332483.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Dismiss the progress bar.
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was successfully set.
            } else if ("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR".equals(action)) {
                // The ringtone was not set.
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops every broadcast while the service holds some other playlist, so the controls
            // only reflect this list's playback.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            AudioService.PlaybackState playbackState;
            if ("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                // Check the player state.
                String stateName = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.STATE");
                intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant for valueOf to succeed.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped rewinds the controls, shows play and blinks the time; the title is
                    // cleared unless it already shows the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        restartBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing takes the new title from the service and shows pause with the time
                    // at 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            // Set the new track title.
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        restartBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing goes through updateSeekBar, which restarts position polling.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        restartBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn and the cache states are recomputed
                // for the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position changed.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed.
                String trackTitle = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.NOW_PLAYING_TEXT");
                // Example: with the player stopped and statusText holding "Song A", an incoming
                // "Song B" blanks the title; an empty or missing text shows no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // If the player is stopped and a status message is shown, clear the title.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed.
            } else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Runs a cache update while the cache service is bound; a running update is replaced. */
    private void syncCache() {
        // The old task is cancelled with interrupt before a new one is created, and the activity
        // reference is set before execute because doInBackground reads it on another thread.
        if (cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new TrackCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Updates the cache states of the playlist's tracks in the background.
     */
    final class TrackCacheTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by syncCache before execute; the task reads the activity's playlist, services and
         * isCachedFile through it.
         */
        Audio332483 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread and returns whether any cache entry changed. For each
            // track with a cache entry it may clear availability, start queued downloads and stop
            // stale playing marks; the track the service is on then gets STREAMING, PLAYING or
            // PAUSED.
            Playlist playlist = activity.playlist;
            boolean listChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean deleteEnabled = CacheSettings.isAutoDelete();
                boolean queueEnabled = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of a real current track, and the status branch below is skipped because
                    // samePlaylist is false.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked each iteration so a replaced or stopped task ends
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean current = item.isSameAs(currentTrack);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // Mark the file unavailable unless it is verified to exist.
                                if (cacheItem.available &&
                                        !(deleteEnabled && activity.isCachedFile(key))) {
                                    // An entry stays available only when auto-delete is on and its
                                    // file exists on disk; with auto-delete off every available
                                    // entry is marked unavailable.
                                    activity.cacheService.setAvailable(key, false);
                                    listChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live track has its download started with the false flag.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !current)) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is reset to STOPPED.
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            if (samePlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming picks STREAMING over PLAYING; a stopped player
                                    // leaves the current track's status as it is.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Mark available values false if no file exists.
                    int size = activity.playlist.size();
                    // Without the player service only the availability check runs.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.contains(key)
                                    && activity.cacheService.getItem(key).available
                                    && !(deleteEnabled && activity.isCachedFile(key))) {
                                activity.cacheService.setAvailable(key, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected void onPostExecute(Boolean listChanged) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && listChanged && activity.recycler != null) {
                // Update the list view.
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
