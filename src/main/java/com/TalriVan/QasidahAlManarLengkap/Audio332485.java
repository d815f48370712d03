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
 * Acts as the click listener for the transport buttons and as both the track click and track menu
 * listener of TrackListAdapter; refreshPlaylistView passes this activity in all three roles when
 * it builds the adapter.
 */
public class Audio332485 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {
    private static boolean sEnabled = true;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for active controls until applyToolbarTheme replaces it; in ARGB the 0xDF alpha byte
     * makes the white partly transparent.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyToolbarTheme recomputes
     * it from activeColor each time it runs.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle; it survives recreation through onSaveInstanceState and is
     * compared with the no_track string so that a stop does not wipe that message.
     */
    private String statusText;
    /**
     * One helper shared by every instance, consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sParentReachability = new AndromoActivity.ActivityHelper();
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds when either is set, so a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * -1 means not yet chosen; onCreate replaces it with the default title resource, which the
     * share actions use to name the app when no track text is available.
     */
    int resourceKey = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheListener cacheMonitor;
    /**
     * These four flags decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected will act on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
     * removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Carry the chosen sound type (1 ringtone, 2 notification, 3 alarm) and the track index across
     * the permission dialogs, the system settings screen and the permission callback; -1 in either
     * means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share sentence for one track by filling the listening_to string. For title T,
     * artist A, no album and year Y it inserts "T (A, Y)"; with a URL u it becomes "T (A, Y) u".
     * With no title only the URL is inserted, and with neither the format still runs with an empty
     * argument, so the result is never built from item text alone.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;
                // The parenthesis is added only when at least one of artist, album and year is
                // present, and commas go only between parts that are present, so no empty slots or
                // stray separators appear.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL always follows the title part, after a single space.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after the switch so that every outcome, including codes handled by the base
        // class, leaves no request pending.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Second step of the set-as-sound chain, once writing system settings is allowed. It records
     * the request, then checks external storage write permission. When granted it dispatches at
     * once; when not, it first shows an explanation dialog if the system advises one, and
     * otherwise asks directly. Either way the answer comes back to onRequestPermissionsResult
     * under the same request code.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before without choosing never to be asked again; the
            // explanation dialog then comes first and OK leads to the real system request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissionName)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode, which holds the same value
                                // as requestCode because it was set on entry to this method.
                                ActivityCompat.requestPermissions(Audio332485.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel, or any other button, abandons the request so a later
                                // permission result cannot act on a stale index.
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio332485.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: act now. A request code outside 1 to 3 matches no case and
            // only clears the pending state.
            switch (requestCode) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * First step of the set-as-sound chain when the app may not write system settings. After the
     * explanation dialog, OK opens the system screen that grants that right for this package with
     * request code 50, and onActivityResult resumes from there with the stored code and index.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI names this app, so the settings screen opens on its own
                        // entry rather than a list.
                        intent.setData(Uri.parse("package:com.TalriVan.QasidahAlManarLengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the write-settings right is granted at install, so no check
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Final step of the chain. Checks in order that external storage is mounted, that a playlist
     * exists, that the index gives an item, that the item is not a live stream, and that a
     * ringtone is asked for only on a device with telephony; each failed check shows a toast
     * naming the reason and stops. On success SetRingtoneService does the work, and its result is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream is refused before the telephony check, whatever sound type is
                    // asked for.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones are refused on devices without telephony; notification and
                    // alarm sounds still go ahead.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The extras pass the item, the playlist folder and the RingtoneManager type;
                    // their keys must match what SetRingtoneService reads.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Turns one of the three RingtoneManager types into its display name for toasts; any other
     * value throws IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so at most one of each is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The cache sync pass currently running, if any; syncCache cancels it before starting a new
     * one and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second leads to expandPlaylist, so a missing or refused file is rebuilt from the resource
     * arrays.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.action.LOAD",
                null, Audio332485.this, Audio332485_PlaylistManager.class);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
                "Audio332485_playlist.json");
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /*
     * Handler for button presses.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a null view does nothing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play needs a bound service: it hands over the screen's playlist and starts the
                // play action at the list's current index, or 0 without a playlist. Before the
                // service connects, a press does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio332485.this, audioService.getClass());
                    intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String name = Audio332485.getEventName();
                    String page = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are always sent to the service, even when it is playing
                    // another playlist.
                    startService(new Intent(audioService.getPauseAction(), null, Audio332485.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio332485.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the list's current index moves and the list is redrawn, so the
                // selection changes without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio332485.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio332485.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist field, so it
                // stays right after recreation; applyShuffleMode stores the new value.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    applyShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    applyShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF, and toasts the new mode.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String name = Audio332485.getEventName();
        String page = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex) {
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
            AudioItem item = playlist.getItem(menuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroups.GROUP_TRACK_INFO, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the refusal in setAsSound.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(ContextMenuGroups.GROUP_SET_AS_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(ContextMenuGroups.GROUP_SET_AS_NOTIFICATION_SOUND, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuGroups.GROUP_SET_AS_ALARM_SOUND, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuGroups.GROUP_SHARE_ITEM, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case ContextMenuGroups.GROUP_SET_AS_ALARM_SOUND: {
                if (alarmEnabled) {
                    // The request codes 1, 2 and 3 passed here equal the ringtone, notification
                    // and alarm group ids and are the codes onRequestPermissionsResult and
                    // setSoundWithPermission switch on.
                    if (canWriteSettings() == true) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case ContextMenuGroups.GROUP_SET_AS_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings() == true) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case ContextMenuGroups.GROUP_SET_AS_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings() == true) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case ContextMenuGroups.GROUP_SHARE_ITEM: {
                if (shareEnabled) {
                    Intent intent = null;
                    // Share builds text with describeTrack and falls back to naming the app when
                    // it comes out empty; a missing playlist or item shows a toast instead of
                    // opening the share sheet.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppColors.getAppName(this, resourceKey));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio332485.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio332485.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case ContextMenuGroups.GROUP_PLAY_TRACK:
            case 15: {
                playTrack(itemId);
                String name = Audio332485.getEventName();
                String page = getActivityTitleForAnalytics();
                return true;
            }
            case ContextMenuGroups.GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        // Only downloadable, non-live items are fetched. With the cache service
                        // bound the call is direct; otherwise the service is started with a
                        // DOWNLOAD intent, and the third argument of download matches the AUTOPLAY
                        // extra of that intent.
                        if (ai.isDownloadable() && !ai.type.isLive()) {
                            String key = ai.url;
                            if (audioCacheService != null) {
                                audioCacheService.download(key, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", ai.url);
                                intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String name = Audio332485.getEventName();
                            String page = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case ContextMenuGroups.GROUP_STREAM: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        // Same path as download, but with autoplay off both in the direct call and
                        // in the intent.
                        if (ai.isDownloadable() && !ai.type.isLive()) {
                            String key = ai.url;
                            if (audioCacheService != null) {
                                audioCacheService.download(key, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", ai.url);
                                intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            case ContextMenuGroups.GROUP_CANCEL: {
                // Cancel needs a bound cache service; unlike download and delete it has no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        String key = ai.url;
                        audioCacheService.cancelDownload(key);
                        return true;
                    }
                }
                break;
            }
            case ContextMenuGroups.GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        String key = ai.url;
                        // Delete goes to the bound cache service when there is one, otherwise
                        // through a DELETE intent naming the item's URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(key);
                        } else {
                            Intent intent = new Intent(
                                    "com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", ai.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case ContextMenuGroups.GROUP_MAKE_SPACE: {
                // When the service is playing this playlist and the track is playable, playback is
                // rewound to 0 with autoplay off before the cache size is set to 0; otherwise only
                // the cache size is set, and only when the cache service is bound. The list is
                // redrawn after either change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case ContextMenuGroups.GROUP_PAUSE: {
                // Pause and stop from the menu act only when the service is playing this playlist
                // and the track is playable; they also turn autoplay off.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio332485.this,
                                audioService.getClass()));
                        return true;
                    }
                }
                break;
            }
            case ContextMenuGroups.GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio332485.this,
                                audioService.getClass()));
                        return true;
                    }
                }
                break;
            }
            case ContextMenuGroups.GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        boolean isOnline = ai.type.isLive();
                        // The item is parked in pendingTrack; preparing the progress dialog in
                        // onPrepareDialog is what starts the lookup.
                        pendingTrack = ai;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Groups that break out without acting still report the selection as handled.
        return true;
    }

    /**
     * Handler for seekbar changes.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener =
            new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist() == true) {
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
            };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the system screen that grants permission to write settings.
            case 50: {
                // Request code 50 comes from requestSettingsPermission. If the right is now
                // granted and a request is waiting, the chain goes on to the storage permission
                // check; otherwise the waiting request is dropped.
                if (canWriteSettings() == true) {
                    if (pendingRequestCode != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the helper shared by all instances of this activity.
        return sParentReachability.canReachParent(this, "material");
    }

    /**
     * Listens for the two outcome broadcasts of SetRingtoneService; onStart registers it and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the screen's,
     * an empty load triggers expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same one as the old screen playlist, so the service is
                // moved over to the new playlist too. A service playing some other playlist is
                // left alone.
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }
                // The saved preferences override whatever modes were stored with the loaded
                // playlist.
                Playlist.RepeatMode rm = getSavedRepeatMode();
                Playlist.ShuffleMode spm = getSavedShuffleMode();
                Playlist p = Audio332485_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = spm;
                    // applyPlaylist runs before the list is redrawn so the carried-over current
                    // index is already set when rows are bound.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is written back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();
                    if (isPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If playback of this playlist is paused, the current time starts blinking
                    // just as on a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
                // the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as for a loaded playlist, except that nothing is saved here,
                // because the expand intent already asked the manager to save, and the spinner
                // started by expandPlaylist is stopped.
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode rm = getSavedRepeatMode();
                Playlist.ShuffleMode spm = getSavedShuffleMode();
                Playlist p = Audio332485_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = spm;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (isPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is turned into a PlaylistStatus with valueOf, which throws for a
                // name that is not a constant. Only ERROR_EXPANDING has an effect: it stops the
                // spinner.
                String temp = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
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

    /**
     * statusText is recorded even when the view cannot be found, so the text still survives
     * recreation. The view is looked up once and cached; playTrack and onStop reset the cache to
     * null to force a fresh lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        TextView titleTextView;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        titleTextView = titleView;
        if (titleTextView != null) {
            titleTextView.setText(text);
        }
    }

    /**
     * Same cached lookup as setTrackTitle, for the total time label.
     */
    private void setTotalTime(String text) {
        TextView totalTimeTextView;
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        totalTimeTextView = totalTimeView;
        if (totalTimeTextView != null) {
            totalTimeTextView.setText(text);
        }
    }

