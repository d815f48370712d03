/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the LOAD, EXPAND or SAVE action, and reports each outcome by
 * broadcast. Every status change is held in a volatile field and also committed to a private
 * SharedPreferences entry, so other components can query progress through the static helpers
 * without binding. A loaded or expanded playlist is kept in a static field that other code reads
 * through getCurrentPlaylist. A CANCEL intent is acted on at once in onStartCommand, and
 * onHandleIntent checks the cancel flags after each long step.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332484_PlaylistManager extends IntentService {
	/**
	 * Mirrors the STATUS preference and supplies the status extra in broadcasts, so it must be set
	 * through updateStatus before any broadcast.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist is shared across service instances and is read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The active loader and expander are kept as fields so that onStartCommand and onDestroy can
	 * signal cancellation of work running on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio332484_PlaylistManager() {
		super("Audio332484_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null if the read is cancelled or fails, the file is missing, or the saved copy is
	 * too old. On cancel the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A failure without a cancel is turned into an IOException so that it reaches the
				// ERROR_LOADING handler below. A cancel returns null without changing the status.
				if (!playlistLoader.isCancelled() && playlistLoader.hasFailed())
					throw new IOException(filename + " could not be read");
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return result;
				}
				long filetime = playlistLoader.timestamp;
				// With the 24-hour default, a file saved 25 hours ago gives delta 90,000,000 >
				// 86,400,000, so the status becomes STALE and null is returned. A timestamp in the
				// future makes delta negative, which is also stale unless maxage <= 0.
				long delta = now - filetime;
				// a non-positive max age accepts a saved playlist of any age
				if (maxage <= 0 || (delta >= 0 && delta <= maxage)) {
					result = playlistLoader.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException noFile) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException error) {
				error.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = ctx.getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager", MODE_PRIVATE);
		if (p != null && p.contains("STATUS")){
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			result = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
		boolean failed = (p == null)
				|| (filename == null) || ("".equals(filename));
		if (!failed) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent done = new Intent();
					done.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_SAVED");
					done.addCategory(Intent.CATEGORY_DEFAULT);
					done.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(done);
					return;
				} catch (IOException error) {
					error.printStackTrace();
				}
			}
		}
		// This is reached on invalid input or when write throws.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences p = getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				// commit is synchronous, so readStatus in another component sees the new value
				// once updateStatus returns.
				e.commit();
			}
		}
	}
	
	/**
	 * Each null argument leaves out its extra. The status extra comes from the field, so callers
	 * update the status first.
	 */
	private void broadcastError(String filename, String currentPlaylistID) {
		Intent issue = new Intent();
		issue.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.ERROR");
		issue.addCategory(Intent.CATEGORY_DEFAULT);
		issue.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			issue.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (currentPlaylistID != null) {
			issue.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistID);
		}
		sendBroadcast(issue);
	}

    static boolean isExpanding(ContextWrapper ctx) {
    	return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

    /**
     * These helpers also report true while expanding.
     */
    static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus s = readStatus(ctx);
    	return (s == PlaylistStatus.LOADING)
    			|| (s == PlaylistStatus.EXPANDING);
	}

    static boolean isSaving(ContextWrapper ctx) {
    	PlaylistStatus s = readStatus(ctx);
    	return (s == PlaylistStatus.SAVING)
    			|| (s == PlaylistStatus.EXPANDING);
	}
    
	@Override
    public void onCreate() {
		super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is not signalled. Otherwise an active read or parse is
    	// cancelled, as is any running expansion.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null) {
	    		if (playlistLoader.isLoading() || playlistLoader.isParsing()) {
	    			playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
	    		}
	    	}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isLoading() || playlistExpander.isExpanding()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
				long maxage = intent.getLongExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				boolean failed = (filename == null) || "".equals(filename);
				Playlist p = null;
				if (!failed) {
					p = loadPlaylist(filename, maxage);
					// The cancel flags are checked before the result is used, so a cancelled load
					// reports CANCELLED_LOADING even if it returned a playlist.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled()) ||
								(playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (p != null) {
						Intent success = new Intent();
						success.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_LOADED");
						success.addCategory(Intent.CATEGORY_DEFAULT);
						if (p != null) {
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one. The status stays FRESH,
							// as set by loadPlaylist.
							currentPlaylist = p;
							success.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(success);
						}
						return;
					}
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent issue = new Intent();
					issue.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					issue.addCategory(Intent.CATEGORY_DEFAULT);
					issue.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", status.name());
					issue.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(issue);
					return;
				}
				// A missing or empty filename ends here.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if ("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken so that a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				Playlist current = currentPlaylist;
				if (current != null) {
					String prevPlaylist_id = current.id;
					// Absent resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int files_resid = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_resid = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_resid = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes_resid = intent.getIntExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					Playlist p = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							Resources r = getResources();
							if (r != null) {
								// Id and title go to the constructor. The remaining metadata is
								// copied from the current playlist before expand runs.
								playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
								if (playlistExpander != null) {
									String[] filenames = r.getStringArray(files_resid);
									String[] titles = r.getStringArray(titles_resid);
									String[] descriptions = r.getStringArray(descriptions_resid);
									String[] trackTypes = r.getStringArray(trackTypes_resid);
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.description = current.description;
									expander.language = current.language;
									expander.version = current.version;
									expander.origin = current.origin;
									p = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
					// The cancel check is repeated after expand, which can be long. The error
					// reports the id of the playlist that was being expanded.
					if (cancelled || (playlistExpander != null) && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylist_id);
						return;
					}
					if (p != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent success = new Intent();
							success.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							success.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, and its id, which may differ
							// from prevPlaylist_id, is broadcast.
							currentPlaylist = p;
							success.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(success);
						}
						
						if (intent.getBooleanExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
							String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
							// A null filename passes this check. savePlaylist then rejects it,
							// which sets ERROR_SAVING and broadcasts an error after the expansion
							// has already succeeded.
							if (!"".equals(filename)) {
								savePlaylist(p, filename);
							}
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, prevPlaylist_id);
					}
					return;
				}
				// There was no current playlist to expand, so no id is available to report.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// A null current playlist or a bad filename leads savePlaylist to report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	String action = intent.getAction();
	    	// This is handled here on the main thread because onHandleIntent would only see CANCEL
	    	// after the work already running. The intent is still passed to super and queued, but
	    	// onHandleIntent has no branch for it.
	    	if ("com.TalriVan.QasidahAlManarLengkap.Audio332484.PlaylistManager.action.CANCEL".equals(action)) {
	    		cancelled = true;
	    		if (playlistLoader != null) {
	    			playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
	    		}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	    		// stopSelf leads to onDestroy, which repeats the cancel signals where the loader
	    		// or expander is still active.
	    		stopSelf();
	    	}
		}
    	return super.onStartCommand(intent, flags, startId);
    }
	
}
