/*
 * Turns a TrackInfo lookup for one item into the screen's details dialog. Title and description
 * always come from the item, artist, album and year come from the lookup, and the Shoutcast text
 * is blanked.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501505_TrackInfoListener
implements TrackInfoCallback
{

    Audio501505_TrackInfoListener(Audio501505 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The progress dialog is removed and every trackInfo field is set before the details dialog
        // is shown, so it shows this item.
        outer.removeDialog(Audio501505.DIALOG_TRACK_INFO_PROGRESS);
        Audio501505.clearPendingTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the lookup fields blank rather than left over
        // from an earlier track.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio501505.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio501505.resetTrackInfoScroll(outer);
        outer.showDialog(Audio501505.DIALOG_TRACK_INFO_DETAILS);
    }

    final Audio501505 outer;
    final AudioItem item;
}