    /**
     * Same cached lookup, for the current time label that the blinker also toggles.
     */
    private void setCurrentTime(String text) {
        TextView currentTimeTextView;
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        currentTimeTextView = currentTimeView;
        if (currentTimeTextView != null) {
            currentTimeTextView.setText(text);
        }
    }

    /**
     * One Toast instance is created and then reused, so each new message replaces the text of that
     * same instance. Null or empty messages are ignored.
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
     * Connects the screen to AudioService once binding completes. The seek bar and blink state are
     * refreshed first, then the playlists are reconciled: a service with no or an empty playlist
     * is given the screen's without autoplay, and a service already holding the same playlist has
     * its instance adopted by the screen and the adapter, so both share one object and its current
     * index.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the running AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service blinks the time only when it is playing this playlist.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSameAs(temp)) {
                    // Adopting the service's object, not copying it, keeps later index changes
                    // made by the service visible to the list.
                    playlist = temp;
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // The icons are redrawn from the saved preferences, since the service's playlist may
            // carry other modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Loads the cache index stored in Audio332485_cache.dat before the first sync pass, so
            // that pass sees the saved entries.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio332485_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheMonitor is dropped together with the flag; onStop also nulls audioCacheService.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored while the
     * service is playing another playlist, so the screen reflects only its own tracks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist() == false) {
                return;
            }
            if ("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.STATE");
                int playerType = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of a PlaybackState constant and is turned back
                // with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: the title comes from the service, the pause button shows,
                    // blinking stops with the time left visible, and the seek bar and time reset
                    // to the start.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again here because onStop nulls the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track
                        // message, which stays.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing: updateSeekBar sets the range and position and restarts the
                        // once-per-second progress updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused: the play button returns and the current time begins to blink.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After every state change the list is redrawn and a cache sync runs, so row
                // status follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the label together; with no seek bar the
                // broadcast is ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track message. Otherwise, if playback is
                // stopped, the text is replaced by an empty title unless the no_track message is
                // already shown, matching the Stopped state handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state;
                    state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Each tick flips the current time between visible and invisible, so one full blink takes two
     * ticks. It is started while paused and stopped on Preparing, Stopped, Playing and in
     * onDestroy, and each stop path also forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist needs expansion and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item as found in onCreateOptionsMenu, or null when the item was removed; the
     * spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Created while the activity is constructed, so it is tied to that thread's looper and the
     * runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position to the bar and label, then posts itself again after 1000 ms
     * while the service reports playing, so polling stops on its own after pause or stop. A
     * position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Selects the track in the playlist, then starts playback only when the adapter has an item at
     * that index and the service is known. The index travels in the play intent. If the service is
     * not yet bound, the same intent is used to bind and the method returns; the connection
     * callback then updates the seek bar.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the new title from the
            // service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Looks up the seek bar again on each call. It is enabled only while the service plays this
     * playlist; with a track loaded its maximum becomes the duration and both labels are filled,
     * with -1 values shown as 0:00. Without a track the bar resets to 0, and in every other case
     * it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the polling loop in progressUpdater, which keeps rescheduling
                        // itself while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached only here, so user drags reach seekBarListener only
                // after the bar has been enabled.
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /*
     * Moves the current track position over to a newly loaded playlist and
     * hands that playlist to the audio service.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // If the service's playlist neither matches the screen's old playlist nor is the same as
        // the new one, the method returns and the service keeps what it is playing. Otherwise the
        // position carries over: the service's index is kept when it still points at the service's
        // current item, and is otherwise looked up in the new list first by item and then by URL.
        // For example, a track at index 4 of the old list that sits at index 6 of the new one
        // leaves the new playlist at index 6.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.beginUpdate();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state moves over too, so the new playlist reports playing or paused
                // like the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences, which refreshPlaylistView reads back to scroll; the playback state and current
     * track are added when a playlist exists. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when both the service and a screen playlist exist and isSameAs matches them; most
     * control and broadcast paths depend on this check.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist temp = audioService.getPlaylist();
            if (playlist.isSameAs(temp)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The playlist is published through the manager's static setter before the service starts, and
     * the file name must match the one requestPlaylistLoad asks for.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.action.SAVE",
                null, Audio332485.this, Audio332485_PlaylistManager.class);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
                "Audio332485_playlist.json");
        Audio332485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Shuffle mode from the preferences, falling back to the playlist or the
     * service.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // With a preferences object the mode is the stored name, or SEQUENTIAL by default, so the
        // fallbacks below run only when no preferences object is returned. valueOf throws for a
        // stored name that is not a constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String code = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(code);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getDefaultShuffle();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /*
     * Repeat mode from the preferences, falling back to the playlist or the
     * service.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same pattern as the shuffle mode, defaulting to OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String code = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(code);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getDefaultRepeat();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * The inflated info dialog content, kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;
    /**
     * The fields below hold the info dialog's contents; showTrackInfo fills them, onPrepareDialog
     * shows them, and they survive recreation through the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The URL that hasNewHtml compares live streams against; it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; when it is restored non-null, onCreate treats the info
     * dialog as still showing.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoLoadTask pendingTask;
    boolean showingTrackInfo;
    private boolean needsRefresh;
    /**
     * Ids for showDialog: the info dialog and the progress dialog shown while info loads.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Set when the activity hands over a retained instance and reset in onPause.
     */
    boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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

