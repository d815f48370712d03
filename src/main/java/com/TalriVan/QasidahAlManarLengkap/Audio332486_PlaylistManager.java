/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast. Every step writes a PlaylistStatus both to the status
 * field and to a private SharedPreferences entry. Static helpers such as readStatus and
 * isLoadingOrExpanding can therefore report progress from other components without a service
 * instance. A successful LOAD or EXPAND stores its result in the static currentPlaylist, which
 * later EXPAND and SAVE requests read. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332486_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success, and
   * EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read this on the main thread while
   * onHandleIntent replaces it on the worker thread.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last persisted status; broadcastError sends this value, so updateStatus
   * must run before each error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio332486_PlaylistManager()
  {
    super("Audio332486_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return Audio332486_PlaylistManager.currentPlaylist;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Uses the same preferences name as updateStatus, so it sees whatever status the service last
    // committed, even from an earlier instance.
    SharedPreferences prefs = context.getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, or the loader reports cancelled; in
   * that last case the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failure;
      try
      {
        long now = System.currentTimeMillis();
        // The timestamp is taken before open, so the time spent opening does not count toward the
        // file's age.
        this.loader.open(this, filename);
        // A failure without cancellation becomes an IOException, so it is reported as
        // ERROR_LOADING by the catch below.
        if ((!this.loader.isCancelled()) && (this.loader.hasFailed()))
          throw new IOException(filename + " could not be read");
        // A cancelled open returns null without a status change; onHandleIntent then sees
        // loader.isCancelled() and reports CANCELLED_LOADING.
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
          return playlist;
        long age = now - this.loader.timestamp;
        // a max age of zero or less disables the staleness check
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.readPlaylist(this);
        updateStatus(PlaylistStatus.FRESH);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      updateStatus(failure);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, for example a SAVE with no current playlist, or a null or empty name skips
    // the write and ends in ERROR_SAVING below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      updateStatus(PlaylistStatus.SAVING);
      // Replaces any loader left by an earlier load, so onStartCommand and onDestroy then act on
      // this writer.
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached on rejected input or a failed write; the error broadcast carries the filename, which
    // may be null, and no playlist id.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void updateStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistID)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
    if (playlistID != null)
      broadcast.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A running load or parse is flagged to cancel on shutdown, but not while saving, so a write
    // in progress is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isParsing())))
      this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    if ((this.expander != null) && ((this.expander.isLoading()) || (this.expander.isExpanding())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.LOAD".equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
        // The default max age is 24 hours: 24 × 60 × 60 × 1000 = 86400000 ms.
        long maxAge = intent.getLongExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked before the null test because a cancelled load also returns null and must be
        // reported as CANCELLED_LOADING, not as a missing playlist.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null)
        {
          Intent notLoaded = new Intent();
          notLoaded.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          notLoaded.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", this.status.name());
          notLoaded.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(notLoaded);
          return;
        }
        Intent loaded = new Intent();
        loaded.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before the broadcast goes out, so receivers can call
        // getCurrentPlaylist as soon as they get PLAYLIST_LOADED.
        setCurrentPlaylist(playlist);
        loaded.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(loaded);
        return;
      }
      if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist current = getCurrentPlaylist();
        if (current == null)
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Kept so the error broadcasts below still name the playlist being expanded.
        String playlistID = current.id;
        // All four resource-id extras are needed; with the default 0, getStringArray throws
        // Resources.NotFoundException.
        int baseFilesResId = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
        int baseTitlesResId = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
        int baseDescriptionsResId = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int baseTrackTypesResId = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveAs = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
        boolean saveAfterwards = false;
        // Only an empty name turns saving off; a null name passes this test and savePlaylist then
        // reports ERROR_SAVING.
        if (!"".equals(saveAs))
          saveAfterwards = intent.getBooleanExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expanded = null;
        if (this.cancelled)
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(current.id, current.title);
            if (this.expander != null)
            {
              String[] baseFiles = resources.getStringArray(baseFilesResId);
              String[] baseTitles = resources.getStringArray(baseTitlesResId);
              String[] baseDescriptions = resources.getStringArray(baseDescriptionsResId);
              String[] baseTrackTypes = resources.getStringArray(baseTrackTypesResId);
              this.expander.description = current.description;
              this.expander.language = current.language;
              this.expander.version = current.version;
              this.expander.origin = current.origin;
              // The expander starts from the current playlist's id, title and metadata, and builds
              // a new playlist from the four parallel string arrays.
              expanded = this.expander.expand(baseFiles, baseTitles, baseDescriptions, baseTrackTypes).getPlaylist();
            }
          }
        }
        // Rechecked after expanding because a CANCEL can arrive on the main thread while expand
        // runs.
        if ((this.cancelled) || (this.expander != null) && (this.expander.isCancelled()))
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
          return;
        }
        if (expanded != null)
        {
          updateStatus(PlaylistStatus.EXPANDED);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with LOAD, the expanded playlist becomes current before PLAYLIST_EXPANDED is
            // sent.
            setCurrentPlaylist(expanded);
            expandedIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            sendBroadcast(expandedIntent);
          }
          if (saveAfterwards)
            savePlaylist(expanded, saveAs);
          return;
        }
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistID);
        return;
      }
      if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.SAVE".equals(action))
      {
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The CANCEL intent is still passed to super, so it is queued and reaches onHandleIntent,
    // where no branch matches it.
    if ((intent != null) && ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf with no start id stops the service even if other requests are still queued.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
