/*
 * Reports a failed track info lookup to the user: it removes dialog 3 from the activity and then
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

final class Audio332481_InfoErrorRunnable implements Runnable {
    final Audio332481 activity;

    Audio332481_InfoErrorRunnable(Audio332481 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the error toast is shown, so it does not stay open after a
        // failed lookup.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
