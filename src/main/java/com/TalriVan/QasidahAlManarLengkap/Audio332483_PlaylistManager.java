package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * step's status is kept both in a field and in shared preferences, so other components can read
 * progress through readStatus without this instance.
 */
public class Audio332483_PlaylistManager extends IntentService {

    private static final String TAG = "Audio332483.PlaylistManager";

    private static final String PACKAGE = "com.TalriVan.QasidahAlManarLengkap";

    // The currently loaded playlist
    private static Playlist currentPlaylist;

    /**
     * Loads and saves playlist files
     */
    private volatile Playlist.PlaylistFile fileStore;

    /**
     * Expands a playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates whether the current load/save/expand operation has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * Status of the current load, expand or save operation
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // action is to load a playlist from a file
    private static final String ACTION_LOAD = PACKAGE + ".Audio332483.PlaylistManager.action.LOAD";

    // action is to save the current playlist to a file
    private static final String ACTION_SAVE = PACKAGE + ".Audio332483.PlaylistManager.action.SAVE";

    // action is to cancel the current loading, expanding, or saving operation
    private static final String ACTION_CANCEL = PACKAGE + ".Audio332483.PlaylistManager.action.CANCEL";

    // extra filename is the name of the previously saved playlist file
    private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";

    // extra max_age_millisecs is the maximum age of a file that is considered "fresh" (up to date)
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // action is to expand the current playlist using string array resources
    private static final String ACTION_EXPAND = PACKAGE + ".Audio332483.PlaylistManager.action.EXPAND";

    // extra res id of the string array of loaded playlist files
    private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";

    // extra res id of the string array of loaded playlist titles
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";

    // extra res id of the string array of loaded playlist descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // extra res id  of the string array of loaded playlist track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // extra flag indicating whether to save the playlist after expanding it
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // action to broadcast when a playlist error occurs
    public static final String BROADCAST_ERROR = PACKAGE + ".Audio332483.PlaylistManager.broadcast.ERROR";

    // action to broadcast when a playlist has been loaded
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".Audio332483.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // action to broadcast when a playlist has not been loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".Audio332483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // action to broadcast when a playlist has been expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".Audio332483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // action to broadcast when a playlist has been saved
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".Audio332483.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // extra playlist ID -- included in playlist BROADCASTs
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    // extra loaded status -- included in error broadcasts
    private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";

    /**
     * Preference file that holds the "STATUS" key, which stores a PlaylistStatus name written by
     * setStatus and read by readStatus.
     */
    private static final String PREF_FILE = PACKAGE + "." + TAG;

    public Audio332483_PlaylistManager() {
        super("Audio332483_PlaylistManager");

    } // end constructor

    /**
     * Static, so the playlist outlives the service instance. It is set only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    } // end method getCurrentPlaylist

    /**
     * Returns null when the open is cancelled, or when the file is stale, missing or unreadable.
     * The status records which of these happened. fileStore is replaced on each call so that
     * onDestroy and a cancel act on the loader in use.
     */
    private Playlist loadPlaylist(String path, long max_age_millisecs) {

        fileStore = new Playlist.PlaylistFile();

        Playlist playlist = null;

        if (fileStore != null) {
            try {
                // Time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                fileStore.open(this, path);
                if (!fileStore.isCancelled() && fileStore.hasFailed())
                    throw new IOException(path + " could not be read");

                // A cancel returns without setting a status, so onHandleIntent can detect it and
                // report CANCELLED_LOADING.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    return playlist;
                }

                long age_in_millisecs = now - fileStore.timestamp;

                // A max age of zero or less turns the freshness check off. A negative age, meaning
                // a modified time in the future, counts as stale. Example: with a max age of
                // 86,400,000 and a file modified 90,000,000 ms ago, the result is STALE and null.
                if (max_age_millisecs > 0 && (age_in_millisecs < 0 || age_in_millisecs > max_age_millisecs)) {

                    // comment out the following line to keep using existing playlists
                    setStatus(PlaylistStatus.STALE);

                    // comment out the following line to keep using existing playlists
                    return null;
                }

                playlist = fileStore.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }  // end method loadPlaylist

    /**
     * Returns UNKNOWN when nothing has been saved yet. The stored name must match a PlaylistStatus
     * constant, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains("STATUS")) {
                String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;

    } // end method readStatus

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty path, skips the write and ends in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist p, String path) {

        if (p != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);

            fileStore = new Playlist.PlaylistFile(p);

            if (fileStore != null) {
                try {
                    fileStore.write(this, path);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, path);

                    sendBroadcast(broadcast);

                    // Returning here skips the error status and broadcast below, which every
                    // failure path reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(path, null);

    } // end method savePlaylist

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();

            if (ed != null) {
                ed.putString("STATUS", s.name());

                ed.commit();
            }
        }

    } // end method setStatus

    /**
     * The current status name lets receivers tell which operation failed. The path and id are
     * added only when they are non-null.
     */
    private void broadcastError(String path, String id) {

        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (path != null) {
            broadcast.putExtra(EXTRA_FILENAME, path);
        }

        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status, so they work from any context while the service
     * runs on its own thread.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);

        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    } // end method onCreate

