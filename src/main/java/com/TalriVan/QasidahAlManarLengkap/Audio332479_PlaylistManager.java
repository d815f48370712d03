/*
 * Runs playlist loading, expansion and saving one request at a time on IntentService's worker
 * thread, chosen by the intent action. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static helpers can report progress to other components.
 * Results go out as broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist has to come first.
 * CANCEL is handled as soon as it arrives in onStartCommand, and it sets flags that the worker
 * checks after each step.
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

public class Audio332479_PlaylistManager extends IntentService {
	
	/**
	 * This is shared by every instance and caller. It is assigned before the matching broadcast is
	 * sent, so receivers can read it at once.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns the saved playlist, or null with status set to STALE, NOT_FOUND or ERROR_LOADING. On
	 * a cancel it returns null and leaves status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		PlaylistStatus failStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(Audio332479_PlaylistManager.this, filename);
				if (! loader.isCancelled() && loader.hasFailed())
					throw new IOException(filename + " could not be read");
				// A cancel returns without touching status, so it keeps the value the caller set.
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				
				final long age = now - loader.timestamp;
				// A maxAge of zero or less turns expiry off. A negative age, meaning a timestamp
				// after now, also counts as expired. With the default of 86,400,000 ms, a file
				// saved 25 hours ago is STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// The saved playlist expired
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = loader.readPlaylist(Audio332479_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				return result;
				
			} catch (final FileNotFoundException fnfe) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failStatus);
		}
		return result;
	}
	
	public Audio332479_PlaylistManager() {
		super("Audio332479_PlaylistManager");
	}
	
	/**
	 * Reads the value written by setStatus, and a missing key gives UNKNOWN. A stored name that is
	 * not an enum constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctxWrp) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctxWrp.getSharedPreferences("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final String key = "STATUS";
			if (settings.contains(key))
				result = PlaylistStatus.valueOf(settings.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
	/**
	 * A null playlist, a null or empty filename, or a failed write all end in ERROR_SAVING plus an
	 * error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		boolean ok = false;
		if (p != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(p);
			if (loader == null)
				return;
			try {
				loader.write(Audio332479_PlaylistManager.this,
						filename);
				ok = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent saved = new Intent();
				saved.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (! ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus s) {
		status = s;
		final SharedPreferences settings = getSharedPreferences
				("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	/**
	 * The broadcast carries the current status, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(final String filename, String playlistId) {
		final Intent err = new Intent();
		err.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager.broadcast.ERROR");
		err.addCategory(Intent.CATEGORY_DEFAULT);
		err.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			err.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			err.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(err);
	}
	/**
	 * These read the persisted status, not the field, so they need no service instance.
	 */
	static boolean isExpanding(final ContextWrapper ctxWrp) {
		return getStatus(ctxWrp) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrp) {
		final PlaylistStatus status = getStatus(ctxWrp);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrp) {
		final PlaylistStatus status = getStatus(ctxWrp);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load or a parse is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isParsing()))
			// Loading may be cancelled, but not while saving
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		
		if (expander != null) {
			if (expander.isLoading() || expander.isExpanding())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename check, so a missing filename goes
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename
						= intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
				final long maxAge
						= intent.getLongExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 3600 * 1000);
				if (filename != null && ! "".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAge);
					// The cancel checks come first because a cancelled load also returns null and
					// would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							final Intent loaded = new Intent();
							loaded.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							loaded.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded);
						}
					} else {
						final Intent notLoaded = new Intent();
						notLoaded.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell an expired file from a missing one.
						notLoaded.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				final Playlist p = currentPlaylist;
				String playlistId = null;
				if (p != null) {
					playlistId = p.id;
					final int baseFilesResId = intent.getIntExtra(
							"com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					final int baseTitlesResId = intent.getIntExtra(
							"com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int baseDescriptionsResId = intent.getIntExtra(
							"com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int baseTrackTypesResId = intent.getIntExtra(
							"com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveAs = intent.getStringExtra(
							"com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
					// With SAVE_AFTER_EXPANDING set, a missing filename still passes this test;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterwards = ! "".equals(saveAs) && intent.getBooleanExtra(
							"com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								final String[] baseFiles = r.getStringArray(baseFilesResId);
								final String[] baseTitles = r.getStringArray(baseTitlesResId);
								final String[] baseDescriptions = r.getStringArray(baseDescriptionsResId);
								final String[] baseTrackTypes = r.getStringArray(baseTrackTypesResId);
								// The expanded playlist takes the source's id, title, description,
								// language, version and origin.
								expander.description = p.description;
								expander.language = p.language;
								expander.version = p.version;
								expander.origin = p.origin;
								expanded = expander.expand(baseFiles, baseTitles,
										baseDescriptions, baseTrackTypes).getPlaylist();
							}
						}
					}
					// Cancellation wins over a result, so a cancelled expansion is never published
					// or saved.
					if (cancelled || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves status on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterwards)
							savePlaylist(expanded, saveAs);
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, and playlistId is
					// still null here.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(
						"com.TalriVan.QasidahAlManarLengkap.PlaylistManager.extra.FILENAME");
				// Saves whichever playlist is current at this moment, which may be the result of
				// an earlier EXPAND.
				savePlaylist(p, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread, so it takes effect while a queued load or
			// expansion is still running on the worker.
			if ("com.TalriVan.QasidahAlManarLengkap.Audio332479.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				if (expander != null)
					expander.cancel();
				// stopSelf asks the system to stop the service; onDestroy then cancels anything
				// still loading or expanding.
				this.stopSelf();
			}
		}
		// The intent still goes to IntentService, which queues it. onHandleIntent matches no
		// branch for CANCEL and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
