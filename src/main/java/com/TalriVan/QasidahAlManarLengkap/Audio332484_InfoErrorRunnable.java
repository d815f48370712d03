/*
 * Error path for a track info request on an Audio332484. The owner is both the host of dialog 3
 * and the context for the toast.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

final class Audio332484_InfoErrorRunnable implements Runnable {
    final Audio332484 owner;

    @Override
    public final void run() {

        // Closes dialog 3 and tells the user that track info is unavailable.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    } // end method run

    Audio332484_InfoErrorRunnable(Audio332484 owner) {
        this.owner = owner;
    }
}
