/*
 * Sets up, under Robolectric, the Android side that screen tests need: mounted external storage, a
 * media player shadow that gives every source a 2000 ms duration and a 100 ms preparation delay,
 * and one AudioService and one AudioCacheService registered so that bindService with the matching
 * intent connects to them. The constructor must run before a screen binds. After each screen
 * action, run() drains the main looper and the started-service queue, sending each started intent
 * to the service instances already created or to a new IntentService. handle and lastBroadcast are
 * static and need no instance.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part for the screens, under Robolectric: mounted storage, a decoder that knows every
 * track (ShadowMediaPlayer), AudioService and AudioCacheService created for the screens to bind,
 * and the intents the screens start run by their services, as Android would run them.
 */
class ServiceHost {

	static final String P = "com.TalriVan.QasidahAlManarLengkap.";
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	/**
	 * Intent.filterEquals compares action, data, type, class and categories, so run() skips only
	 * intents equal to these two bind intents; a start of AudioService with another action still
	 * reaches onStartCommand.
	 */
	private final Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
	private final Intent bindCache = new Intent(app, AudioCacheService.class);

	ServiceHost() throws Exception {
		// Repeated calls reuse one HTTP server, so every test may call this.
		AudioHost.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
		// run() gives started commands to these same instances, so bound calls and started
		// commands share one service state.
		audio = Robolectric.buildService(AudioService.class, bindAudio).create().get();
		// onBind is called once here, after create(). Every bindService with an intent equal to
		// bindAudio then receives this binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, new ComponentName(app, AudioService.class), audio.onBind(bindAudio));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
	}

	/** Runs what the screens posted and the intents they started, until none is left. */
	void run() throws Exception {
		// Runs at most 20 rounds, each moving the looper 150 ms of virtual time. A chain of starts
		// longer than that stops, and the remaining intents stay queued.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache))
				continue; // Robolectric lists the screens' bindService intents here too
			// The class comes from the intent's component, so started intents must be explicit.
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			// The round number serves as startId.
			if (service == AudioService.class)
				audio.onStartCommand(intent, 0, round);
			else if (service == AudioCacheService.class)
				cache.onStartCommand(intent, 0, round);
			else
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
		}
	}

	/** Hands an intent to a service that is already running, as its worker thread would. */
	static void handle(IntentService service, Intent intent) throws ReflectiveOperationException {
		// onHandleIntent is protected, so reflection is needed. The method is looked up on
		// IntentService, and invoke still dispatches to the subclass override.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	/** The newest broadcast with this action, or null. */
	static Intent lastBroadcast(String action) {
		// Broadcasts are listed in send order, so scanning from the end finds the newest.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		return null;
	}
}
