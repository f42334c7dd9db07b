package com.galtevik.song.ringtone.kw;

import android.widget.Toast;

final class Audio501500_TrackInfoErrorRunnable implements Runnable {
    Audio501500_TrackInfoErrorRunnable(Audio501500 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio501500 owner;
}