    /**
     * A save in progress is left running so the file write is not cut short. Opening or loading is
     * cancelled, and so is any started expansion.
     */
    @Override
    public void onDestroy() {

        // unless saving, cancel any file IO in progress; also cancel any expanding work
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isLoading() || fileStore.isParsing())) {
                fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }

        if (expander != null && (expander.isLoading() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();

    } // end method onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before any work, so isLoadingOrExpanding reports true while the load
                // runs.
                setStatus(PlaylistStatus.LOADING);

                String path = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the one-day limit applies. Pass 0 or less to accept a
                // file of any age.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist p;

                if (path != null && !"".equals(path)) {
                    p = loadPlaylist(path, max_age_millisecs);

                    // A cancel from a CANCEL intent, the loader or the expander ends in
                    // CANCELLED_LOADING, and currentPlaylist is left unchanged.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(path, null);

                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(path, null);

                    return;
                }

                if (p != null) {
                    if (p != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = p;

                        broadcast.putExtra(EXTRA_FILENAME, path);

                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // Covers a stale, missing or unreadable file. The status set by loadPlaylist
                    // tells receivers which case occurred.
                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, path);

                    sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist already loaded. With none loaded, it fails with
                // ERROR_EXPANDING.
                Playlist p = currentPlaylist;

                if (p != null) {
                    // The id is kept because p is set to null on failure paths, while broadcasts
                    // still need the id.
                    String id = p.id;  // used in case this method gets interrupted

                    // All four extras must name string-array resources. The default 0 is not a
                    // valid id, and getStringArray throws on it.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String path = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expansion needs the flag set. An empty path turns it off.
                    boolean save_after_expanding = (!"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] track_types = null;

                    // Checked before any work, so a CANCEL that arrived earlier stops this job at
                    // once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, p.id);

                        p = null;

                        return;
                    }
                    else if (p != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);

                            if (expander != null) {
                                files = res.getStringArray(files_res_id);
                                titles = res.getStringArray(titles_res_id);
                                descriptions = res.getStringArray(descriptions_res_id);
                                track_types = res.getStringArray(track_types_res_id);

                                // Copied so the expanded playlist keeps the original's
                                // description, author, category and language.
                                expander.description = p.description;
                                expander.language = p.language;
                                expander.version = p.version;
                                expander.origin = p.origin;

                                p = expander.expand(files, titles, descriptions, track_types).getPlaylist();
                            }
                            else {
                                p = null;
                            }
                        }
                        else {
                            p = null;
                        }
                    }
                    else {
                        p = null;
                    }

                    // Checked after expand, so a cancel during expansion discards the result and
                    // keeps the previous current playlist.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);

                        return;
                    }

                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (p != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers read the expanded
                            // playlist.
                            currentPlaylist = p;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            sendBroadcast(broadcast);
                        }

                        // Runs on the same thread after the expanded broadcast, so the saved or
                        // error broadcast always follows PLAYLIST_EXPANDED.
                        if (save_after_expanding) {
                            savePlaylist(p, path);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even for invalid inputs. savePlaylist then moves it to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist p = currentPlaylist;

                String path = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, path);
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }

    } // end method onHandleIntent

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a CANCEL
     * reach the job running in onHandleIntent instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // cancel all file IO and expanding work
            if (ACTION_CANCEL.equals(action)) {
                // Nothing here clears this flag, so later jobs in this instance also see it as
                // set.
                cancelled = true;  // cancel any IO or expander operations that haven't started yet

                // interrupt and stop any IO or expander operation that is currently in progress
                if (fileStore != null) {
                    fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start id stops the service even with intents still queued.
                // onDestroy then cancels remaining loader and expander work.
                stopSelf();
            }
        }

        // The super call still queues the intent, so onHandleIntent also receives the CANCEL and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);

    } // end method onStartCommand

} // end class Audio332483_PlaylistManager