    /*
     * Helper for status icons. If set to true when option menu items are
     * created, then the refresh icon should start spinning.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;

    /**
     * With the refresh item present its action view is expanded at once and the deferred flag
     * cleared; without it the flag stays set so onCreateOptionsMenu can start the spin later.
     */
    private void startRefreshSpin() {
        boolean startProgressItemAnimNow = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressItemAnimNow = false;
        }
        startProgressWhenReady = startProgressItemAnimNow;
    }

    /**
     * Also clears the deferred flag so a later menu rebuild does not start spinning.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A preferences file named for the audio activity, holding the shuffle and repeat modes,
     * unlike getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * A color of -1 means derive the active tint as the contrast color of the toolbar theme; if
     * that attribute is absent, activeColor keeps its value. The inactive tint is the theme mixed
     * with the active tint, or equal to it without a theme. Transport buttons, title and times
     * take the active tint, while shuffle and repeat get the inactive one until their update
     * methods recolor them.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.contrastColor(ThemeUtils.themeFromRes(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.mixColor(ThemeUtils.themeFromRes(this, themeResId),
                    activeColor);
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
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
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

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
     * drawable and uses the active tint. The view is looked up on every call.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iconView;
        iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat drawable and differ only in tint; ONE_TRACK has
     * its own drawable. The final SRC_IN filter replaces any filter set earlier in the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iconView;
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int resId = R.attr.colorPrimary;
                    int primaryColor = ThemeUtils.getThemeColor(this, resId);
                    iconView.setColorFilter(primaryColor);
                    color = activeColor;
                    break;
                }
                case OFF: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                default: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Apply the playlist mode and save to prefs. Used by options menu and
     * action bar buttons.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist screenPlaylist;
        Playlist servicePlaylist;
        if ((screenPlaylist = playlist) != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if ((servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null) != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service is playing a different playlist than the
                // current one, shuffle it, otherwise keep its current previous
                // shuffle order.
                if (screenPlaylist == null || servicePlaylist.isSameContent(screenPlaylist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Apply the repeat mode and save to prefs. Used by options menu and action
     * bar buttons.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, or hands
     * the current playlist to the existing adapter. It then scrolls to the row saved by
     * savePlaybackState. When needsRefresh is set, track 0 is started if the service is stopped,
     * or if it is paused on another playlist; the flag is then cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio332485));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (needsRefresh == true && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped == true) {
                playTrack(0);
            } else if (audioService.isPaused() == true) {
                if (isSamePlaylist == false) {
                    playTrack(0);
                }
            }
            needsRefresh = false;
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the path, saved modes and class name, then
     * passes the resource array ids it expands into tracks. The manager saves afterwards and
     * broadcasts PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and PlaylistManagerReceiver
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.action.EXPAND",
                null, Audio332485.this.getApplicationContext(), Audio332485_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio332485/playlist_811377_633959_332485";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = Audio332485.this.getClass().getName();
        Playlist p = expander.build();
        Audio332485_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio332485_track_files);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio332485_track_titles);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio332485_track_descriptions);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio332485_track_types);
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",
                "Audio332485_playlist.json");
        intent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio332485_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout with the id it has in
            // its own layout file.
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must provide R.id.recycler, because recyclerView is used here without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (resourceKey == -1) {
            resourceKey = AppColors.getDefaultTitleRes(this);
        }
        boolean showingTrackInfoDialog;
        // A pending track lookup counts as a showing dialog, which turns off the one-day limit on
        // reusing the saved playlist below.
        if (savedInstanceState != null) {
            showingTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoDialog = false;
        }
        needsRefresh = false;
        // While the manager is busy loading, no new request is made here; the broadcast that ends
        // the load fills the list instead.
        boolean isLoading = Audio332485_PlaylistManager.isLoading(this);
        if (isLoading == false) {
            playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio332485_track_types, R.array.Audio332485_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
            }
            if (playlistExpandable == true) {
                // reload the saved playlist once it is older than a day
                long maxAgeMillisecs = (showingTrackInfo == false && showingTrackInfoDialog == false ?
                        86400 * 1000 : 0);
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                // No expansion needed: the playlist is built synchronously from the resource
                // arrays, with the saved modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio332485/playlist_811377_633959_332485";
                Playlist.Builder expander = builder.fromResources(this,
                                R.array.Audio332485_track_files, R.array.Audio332485_track_titles,
                                R.array.Audio332485_track_descriptions, R.array.Audio332485_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = Audio332485.this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh launch works out expandability itself; a recreated activity keeps the values
            // restored above. If the manager is expanding, the spinner resumes.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                            R.array.Audio332485_track_types, R.array.Audio332485_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio332485_PlaylistManager.isExpanding(this) == true) {
                startRefreshSpin();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adFrame);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the tints from the theme; onToolbarSwatchReady may apply them again with a
        // real color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                String msg = getString(R.string.getting_track_info);
                progress.setMessage(msg);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The description is the last section, so the scroll restore runs only
                        // after all sections have their final visibility.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Lookups: a live stream uses MetadataLoadTask on its URL, an asset uses AssetInfoTask
            // on the opened file descriptor, and anything else uses RemoteInfoTask on the URL.
            // Each listener is built with this activity and the item.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream is fetched again only if its uri differs from lastBadHtml.
                    // Otherwise, track info is shown at once with an empty result.
                    if (hasNewHtml(item.url)) {
                        pendingTrack = item;
                        MetadataLoadTask streamTask = new MetadataLoadTask(new TrackLookupListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, LookupResult.empty());
                    return;
                }
                pendingTrack = item;
                InfoLoadTask.TaskListener listener = new TrackInfoReadyCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        // For folder "audio" and file "a.mp3" the asset path is "audio/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, no task runs; the pending state is
                        // cleared and the item's info is posted to be shown without lookup
                        // results.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                pendingTask = urlTask;
                urlTask.execute(item.url);
                return;
            }
            if (handler != null) {
                // With no pending track, the progress dialog is removed, and the failure told, in a
                // posted call instead of during its own preparation.
                handler.post(new TrackLookupErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled == true) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.share: {
                // Share prefers what the service is playing: its title, unless that is the
                // no_track text, followed by the item's URL. Without a track it describes the
                // list's current item, and with no text at all it names the app.
                String text = "";
                if (audioService != null && audioService.hasTrack() == true) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            nowPlaying.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasUrl() == true) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    text = describeTrack(ai);
                }
                if (text.length() == 0) {
                    text = getString(
                            R.string.listening_to,
                            AppColors.getAppName(this, resourceKey));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio332485.this,
                            audioService.getClass()));
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so refreshPlaylistView can scroll back once the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                String name = Audio332485.getEventName();
                String page = getActivityTitleForAnalytics();
                result = true;
                break;
            }
        }
        if (result == true) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adFrame);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    protected void onPause() {
        // Saves the list position every time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio332485_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio332485_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // onStart bound the cache service, connected or not.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332485_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                shuffleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                }
                repeatItem = subMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by the button value, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; dismissing with back or outside the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                               DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean useStopIcon = false;
        if (playing == true) {
            if (isPlayingPlaylist() == true) {
                useStopIcon = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (useStopIcon == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (useStopIcon == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Group ids for context menu entries; the item id carries the track index. Ids 1 to 3 also
     * serve as permission request codes.
     */
    private static class ContextMenuGroups {
        public static final int GROUP_CANCEL = 13;
        public static final int GROUP_DELETE = 19;
        public static final int GROUP_DOWNLOAD = 11;
        public static final int GROUP_MAKE_SPACE = 18;
        public static final int GROUP_PAUSE = 16;
        public static final int GROUP_PLAY_TRACK = 14;
        public static final int GROUP_SET_AS_ALARM_SOUND = 3;
        public static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
        public static final int GROUP_SET_AS_RINGTONE = 1;
        public static final int GROUP_SHARE_ITEM = 4;
        public static final int GROUP_STOP = 17;
        public static final int GROUP_STREAM = 12;
        public static final int GROUP_TRACK_INFO = 6;

    }

    /**
     * A device with no TelephonyManager counts as having telephony; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = tm == null;
        if (result == false) {
            int type = tm.getPhoneType();
            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * True for any non-null uri other than the last one stored in lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        // A null URL gives false, so a live item without a URL goes straight to an empty info
        // result.
        return (url == null) ? false :
                ((!url.equals(lastBadHtml)) ? true : false);
    }

    /** Ends a lookup: no task runs and no track waits for its info. */
    static void clearTrackInfoState(Audio332485 activity) {
        activity.pendingTask = null;
        activity.pendingTrack = null;
    }

    /** The info dialog opens at the top of its new fields. */
    static void applyTrackInfoFields(Audio332485 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** The info dialog is built again, from the current fields, when it is next shown. */
    static void refreshTrackInfoView(Audio332485 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the pending lookup at once, then posts the rest to the handler, which removes the
     * progress dialog, fills the info fields and shows the info dialog. Artist, album and year are
     * set to empty strings, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        pendingTask = null;
        pendingTrack = null;
        Runnable r = new Runnable() {
            public void run() {
                String description = "";
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                // Only a real result adds stream details; the empty result is recognised by
                // identity. With title "T", summary "S" and a "\n" separator the title becomes
                // "T\n\nS".
                if (result != null && result != LookupResult.empty()) {
                    String separator = System.getProperty("line.separator");
                    trackInfoTitle = result.getSummary().length() > 0 ?
                            item.title + separator + separator + result.getSummary() :
                            item.title;
                    // The stream section lists online or offline status, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate, one per line.
                    description = getString(result.online == 0 ?
                                    R.string.metadata_status_offline :
                                    R.string.metadata_status_online) +
                            separator +
                            getString(
                                    R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) +
                            separator +
                            getString(
                                    R.string.metadata_peak_listeners,
                                    result.peakListeners) +
                            separator +
                            getString(
                                    R.string.metadata_max_listeners,
                                    result.maxListeners) +
                            separator +
                            getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = description;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasNewHtml(item.url);
            }
        };
        if (handler != null) {
            handler.post(r);
        }
    }

    /** Runs a cache sync pass while the cache service is bound; a running pass is replaced. */
    private void syncCache() {
        if (audioCacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // The task gets its owner before execute, because doInBackground reads the playlist
            // and both services through it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Reconciles cache entries with the playlist and with playback. Each loop step checks for
     * cancellation, the result says whether any entry changed, and the list is redrawn only when
     * one did.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio332485 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            boolean isPlaying = false;
            if (owner.playlist != null &&
                    owner.audioCacheService != null) {
                // With auto-delete on, available entries are checked against the file on disk.
                // With it off, isCached stays false, so every available entry is marked
                // unavailable.
                boolean verifyCache =
                        CacheSettings.isAutoDelete() == true;
                boolean autoQueue =
                        CacheSettings.isAutoDownload() == true;
                if (owner.audioService != null) {
                    isPlaying =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track, so no row counts as current.
                    AudioItem nowPlaying = isPlaying == true ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem ai = owner.playlist.getItem(i);
                        if (ai != null) {
                            String key = ai.url;
                            boolean isCurrentTrack =
                                    ai.isSameAs(nowPlaying);
                            if (owner.audioCacheService.
                                    contains(key) == true) {
                                // getItem is called only after contains confirms the key is
                                // present.
                                CacheItem ci = owner.audioCacheService.getItem(key);
                                if (ci.available == true) {
                                    boolean isCached = false;
                                    if (verifyCache == true) {
                                        if (owner.audioCacheService != null &&
                                                key != null &&
                                                key.length() > 0) {
                                            String name = owner.audioCacheService.
                                                    getFilePath(key);
                                            File file = new File(name);
                                            boolean exists = file.exists();
                                            isCached = exists;
                                        }
                                    }
                                    if (isCached == false) {
                                        owner.audioCacheService.setAvailable(key, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state =
                                        ci.status;
                                // With auto-download on, queued entries start downloading if the
                                // item is downloadable and not live. Otherwise a PLAYING or
                                // STREAMING mark on any row other than the current track is reset
                                // to STOPPED.
                                if (autoQueue == true &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() == true &&
                                            ai.type.isLive() == false) {
                                        owner.audioCacheService.download(
                                                ai.url,
                                                false,
                                                false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (isPlaying == false ||
                                            isCurrentTrack == false) {
                                        owner.audioCacheService.setStatus(
                                                key,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is marked STREAMING or PLAYING from the
                            // service's state, or PAUSED when paused; a stopped service leaves it
                            // unchanged.
                            if (isPlaying == true &&
                                    isCurrentTrack == true) {
                                AudioService service =
                                        owner.audioService;
                                if (service.isPlaying() == true) {
                                    if (service.isStreaming() == true) {
                                        owner.audioCacheService.setStatus(
                                                key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(
                                                key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused() == true) {
                                    owner.audioCacheService.setStatus(
                                            key,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the availability check runs, since there is no
                    // playback state to compare.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem ai = owner.playlist.getItem(i);
                        if (ai != null) {
                            String key = ai.url;
                            if (owner.audioCacheService.
                                    contains(key) == true) {
                                CacheItem ci = owner.audioCacheService.getItem(key);
                                if (ci.available == true) {
                                    boolean isCached = false;
                                    if (verifyCache == true) {
                                        if (owner.audioCacheService != null &&
                                                key != null &&
                                                key.length() > 0) {
                                            String name = owner.audioCacheService.
                                                    getFilePath(key);
                                            File file = new File(name);
                                            boolean exists = file.exists();
                                            isCached = exists;
                                        }
                                    }
                                    if (isCached == false) {
                                        owner.audioCacheService.setAvailable(key, false);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only after a pass that did change entries and was not cancelled.
            if (isCancelled() == false) {
                if (changed == true) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }
}
