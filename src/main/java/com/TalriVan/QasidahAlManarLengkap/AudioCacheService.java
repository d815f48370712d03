/*
 * Keeps one audio cache map in memory and lets callers download, delete and look up audio files
 * through it, while separate services do the network transfer and the reading and writing of the
 * map to a file. Requests arrive as start commands or as calls on the service reached through the
 * ServiceBinder from onBind. Results come back as broadcasts to the three inner receivers, which
 * update the map and send app-level events. Switching to another cache file goes save first, then
 * load: selectCache stores the target in pendingFile, and any outcome of the save named by
 * savingFile then starts loading it. savingFile and loadingFile name the job in flight, so replies
 * for other names are ignored and the same name is not started twice.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.TalriVan.QasidahAlManarLengkap.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that owns the audio cache map and runs the download, save and load workers. It reports
 * their results as broadcasts sent only within this app. Each AudioCacheIndex call goes to the
 * current map. Once onDestroy sets the map to null, each call returns a neutral default such as
 * "", NONE or false.
 */
public class AudioCacheService extends Service implements AudioCacheIndex {

	/**
	 * Name of the file the current map was loaded from. It is empty until a load succeeds, and
	 * while it is empty selectCache loads directly instead of saving first.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the save started by selectCache ends, whether that save succeeds, is
	 * cancelled or fails; empty when nothing is waiting.
	 */
	private String pendingFile = "";
	/**
	 * Starts as a fresh map, is replaced by the map carried in a LOADED broadcast, and becomes
	 * null in onDestroy, after which the delegating methods return their fallbacks.
	 */
	private AudioCacheIndex cache = new AudioCacheMap();
	/**
	 * Outside listener, told of each status change after the status broadcast has gone out; may be
	 * null.
	 */
	private StatusListener listener;
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Name of the save in flight. saveCache will not start a second save of the same name while it
	 * is set, and saver replies are accepted only when their FILENAME equals it.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Name of the load in flight, used by loadCache and the loader receiver the same way
	 * savingFile is used for saves.
	 */
	private String loadingFile;

	/**
	 * Starts AudioCacheSaver with the whole map as an extra, so cache must be an AudioCacheMap for
	 * the cast. Empty names, a null map and a name already being saved are skipped; for example,
	 * two calls with "a.dat" before SAVED arrives start one save.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}

	/**
	 * From API 33 (TIRAMISU) a receiver registered at runtime must state whether it is exported;
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions use the
	 * two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * setPackage limits delivery to receivers inside this app's own package.
	 */
	private void sendAppBroadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	@Override
	public final CacheItem getItem(String uri) {
		if (cache != null)
			return cache.getItem(uri);
		else
			return CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		if (cache != null)
			return cache.getCachePath();
		else
			return "";
	}

	/**
	 * Stored on the service, not the map: the map's listener is a wrapper that reads this field,
	 * so the outside listener survives a map being replaced by a load.
	 */
	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setSize(String uri, int size) {
		if (cache != null)
			cache.setSize(uri, size);
	}

	@Override
	public final void setSizeAndStatus(String uri, int size, CacheState status) {
		if (cache != null)
			cache.setSizeAndStatus(uri, size, status);
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		if (cache != null)
			cache.setStatus(uri, status);
	}

	@Override
	public final void setPath(String uri, String path) {
		if (cache != null)
			cache.setPath(uri, path);
	}

	@Override
	public final void setAvailable(String uri, boolean isAvailable) {
		if (cache != null)
			cache.setAvailable(uri, isAvailable);
	}

	/**
	 * Returns true when a download was started or the file is already present. Returns false when
	 * the map is gone, the uri is empty, or a download is needed but the network is unavailable.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (cache != null && uri != null && uri.length() > 0) {
			// Downloads when overwrite is asked for, when the map does not mark the uri cached, or
			// when it is marked cached but the file is missing on disk; otherwise the else branch
			// answers without using the network.
			if (overwrite || !cache.isCached(uri) || !(new File(getFilePath(uri))).exists()) {
				if (NetworkState.isAvailable()) {
					// The status stays QUEUED until the downloader's DOWNLOADING broadcast moves
					// it on.
					cache.setStatus(uri, CacheState.QUEUED);
					// Creates the cache directory so the downloader can write into it; the result
					// of mkdirs is not checked.
					new File(getCachePath()).mkdirs();
					String path = createFilePath(uri);
					// The new path is stored first, and TO_PATH below reads it back through
					// getFilePath.
					cache.setPath(uri, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", uri);
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TO_PATH", getFilePath(uri));
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.OVERWRITE", false);
					ArrayList<String> types = new ArrayList<String>();
					types.add("text/html");
					intent.putStringArrayListExtra("com.TalriVan.QasidahAlManarLengkap.extra.UNACCEPTABLE_MIME_TYPES", types);
					startService(intent);
					return true;
				}
			} else {
				// Marks the item READY and sends ALREADY_IN_CACHE with uri, path and the autoplay
				// flag, so listeners can act as after a finished download.
				cache.setStatus(uri, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", uri);
				intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TO_PATH", getFilePath(uri));
				intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", autoplay);
				sendAppBroadcast(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Generic error with an empty FILE and no message, used where no specific text is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILE", "");
		sendAppBroadcast(intent);
	}

	/**
	 * The status travels as the enum name, a plain string extra.
	 */
	final void broadcastStatus(String uri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.STATUS", status.name());
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILE", uri);
		sendAppBroadcast(intent);
	}

