/*
 * Starts SetRingtoneService the way a screen does, by intent. set() fills the extras, runs the
 * service synchronously through Robolectric's IntentService controller and returns the last
 * broadcast's action with the prefix removed. On success the tests check through RingtoneManager
 * and the content resolver that the default sound points at a MediaStore row in the matching
 * directory whose content is as long as the source. On failure they check that the default stays
 * unset. AudioHost must be running, because the remote items are fetched from it.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started as a screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix of both the extra keys and the result actions. set() strips it by length, so P +
	 * "RINGTONE_SET" gives "RINGTONE_SET".
	 */
	static final String P = "com.TalriVan.QasidahAlManarLengkap.SetRingtoneService.";
	private Application app;

	@Before
	public void setUp() throws Exception {
		AudioHost.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * If the service sends no broadcast, sent.get(-1) throws IndexOutOfBoundsException rather than
	 * returning a result.
	 */
	private String set(AudioItem item, int type) throws Exception {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		// Asset items are looked up in this assets folder, the same one opened for the expected
		// length below.
		intent.putExtra(P + "AUDIO_FOLDER", "Audio332479");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction().substring(P.length());
	}

	@Test
	public void eachDefaultSoundIsSetToACopyOfTheTrack() throws Exception {
		AudioItem asset = new AudioItem("track2.wav", "Asset", "", AudioItem.Type.ASSET);
		AudioItem remote = new AudioItem(LookupTaskTest.HOST + "/audio/remote2.wav", "Remote", "", AudioItem.Type.REMOTE);
		// Expected sizes come from the packaged asset and from the file AudioHost serves for the
		// remote URL path. That file is found relative to the working directory.
		long assetLength = app.getAssets().openFd("Audio332479/track2.wav").getLength();
		long remoteLength = new File("stubs/host/www/audio/remote2.wav").length();
		// Each row holds the ringtone type, the item, the directory that RELATIVE_PATH must start
		// with and the expected byte count. The notification case uses the remote item and the
		// other two use the asset.
		Object[][] cases = {
				{ RingtoneManager.TYPE_RINGTONE, asset, Environment.DIRECTORY_RINGTONES, assetLength },
				{ RingtoneManager.TYPE_NOTIFICATION, remote, Environment.DIRECTORY_NOTIFICATIONS, remoteLength },
				{ RingtoneManager.TYPE_ALARM, asset, Environment.DIRECTORY_ALARMS, assetLength } };
		for (Object[] c : cases) {
			int type = (Integer) c[0];
			// Checking null first proves the URI read afterwards was written by this call. It also
			// proves that setting an earlier type left this one untouched.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
			assertEquals("RINGTONE_SET", set((AudioItem) c[1], type));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			try (Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
				assertTrue(row.moveToFirst());
				// A prefix check lets the stored path carry a separator or subfolder after the
				// directory name.
				assertTrue(row.getString(0).startsWith((String) c[2]));
			}
			try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
				// c[3] is a boxed Long and the cast boxes the count as a Long too, so
				// assertEquals(Object, Object) compares two Longs.
				assertEquals(c[3], (long) copy.available());
			}
		}
	}

	@Test
	public void aTrackThatCannotBeCopiedAnswersError() throws Exception {
		// The first case is an asset that does not exist. The second is a URL that AudioHost
		// answers with 404. Both must answer ERROR and leave both defaults null.
		assertEquals("ERROR", set(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE));
		assertEquals("ERROR", set(new AudioItem(LookupTaskTest.HOST + "/audio/missing.wav", "Gone", "", AudioItem.Type.REMOTE),
				RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
