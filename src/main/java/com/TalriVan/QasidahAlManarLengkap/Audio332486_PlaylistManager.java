package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is caught in
 * onStartCommand on the main thread so it can reach a request already running. Each step's status
 * is committed to shared preferences for the static helpers, and each outcome is broadcast with
 * the DEFAULT category.
 */
public class Audio332486_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared by every instance in the process and lost when the process dies; set
   * only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Never reset by this class, so once set, later requests handled by the same instance end as
   * cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio332486_PlaylistManager()
  {
    super("Audio332486_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return Audio332486_PlaylistManager.currentPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
   * text is not a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, or the loader reports cancelled; in
   * that last case the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The start time is taken before the read, so read time does not add to the age.
        long l = System.currentTimeMillis();
        this.loader.open(this, paramString);
        if ((!this.loader.isCancelled()) && (this.loader.hasFailed()))
          throw new IOException(paramString + " could not be read");
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
          return localPlaylist;
        // With the default max age of 86400000 ms, a file stamped 90000000 ms ago is STALE. A
        // negative age, meaning a timestamp after now, is also STALE.
        long l1 = l - this.loader.timestamp;
        // a max age of zero or less disables the staleness check
        if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
        {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = this.loader.readPlaylist(this);
        updateStatus(PlaylistStatus.FRESH);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      updateStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException ends as ERROR_SAVING plus an
   * error broadcast; success broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      // Set here too because EXPAND calls this directly. onDestroy reads SAVING to avoid
      // cancelling a write.
      updateStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, paramString);
        updateStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * The field is set first, then commit() writes synchronously, so a receiver calling readStatus
   * after a broadcast sees the new value.
   */
  private void updateStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the current status, so callers must update the status before
   * calling this.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    sendBroadcast(localIntent);
  }

  /**
   * These helpers read only the persisted status, so a process killed mid-operation leaves
   * LOADING, EXPANDING or SAVING behind.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; a pending or running load is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isParsing())))
      this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    if ((this.expander != null) && ((this.expander.isLoading()) || (this.expander.isExpanding())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.LOAD".equals(str1))
      {
        updateStatus(PlaylistStatus.LOADING);
        String str5 = paramIntent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
        // Default max age is 86400000 ms, which is 24 hours.
        long l = paramIntent.getLongExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str5 == null) || ("".equals(str5)))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str5, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str5, l);
        // Checked after loading, so cancellation overrides any status loadPlaylist set, even
        // FRESH. An expander left from an earlier EXPAND in this instance also counts.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str5, null);
          return;
        }
        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        if (localPlaylist == null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          localIntent4.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", this.status.name());
          localIntent4.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", str5);
          sendBroadcast(localIntent4);
          return;
        }
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        // Set before the broadcast so receivers calling getCurrentPlaylist get the new playlist.
        setCurrentPlaylist(localPlaylist);
        localIntent3.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", str5);
        sendBroadcast(localIntent3);
        return;
      }
      if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.EXPAND".equals(str1))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = getCurrentPlaylist();
        if (localPlaylist1 == null)
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Captured first so the error broadcasts below still carry the id.
        String str3 = localPlaylist1.id;
        // All four resource ids are required; getStringArray on a missing or zero id throws
        // Resources.NotFoundException, and nothing here catches it.
        int i = paramIntent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
        boolean bool = false;
        // A null filename passes this check, so savePlaylist then ends with ERROR_SAVING.
        if (!"".equals(str4))
          bool = paramIntent.getBooleanExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist localPlaylist2 = null;
        if (this.cancelled)
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          return;
        }
        else
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
            if (this.expander != null)
            {
              String[] arrayOfString3 = localResources.getStringArray(i);
              String[] arrayOfString4 = localResources.getStringArray(j);
              String[] arrayOfString1 = localResources.getStringArray(k);
              String[] arrayOfString2 = localResources.getStringArray(m);
              this.expander.description = localPlaylist1.description;
              this.expander.language = localPlaylist1.language;
              this.expander.version = localPlaylist1.version;
              this.expander.origin = localPlaylist1.origin;
              localPlaylist2 = this.expander.expand(arrayOfString3, arrayOfString4, arrayOfString1, arrayOfString2).getPlaylist();
            }
          }
        }
        // The expander may be cancelled from the main thread during build; any playlist it built
        // is then discarded.
        if ((this.cancelled) || (this.expander != null) && (this.expander.isCancelled()))
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist2 != null)
        {
          updateStatus(PlaylistStatus.EXPANDED);
          if (localPlaylist2 != null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(localPlaylist2);
            localIntent1.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            sendBroadcast(localIntent1);
          }
          // Runs after the EXPANDED broadcast, so the save status replaces EXPANDED.
          if (bool)
            savePlaylist(localPlaylist2, str4);
          return;
        }
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      if ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.SAVE".equals(str1))
      {
        updateStatus(PlaylistStatus.SAVING);
        // With no current playlist this ends as ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), paramIntent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
      if (!"com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.CANCEL".equals(str1));
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs before the intent is queued, so CANCEL interrupts the running request. stopSelf() ends
    // the service, so requests still queued are dropped.
    if ((paramIntent != null) && ("com.TalriVan.QasidahAlManarLengkap.Audio332486.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
