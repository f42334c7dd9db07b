/*
 * Ends a failed track-info fetch by removing the progress dialog and showing the
 * unable_to_get_track_info text as a long toast.
 */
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
    this.audio.removeDialog(Audio501497.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
