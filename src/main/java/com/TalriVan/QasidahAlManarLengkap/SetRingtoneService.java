/*
 * IntentService handles each start intent on its worker thread, one at a time. Each one reads the
 * item, the asset folder and the sound type from extras prefixed with P, opens the source, creates
 * the media-store entry and streams the bytes into it. result starts as ERROR and becomes
 * RINGTONE_SET only after the default sound is set, so every failure on the way ends in a single
 * ERROR broadcast.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: adds it to the media store in
 * the matching public folder, copies the track (a bundled asset in AUDIO_FOLDER, or a remote file)
 * into it and makes it that default sound, then broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

	private static final String P = "com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// A missing type means ringtone. Any value other than alarm or notification is also stored
		// under the ringtones folder.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = P + "ERROR";
		try (InputStream in = open(item, folder)) {
			String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The stored file takes the last path segment of the track's url; for example,
			// "a/b/song.mp3" gives "song.mp3".
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			// From Android 10 the media store places the file by a relative path. Earlier versions
			// need the folder created by hand and an absolute path in DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
			} else {
				File path = Environment.getExternalStoragePublicDirectory(dir);
				path.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(path, name).getAbsolutePath());
			}
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file name's extension and may be null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
			}
			// Reached only after the copy has finished, so the default sound never points at an
			// entry whose copy failed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = P + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			// Catching RuntimeException too means failures such as a missing item extra end as
			// ERROR instead of stopping the service.
			e.printStackTrace();
		}
		sendBroadcast(new Intent(result));
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		// With a folder, the asset is looked up inside it; for example, folder "Audio332479" and
		// url "a.mp3" give "Audio332479/a.mp3". Without one, the url itself is the asset path.
		if (item.isAsset())
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		return new URL(item.url).openStream();
	}
}
