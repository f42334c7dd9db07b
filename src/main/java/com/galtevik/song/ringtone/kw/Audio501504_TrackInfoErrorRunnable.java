/*
 * Posted runnable for a failed track-info request: it removes the owner's
 * DIALOG_GETTING_TRACK_INFO dialog and shows a long toast with the unable_to_get_track_info text.
 */
package com.galtevik.song.ringtone.kw;

import android.widget.Toast;

final class Audio501504_TrackInfoErrorRunnable implements Runnable {
   final Audio501504 owner;

   Audio501504_TrackInfoErrorRunnable(Audio501504 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio501504.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
