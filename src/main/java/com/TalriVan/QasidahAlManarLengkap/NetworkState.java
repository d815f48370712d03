/*
 * Asks the system connectivity service through the current application, so callers need no
 * Context. It answers true only when an active network exists and reports itself connected.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is on a network now. */
public class NetworkState {

	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
