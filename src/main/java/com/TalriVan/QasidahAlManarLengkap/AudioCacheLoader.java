/*
 * Runs on an IntentService worker thread. It reads the whole private file into memory, unmarshalls
 * the bytes into a Parcel and rebuilds an AudioCacheMap with its CREATOR. The reply broadcast is
 * limited to this app's package and always carries FILENAME back, so a receiver can tell which
 * load it answers.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index that AudioCacheSaver wrote to FILENAME and answers LOADED with it as AUDIO_CACHE,
 * or ERROR. A file that is not there yet loads an empty index.
 */
public class AudioCacheLoader extends IntentService {

	private static final String P = "com.TalriVan.QasidahAlManarLengkap.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		Intent result = new Intent(P + "AudioCacheLoader.broadcast.LOADED");
		Parcel parcel = Parcel.obtain();
		try (FileInputStream in = openFileInput(filename)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at end of file, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			// unmarshall leaves the position at the end of the data, so it is reset before CREATOR
			// reads from the start.
			parcel.setDataPosition(0);
			result.putExtra(P + "extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		} catch (FileNotFoundException e) {
			result.putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// A short or corrupt file, or a status name CacheState does not know, throws and ends
			// up here. The action becomes ERROR and no AUDIO_CACHE extra is sent.
			result.setAction(P + "AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
				.putExtra(P + "extra.FILENAME", filename));
	}
}
