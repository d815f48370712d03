package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling requests to create and save new
 * playlists, or to load previously created and saved playlists.<br>
 * <br>
 * The filenames can be specified as extras in the intents that you send to this class.
 */
public class Audio332480_PlaylistManager extends IntentService {
	//-------------------------------------------------------------------------------------------------------------------------
	// Static constants
	//-------------------------------------------------------------------------------------------------------------------------

	// SharedPreferences constants
	static final String SHARED_PREFS = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager";
	/**
	 * The status is stored in SharedPreferences so that the static checks can read it from any
	 * ContextWrapper without a reference to this service instance.
	 */
	static final String SHARED_PREFS_PLAYLIST_STATUS = "STATUS";
	
	// Actions for Intents
	static final String ACTION_CANCEL = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.action.SAVE";

	static final String BROADCAST_ACTION_ERROR = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.TalriVan.QasidahAlManarLengkap.Audio332480.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Extras for intents
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECONDS = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Other public constants
	public static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000;	// Used as the default max. age (in millisecs.) of a loaded playlist file - 24 hours

	
	//-------------------------------------------------------------------------------------------------------------------------
	// Private fields
	//-------------------------------------------------------------------------------------------------------------------------

	// The current playlist and playlist status
	private static Playlist currentPlaylist = null;		// Kept in memory for convenience of access by clients of this service
	/**
	 * This in-memory copy is what broadcastError() and the NOT_LOADED broadcast put into
	 * EXTRA_STATUS. setStatus() keeps it equal to the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Status of the current attempt to load, create or save a playlist

	// Helpers to create and save playlists, or reload previously saved playlists
	private volatile Playlist.PlaylistFile loader;					// Used to load/save an existing playlist
	private volatile Playlist.PlaylistExpander expander;				// Used to generate a new playlist

	/**
	 * Nothing in this class clears this flag. Once a cancel arrives, it stays set for every later
	 * intent handled by this instance.
	 */
	private volatile boolean cancelled;					// Set when a cancel request has been received

	
	//-------------------------------------------------------------------------------------------------------------------------
	// Constructors and destructors
	//-------------------------------------------------------------------------------------------------------------------------

	
	/**
	 * Constructor - creates an IntentService.
	 */
	public Audio332480_PlaylistManager() {
		// This name labels the IntentService worker thread. Intents are handled one at a time on
		// that thread, in arrival order.
		super("Audio332480_PlaylistManager");
	}

	//-------------------------------------------------------------------------------------------------------------------------
	// Static methods
	//-------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the playlist that was most recently loaded, expanded or set.
	 * <p>
	 * Note that this playlist <em>has not necessarily been saved successfully</em>.
	 * 
	 * @return the current playlist, or <code>null</code> if there is none
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the current status of this service.
	 * 
	 * @param context the context from which this method has been called
	 * @return the service's status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			context.getSharedPreferences(Audio332480_PlaylistManager.SHARED_PREFS, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist held by this service.
	 * 
	 * @param playlist the Playlist object to set
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//-------------------------------------------------------------------------------------------------------------------------
	// Private methods
	//-------------------------------------------------------------------------------------------------------------------------

