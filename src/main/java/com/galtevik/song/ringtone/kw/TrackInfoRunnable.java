/*
 * Shows the details dialog for an item with no fetched info: the title and description come from
 * the item and every other field is blanked.
 */
package com.galtevik.song.ringtone.kw;

final class TrackInfoRunnable implements Runnable {
    final Audio501502 activity;
    final AudioItem item;

    TrackInfoRunnable(final Audio501502 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio501502.DIALOG_TRACK_INFO_PROGRESS);
        Audio501502.clearPendingTrackInfo(this.activity);
        // The scroll is reset before the fields are filled, so the dialog opens at the top.
        Audio501502.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        Audio501502.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio501502.DIALOG_TRACK_INFO_DETAILS);
    }
}
