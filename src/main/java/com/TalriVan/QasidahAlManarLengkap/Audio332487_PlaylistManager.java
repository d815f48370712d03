package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists 
 * on a service thread (i.e. asynchronously). 
 *
 * This service report results by broadcasting intents.
 * 
 * @see PlaylistStatus
 * @see Playlist
 */
public class Audio332487_PlaylistManager extends IntentService {

	/**
	 * Reference to the publicly available currently loaded/expanded/saved 
	 * playlist.  
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reference to the publicly available currently loaded/expanded/saved 
	 * playlist.  
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so every service instance and the callers of the static helpers share the
		// playlist last loaded or expanded here.
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from file.  This method will block (i.e. it will not 
	 * return until load completes or fails).
	 * 
	 * @param filename Filename to load the playlist from.
	 * @param maxLoadAge Maximum age of the loaded data in milliseconds; 
	 * zero or less means any age is accepted.
	 *  
	 * @see Playlist.PlaylistFile
	 * @see PlaylistStatus#STALE
	 * @see PlaylistStatus#FRESH
	 * @see PlaylistStatus#NOT_FOUND
	 * @see PlaylistStatus#ERROR_LOADING
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxLoadAge) {

		/*
		 * Load the given playlist file.
		 */
		Playlist playlist = null;
		// A new loader per call is kept in the field so onStartCommand and onDestroy, running on
		// the main thread, can cancel the one in flight.
		playlistLoader = new Playlist.PlaylistFile();
		if (null != playlistLoader) {
			try {
				// Time is taken before the load starts, so the age is measured against when the
				// request began, not when reading finished.
				final long systemTimeNow = System.currentTimeMillis();
				
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && playlistLoader.hasFailed())
					throw new IOException(filename + " could not be read");
				// A cancel writes no status here, so it stays LOADING and the caller reports the
				// cancel.
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					// cancelled - do nothing
				}
				else {
					final long fileTimestamp = playlistLoader.timestamp;
					// Example: maxLoadAge 86400000 (24 hours) and a file stamped 25 hours ago
					// gives dataAge 90000000, so the file is STALE. A negative age means a
					// timestamp in the future and is also STALE.
					final long dataAge = systemTimeNow - fileTimestamp;
					
					if (maxLoadAge > 0
							&& (dataAge < 0 || dataAge > maxLoadAge)) {
						// playlist too old
						writeStatus(PlaylistStatus.STALE);						
					}
					else {
						// Only a fresh file yields a playlist; every other path returns null.
						playlist = playlistLoader.readPlaylist(this);					
						writeStatus(PlaylistStatus.FRESH);						
					}
				}
			} 
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException, so it must be caught before the general
				// handler.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}		

		return playlist;
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String SHARED_PREFERENCES_NAME = 
			"com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager";

	/**
	 * Reads and returns the current status from shared preferences. 
	 * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// The stored string must be a PlaylistStatus constant name, or valueOf throws
		// IllegalArgumentException.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;		
		SharedPreferences sp = contextWrapper.getSharedPreferences(
       		 SHARED_PREFERENCES_NAME
        , 0);
		if (null != sp && sp.contains("STATUS")) {				
			playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Writes the given status to shared preference. 
	 */
	private void writeStatus(PlaylistStatus status) {
		// The field is set first so broadcastError, which reads it, reports this status. commit()
		// writes synchronously, so readStatus sees the value once this returns.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				SHARED_PREFERENCES_NAME
				, 0);
		if (null != sp) {
			SharedPreferences.Editor spe = sp.edit();
			if (null != spe) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}	

	/**
	 * An IntentService must always have a constructor that calls the super 
	 * constructor.  The string supplied is used to name the worker thread.
	 */
	public Audio332487_PlaylistManager() {
		super("Audio332487_PlaylistManager");
	}

	/**
	 * Set only by a CANCEL intent. Once true it stays true for this instance, and later requests
	 * handled by it end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist 
				|| null == filename 
				|| "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			writeStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (null != playlistLoader) {
				try {	
					playlistLoader.write(this, filename);				
					writeStatus(PlaylistStatus.SAVED);

					// Broadcast successfully saved result
					final Intent msg = new Intent();
					msg.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.broadcast.PLAYLIST_SAVED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);			

					msg.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(msg);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 * @param filename The filename concerned, or null.
	 * @param playlistId The playlist ID concerned, or null.
	 */
	private void broadcastError(
			final String filename,
			final String playlistId ) {

		final Intent msg = new Intent();
		msg.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);			

		// The status name always goes along, so receivers can tell which step failed.
		msg.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", status.name());

		if (null != filename) {
			msg.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
		}

		if (null != playlistId) {
			msg.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(msg);		
	}

	/**
	 * These helpers read the persisted status, so they work without a reference to a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = status == PlaylistStatus.LOADING
				      || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = status == PlaylistStatus.SAVING
				      || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel any ongoing load/expand
		if (this.status != PlaylistStatus.SAVING) {
			if (null != this.playlistLoader) {
				if (this.playlistLoader.isLoading() 
						|| this.playlistLoader.isParsing()) {
					playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
			}
		}
		if (null != this.playlistExpander) {
			if (this.playlistExpander.isLoading()
					|| this.playlistExpander.isExpanding()) {
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. 
	 * Only one Intent is processed at a time, but the processing happens on a 
	 * worker thread that runs independently from other application logic. 
	 * So, if this code takes a long time, it will hold up other requests to 
	 * the same IntentService, but it will not hold up anything else. When all 
	 * requests have been handled, the IntentService stops itself, so you should 
	 * not call stopSelf().
	 *
	 * @param intent The value passed to {@link 
	 * android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");

				// Get the playlist 
				long maxAge = intent.getLongExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (null != filename && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(
							filename, 
							maxAge
							);

					// Cancellation is checked after the load returns because CANCEL may arrive
					// while it blocks.
					if (cancelled 
							|| null != playlistLoader && playlistLoader.isCancelled()
							|| null != playlistExpander && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist) {
						if (null != playlist) {
							final Intent msg = new Intent();
							msg.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.broadcast.PLAYLIST_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);		

							setCurrentPlaylist(playlist);
							msg.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(msg);
						}
					}
					else {
						final Intent msg = new Intent();
						msg.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
						// failed or was cancelled without throwing.
						msg.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", status.name());
						msg.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(msg);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.action.EXPAND"
					.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (null != currentPlaylist) {
					final String playlistId = currentPlaylist.id;
					// All four resource IDs must be supplied. The default 0 makes getStringArray
					// throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);	
					final String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = (!("".equals(filename))
							&& intent.getBooleanExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else {
						final Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (null != playlistExpander) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								// carry the current playlist's settings over to the expander
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.language = currentPlaylist.language;
								playlistExpander.version = currentPlaylist.version;
								playlistExpander.origin = currentPlaylist.origin;

								expandedPlaylist = playlistExpander
										.expand(
												filesArray, 
												titlesArray, 
												descriptionsArray,
												trackTypesArray)
												.getPlaylist();
							}
						}
					}

					// Broadcast expanded result					
					if (cancelled || null != playlistExpander && playlistExpander.isCancelled()) {										
						// An expander cancelled during expand wins over any result it built.
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != expandedPlaylist) {
						writeStatus(PlaylistStatus.EXPANDED);

						final Intent msg = new Intent();
						msg.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);					

						if (null != expandedPlaylist) {
							setCurrentPlaylist(expandedPlaylist);
							msg.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(msg);
						}

						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
						// that one before the saved or error broadcast.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}		
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.action.SAVE".equals(action)) {
				// Invalid arguments make savePlaylist overwrite this with ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);

				// Save the current playlist		
				final Playlist currentPlaylist = getCurrentPlaylist();						
				final String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread. Requests on the single worker thread run one
		// at a time, so onHandleIntent would see it only after the running request ends.
		if (intent != null && "com.TalriVan.QasidahAlManarLengkap.Audio332487.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (null != this.playlistLoader) {
				playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
			if (null != this.playlistExpander) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