	/**
	 * Attempts to load the playlist from the specified file.
	 * 
	 * @param filename the name of the file from which to load the playlist
	 * @param maxAgeInMilliseconds the maximum age (in milliseconds) that the playlist file is allowed to be before it's considered too out of
	 * date to be still useful (if it exceeds this age, it will not be loaded); specify zero or negative to indicate that no age limit should apply
	 * @return the loaded playlist, or <code>null</code> if the playlist has not been successfully loaded, or if it's too out of date to be useful
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Create and load the playlist through the loader

		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long ageOfFile = 0;			// In milliseconds
				// The start time is taken before open(), so the age is measured from when loading
				// began. Example: file timestamp 1,000 and start 90,000 give an age of 89,000 ms.
				long startTimestamp = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && loader.hasFailed())
					throw new IOException(filename + " could not be read");
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}
				ageOfFile = loader.timestamp;
				ageOfFile = (startTimestamp - ageOfFile);
				// A max age of zero or less turns the check off. A negative age, meaning the file
				// is dated after the load started, also counts as stale.
				if ((maxAgeInMilliseconds > 0) && ((ageOfFile < 0) || (ageOfFile > maxAgeInMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				// FRESH is set only after read() returns without throwing.
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Attempts to save the specified playlist to the specified file.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the name of the file in which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty input is rejected before the status becomes SAVING, so receivers get
		// ERROR_SAVING instead.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast a signal that we've saved the playlist to the file
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * This writes both the volatile field and the preference. commit() is synchronous, so
	 * getStatus() sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs =
			getSharedPreferences(Audio332480_PlaylistManager.SHARED_PREFS, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus() last stored, so callers must set the status
		// before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}

	//-------------------------------------------------------------------------------------------------------------------------
	// Static status checks
	//-------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns <code>true</code> if {@link #getStatus(android.content.ContextWrapper) getStatus} indicates that this service is currently expanding a playlist.
	 * 
	 * @param context the context from which this method has been called
	 * @return <code>true</code> if and only if this service is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if {@link #getStatus(android.content.ContextWrapper) getStatus} indicates that this service is currently loading or expanding a playlist.
	 * 
	 * @param context the context from which this method has been called
	 * @return <code>true</code> if and only if this service is currently loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		// EXPANDING also counts as loading, because expansion produces a new playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if {@link #getStatus(android.content.ContextWrapper) getStatus} indicates that this service is currently saving or expanding (and then saving) a playlist.
	 * 
	 * @param context the context from which this method has been called
	 * @return <code>true</code> if and only if this service is currently saving or expanding (and then saving) a playlist
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		// EXPANDING also counts as saving, because an expand request may save its result
		// afterwards.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//-------------------------------------------------------------------------------------------------------------------------
	// Lifecycle methods
	//-------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing (status SAVING) is left to finish, so a save in progress is not
		// cut off by destroy.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isParsing())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isLoading() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent is null when there is nothing to handle, so this returns with no status
		// change.
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		
		// Load an existing playlist from an external file
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlistLoaded = loadPlaylist(filename, maxAgeInMilliseconds);
			// Cancellation is checked after loading returns. A playlist loaded in the meantime is
			// discarded, and currentPlaylist keeps its old value.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlistLoaded != null) {
				// Broadcast a signal that a playlist has been successfully loaded
				if (playlistLoaded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on a successful load, and before the
					// broadcast, so receivers calling getPlaylist() see the new one.
					currentPlaylist = playlistLoaded;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else {
				// Broadcast a signal that a playlist hasn't been successfully loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries the status loadPlaylist() left behind, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
		}
		
		// Generate a new playlist from the parameters supplied
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Get the parameters from the Intent
			Playlist playlistTemplate = currentPlaylist;	
			int filesResID = 0;
			int titlesResID = 0;
			int descriptionsResID = 0;
			int trackTypesResID = 0;
			String outputFilename = null;
			String playlistID = null;
			boolean saveAfterExpanding = false;

			if (playlistTemplate == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The template id is captured here so that later error broadcasts can name the
			// playlist.
			playlistID = playlistTemplate.id;

			filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);		// If no ResID is specified, 0 will be returned
			titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			outputFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename that is not empty. A missing (null) filename
			// passes here but is then rejected by savePlaylist() with ERROR_SAVING.
			saveAfterExpanding = (!"".equals(outputFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// Expand the template, using the parameters that were passed in to this function from the Intent
			Playlist playlistExpanded = null;
			// A cancel received before expansion starts skips building the expander altogether.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTemplate.id);
				return;
			}
			else if (playlistTemplate != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Only the id and name go to the constructor. The remaining template fields
					// are copied onto the expander below.
					expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);

						// Copy the remaining fields from the template
						expander.description = playlistTemplate.description;
						expander.language = playlistTemplate.language;
						expander.version = playlistTemplate.version;
						expander.origin = playlistTemplate.origin;

						// Generate the playlist
						playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}
			// An expander that was cancelled wins over any result it returned, so nothing is
			// published.
			if (cancelled || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (playlistExpanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Broadcast a signal that a playlist has been successfully expanded
				if (playlistExpanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast so that receivers read the
					// expanded playlist.
					currentPlaylist = playlistExpanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
					sendBroadcast(broadcastIntent);
				}
				// Save the expanded playlist if requested
				if (saveAfterExpanding) {
					// The EXPANDED broadcast is sent first. savePlaylist() then sets its own
					// SAVING, SAVED or ERROR_SAVING status and sends its own broadcast.
					savePlaylist(playlistExpanded, outputFilename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		}

		// Save the current playlist to an external file
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist() may overwrite this with ERROR_SAVING if there is no current playlist
			// or no filename.
			setStatus(PlaylistStatus.SAVING);

			// Get the parameters from the Intent
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Save the playlist
			savePlaylist(playlist, filename);
		}

		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent() may be busy on the worker thread.
	 * Handling cancel here is what lets it reach the running operation instead of waiting in the
	 * queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel the current operation and stop this service
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the volatile flag so that onHandleIntent() sees the cancellation
			cancelled = true;
			// Ask a running loader to stop
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
			// Ask a running expander to stop
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy(), which also cancels a loader or expander
			// that is still running.
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
