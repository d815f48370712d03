/*
 * Closes dialog 3 on the outer activity and shows a long toast with the unable_to_get_track_info
 * text.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
  final Audio332483 outer;

  TrackInfoFailureRunnable(Audio332483 parent)
  {
    this.outer = parent;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
