/*
 * Reads player_type from the default shared preferences by enum name and falls back to STREAM. A
 * stored name that PlayerType does not have makes valueOf throw.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listener's playback preferences. */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
