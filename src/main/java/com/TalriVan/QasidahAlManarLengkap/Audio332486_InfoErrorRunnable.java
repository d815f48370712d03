/*
 * Error runnable for an Audio332486 owner. Dialog 3 is removed first, then a long toast with the
 * unable_to_get_track_info string is shown over the activity.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio332486_InfoErrorRunnable
    implements Runnable
{

    final Audio332486 owner;

    Audio332486_InfoErrorRunnable(Audio332486 audio332486)
    {
        owner = audio332486;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
