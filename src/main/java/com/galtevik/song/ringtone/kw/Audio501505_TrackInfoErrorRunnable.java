/*
 * Runnable that closes the screen's track-info progress dialog and shows a long toast saying the
 * track info could not be fetched. No trackInfo field is touched.
 */
package com.galtevik.song.ringtone.kw;

import android.widget.Toast;

final class Audio501505_TrackInfoErrorRunnable
implements Runnable
{

    Audio501505_TrackInfoErrorRunnable(Audio501505 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio501505.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio501505 outer;
}
