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
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
