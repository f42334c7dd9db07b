/*
 * Receives the fetched track info for one AudioItem, closes the progress dialog, fills the
 * activity's track-info fields and opens the details dialog.
 */
package com.galtevik.song.ringtone.kw;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio501502 activity;
    final AudioItem item;

    TrackInfoListener(final Audio501502 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Removes the progress dialog and the pending request before the track info dialog is
        // shown.
        this.activity.removeDialog(Audio501502.DIALOG_TRACK_INFO_PROGRESS);
        Audio501502.clearPendingTrackInfo(this.activity);
        this.activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so no values from a previous track remain.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this path only has the item's own title
        // and description.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // The views are refreshed before the dialog is shown, so it opens with the new values.
        Audio501502.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio501502.resetTrackInfoScroll(this.activity);
        activity.showDialog(Audio501502.DIALOG_TRACK_INFO_DETAILS);
    }
}
