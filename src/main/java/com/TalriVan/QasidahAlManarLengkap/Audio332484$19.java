package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

final class Audio332484$19 implements Runnable {
    final com.TalriVan.QasidahAlManarLengkap.Audio332484 this$0;

    @Override
    public final void run() {

        // Closes dialog 3 and tells the user that track info is unavailable.
        this$0.removeDialog(3);

        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    } // end method run

    Audio332484$19(Audio332484 this$0) {
        this.this$0 = this$0;
    }
}
