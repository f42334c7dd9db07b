package com.galtevik.song.ringtone.kw;

import android.widget.Toast;

final class Audio501497_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio501497 audio;

  Audio501497_TrackInfoErrorRunnable(Audio501497 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
