/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is announced by a broadcast, and progress is recorded as a PlaylistStatus in shared
 * preferences, which the static is-helpers read back. A load reads a PlaylistFile, checks its age
 * and publishes the result in the static currentPlaylist. An expand rebuilds that playlist through
 * a PlaylistExpander from four string-array resources and may then save it, and a save writes
 * currentPlaylist to a file, so both depend on an earlier load. A cancel request is caught in
 * onStartCommand and raises flags that the worker checks between steps.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.TalriVan.QasidahAlManarLengkap.Playlist.PlaylistExpander;
import com.TalriVan.QasidahAlManarLengkap.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332482_PlaylistManager extends IntentService
{
   // Intent actions, extras and broadcasts
   private static final String PLAYLIST_BROADCAST_PREFIX =
      "com.TalriVan.QasidahAlManarLengkap.Audio332482.PlaylistManager.broadcast.";
   private static final String PLAYLIST_ACTION_PREFIX =
      "com.TalriVan.QasidahAlManarLengkap.Audio332482.PlaylistManager.action.";
   private static final String PLAYLIST_CMD_EXTRA_PREFIX =
      "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.";
   /**
    * Request actions, matched in onHandleIntent and onStartCommand; the extras below carry each
    * request's arguments and are also reused as extras on the outgoing broadcasts.
    */
   private static final String PLAYLIST_ACTION_EXPAND =
      PLAYLIST_ACTION_PREFIX + "EXPAND";
   private static final String PLAYLIST_ACTION_CANCEL =
      PLAYLIST_ACTION_PREFIX + "CANCEL";
   private static final String PLAYLIST_ACTION_LOAD =
      PLAYLIST_ACTION_PREFIX + "LOAD";
   private static final String PLAYLIST_ACTION_SAVE =
      PLAYLIST_ACTION_PREFIX + "SAVE";
   private static final String PLAYLIST_CMD_EXTRA_STATUS =
      PLAYLIST_CMD_EXTRA_PREFIX + "STATUS";
   private static final String PLAYLIST_CMD_EXTRA_FILENAME =
      PLAYLIST_CMD_EXTRA_PREFIX + "FILENAME";
   // Default max age = 1 day = (1*24*60*60*1000) milliseconds
   private static final String PLAYLIST_CMD_EXTRA_MAX_AGE_MILLISECS =
         PLAYLIST_CMD_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String PLAYLIST_CMD_EXTRA_PLAYLIST_ID =
         PLAYLIST_CMD_EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String PLAYLIST_CMD_EXTRA_FILES_RES_ID =
         PLAYLIST_CMD_EXTRA_PREFIX + "FILES_RES_ID";
   private static final String PLAYLIST_CMD_EXTRA_TITLES_RES_ID =
         PLAYLIST_CMD_EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String PLAYLIST_CMD_EXTRA_DESCRIPTIONS_RES_ID =
         PLAYLIST_CMD_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String PLAYLIST_CMD_EXTRA_TRACK_TYPES_RES_ID =
         PLAYLIST_CMD_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String PLAYLIST_CMD_EXTRA_SAVE_AFTER_EXPANDING =
         PLAYLIST_CMD_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   /**
    * Outcome broadcasts; every one carries Intent.CATEGORY_DEFAULT, and the error broadcast also
    * carries the status name so receivers can tell which step failed.
    */
   private static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED =
      PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED =
      PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED =
      PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED =
         PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String PLAYLIST_BROADCAST_ERROR =
         PLAYLIST_BROADCAST_PREFIX + "ERROR";

   // Private data members
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL request in onStartCommand and never cleared here, so it stays true for
    * the rest of this instance's life; volatile because it is written on the main thread and read
    * on the worker.
    */
   private volatile boolean cancelled;
   /**
    * Kept in a field so that onStartCommand and onDestroy, on the main thread, can cancel the
    * expansion the worker is running.
    */
   private volatile PlaylistExpander playlistExpander;
   /**
    * Holds the file being read or written, for the same cancellation reason as playlistExpander.
    */
   private volatile PlaylistFile playlistFile;
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Static, so it outlives this service instance and is shared with any caller of
    * getCurrentPlaylist or setCurrentPlaylist in the process; it is replaced only after a
    * successful load or expansion.
    */
   private static Playlist currentPlaylist;

   /**
    * Constructs a new instance of the {@link Audio332482_PlaylistManager}
    * class.
    */
   public Audio332482_PlaylistManager()
   {
      super("Audio332482_PlaylistManager");
   }

   /**
    * Returns null when the file is missing, stale or cancelled, or when reading fails. For a
    * cancelled file the status is left unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist result = null;
      playlistFile = new PlaylistFile();
      if (playlistFile != null)
      {
         try
         {
            // Taken before open() so the age is measured from the moment the request started.
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // A read failure that is not due to cancellation is turned into an IOException, so it
            // lands in the ERROR_LOADING handler below.
            if ((!playlistFile.isCancelled()) && playlistFile.hasFailed())
               throw new IOException(filename + " could not be read");

            if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed()))
            {
               // Example: with maxAgeMillis 86400000 and a timestamp two hours old, age is
               // 7200000, which is in range, so the file is read and marked FRESH. A timestamp
               // later than now gives a negative age and the STALE status, unless maxAgeMillis is
               // zero or less, which turns the age check off.
               long age = now-playlistFile.timestamp;

               if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
               {
                  result = playlistFile.readPlaylist(this);
                  // If readPlaylist throws, this line is skipped and the status becomes
                  // ERROR_LOADING instead.
                  setStatus(PlaylistStatus.FRESH);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }
   
   /**
    * Reads the status written by setStatus, so any component with a context can poll progress
    * without binding to the service. It returns UNKNOWN until the first status is stored; the
    * stored value is always an enum name, so valueOf can map it back.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(
         "com.TalriVan.QasidahAlManarLengkap.Audio332482.PlaylistManager", Context.MODE_PRIVATE);

      if ((prefs != null) &&
          (prefs.contains("STATUS")))
      {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                         PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Updates both the in-memory copy, which broadcastError and the not-loaded broadcast put in
    * their extras, and the stored copy. commit() writes synchronously, so a getStatus call made
    * right after sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences(
         "com.TalriVan.QasidahAlManarLengkap.Audio332482.PlaylistManager", Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }
   
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean saved = false;

      // A null or empty filename, or no playlist, skips the write and falls through to
      // ERROR_SAVING with an error broadcast.
      if ((playlist != null) && 
          (filename != null) &&
          !("".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new PlaylistFile(playlist);

         if (playlistFile == null)
         {
            return;
         }

         try
         {
            playlistFile.write(this, filename);
            saved = true;
            setStatus(PlaylistStatus.SAVED);
            // Tell UI event-handlers that the playlist saving
            // process has finished
            Intent doneIntent = new Intent();
            doneIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_SAVED);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            doneIntent.putExtra(PLAYLIST_CMD_EXTRA_FILENAME, filename);
            sendBroadcast(doneIntent);
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // Reached both for rejected arguments and for a write that threw IOException.
      if (!saved)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   /**
    * Sends PLAYLIST_BROADCAST_ERROR with the current status name, adding the filename and playlist
    * id only when they are non-null.
    */
   private void broadcastError(String filename, String playlistID)
   {
      // Tell UI event-handlers that the requested operation
      // has failed
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PLAYLIST_BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(PLAYLIST_CMD_EXTRA_STATUS, status.name());
      
      if (filename != null)
      {
         broadcastIntent.putExtra(PLAYLIST_CMD_EXTRA_FILENAME, filename);
      }
      
      if (playlistID != null)
      {
         broadcastIntent.putExtra(PLAYLIST_CMD_EXTRA_PLAYLIST_ID, playlistID);
      }
      
      sendBroadcast(broadcastIntent);
   }
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      PlaylistStatus value = getStatus(contextWrapper);
      // EXPANDING counts as loading here and, in isSaving, also as saving, so both return true
      // during an expansion.
      return (value == PlaylistStatus.LOADING) ||
             (value == PlaylistStatus.EXPANDING);
   }
   static boolean isSaving(ContextWrapper contextWrapper)
   {
      PlaylistStatus value = getStatus(contextWrapper);
      return (value == PlaylistStatus.SAVING) ||
             (value == PlaylistStatus.EXPANDING);
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.IntentService#onCreate()
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.IntentService#onDestroy()
    */
   @Override
   public void onDestroy()
   {
      // Cancels a file only while it is loading or parsing, and only when the status is not
      // SAVING, so a file being written is not cancelled when the service is torn down.
      if ((status != PlaylistStatus.SAVING) && 
          (playlistFile != null) && 
          (playlistFile.isLoading() || playlistFile.isParsing()))
      {
         playlistFile.cancelMode = PlaylistFile.CancelMode.CANCEL;
      }
      
      if ((playlistExpander != null) && 
          (playlistExpander.isLoading() || playlistExpander.isExpanding()))
      {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }
   
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Figure out what action to take, using data from the intent
      if (intent != null)
      {
         String action = intent.getAction();

         // LOAD: status is LOADING until loadPlaylist sets its outcome.
         if (PLAYLIST_ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(PLAYLIST_CMD_EXTRA_FILENAME);
            // When the extra is absent, 86400000 ms (24*60*60*1000) is used, so a file more than a
            // day old counts as stale.
            long maxAge = intent.getLongExtra(PLAYLIST_CMD_EXTRA_MAX_AGE_MILLISECS, 
                                              86400000L);
            Playlist playlist = null;

            if ((filename != null) && !("".equals(filename)))
            {
               playlist = loadPlaylist(filename, maxAge);

               // Any of the three cancel signals turns the whole result into CANCELLED_LOADING,
               // even when a playlist was read.
               if (!cancelled &&
                   ((playlistFile == null) || !playlistFile.isCancelled()) &&
                   ((playlistExpander == null) || !playlistExpander.isCancelled()))
               {
                  // A loaded playlist becomes currentPlaylist and the status stays FRESH. A null
                  // result sends NOT_LOADED with the status loadPlaylist left, e.g. NOT_FOUND for
                  // a missing file or STALE for an old one.
                  if (playlist != null)
                  {
                     Intent doneIntent = new Intent();

                     if (playlist != null)
                     {
                        doneIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        // Tell UI event handlers that the playlist loading
                        // process has finished
                        doneIntent.putExtra(PLAYLIST_CMD_EXTRA_FILENAME,
                                            filename);
                        sendBroadcast(doneIntent);
                     }
                   }
                  else
                  {
                     // Tell UI event-handlers that the playlist loading
                     // process has failed
                     Intent failIntent = new Intent();
                     failIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
                     failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     failIntent.putExtra(PLAYLIST_CMD_EXTRA_STATUS, status.name());
                     failIntent.putExtra(PLAYLIST_CMD_EXTRA_FILENAME, filename);
                     sendBroadcast(failIntent);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               // A missing or empty filename never reaches loadPlaylist.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (PLAYLIST_ACTION_EXPAND.equals(action))
         {
            // EXPAND works on the playlist left in currentPlaylist, so a LOAD must have succeeded
            // first.
            setStatus(PlaylistStatus.EXPANDING);
            Resources resources = null;
            Playlist plist = getCurrentPlaylist();

            if (plist != null)
            {
               // Saved before plist is replaced, so the cancel and error broadcasts can still name
               // the playlist when expansion yields null.
               String playlistID = plist.id;
               // Each missing extra reads as 0, so all four resource ids need to be supplied for
               // getStringArray to find the arrays.
               int filesResID = intent.getIntExtra(PLAYLIST_CMD_EXTRA_FILES_RES_ID, 0);
               int titlesResID = intent.getIntExtra(PLAYLIST_CMD_EXTRA_TITLES_RES_ID, 0);
               int descriptionsResID = intent.getIntExtra(PLAYLIST_CMD_EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResID = intent.getIntExtra(PLAYLIST_CMD_EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(PLAYLIST_CMD_EXTRA_FILENAME);
               // True only when the flag is set and the filename is not empty. A null filename
               // still passes this test and is then rejected by savePlaylist with ERROR_SAVING.
               boolean saveBack = !("".equals(filename)) &&
                                  (intent.getBooleanExtra(PLAYLIST_CMD_EXTRA_SAVE_AFTER_EXPANDING, false));

               // A cancel that arrived before this point stops the work before any resources are
               // read.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, plist.id);
                  plist = null;
                  return;
               }
               else if (plist != null)
               {
                  resources = getResources();

                  if (resources != null)
                  {
                     String[] files = null;
                     String[] titles = null;
                     String[] descriptions = null;
                     String[] trackTypes = null;

                     // The expander is built from the current playlist's id and title, and its
                     // language, version, description and origin are copied over. expand() returns
                     // an object whose getPlaylist() is the new playlist, which replaces plist.
                     playlistExpander = new PlaylistExpander(plist.id, plist.title);

                     if (playlistExpander != null)
                     {
                        files = resources.getStringArray(filesResID);
                        titles = resources.getStringArray(titlesResID);
                        descriptions = resources.getStringArray(descriptionsResID);
                        trackTypes = resources.getStringArray(trackTypesResID);
                        playlistExpander.language = plist.language;
                        playlistExpander.version = plist.version;
                        playlistExpander.description = plist.description;
                        playlistExpander.origin = plist.origin;
                        plist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                     }
                     else
                     {
                        plist = null;
                     }
                  }
                  else
                  {
                     plist = null;
                  }
               }

               // The cancel flags are checked after expand(), so a cancel that came before or
               // during expansion wins over a built result.
               if (cancelled || (playlistExpander != null) && 
                   playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistID);
               }
               else
               {
                  if (plist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);

                     if (plist != null)
                     {
                        // Tell UI event-handlers that the playlist expansion
                        // process has finished
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one for later EXPAND or SAVE
                        // requests.
                        currentPlaylist = plist;
                        doneIntent.putExtra(PLAYLIST_CMD_EXTRA_PLAYLIST_ID,
                                            plist.id);
                        sendBroadcast(doneIntent);
                     }

                     // The save runs after the EXPANDED broadcast, so the stored status moves on
                     // to SAVING and then SAVED or ERROR_SAVING.
                     if (saveBack)
                     {
                        savePlaylist(plist, filename);
                     }
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistID);
                  }
               }
            }
            else
            {
               // No current playlist: the error broadcast has neither filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (PLAYLIST_ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds. If it is null or the filename is empty,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist plist = getCurrentPlaylist();
            String filename = intent.getStringExtra(PLAYLIST_CMD_EXTRA_FILENAME);
            savePlaylist(plist, filename);
         }
         else if (PLAYLIST_ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
    * file or expander the worker is using. The intent is still passed to super and queued, where
    * onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && PLAYLIST_ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;

         if (playlistFile != null)
         {
            playlistFile.cancelMode = PlaylistFile.CancelMode.CANCEL;
         }

         if (playlistExpander != null)
         {
            playlistExpander.cancel();
         }

         // Stops the service right away, without waiting for queued requests, which brings
         // onDestroy.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
