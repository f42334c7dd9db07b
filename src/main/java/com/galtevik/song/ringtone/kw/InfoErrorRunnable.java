/*
 * Closes the track-info progress dialog and shows the unable_to_get_track_info message as a long
 * toast.
 */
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
    this.audio.removeDialog(Audio501501.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
