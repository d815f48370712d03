package com.TalriVan.QasidahAlManarLengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio332487 activity;

  TrackInfoErrorRunnable(Audio332487 paramAudio332487)
  {
    this.activity = paramAudio332487;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
