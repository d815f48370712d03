/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome as a broadcast. A load reads a
 * file through Playlist.PlaylistFile and publishes the result as the static current playlist. An
 * expand builds a new playlist from that current playlist plus four resource arrays, and can then
 * save it. A save writes the current playlist, so expand and save both need a prior load or
 * setCurrentPlaylist. Every step records a PlaylistStatus in a field and in SharedPreferences,
 * which the static query methods read. A CANCEL intent is handled in onStartCommand, which flags
 * the storage and expander objects the worker is using.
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

/**
 * Service with worker thread for background loading/expanding/saving playlists.
 */
public class Audio332481_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name. It
	 * is volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance of the service. A successful load or expand sets it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The helper used by the current operation, replaced on each load or save. It is volatile so
	 * onStartCommand on the main thread sees the object to cancel.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared in this class; the load and expand branches check it
	 * after their work.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_LOAD = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String INTENT_BROADCAST_ERROR = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager.broadcast.ERROR";
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String PREFS_PLAYLIST_MANAGER_332481 = "com.TalriVan.QasidahAlManarLengkap.Audio332481.PlaylistManager";
	private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	public Audio332481_PlaylistManager() {
		super( "Audio332481_PlaylistManager" );
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			String action = intent.getAction();
			
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// The default max age is 1000*60*60*24 = 86,400,000 ms, which is one day.
				long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ( 1000 * 60 * 60 * 24 ) );
				
				// A null or empty file name skips loading, sets ERROR_LOADING and broadcasts an
				// error.
				if ( fileName != null && ! "".equals( fileName ) ) {
					// Try to load the playlist from the given file name
					Playlist playlist = loadPlaylist( fileName, maxAge );
					
					// If we were cancelled while loading, broadcast an error and abort.
					if ( cancelled || ( storage != null && storage.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
						return;
					}
					
					// On failure the broadcast carries the status left by loadPlaylist (STALE,
					// NOT_FOUND or ERROR_LOADING).
					if ( playlist != null ) {
						if ( playlist != null ) {
							Intent i = new Intent();
							i.setAction( INTENT_BROADCAST_PLAYLIST_LOADED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// The playlist is published before the broadcast, so a receiver
							// calling getCurrentPlaylist gets the new one.
							currentPlaylist = playlist;
							i.putExtra( EXTRA_FILENAME, fileName );
							sendBroadcast( i );
						}
					}
					else {
						Intent i = new Intent();
						i.setAction( INTENT_BROADCAST_PLAYLIST_NOT_LOADED );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						i.putExtra( EXTRA_STATUS, status.name() );
						i.putExtra( EXTRA_FILENAME, fileName );
						sendBroadcast( i );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				
				// Copied to a local so the branch works on one playlist even if setCurrentPlaylist
				// runs in between.
				Playlist toExpand = currentPlaylist;
				
				if ( toExpand != null ) {
					String id = toExpand.id;
					
					// A missing extra gives resource id 0.
					int ressourcename = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int arraytitle = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int arraydesc = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int arraytypes = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String fileName = intent.getStringExtra( EXTRA_FILENAME );
					// Saving needs a non-empty name and the flag. A null name passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean save = ( ! "".equals( fileName ) )
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					
					Playlist playlist = null;
					
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, toExpand.id );
						return;
					}
					else if ( toExpand != null ) {
						Resources res = getResources();
						if (res != null) {
						
						// A new expander for each request, kept in the field so a cancel can reach
						// it while expand runs.
						expander = new Playlist.PlaylistExpander( toExpand.id, toExpand.title );
						if ( expander != null ) {
							String[] fileNames = res.getStringArray( ressourcename );
							String[] titles = res.getStringArray( arraytitle );
							String[] descriptions = res.getStringArray( arraydesc );
							String[] types = res.getStringArray( arraytypes );
							
							// copy folder, flags, mode and sort order from the playlist being expanded:
							expander.description = toExpand.description;
							expander.language = toExpand.language;
							expander.version = toExpand.version;
							expander.origin = toExpand.origin;
							
							playlist = expander.expand( fileNames, titles, descriptions, types ).getPlaylist();
						}
						}
					}
					
					// Checked again after expansion, so a cancel during expansion discards the
					// result and leaves currentPlaylist unchanged.
					if ( cancelled || expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
						return;
					}
					else if ( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						
						if ( playlist != null ) {
							Intent i = new Intent();
							i.setAction( INTENT_BROADCAST_PLAYLIST_EXPANDED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// As with loading, the current playlist is replaced before receivers
							// are told.
							currentPlaylist = playlist;
							i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							sendBroadcast( i );
						}
						
						// The status then goes from EXPANDED to SAVING, and on to SAVED or
						// ERROR_SAVING.
						if ( save ) {
							savePlaylist( playlist, fileName );
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, id );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// A null current playlist or file name leads to ERROR_SAVING inside savePlaylist.
				Playlist playlist = currentPlaylist;

				savePlaylist( playlist, fileName );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file opens and is fresh enough, and sets FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. For example, with a one-day max age and a timestamp two days
	 * old, age is 172,800,000 > 86,400,000, so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMilliSecs ) {
		Playlist playlist = null;
		
		// Stored in the field before open so a cancel or onDestroy can set its cancelMode
		// mid-read.
		storage = new Playlist.PlaylistFile();
		
		if ( storage == null ) {
			return playlist;
		}
		
		PlaylistStatus statusCode = null;
		
		try {
			long now = System.currentTimeMillis();
			
			storage.open( this, fileName );
			if ( ! storage.isCancelled() && storage.hasFailed() )
				throw new IOException( fileName + " could not be read" );
			
			// A cancel returns early and skips setStatus, so the caller sees whatever status was
			// already set.
			if (storage.isCancelled() || storage.hasFailed()) {
				return playlist;
			}
			// A timestamp in the future gives a negative age, which counts as stale unless max age
			// is 0 or less.
			long age = now - storage.timestamp;
			
			// Read only if file is not too old, or if max age is not set (<= 0).
			if ( maxAgeMilliSecs <= 0 || ( age >= 0 && age <= maxAgeMilliSecs ) ) {
				playlist = storage.readPlaylist( this );
				
				// FRESH is set even if readPlaylist returns null; the caller then broadcasts
				// NOT_LOADED with status FRESH.
				statusCode = PlaylistStatus.FRESH;
			}
			else {
				statusCode = PlaylistStatus.STALE;
			}
		}
		catch ( FileNotFoundException e ) {
			// FileNotFoundException extends IOException, so this handler must come before the
			// general one.
			statusCode = PlaylistStatus.NOT_FOUND;
		}
		catch ( IOException e ) {
			e.printStackTrace();
			statusCode = PlaylistStatus.ERROR_LOADING;
		}
		
		setStatus( statusCode );
		
		return playlist;
	}


	/**
	 * Writes the playlist to the named file, then broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING
	 * and broadcasts an error on bad input or an IOException.
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		if ( playlist == null || fileName == null || "".equals( fileName ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		
		// Kept in the field so onDestroy can see the object, though it skips cancelling while the
		// status is SAVING.
		storage = new Playlist.PlaylistFile( playlist );
		if ( storage == null ) {
			return;
		}
		
		try {
			storage.write( this, fileName );
			
			setStatus( PlaylistStatus.SAVED );
			
			Intent i = new Intent();
			i.setAction( INTENT_BROADCAST_PLAYLIST_SAVED );
			i.addCategory( Intent.CATEGORY_DEFAULT );
			i.putExtra( EXTRA_FILENAME, fileName );
			sendBroadcast( i );
		}
		catch ( IOException e ) {
			e.printStackTrace();
			
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text comes from setStatus via
	 * name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_PLAYLIST_MANAGER_332481, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			if ( prefs.contains( PREFS_PLAYLIST_MANAGER_STATUS ) ) {
				status = PlaylistStatus.valueOf(
						prefs.getString( PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name() )
				);
			}
		}
		
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they work from any context without a reference
	 * to the service.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Updates the field and the preference together. commit writes synchronously, so a getStatus
	 * call after this returns sees the new value.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(
				PREFS_PLAYLIST_MANAGER_332481, 0 );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( PREFS_PLAYLIST_MANAGER_STATUS, newStatus.name() );
				editor.commit();
			}
		}
	}
	
	private void broadcastError( String fileName, String playlistId ) {
		Intent i = new Intent();
		i.setAction( INTENT_BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// Sends the most recent status, so every caller sets the status before calling this.
		i.putExtra( EXTRA_STATUS, status.name() );
		if ( fileName != null ) i.putExtra( EXTRA_FILENAME, fileName );
		if ( playlistId != null ) i.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		sendBroadcast( i );
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on the main thread as the intent arrives, while the worker may still be busy. The
		// CANCEL intent is then queued as usual and reaches the empty branch in onHandleIntent.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;
			if ( storage != null ) {
				storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any helper still loading, parsing or
			// expanding.
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the storage object is left alone; otherwise a load still
		// reading or parsing is told to cancel.
		if ( status != PlaylistStatus.SAVING ) {
			if ( storage != null && ( storage.isLoading() || storage.isParsing() ) ) {
				storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		
		if ( expander != null ) {
			if ( expander.isLoading() || expander.isExpanding() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
}
