/*
 * Ends a failed track-info request: when run, it removes the progress dialog and shows a long
 * toast saying the track info could not be fetched.
 */
package com.galtevik.song.ringtone.kw;

import android.widget.Toast;

final class Audio501499_TrackInfoErrorRunnable implements Runnable {
    Audio501499_TrackInfoErrorRunnable(Audio501499 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio501499.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio501499 owner;
}
