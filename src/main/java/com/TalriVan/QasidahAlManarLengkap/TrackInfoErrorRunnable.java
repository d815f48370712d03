/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio332487 activity;

  TrackInfoErrorRunnable(Audio332487 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
