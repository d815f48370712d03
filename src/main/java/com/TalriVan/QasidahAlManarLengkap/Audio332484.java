/*
 * Runs an audio track list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests as intents to a bound AudioService while
 * mirroring that service's state in a control bar of buttons, seek bar and time texts. onStart
 * binds the playback and cache services and registers three broadcast receivers, and onStop undoes
 * those binds and registrations. Loading, expanding and saving the playlist go to
 * Audio332484_PlaylistManager through intents plus its static current playlist, and
 * PlaylistManagerReceiver handles the replies. Shuffle and repeat modes persist in shared
 * preferences. Context menu groups lead to sound setting, sharing, cache actions and a two-step
 * track info flow: progress dialog 3 runs a lookup, and info dialog 2 shows the result.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar buttons, and as both the track click listener and
 * the track menu listener that refreshList hands to TrackListAdapter.
 */
public class Audio332484
        extends AndromoActivity
        implements View.OnClickListener,
                TrackListAdapter.TrackClickListener,
                TrackListAdapter.TrackMenuListener
{
    /**
     * Key under which savePlaybackState stores the first fully visible row. refreshList reads it
     * back from the same activity preferences and scrolls to it, with 0 when it is absent.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * The playlist the list shows. It is null until onCreate builds it or the manager's loaded or
     * expanded playlist arrives. When the service already holds an equal playlist,
     * onServiceConnected replaces it with the service's own instance.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A value of -1 means unresolved, and onCreate then fills it from AppColors. The share paths
     * pass it to AppColors.getAppName for their fallback text.
     */
    int windowColor = -1;
    private int toolbarColor;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onStop saves and onRestart reloads, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or playback connection starts track 0 and clears the flag.
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Set by playbackConnection and cleared only in onDestroy. Each use checks for null, because
     * clicks and broadcasts can arrive before the connection does.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop. While it is null, the download and delete menu
     * actions fall back to intents for AudioCacheService, and cancel and size reset do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop. Each visible period therefore has exactly one
     * registration of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Views are found lazily and cached. onStop drops titleView and seekBar, and playTrack also
     * drops titleView, which makes the next bindSeekBar write the service's track title again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private boolean configRetained;
    /**
     * The refresh action item, kept only when needRefreshAction left it in the menu.
     * refreshProgress records a progress request made before the menu existed, so that
     * onCreateOptionsMenu can apply it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgress;
    private boolean needRefreshAction;
    /**
     * A value of -1 means no sound request is waiting for permission. Otherwise the code is 1, 2
     * or 3 for ringtone, notification or alarm, and the value is the playlist position, kept
     * across the settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this one instance, so every message goes through the same Toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play controls, derived from the toolbar theme by applyToolbarColors.
     * indicatorColor is the tint for the shuffle and repeat indicators, mixed from the same theme
     * when one is set.
     */
    private int playColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    private boolean cacheBound;
    private boolean playbackBound = false;
    /**
     * playbackStarted marks a playback bind that has been requested but has not yet connected. It
     * stops onStart from binding twice and tells onStop that an unbind is needed even before
     * playbackBound is true.
     */
    private boolean playbackStarted = false;
    private CacheListener metadataTask;
    /**
     * These flags gate the context menu entries and actions for ringtone, notification sound,
     * alarm sound and sharing. shareMenuEnabled decides whether the options menu keeps its share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The last text given to setTrackTitle, recorded even when the title view is missing. It is
     * saved across recreation, and the stop logic compares it with the no_track string.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Runnables posted here run on that
     * looper, whichever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * At most one sync pass is tracked. syncCache cancels the previous pass before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while info dialog 2 is up. Its OK button or a cancel sets it back to false, and
     * onCreate restores it after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The lookup running behind progress dialog 3. Cancelling that dialog cancels it, and so does
     * onDestroy.
     */
    InfoLoadTask infoTask;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState until
     * removeDialog(2) forces a new inflation.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is saved in the instance state, so that progress
     * dialog 3 can start its lookup again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Compared by hasNewHtml with a live item's url. When they are equal, the stream lookup is
     * skipped and the dialog shows the empty result. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured when state is saved, and
     * reapplied when the description section is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts for the info dialog. onPrepareDialog hides the heading, line and text of any field
     * that is null or empty; only the title falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Started while this playlist is paused, and stopped on playing, preparing, stopping and in
     * onDestroy. Callers that stop it set the time view back to VISIBLE, because the last tick may
     * have hidden it.
     */
    private BlinkTimer progressBlinker;
    private int displayRotation = -1;

    public Audio332484()
    {
        // Blinks the current time while playback is paused.
        progressBlinker = new BlinkTimer(new Runnable()
        {
            @Override public void run()
            {
                if (currentTimeView != null)
                {
                    // Each tick flips blinkVisible, so the time text alternates between shown and
                    // hidden.
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
     * as an extra. onCreate passes 0 while the info dialog is showing or being restored, and
     * 86400000 (24 × 60 × 60 × 1000, one day) otherwise; onRestart passes one day.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.action.LOAD", null,
                this, Audio332484_PlaylistManager.class);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
                "Audio332484_playlist.json");
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /** Ends a lookup: no task runs and no item waits for its info. */
    static void clearTrackInfoState(Audio332484 activity)
    {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /** The info dialog opens at the top of its new fields. */
    static void applyTrackInfoFields(Audio332484 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /** The info dialog is built again, from the current fields, when it is next shown. */
    static void refreshTrackInfoView(Audio332484 activity)
    {
        activity.removeDialog(2);
    }

    /**
     * Ends a lookup. The task state is cleared at once, and the dialog work is posted to handler,
     * so it runs on the handler's looper whatever thread calls this. An empty or missing result
     * still shows the item title and description.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override public void run()
                {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);

                    String title;
                    String shoutcast;
                    // The platform line separator. Two of them put a blank line between the title
                    // and the summary.
                    String sep = System.getProperty("line.separator");

                    // LookupResult.empty() is compared by identity. For null or the empty
                    // result, the dialog shows only the item title and no server status.
                    if ((result == null) || (result == LookupResult.empty()))
                    {
                        title = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        // For example, title "Song" and summary "Live" give "Song", two
                        // separators, then "Live". An empty summary leaves the plain title.
                        if (result.getSummary().length() > 0)
                            title = item.title + sep + sep + result.getSummary();
                        else
                            title = item.title;

                        // The status text is built as five lines: online or offline (any nonzero
                        // online counts as online), current and unique listeners, peak, max and
                        // bitrate. Separators go between the lines, with none at the end.
                        shoutcast = getString(result.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += sep;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        shoutcast += sep;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += sep;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += sep;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Album, artist and year are blanked, so onPrepareDialog hides those sections.
                    // Only the title, the trackInfoShoutcast text and the description can show.
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top, whatever offset the previous
                    // dialog had.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields assigned above when it fills dialog 2, so
                    // they must be set before this call.
                    showDialog(2);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. SHUFFLE keeps the current drawable and uses playColor.
     * SEQUENTIAL and any other mode reset the icon and use indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int shuffleColor;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = indicatorColor;
                    break;

                case SHUFFLE:
                    shuffleColor = playColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = indicatorColor;
                    shuffle.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode in this order: local playlist, then the service's playlist, then the
     * indicator, the stored preference and an optional toast. Either playlist may be missing; a
     * missing one is simply skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        Playlist audioServicePlaylist;

        if (playlist != null)
        {
            // Choosing SHUFFLE reorders the local playlist at once. Choosing SEQUENTIAL only
            // changes the mode field.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        else
            audioServicePlaylist = null;

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no local playlist or its
                // content differs from the local one. With matching content, the local shuffle is
                // not applied a second time.
                boolean fromTo = playlist != null ? !audioServicePlaylist.isSameContent(playlist) : true;
                if (fromTo)
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum constant's name. getShuffleMode reads it back with valueOf,
                // which throws on a name no constant has, so renaming a constant affects stored
                // values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so that path changes the mode silently. The indicator
        // click passes a text.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Tints the repeat indicator. OFF uses the plain repeat icon with indicatorColor. ALL_TRACKS
     * uses the plain icon with playColor. ONE_TRACK switches to the repeat-one icon with
     * playColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int repeatColor;

            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = indicatorColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatColor = playColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = playColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = indicatorColor;
                    repeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first and the local playlist second. Either may be absent. Then
     * it updates the indicator and the stored REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both indicators follow the persisted modes from getAudioPreferences, not the fields of the
     * current playlist.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Records the sound request and asks for settings-write access. On OK, the system settings
     * screen for this package opens with request code 50, and onActivityResult continues from
     * there. Cancel or back clears the pending request to -1.
     */
    private void requestWriteSettingsPermission(final int requestCode, int requestValue)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = requestValue;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialog, int button)
                {
                    switch (button)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // This screen lets the user grant Settings.System write access, which
                            // canWriteSettings checks on API 23 and later.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.TalriVan.QasidahAlManarLengkap"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
            }
        );
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. When it is granted, the sound is set
     * at once. Otherwise the user sees a rationale dialog or the system prompt directly. The
     * prompt's request code equals requestCode, so onRequestPermissionsResult can map codes 1 to 3
     * back to a sound type.
     */
    private void checkPermissionAndSetAudio(int requestCode, int requestValue)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = requestValue;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has refused before. The message is then explained before
            // prompting again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int button)
                        {
                            switch (button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission. The result will be received in
                                    // onRequestPermissionsResult().
                                    ActivityCompat.requestPermissions(Audio332484.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestValue = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                        }
                    }
                );
            }
            else
            {
                // Request the permission. The result will be received in
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 are the same group ids the context menu uses for ringtone,
            // notification and alarm. Any other code sets nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSound(requestValue, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(requestValue, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Once the request is handled directly, nothing waits for a permission result.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button argument. Only
     * back or an outside touch reaches the cancel listener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playback is running and the service holds this playlist. In
        // every other case, play is shown.
        boolean buttonToShow = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (buttonToShow)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (buttonToShow)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only for a non-null url that differs from lastBadHtml. For example, lastBadHtml
     * "u" with url "u" gives false, and a null url gives false.
     */
    private boolean hasNewHtml(String html)
    {
        if (html != null)
            return !html.equals(lastBadHtml);

        return false;
    }

    /**
     * Builds the share text for an item. The title is followed by an optional bracket of album,
     * artist and year, joined by ", ", and then the url when hasUrl is true. With no title, the
     * url alone is used. The result is always passed through the listening_to format, even when it
     * is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                nowPlayingText = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // For example, title "Song", album "Hits" and year "1999" give "Song (Hits,
                // 1999)". With only an artist "Band", the result is "Song (Band)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasUrl())
                    nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") +  item.url;
            }
            else
            if ((item.url != null) && (item.url.length() > 0))
            {
                nowPlayingText = item.url;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Ignores null and empty messages. The single Toast is created on first use and then only has
     * its text replaced.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With color -1, playColor is the contrast color of the toolbar theme. If the theme attribute
     * is missing, playColor keeps its previous value. indicatorColor is the theme mixed with
     * playColor, or playColor itself when there is no theme. Play, pause, previous, next and both
     * time and title texts get playColor; the shuffle and repeat indicators get indicatorColor.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int swatchId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (swatchId != 0)
                playColor = ThemeUtils.contrastColor(ThemeUtils.themeFromRes(this, swatchId));
        }
        else
            playColor = color;

        // indicatorColor starts equal to playColor, so it still has a value when no toolbar theme
        // resolves.
        indicatorColor = playColor;
        int swatchId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (swatchId != 0)
            indicatorColor = ThemeUtils.mixColor(ThemeUtils.themeFromRes(this, swatchId), playColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(playColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(playColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(playColor);
    }

    /**
     * Checks run in this order, each failure showing a long toast: external storage is mounted, a
     * playlist exists, the position is valid, and the item is not a live stream. Ringtones further
     * need a cellular phone; notification and alarm sounds do not. When all checks pass, the item,
     * playlist folder and type go to SetRingtoneService.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        AudioItem item;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (playlist != null)
            {
                item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (isCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // The item travels as a parcelable extra, with the playlist folder, so the
                        // service can locate the file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view once and caches it. onStop does not clear this cache, unlike
     * titleView.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Only the three RingtoneManager types used by setAsSound have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /** Runs a cache sync pass while the cache service is bound; a running pass is replaced. */
    private void syncCache()
    {
        if (cacheService != null)
        {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so the reference must be set before
            // execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles every playlist item's cache record with the cache settings and, when the service
     * is bound, with its playback. It returns true if any record changed, and onPostExecute then
     * redraws the list. Each pass checks isCancelled between items, so cancel stops it at the next
     * item.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
    {
        Audio332484 activity;

        @Override protected final Boolean doInBackground(Void... params)
        {
            boolean updated = false;

            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.cacheService != null))
            {
                // When isAutoDelete is true, an available entry is kept only if its cached file
                // exists. When it is false, every available entry is marked unavailable. With
                // isAutoDownload true, QUEUED entries are downloaded.
                boolean saveCacheState = CacheSettings.isAutoDelete();
                boolean saveCacheOnWiFi = CacheSettings.isAutoDownload();

                if (activity.audioService != null)
                {
                    AudioItem currentItem;
                    // playing means the service holds this playlist. Otherwise, a placeholder
                    // empty item stands in for the current item.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playing)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0 ; i < count; ++i)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String sourceUri = item.url;
                            // current marks the item the service is on. Only that item, and only
                            // while playing, may keep or gain a playing, streaming or paused
                            // state.
                            boolean current = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(sourceUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                if (cacheItem.available)
                                {
                                    boolean keep = false;
                                    if (saveCacheState)
                                    {
                                        if ((activity.cacheService != null) &&
                                                (sourceUri != null) && (sourceUri.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(sourceUri))).
                                                exists())
                                        {
                                            keep = true;
                                        }
                                    }
                                    // Any available entry not kept above loses its availability,
                                    // and the pass counts as an update.
                                    if (!keep)
                                    {
                                        activity.cacheService.setAvailable(sourceUri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState queuedCacheState = cacheItem.status;
                                // Auto-download skips live streams and items that are not
                                // downloadable. The call uses the same flags as menu group 12,
                                // which downloads without autoplay.
                                if (saveCacheOnWiFi && (queuedCacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.cacheService.download(item.url, false, false);
                                }
                                else
                                if ((queuedCacheState == CacheItem.CacheState.PLAYING) ||
                                    (queuedCacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING state on any item that is not the
                                    // current item of this playlist's playback is reset to
                                    // STOPPED.
                                    if (!playing || !current)
                                    {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // This runs whether or not the cache contained the url. The current
                            // item gets STREAMING or PLAYING depending on isStreaming, or PAUSED.
                            // A stopped service writes nothing here.
                            if (playing && current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setStatus(sourceUri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service, only the availability check runs, and no
                    // status is touched.
                    int count = activity.playlist.size();
                    for (int i = 0 ; i < count; ++i)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String sourceUri = item.url;
                            if (activity.cacheService.contains(sourceUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                if (cacheItem.available)
                                {
                                    boolean keep = false;
                                    if (saveCacheState)
                                    {
                                        if ((activity.cacheService != null) &&
                                                (sourceUri != null) && (sourceUri.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(sourceUri))).
                                                        exists())
                                        {
                                            keep = true;
                                        }
                                    }
                                    if (!keep)
                                    {
                                        activity.cacheService.setAvailable(sourceUri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override protected final void onPostExecute(Boolean updated)
        {
            // A cancelled pass leaves the list alone, even though its changes may already be
            // written.
            if (isCancelled())
                return;

            if (updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override protected final void onCancelled()
        {
        }
    }

    /**
     * Shows the service position on the seek bar and time text. A position of -1 shows "0:00". The
     * runnable posts itself again after 1000 ms only while the service is playing, so a pause ends
     * the loop until bindSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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

                    // Repeat once every second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Sets the manager's static current playlist to an empty builder result carrying the path,
     * source, modes and class name. The EXPAND intent then gives the manager the four resource
     * arrays to fill it from, and asks it to save to the JSON file afterwards.
     * PlaylistManagerReceiver handles PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio332484_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio332484/playlist_811377_633959_332484";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The manager reads this static playlist when it handles the intent, so it must be set
        // before startService.
        Audio332484_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio332484_track_files);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio332484_track_titles);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio332484_track_descriptions);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio332484_track_types);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
                "Audio332484_playlist.json");
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or once the menu exists. The EXPANDED broadcast or an
        // ERROR_EXPANDING status hides it.
        updateRefreshMenu();
    }

    /**
     * The manager saves whatever playlist is static at the time it runs, so setCurrentPlaylist
     * comes before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.action.SAVE",
                null, this, Audio332484_PlaylistManager.class);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
                "Audio332484_playlist.json");
        Audio332484_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, and only swaps the playlist on later calls. Then it
     * scrolls to the saved row. When pendingRefresh is set, it starts track 0 if the service is
     * stopped, or if the service is paused on a different playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The activity is the context, the click listener and the menu listener, and the row
        // layout is specific to this activity.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio332484));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The index comes from savePlaybackState and defaults to row 0.
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && (playlist != null) && (audioService != null))
        {
            boolean playlistsIdentical = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlistsIdentical))
                playTrack(0);
            pendingRefresh = false;
        }
    }

    /**
     * Selects the track locally, even when no item or service exists. Play goes to the service
     * only when both are present. playTrack relies on recyclerView being set by onCreate.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if ((item != null) && (audioService != null))
        {
            // Gives the service this playlist before the play intent, so that TRACK_INDEX refers
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next bindSeekBar write the new track title.
            titleView = null;

            // audioService survives onServiceDisconnected, so this branch binds again with the
            // same intent. onServiceConnected then calls bindSeekBar.
            if (!playbackBound)
            {
                playbackStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            bindSeekBar();
        }
    }

    // Called when a track is selected.
    @Override public void onTrackClick(int position)
    {
        // Negative positions, such as -1 for no position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action code and the track position as its item id, which
     * onContextItemSelected reads back. A null item still gets the sound and share entries, but no
     * info entry.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtones need both the flag and a cellular phone. Notification and alarm entries
            // need only their flags.
            if (ringtoneEnabled && isCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it holds this playlist, and otherwise move the local
     * selection and redraw. Shuffle toggles the shuffle mode, and repeat cycles through the repeat
     * modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play resumes at the playlist's current index, or at 0 without a playlist, after
            // handing the playlist to the service.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // isPlayingThisPlaylist is true only with a non-null service, so the service call
                // below needs no further check.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    // Only the local selection moves, and the adapter redraw shows it. Nothing
                    // starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
                // shows a toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the menu item present, expanding its action view shows progress at once. Before the
     * menu exists, refreshProgress records the request for onCreateOptionsMenu.
     */
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        }
        else
            refreshProgress = true;
    }

    /**
     * Collapses the progress view if there is one, and always drops the deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgress = false;
    }

    /**
     * Dispatches on the group id and treats the item id as the track position. Groups 1 to 4 and 6
     * come from onCreateTrackContextMenu; groups 11 to 19 are cache and playback actions. An
     * unknown group, or an item id of -1, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Opens progress dialog 3 for the chosen track. onPrepareDialog then starts the
            // lookup, and showTrackInfo ends it.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        track.type.isLive();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
            }
            return true;

            // Settings-write access is needed first on API 23 and later. Its result resumes in
            // onActivityResult, which then asks for storage permission.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetAudio(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetAudio(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetAudio(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                return true;

            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // A length of 0 falls back to the app name in the listening_to format.
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to,
                                        AppColors.getAppName(Audio332484.this, windowColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
            }
            return true;

            // Downloads with autoplay: directly when the cache service is bound, otherwise by a
            // DOWNLOAD intent with AUTOPLAY true. Live streams and items that are not downloadable
            // are skipped.
            case 11:
            {
                // Cache and play the selected track.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, true);
                        else
                        {
                            Intent intent = new Intent(
                                    "com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        // break leaves the switch for the shared tail, which also returns true.
                        // The other paths of this case return true directly.
                        break;
                    }
                }
            }
            return true;

            // Same as group 11, but without autoplay.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, false);
                        else
                        {
                            Intent intent = new Intent(
                                    "com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;

            // Cancelling needs the bound cache service. Without it, nothing happens.
            case 13:
            {
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
            }
            return true;

            // Both groups play the track at that position through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                break;

            // Pause and stop (group 17) act only when the service holds this playlist and the
            // position is playable, so a menu on another playlist's row cannot pause unrelated
            // playback.
            case 16:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            return true;

            case 17:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            return true;

            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;

                    // When the service holds this playlist, playback is rewound to 0 and the
                    // cached size reset. Otherwise only the cached size is reset, which needs the
                    // cache service. The list is redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setSize(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.url);
                        else
                        {
                            Intent intent = new Intent(
                                    "com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        }
                    }
                }
            }
            return true;

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds "audio_event" from the lowercased word "Audio".
     */
    private static String getEventName()
    {
        String pkgName = "Audio".toLowerCase();
        return pkgName + "_event";
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Sets up the control bar and list, restores the saved state, and then gets a playlist. If the
     * manager is not busy, an expandable playlist is requested from it, and a plain one is built
     * from resources at once. If the manager is already loading, the activity waits for its
     * broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio332484_activity_title);

        // The stub is replaced by the music_controls layout. A null inflation result hides the
        // stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(-1);
            View view = musicControls.inflate();
            if (view == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons found here are cached, so the later lookups in updatePlayPauseButtons are
        // skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Later code dereferences recyclerView without checking it, so the layout must contain
        // this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (windowColor == -1)
            windowColor = AppColors.getDefaultTitleRes(Audio332484.this);

        boolean restoringTrackInfo;

        // Read from saved instance state.
        if (savedInstanceState != null)
        {
            // restoringTrackInfo is true when the dialog was showing or a lookup was pending.
            // Either way, a playlist load then uses a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item restored here makes progress dialog 3 start its lookup again when the
            // activity re-shows it.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title bar text from before recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        pendingRefresh = false;

        // Loading is skipped while the manager is already loading, which avoids a second request
        // after recreation.
        if (!Audio332484_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.needsExpansion(this,
                            R.array.Audio332484_track_types, R.array.Audio332484_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Example: with the info dialog neither showing nor being restored, the max age is
                // 86400000 ms, one day. Otherwise it is 0.
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAgeMillisecs = 86400000L;
                requestPlaylistLoad(maxAgeMillisecs);
            }
            else
            {
                // Resource-only tracks need no manager. The playlist is built synchronously with
                // the stored modes and shown at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path =
                        "Audio332484/playlist_811377_633959_332484";
                expander = expander.fromResources(this,
                        R.array.Audio332484_track_files,
                        R.array.Audio332484_track_titles, R.array.Audio332484_track_descriptions,
                        R.array.Audio332484_track_types);
                expander.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start, expandability is computed here. After recreation, the restored
            // flags stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio332484_track_types, R.array.Audio332484_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean isExpanding = Audio332484_PlaylistManager.isExpanding(this);

            if (isExpanding)
                updateRefreshMenu();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    /**
     * Builds the options menu. The share item is pinned as an action when enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a deferred
     * progress request is applied to it now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is null whenever refresh is removed, so updateRefreshMenu falls back to
        // the deferred flag.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress)
                updateRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves an expandable playlist unless a save is already running. Then it cancels the cache
     * sync, unbinds both services, unregisters all three receivers, drops the cached title view
     * and seek bar, and hides refresh progress.
     */
    @Override protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio332484_PlaylistManager.isSaving(this))
            savePlaylist();

        // The pass would otherwise keep using cacheService, which is nulled just below.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onStart bound the cache service, connected or not.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // Resetting playbackStarted lets onStart bind again after the activity returns. A bind
        // that has not connected yet is released too.
        if (playbackBound || playbackStarted)
        {
            unbindService(playbackConnection);

            playbackBound = false;
            playbackStarted = false;
        }

        // Each receiver is nulled after unregistering, so the next onStart registers a fresh one.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // These are re-found later: seekBar by bindSeekBar, titleView when a title is next
        // written.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the control bar's color unchanged. The text color is always passed
     * on, so -1 there derives colors from the theme again.
     */
    @Override protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor)
    {
        if (swatchBgColor != -1)
        {
            toolbarColor = swatchBgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(swatchTextColor);
    }

    /**
     * Returns true for handled items, and passes the rest to super.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
            }
            break;

            // processed stays false for both shuffle items, so they also reach super after the
            // mode changes.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
            }
            break;

            // Saves the list position and selection first, then rebuilds the playlist from
            // resources through the manager.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                processed = true;
            }
            break;

            // Prefers the service's track: its title, unless it equals the no_track string, then
            // its url. Otherwise the local current item goes through buildNowPlayingText. An empty
            // result falls back to the app name.
            case R.id.share:
            {
                processed = true;

                String nowPlayingText = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    // The url is appended after a space, or stands alone when there is no usable
                    // title.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl())
                        nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + currentItem.url;
                }
                else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Reached only when the service has no track and the playlist has a selection
                    // other than -1.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, windowColor));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
            }
            break;

            default:
                break;
        }

        if (processed)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * For an expandable playlist, reacts to the manager's last status. EXPANDED expands again from
     * resources. SAVED reloads with a one-day max age.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio332484_PlaylistManager.readStatus(this);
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

    /**
     * Answers through the shared static helper, for the "material" parent.
     */
    @Override protected boolean isParentReachable()
    {
        return parentChecker.canReachParent(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio332484_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The possible parent classes come from a resource array.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the playback service, if no bind is bound or pending, with a START action and player
     * type 0. Then it binds the cache service, registers the three receivers, and updates the seek
     * bar, which stays disabled until the service connects.
     */
    @Override protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playbackBound && !playbackStarted)
        {
            // Set before binding, so that another onStart before the connection does not bind a
            // second time.
            playbackStarted = true;

            Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound becomes true only on connection, so a bind still pending from earlier is
        // requested again here.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Uses whatever service reference exists now. playbackConnection calls it again on
        // connection.
        bindSeekBar();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the lookup, the info dialog and the title bar state under the keys onCreate reads.
     * Renaming a key on either side loses that value after recreation.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Without a pending item, the key is absent, and onCreate then gets null.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows. Otherwise no
        // offset is saved, and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 shows the track info from the inflated view kept in trackInfoView. Dialog 3 is an
     * indeterminate progress dialog for the lookup. Any other id goes to super.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // Inflated again after each removeDialog(2), so the fields are always bound to the
                // current view.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
            {
                // The lookup itself starts in onPrepareDialog, which runs each time the dialog is
                // shown.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the lookup, and removes the dialog so the next request
                        // prepares a new one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);

                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Stores the list row, the playback state and the current index on every pause, so refreshList
     * can scroll back to them.
     */
    @Override protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 comes from the settings screen opened by requestWriteSettingsPermission. If
     * access was granted, the pending sound request continues into the storage check. If not, it
     * is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both values must be set. Either one still at -1 means nothing is waiting.
                if ((pendingRequestCode != -1) && (pendingRequestValue != -1))
                    checkPermissionAndSetAudio(pendingRequestCode, pendingRequestValue);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running lookup, clears the pending item and service reference, and stops the
     * blinker.
     */
    @Override protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        progressBlinker.stop();
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Below API 23 no write-settings grant exists to check, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Codes 1, 2 and 3 are requests from checkPermissionAndSetAudio. An empty result array means
     * the prompt was dismissed, and nothing is set.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every code, including codes handed to super.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and starts the lookup for dialog 3. For dialog 3,
     * a live item goes to MetadataLoadTask, an asset to AssetInfoTask with an opened file
     * descriptor, and anything else to RemoteInfoTask. Each of these reports to a listener that
     * ends in showTrackInfo.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
{
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
        case 2:
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                // The title always shows, with track_has_no_title when it is empty.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist, album, year, trackInfoShoutcast and description each show heading, line
                // and text only when their text is non-empty. All three views are hidden
                // otherwise.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it applies after the dialog's layout. The saved
                        // offset is restored only when a description is present.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        break;

        case 3:
            // pendingItem was set by the info menu entry or restored from saved state.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;

                // A live item whose url equals lastBadHtml skips the network, and the dialog shows
                // the empty result.
                if (item.type.isLive())
                {
                    if (hasNewHtml(item.url))
                    {
                        pendingItem = item;
                        // A stream that answered badly is remembered
                        // (Audio332484_StreamInfoListener), so the next request for it skips the
                        // network.
                        infoTask = new MetadataLoadTask(new Audio332484_StreamInfoListener(this, item));
                        infoTask.execute(new String[]{item.url});
                    }
                    else
                        showTrackInfo(item, LookupResult.empty());
                }
                else
                {
                    pendingItem = item;

                    InfoLoadTask.TaskListener listener = new Audio332484_TrackTagsListener(this, item);

                    // An asset item is read from the app's assets. Its file descriptor is opened
                    // here, on the calling thread, and handed to the task.
                    if (item.isAsset()) {
                        infoTask = new AssetInfoTask(listener);
                        try {
                            String assetPath = item.url;
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3". A null
                            // or empty folder leaves the url as the path.
                            if ((playlist.folder != null) &&
                                    !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On an open failure, no task runs, and the posted runnable shows the
                            // dialog for the item alone.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                // The dialog shows without metadata.
                                handler.post(new Audio332484_ItemInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any item that is neither live nor an asset is fetched by its url.
                        infoTask = new RemoteInfoTask(listener);
                        infoTask.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item, nothing can be fetched. The progress dialog is removed, and
                // the failure told, in a later message rather than during its own prepare.
                handler.post(new Audio332484_InfoErrorRunnable(this));
            }
            break;

        default:
            break;
        }
    }

    /**
     * Checks the submenu items that match the persisted modes before the menu opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
{
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu != null)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the "on" item.
            int shuffleId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(shuffleId);
            if (menuItem != null)
                menuItem.setChecked(true);
        }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu != null)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // OFF, and any mode without its own case, checks the "off" item.
            int repeatId = R.id.repeat_mode_off;

            switch (mode)
            {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
            }
            menuItem = subMenu.findItem(repeatId);
            if (menuItem != null)
                menuItem.setChecked(true);
        }
    }

    return super.onPrepareOptionsMenu(menu);
}

    /**
     * statusText is recorded even when the view is missing, so the text is saved and can be
     * restored later.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's static
     * playlist, keeping the stored modes. NOT_LOADED falls back to expanding from resources. An
     * ERROR status of ERROR_EXPANDING hides refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old local playlist. The service takes the new one only if it had none or
                // held the old one.
                boolean newTrack = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static, which the broadcast only
                // announces.
                Playlist newPlaylist = Audio332484_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistIfChanged(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    // Setting startIndex to 0 after setPlaylist matches every other hand-over in
                    // this class.
                    if (newTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBar();

                    // Paused playback of this playlist starts the blinking time at once, as the
                    // connection callback does.
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A failed load builds the playlist from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same decision as for LOADED, likewise taken before the playlist field changes.
                // This path does not save or start the blinker.
                boolean set = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio332484_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistIfChanged(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (set)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress ends whether or not a playlist arrived.
                hideRefreshProgress();
            }
            else if ("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The status arrives as a PlaylistStatus constant name. valueOf throws on a name
                // no constant has.
                String statusText = intent.getStringExtra(
                        "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // Load and save errors are ignored. Only an expand error clears the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences. It also stores the playlist's playback state name and current index when a
     * playlist exists. Mode preferences live in a separate file, from getAudioPreferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_LIST_INDEX, pos);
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
     * Reads the stored repeat mode, with OFF when none is stored. Because getString has a default
     * and valueOf never returns null, the fallback chain below is reached only when no preferences
     * object is returned. It then tries the local playlist, the service default, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
{
    Playlist.RepeatMode repeatMode;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
        repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    else
        repeatMode = null;
    if (repeatMode == null)
    {
        if (playlist != null)
            repeatMode = playlist.repeatMode;
        else if (audioService != null)
            repeatMode = audioService.getDefaultRepeat();
        else
            repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
}

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and as the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
{
    Playlist.ShuffleMode shuffleMode;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
        shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
        shuffleMode = null;
    if (shuffleMode == null)
    {
        if (playlist != null)
            shuffleMode = playlist.shuffleMode;
        else if (audioService != null)
            shuffleMode = audioService.getDefaultShuffle();
        else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
}

    /**
     * Both PLAYLIST_MODE and REPEAT_MODE are kept in this single private preferences file.
     */
    private SharedPreferences getAudioPreferences()
{
    final String PREFS_NAME = "com.TalriVan.QasidahAlManarLengkap.AudioActivity";
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
}

    /**
     * Counts as a phone when the device reports any phone type other than none, or when no
     * TelephonyManager is returned.
     */
    private boolean isCellularPhone()
{
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (manager == null) ||
            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}

    /**
     * True when the service holds this playlist by isSameAs, whether or not anything is playing.
     */
    private boolean isPlayingThisPlaylist()
{
    return ((audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist()));
}

    // Hands the playlist to the audio service, keeping the track that is currently playing selected.
    private void setPlaylistIfChanged(Playlist newPlaylist)
{
    // When the service already has a playlist, the selection is carried over to newPlaylist, along
    // with the service's playback state. Then the service gets newPlaylist. Without a service
    // playlist, it gets newPlaylist directly.
    if ((audioService != null) && (newPlaylist != null))
    {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.beginUpdate();
            // The check uses the playlist field, not newPlaylist. When the service's playlist
            // matches it, no index is copied, only the playback state.
            if (!servicePlaylist.matches(playlist))
            {
                // A service playing a different playlist keeps it. This returns without handing
                // anything over.
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // The service's index is reused when it still points at the service's current
                // item. Otherwise the current item is searched for in newPlaylist, first as an
                // item and then by url. Example: index 3 holding the playing item selects index 3
                // in newPlaylist, which assumes both lists share that order.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) ||
                        !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUrl(currentItem.url);
                    }
                    else
                        index = -1;
                }

                // An index of -1 or one outside newPlaylist leaves its selection unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // Copied so the new list reports the same playing, paused or stopped state as the
            // service.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }
}

    /**
     * Re-finds the seek bar on every call. It is enabled only while the service holds this
     * playlist. With a track, the bar's maximum becomes the duration, the position and both times
     * are shown, and the update loop starts if playing. It also installs the drag listener and
     * updates the play and pause buttons.
     */
    private void bindSeekBar()
{
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is written only when titleView was dropped, by onStop or playTrack, so
                // a newer status text is not overwritten on every call.
                if (titleView == null)
                    setTrackTitle(audioService.getTrackTitle());

                int position = audioService.getPosition();
                String currentTime;
                // A position of -1 shows as 0 on the bar and "0:00" as text. A duration of -1
                // shows "0:00" as the total.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTimeText(currentTime);

                int ms = audioService.getDuration();
                String totalTime;
                if (ms != -1)
                    totalTime = TimeFormatter.format(ms);
                else
                    totalTime = "0:00";

                setTotalTimeText(totalTime);


                // Starts the once-a-second loop. seekUpdater stops posting itself once playback
                // stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser)
                {
                    // Only user drags seek, and only while the service still holds this playlist.
                    // The time text follows the drag in either case.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // A service holding another playlist, or none at all, leaves the bar disabled.
            seekBar.setEnabled(false);
        }
    }
}

    /**
     * Mirrors the service's broadcasts in the control bar, but only while the service holds this
     * playlist. Every other broadcast is dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback of another playlist must not change this screen's buttons, seek bar or
            // title.
            if (!isPlayingThisPlaylist()) return;
            if ("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.STATE");
                intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing rebinds the seek bar, which restarts the update loop. It shows
                    // pause, ends the blinking, and leaves the time visible.
                    case Playing :
                        bindSeekBar();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // Preparing takes the new title from the service, shows pause, and resets the
                    // bar and time to zero before the track starts.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and time, shows play, and ends the blinking.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Example: a status of "Song" becomes an empty title. A status equal to
                        // the no_track string is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows and runs a new cache sync pass, so the row
                // states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
                return;
            }
            // The position is in the same units as getPosition, with 0 when the extra is missing.
            if ("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int ms = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);

                    setCurrentTimeText(TimeFormatter.format(ms));
                }

                return;
            }
            // An empty text becomes the no_track string.
            if ("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String txt = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.NOW_PLAYING_TEXT");
                if ((txt == null) || (txt.length() == 0)) {
                    txt = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, any non-empty text blanks the title unless the title already
                    // shows no_track, matching the Stopped state handling.
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        txt = "";
                    }
                }

                setTrackTitle(txt);

                return;
            }

            if ("com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR".equals(action)) {
                // A reason, when present, replaces the title. A missing reason leaves the title as
                // it is.
                String reason = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.ERROR_MESSAGE");
                if (reason != null) {
                    setTrackTitle(reason);
                }
                return;
            }
        }
    }

    /**
     * On connection: takes the service, refreshes the seek bar and blinker, and makes the service
     * and this activity agree on one playlist. A pending refresh then plays track 0, and the
     * indicators are updated.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object itself, so the service must run
            // in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackBound = true;

            bindSeekBar();
            // A player paused on this playlist starts the blinking time view as soon as the
            // connection is made.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist
                // without autoplay.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // For an equal playlist, the activity adopts the service's instance, so later
                    // selection and shuffle changes act on the object the service plays from.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // The same pending refresh that refreshList handles. Whichever of the two runs
                // first plays track 0 and clears the flag.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its reference, which is what lets
            // playTrack bind again.
            playbackBound = false;
        }
    };

    /**
     * On connection, loads this activity's cache file into the service, then syncs the playlist's
     * cache records. On disconnect, clears cacheBound, so the next onStart binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache must be loaded before syncCache, because the sync pass reads records from
            // it.
            cacheService.loadCache("Audio332484_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself is not nulled here. onStop clears it.
            cacheBound = false;

            metadataTask = null;
        }
    };
}
