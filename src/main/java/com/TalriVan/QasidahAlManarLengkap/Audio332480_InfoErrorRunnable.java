/*
 * Ends a track-info request that has nothing to look up. Running it touches the owner's dialogs
 * and shows a toast, so it belongs on the main thread.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

final class Audio332480_InfoErrorRunnable implements Runnable {
	
	final Audio332480 owner;
	
	Audio332480_InfoErrorRunnable(final Audio332480 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and reports the failure in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
