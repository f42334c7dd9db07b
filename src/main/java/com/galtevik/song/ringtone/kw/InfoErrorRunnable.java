package com.galtevik.song.ringtone.kw;

import android.widget.Toast;

final class InfoErrorRunnable
  implements Runnable
{
  final Audio501501 audio;

  InfoErrorRunnable(Audio501501 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
