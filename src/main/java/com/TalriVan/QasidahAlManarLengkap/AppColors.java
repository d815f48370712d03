package com.TalriVan.QasidahAlManarLengkap;

import android.content.Context;

/** The app's own name, as its title. */
public class AppColors {

	/** The string resource of the app's title: its label. */
	public static int getDefaultTitleRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int titleRes) {
		return context.getString(titleRes);
	}
}
