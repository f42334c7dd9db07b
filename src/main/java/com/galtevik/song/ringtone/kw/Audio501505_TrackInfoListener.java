package com.galtevik.song.ringtone.kw;

final class Audio501505_TrackInfoListener
implements TrackInfoCallback
{

    Audio501505_TrackInfoListener(Audio501505 According501505, AudioItem audioitem)
    {
        super();
        outer = According501505;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and every trackInfo field is set before showDialog(2), so the dialog
        // shows this item.
        outer.removeDialog(3);
        Audio501505.clearPendingTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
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
        outer.showDialog(2);
    }

    final Audio501505 outer;
    final AudioItem item;
}
