package com.TalriVan.QasidahAlManarLengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (stubs/, README): the screens' ad calls, which show no ad and leave
 * the ad container empty.
 */
public class AdManager {

	public static void attachBanner(Activity activity, LinearLayout container) {
	}

	public static void onActivityRestart() {
	}
}
