package com.galtevik.song.ringtone.kw;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audio501502 activity;

    TrackErrorRunnable(final Audio501502 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Unlike the other handlers, this does not call clearPendingTrackInfo. It only removes
        // the progress dialog and shows a long toast.
        this.activity.removeDialog(Audio501502.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
