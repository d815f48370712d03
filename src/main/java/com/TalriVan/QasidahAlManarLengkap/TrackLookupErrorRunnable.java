/*
 * Runs on the activity when a track lookup fails: it removes the activity's dialog with id 3, then
 * shows a long toast saying the track info could not be read.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

final class TrackLookupErrorRunnable implements Runnable
{
  final Audio332485 activity;
  
  TrackLookupErrorRunnable(Audio332485 activity)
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
