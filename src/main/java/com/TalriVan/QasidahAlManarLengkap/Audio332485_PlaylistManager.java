/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * queries can read progress from any component. A successful load or expand replaces the static
 * currentPlaylist before its broadcast goes out, and expand and save both work on that shared
 * playlist, so a LOAD or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the in-progress file store or expander while the
 * worker is still busy.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332485_PlaylistManager extends IntentService {
    static final String STATUS_FILENAME           = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager";
    static final String STATUS_KEY                = "STATUS";
    static final String ACTION_LOAD               = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND             = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE               = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL             = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED     = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR               = "com.TalriVan.QasidahAlManarLengkap.Audio332485.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_STATUS              = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID         = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME            = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS   = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_TITLES_RES_ID       = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID        = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID  = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by every instance of the service and keeps the last loaded or
     * expanded playlist between intents and service restarts within the same process.
     */
    private static Playlist         currentPlaylist = null;
    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread to cancel work.
     */
    private volatile PlaylistStatus status;
    private volatile boolean        cancelRequested;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile      fileStore;

    public Audio332485_PlaylistManager() {
        super("Audio332485_PlaylistManager");
        // Only the in-memory status starts at UNKNOWN; the stored preference value is left alone
        // until the first writeStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    //----------------------------------------------------------------------
    // Internal utility methods
    //----------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                STATUS_FILENAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(
                    pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist currPlaylist) {
        Audio332485_PlaylistManager.currentPlaylist = currPlaylist;
    }

    private void writeStatus(PlaylistStatus status) {
        // The field is set first so broadcasts built right after this call carry the new status
        // even if the preference write is skipped.
        this.status = status;
        SharedPreferences pref = getSharedPreferences(
                STATUS_FILENAME, Context.MODE_PRIVATE);
        if (pref != null) {
            Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so a static readStatus called after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        // Broadcast an error message
        Intent intentToSend = new Intent();
        intentToSend.setAction(BROADCAST_ERROR);
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure kind apart by this status name, for example ERROR_SAVING or
        // CANCELLED_LOADING, so writeStatus must be called before this method.
        intentToSend.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentToSend.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intentToSend);
    }

    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist result = null;
        // Assigned to the field rather than a local so onStartCommand and onDestroy can set its
        // cancel mode while open or readPlaylist is running.
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // Taken before open so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileStore.open(this, filename);
                // A failure that is not a cancel is turned into an IOException so it reaches the
                // ERROR_LOADING handler below.
                if (!fileStore.isCancelled() && fileStore.hasFailed())
                    throw new IOException(filename + " could not be read");
                // A cancel returns without writing a status, so it stays at LOADING as set by the
                // caller.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    // Cancelled or errored, so just return null
                    return result;
                }
                long age = now - fileStore.timestamp;
                // A maxAgeMillisecs of zero or less turns the age check off, and a negative age
                // (timestamp later than now) also counts as stale. Example: with the default
                // 86400000 ms (24 hours) and a file written 25 hours ago, age is 90000000, which
                // exceeds the limit, so STALE is stored and null returned.
                if (maxAgeMillisecs > 0 &&
                        (age < 0 || age > maxAgeMillisecs)) {
                    // Too stale, so just return null
                    writeStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = fileStore.readPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // Any FileNotFoundException raised in the try block, from open or readPlaylist, is
                // reported as NOT_FOUND rather than a general load error.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist,
                              String filename) {
        // An empty or missing filename or a null playlist is rejected before any file is touched,
        // with a null playlist ID in the error broadcast.
        if ((playlist == null) || (filename == null) ||
                ("".equals(filename))) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            writeStatus(PlaylistStatus.SAVING);
            // Replaces the field so a cancel from onStartCommand targets this writer; onDestroy
            // does not cancel it while the status is SAVING.
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.write(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                // Broadcast intent to notify that a playlist has been saved
                Intent intentToSend = new Intent();
                intentToSend.setAction(BROADCAST_PLAYLIST_SAVED);
                intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                intentToSend.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intentToSend);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    //----------------------------------------------------------------------
    // Static accessors
    //----------------------------------------------------------------------
    static Playlist getCurrentPlaylist() {
        // Null until a LOAD succeeds, an EXPAND succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expansion counts as loading because its new playlist is not available until it finishes.
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, so callers treat an expand (which may save afterwards)
        // as a pending write.
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    //----------------------------------------------------------------------
    // Lifecycle callbacks
    //----------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // File work is only aborted when no save is in progress
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isLoading() || fileStore.isParsing())) {
            fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        // The expander is cancelled whenever it is still loading or expanding, with no check on
        // the save status.
        if (expander != null && (expander.isLoading() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the maximum age defaults to 86400000 ms, which is 24
                // hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first because a cancelled load also returns null and
                    // would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelRequested ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcast intent to notify that a playlist was not loaded
                        Intent intentToSend = new Intent();
                        intentToSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        intentToSend.putExtra(EXTRA_STATUS, status.name());
                        intentToSend.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentToSend);
                    } else {
                        if (playlist != null) {
                            // Broadcast intent to notify that a playlist was loaded
                            Intent intentToSend = new Intent();
                            intentToSend.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so a receiver calling getCurrentPlaylist on the
                            // broadcast already gets the new playlist.
                            currentPlaylist = playlist;
                            intentToSend.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentToSend);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expansion.
                Playlist currPlaylist = currentPlaylist;
                if (currPlaylist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String currPlaylistID = currPlaylist.id;
                    // The four resource IDs default to 0 when absent, so callers pass all four
                    // string arrays.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here; a null filename passes this
                    // test (null is not equal to ""), and savePlaylist then rejects it with
                    // ERROR_SAVING after the expand succeeds.
                    boolean saveAfterExpanding =
                        (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        playlist = null;
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        // Returns before any expander is built, leaving the expander field set by
                        // any earlier intent untouched.
                        return;
                    } else if (currPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currPlaylist.id, currPlaylist.title);
                            if (expander != null) {
                                String[] files =       res.getStringArray(filesResID);
                                String[] titles =      res.getStringArray(titlesResID);
                                String[] descrs =      res.getStringArray(descrsResID);
                                String[] trackTypes =  res.getStringArray(trackTypesResID);
                                // The expanded playlist inherits description, language, version
                                // and origin from the current playlist; only the track lists come
                                // from resources.
                                expander.description = currPlaylist.description;
                                expander.language = currPlaylist.language;
                                expander.version = currPlaylist.version;
                                expander.origin = currPlaylist.origin;
                                playlist = expander.expand(
                                        files, titles, descrs, trackTypes
                                        ).getPlaylist();
                            }
                        }
                    }
                    // Cancellation wins over a result, so a playlist finished just as a cancel
                    // arrived is dropped and never becomes current.
                    if (cancelRequested || (expander != null) && (expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylistID);
                    } else {
                        if (playlist == null) {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currPlaylistID);
                        } else {
                            writeStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                // Broadcast intent to notify that a playlist was expanded
                                Intent intentToSend = new Intent();
                                intentToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, and the save below writes this same object.
                                currentPlaylist = playlist;
                                intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(intentToSend);
                            }
                            // Runs in the same worker call, so the SAVED or ERROR_SAVING status
                            // follows EXPANDED without another intent.
                            if (saveAfterExpanding) savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist; a null currentPlaylist
                // turns it into ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Not handled here. See onStartCommand below
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier LOAD or EXPAND.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by onHandleIntent after the blocking work returns, alongside
                // the cancel state of the file store and expander.
                cancelRequested = true;
                if (fileStore != null) {
                    fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
