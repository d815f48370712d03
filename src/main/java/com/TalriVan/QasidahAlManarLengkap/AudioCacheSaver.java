/*
 * Runs on an IntentService worker thread. It flattens the AudioCacheMap into a Parcel and writes
 * the marshalled bytes to a private app file, the format AudioCacheLoader reads back. The reply is
 * sent only to this app's package and carries FILENAME back.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE index to the private file FILENAME and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

	private static final String P = "com.TalriVan.QasidahAlManarLengkap.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// A missing AUDIO_CACHE extra fails as a NullPointerException and also reports ERROR.
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.setPackage(getPackageName()).putExtra(P + "extra.FILENAME", filename));
	}
}
