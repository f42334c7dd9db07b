/*
 * Runnable that fills the outer screen's track-info fields from the AudioItem alone, then swaps
 * the progress dialog for the details dialog. It holds no state beyond the screen and item passed
 * to its constructor.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501505_ItemInfoRunnable
    implements Runnable
{

    Audio501505_ItemInfoRunnable(Audio501505 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // The progress dialog is removed and every trackInfo field is set before the details dialog
        // is shown. Only title and description come from the item; the rest are blanked.
        outer.removeDialog(Audio501505.DIALOG_TRACK_INFO_PROGRESS);
        Audio501505.clearPendingTrackInfo(outer);
        // Here the scroll is reset before the fields are filled. Audio501505_TrackInfoListener
        // does it after refreshing the views.
        Audio501505.resetTrackInfoScroll(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio501505.refreshTrackInfoViews(outer);
        // Set before showDialog, so the flag is already true while the details dialog is being
        // shown.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio501505.DIALOG_TRACK_INFO_DETAILS);
    }

    final Audio501505 outer;
    final AudioItem item;
}
