/*
 * Runnable that closes dialog 3 on the owning Audio332482 and shows a long toast saying track info
 * could not be fetched, using the owner as context.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; no track info fields change.
 */
final class Audio332482_InfoErrorRunnable implements Runnable {
  final Audio332482 owner;

  Audio332482_InfoErrorRunnable(Audio332482 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
