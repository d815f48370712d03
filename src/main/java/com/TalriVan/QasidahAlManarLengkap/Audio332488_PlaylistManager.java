/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, keyed by the intent's action string. Each step records a PlaylistStatus both in the status
 * field and in private SharedPreferences under "STATUS", so other components can poll progress
 * through the static getStatus and is… helpers. Results go out as broadcasts, and a successful
 * load or expansion replaces the static currentPlaylist, which EXPAND and SAVE then work on.
 * CANCEL is intercepted in onStartCommand on the main thread, so it can flag and stop work that
 * the worker thread is already running.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332488_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives a service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist; only a successful LOAD or EXPAND replaces it here.
    */
   private   static       Playlist                  currentPlaylist;
   /**
    * Marked volatile because onStartCommand and onDestroy touch it on the main thread while
    * onHandleIntent uses it on the worker thread; savePlaylist also reassigns it.
    */
   private volatile       Playlist.PlaylistFile     loader;
   private volatile       Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL in onStartCommand and never reset, but each newly created service
    * instance starts with it false.
    */
   private volatile       boolean                   cancelled;
   /**
    * In-memory copy of the last status passed to saveStatus; onDestroy reads it, and it supplies
    * the STATUS extra of error and not-loaded broadcasts.
    */
   private volatile       PlaylistStatus            status = PlaylistStatus.UNKNOWN;

   //-----------------------------
   public Audio332488_PlaylistManager() {
      super("Audio332488_PlaylistManager");
   }

   static Playlist getCurrentPlaylist() { return (currentPlaylist); }
   /**
    * Returns the parsed playlist, or null when the file is missing, unreadable, stale or the load
    * is cancelled, and records the matching status. For example, with maxAge 86400000 and a file
    * timestamp 90000000 ms before now, age exceeds maxAge, so STALE is saved and null is returned
    * without parsing.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist     result = null;
      PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;

      loader = new Playlist.PlaylistFile();
      // The do/while(false) lets each break jump straight to the return. If the header read is
      // cancelled, no status is saved, so the stored value stays LOADING.
      do {
         if (loader == null)                 break;
         try {
            long now = System.currentTimeMillis();

            loader.open(this, filename);
            // A failure that was not a cancellation is turned into an IOException so the catch
            // below records ERROR_LOADING.
            if (!loader.isCancelled() && loader.hasFailed())
               throw new IOException(filename + " could not be read");
            if (loader.isCancelled() ||
                loader.hasFailed())          break;
            else {
               // A negative age means the stored timestamp is later than now; the check below
               // treats that as stale too.
               long  age = now - loader.timestamp;

               // A non-positive maximum age disables the staleness check.
               if ((maxAge > 0) &&
                   ((age < 0) ||
                    (age > maxAge))) {
                  saveStatus(PlaylistStatus.STALE);
                  break;
               }
            }
            // Parsing errors surface as FileNotFoundException or IOException and fall into the
            // catch clauses below.
            result = loader.readPlaylist(this);
            failureStatus = PlaylistStatus.FRESH;
            saveStatus(failureStatus);
            break;
         } catch (FileNotFoundException ex) { failureStatus = PlaylistStatus.NOT_FOUND; }
           catch (IOException           ex) { ex.printStackTrace(); failureStatus = PlaylistStatus.ERROR_LOADING; }
         // Reached only after a catch, because every path through the try either breaks or throws.
         saveStatus(failureStatus);
      } while (false);

      return (result);
   }
   /**
    * Reads the persisted status, giving UNKNOWN when nothing has been stored yet; valueOf throws
    * IllegalArgumentException if the stored text is not a PlaylistStatus name.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus    result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs  = context.getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager", Context.MODE_PRIVATE);

      if ((prefs != null) && prefs.contains("STATUS")) {
         String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

         result = PlaylistStatus.valueOf(value);
      }

      return (result);
   }
   static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
   /**
    * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
    * or empty filename, or an IOException from write ends in ERROR_SAVING plus an error broadcast
    * instead.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist != null) &&
          ( filename != null) &&
          !"".equals(filename)) {
         saveStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistFile(playlist);
         if (loader == null) return;

         try {
            loader.write(this, filename);
            saveStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();

            broadcast.setAction ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra  ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast); return;
         } catch (IOException ex) { ex.printStackTrace(); }
      }
      saveStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
   }
   /**
    * commit writes synchronously, so a getStatus call from another component right after this
    * returns sees the new value.
    */
   private void   saveStatus(PlaylistStatus status) {
      this.status = status;

      SharedPreferences prefs = getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager", Context.MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
   /**
    * The STATUS extra is taken from the status field, so callers run saveStatus before this to
    * report the right failure.
    */
   private void   broadcastError(String filename, String id) {
      Intent broadcast = new Intent();

      broadcast.setAction ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra  ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS",      status.name());
      if (filename != null) broadcast.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
      if (id       != null) broadcast.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", id);

      sendBroadcast(broadcast);
   }

   static boolean isExpanding      (ContextWrapper context) { return (getStatus(context) == PlaylistStatus.EXPANDING); }
   /**
    * True while a load or an expansion is in progress, judged only from the persisted status.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      boolean result = false;

      switch (getStatus(context)) {
         case LOADING   :
         case EXPANDING : { result = true; } break;

         default        : { result = false; } break;
      }

      return (result);
   }
   static boolean isSavingOrExpanding (ContextWrapper context) {
      boolean result = false;

      switch (getStatus(context)) {
         case SAVING    :
         case EXPANDING : { result = true; } break;

         default        : { result = false; } break;
      }

      return (result);
   }

   //-----------------------------
   @Override
   public void onCreate() {
      super.onCreate();
   }

   //-----------------------------
   @Override
   public void onDestroy() {
      // A write in progress is left alone so the file is not cut off mid-save; the loader is
      // cancelled only while it is still loading or parsing.
      if ((status  != PlaylistStatus.SAVING) &&
           (loader  != null) &&
           (loader.isLoading() ||
            loader.isParsing())) loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;

      if ((expander != null) &&
           (expander.isLoading() ||
            expander.isExpanding())) expander.cancel();

      super.onDestroy();
   }

   //-----------------------------
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();

         // LOADING is stored before the filename is checked, so even a rejected request passes
         // through that status first.
         if      ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.action.LOAD".equals(action)) {
            saveStatus(PlaylistStatus.LOADING);

            Playlist result;
            String   filename =          intent.getStringExtra ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
            // The default maximum age of 86400000 ms is 24 hours.
            long     maxAge   =          intent.getLongExtra   ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                86400000L);
            if ((filename == null) ||
                "".equals(filename)) {
                  saveStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return;
            }

            result = loadPlaylist(filename, maxAge);
            // && binds tighter than ||, so any of the three cancellation signals diverts to
            // CANCELLED_LOADING; the expander check can also see an expander left over from an
            // earlier EXPAND.
            if (cancelled ||
                (loader   != null) &&
                 loader.isCancelled() ||
                (expander != null) &&
                 expander.isCancelled()) {
               saveStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null);
               return;
            } else
            if (result != null) {
               if (result != null) {
                  Intent broadcast = new Intent();

                  broadcast.setAction ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The shared playlist is replaced only on a successful load; a failed or
                  // cancelled load keeps the previous one.
                  currentPlaylist = result;
                  broadcast.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
                  sendBroadcast(broadcast); return;
               }
            }
            else {
               // STATUS here is whatever loadPlaylist saved, such as NOT_FOUND, STALE or
               // ERROR_LOADING.
               Intent broadcast = new Intent();

               broadcast.setAction ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra  ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", status.name());
               broadcast.putExtra  ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME",       filename);
               sendBroadcast(broadcast); return;
            }
         }
         else
         if ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.action.EXPAND".equals(action)) {
                            saveStatus(PlaylistStatus.EXPANDING);

            Playlist result;
            Playlist current  =                   currentPlaylist;
            if (current != null) {
               String  id     =                   current.id;
               // The four IDs name string-array resources that are read as parallel lists of
               // files, titles, descriptions and track types.
               int     filesID    = intent.getIntExtra   ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID",         0);
               int     titlesID   = intent.getIntExtra   ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID",        0);
               int     descsID    = intent.getIntExtra   ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  0);
               int     trackTypesID = intent.getIntExtra ("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",   0);
               String  filename   = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
               // A null filename still lets the flag through, because !"".equals(null) is true;
               // savePlaylist then rejects it and records ERROR_SAVING.
               boolean saveAfterExpanding =
               (!"".equals(filename)) && intent.getBooleanExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                  // Checked before any resources are read, so a CANCEL that arrived while this
                  // intent waited in the queue skips the expansion entirely.
                  if (cancelled) {
                     saveStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, current.id);
                     result = null;
                     return;
                  } else
                  do {
                     if (current == null) { result = null; break; }
                     Resources resources = getResources();
                     if (resources == null) {
                        result = null;
                        break;
                     }

                     expander = new Playlist.PlaylistExpander(current.id, current.title);
                     if (expander == null) {
                        result = null;
                        break;
                     }

                     String[] files      = resources.getStringArray(filesID);
                     String[] titles     = resources.getStringArray(titlesID);
                     String[] descs      = resources.getStringArray(descsID);
                     String[] trackTypes = resources.getStringArray(trackTypesID);

                     // The expanded playlist keeps the current playlist's id, title, description,
                     // language, version and origin.
                     expander.description = current.description;
                     expander.language      = current.language;
                     expander.version    = current.version;
                     expander.origin       = current.origin;
                     result = expander.expand(files, titles, descs, trackTypes).getPlaylist(); break;
                  } while(false);
               // Cancellation is checked again after expanding; a result produced while cancelled
               // is discarded and the shared playlist keeps its old value.
               if (cancelled || (expander != null) &&
                    expander.isCancelled()) {
                  saveStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, id);
                  return;
               }
               else
               if (result != null) {
                  saveStatus(PlaylistStatus.EXPANDED);
                  if (result != null) {
                     Intent broadcast = new Intent();

                     broadcast.setAction ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = result;
                     broadcast.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", result.id);
                     sendBroadcast(broadcast);
                  }
                  // Saving runs only after the EXPANDED broadcast, so the status then moves on to
                  // SAVING and ends as SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) savePlaylist(result, filename);
               }
               else {
                  saveStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, id);
               } return;
            } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null);
            } return;
         }
         else
         if ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.action.SAVE".equals(action)) {
            saveStatus       (PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this intent runs, which may have been
            // replaced by a LOAD or EXPAND queued earlier.
            savePlaylist     (currentPlaylist, intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME"));
            return;
         }
         else
         if ("com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.action.CANCEL".equals(action)) {
            // The cancellation itself already took effect in onStartCommand; this queued copy of
            // the intent has nothing left to do.
            return;
         }
         else {
            return;
         }
      }
   }

   //-----------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	   // Cancellation is handled here so it takes effect while a queued intent is still being processed.
	   if ((intent != null)                                                                &&
            "com.TalriVan.QasidahAlManarLengkap.Audio332488.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // The worker thread reads this flag between steps of LOAD and EXPAND, so a running
         // request stops at its next check.
         cancelled       = true;
         if   (loader   != null)   loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
         if   (expander != null)   expander.cancel();
         // Stopping the service leads to onDestroy, which cancels a loader or expander that is
         // still busy.
         stopSelf();
      }

		// The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return (super.onStartCommand(intent, flags, startId));
	}
}