	@Override
	public final boolean contains(String uri) {
		if (cache != null)
			return cache.contains(uri);
		else
			return false;
	}

	@Override
	public final boolean isCached(String uri) {
		if (cache != null)
			return cache.isCached(uri);
		else
			return false;
	}

	@Override
	public final CacheState getStatus(String uri) {
		if (cache != null)
			return cache.getStatus(uri);
		else
			return CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		if (cache != null)
			return cache.getFilePath(uri);
		else
			return "";
	}

	@Override
	public final String getFileName(String uri) {
		if (cache != null)
			return cache.getFileName(uri);
		else
			return "";
	}

	@Override
	public final String createFilePath(String uri) {
		if (cache != null)
			return cache.createFilePath(uri);
		else
			return "";
	}
	
	/**
	 * Starts AudioCacheLoader unless the name is empty, the map is gone or the same load is
	 * already running. The new map arrives at AudioCacheLoaderReceiver. Clearing pendingFile when
	 * it names this file keeps a later save outcome from loading it a second time.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile))
				pendingFile = "";
		}
	}
	
	/**
	 * filename must be non-null. With nothing loaded it loads directly; with another file loaded
	 * it saves first. For example, with loadedFile "a.dat", selectCache("b.dat") sets pendingFile
	 * to "b.dat" and saves "a.dat", and the save outcome then calls loadCache("b.dat"). Selecting
	 * the loaded file only clears pendingFile.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0)
				loadCache(filename);
			else if (!filename.equals(loadedFile)) {
				// save the current cache first; the pending one is loaded once saving finishes
				pendingFile = filename;
				saveCache(loadedFile);
			}
			else {
				pendingFile = "";
				return;
			}
		}
	}

	/**
	 * Sends the CANCEL action to FileDownloader only when the status is DOWNLOADING; QUEUED and
	 * other states are left alone. The status becomes CANCELLED only when the downloader's
	 * CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState status = getStatus(uri);
			if (status != CacheState.QUEUED) {
				if (status == CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.TalriVan.QasidahAlManarLengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true whenever the network is available and the uri is cached, even if the path is
	 * empty or the deletion later fails. The real outcome arrives later as a DELETED or ERROR
	 * broadcast from the task's callback.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			if (NetworkState.isAvailable() && isCached(uri)) {
				final String path = getFilePath(uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {

							@Override
							public void onResult(boolean result) {
								Intent intent;
								if (result) {
									// The service's own setters, as onDestroy may have dropped the map meanwhile.
									setAvailable(uri, false);
									setStatus(uri, CacheState.READY);
									intent = new Intent();
									intent.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.DELETED");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", uri);
									intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TO_PATH", path);
									sendAppBroadcast(intent);
								}
								else {
									// The message is built from a string resource that takes the
									// path as its argument.
									String message = getString(R.string.unable_to_delete_file, path);
									intent = new Intent();
									intent.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.ERROR");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.ERROR_MESSAGE", message);
									intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILE", uri);
									sendAppBroadcast(intent);
								}
							}

						});
						task.execute(new String[] { path });
					}
					else {
						// The file is already gone, so the map is updated at once and no broadcast
						// is sent.
						cache.setAvailable(uri, false);
						cache.setStatus(uri, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared by the save and load receivers; carries only the filename.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME", filename);
		sendAppBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Replaces a null map or the shared EMPTY one with a fresh map, so the setListener call
		// below never acts on the shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		// Each status change is broadcast first, then passed to the outside listener read from the
		// field at that moment.
		cache.setListener(new StatusListener() {

			@Override
			public final void onStatusChanged(String uri, CacheState status) {
				broadcastStatus(uri, status);
				if (listener != null)
					listener.onStatusChanged(uri, status);
			}

		});
		// Each receiver is registered only while its field is null, so a repeated onCreate does
		// not register it twice. Registering the save and load receivers also resets their
		// in-flight names, since replies to earlier jobs could not have been received.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalriVan.QasidahAlManarLengkap.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.TalriVan.QasidahAlManarLengkap.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered and savingFile cleared first, so the final saveCache below is
		// not blocked by an earlier save of the same name; its reply will no longer be received.
		// The save must come before cache is set to null, because saveCache skips a null map.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(loadedFile);
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must be non-null.
		String action = intent.getAction();
		if (action.equals("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.START")) {
			// do nothing, just init
		}
		else if (action.equals("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the default cache file name when FILENAME is
			// missing or empty.
			if (filename == null || filename.length() == 0)
				filename = "com.TalriVan.QasidahAlManarLengkap_cache.dat";
			saveCache(filename);
		}
		else if (action.equals("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.TalriVan.QasidahAlManarLengkap_cache.dat";
			loadCache(filename);
		}
		else if (action.equals("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.SET_ITEM")) {
			// not handled
		}
		else if (action.equals("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.TalriVan.QasidahAlManarLengkap.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", false);
			download(uri, overwrite, autoplay);
		}
		else if (action.equals("com.TalriVan.QasidahAlManarLengkap.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Turns downloader broadcasts into map status changes and AudioCache broadcasts, ignoring uris
	 * the map does not contain. It uses cache directly, so it depends on being unregistered in
	 * onDestroy before cache becomes null.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.TalriVan.QasidahAlManarLengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.TO_PATH");
					cache.setStatus(uri, CacheState.DOWNLOADING);
					Intent i = new Intent();
					i.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", uri);
					i.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TO_PATH", path);
					sendAppBroadcast(i);
				}
			}
			// A plain if rather than else-if, but an action matches only one string, so a
			// DOWNLOADING intent never reaches the branches below.
			if ("com.TalriVan.QasidahAlManarLengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.TO_PATH");
					// Availability is set before the status, so anything reacting to the
					// DOWNLOADED status already finds the item marked available.
					cache.setAvailable(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", false);
					Intent i = new Intent();
					i.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI", uri);
					i.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.TO_PATH", path);
					i.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUTOPLAY", autoplay);
					sendAppBroadcast(i);
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					// Only the status changes here; the status broadcast from the map listener is
					// the sole notice.
					cache.setStatus(uri, CacheState.CANCELLED);
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setStatus(uri, CacheState.ERROR);
					String message = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.ERROR_MESSAGE");
					// A downloader message is forwarded with the uri; without one, the generic
					// error with an empty FILE is sent.
					if (message != null && message.length() > 0) {
						Intent i = new Intent();
						i.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.ERROR_MESSAGE", message);
						i.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILE", uri);
						sendAppBroadcast(i);
					}
					else
						broadcastError();
				}
			}
		}

	}
	
	/**
	 * Every outcome, whether saved, cancelled or failed, ends the save the same way and then loads
	 * pendingFile if one is set, so a failed save still switches files.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.TalriVan.QasidahAlManarLengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME");
				// Replies for any other filename, such as one for a save that onDestroy abandoned,
				// are ignored.
				if (filename != null && filename.equals(savingFile)) {
					Intent i = new Intent();
					i.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME", filename);
					sendAppBroadcast(i);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}

	}
	
	/**
	 * Only LOADED changes the map and loadedFile; a cancelled or failed load keeps the previous
	 * map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.TalriVan.QasidahAlManarLengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					// The map from the extra replaces the current one wholesale and gets the same
					// wrapper listener as in onCreate, so status broadcasts continue for the new
					// map.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.TalriVan.QasidahAlManarLengkap.extra.AUDIO_CACHE");
					// Clears pendingFile if it names the file just loaded, so a later save outcome
					// does not load it again.
					if (filename.equals(pendingFile))
						pendingFile = "";
					cache.setListener(new StatusListener() {
						@Override
						public void onStatusChanged(String uri, CacheState status) {
							broadcastStatus(uri, status);
							if (listener != null)
								listener.onStatusChanged(uri, status);
						}
					});
					Intent i = new Intent();
					i.setAction("com.TalriVan.QasidahAlManarLengkap.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME", filename);
					sendAppBroadcast(i);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// A cancelled load leaves loadedFile and the map as they were.
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.TalriVan.QasidahAlManarLengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.TalriVan.QasidahAlManarLengkap.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}

	}

}
