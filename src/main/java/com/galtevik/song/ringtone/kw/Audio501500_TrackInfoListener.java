/*
 * Receives the metadata fetched for an ordinary track and turns it into the owner's details
 * dialog. It closes the progress dialog and clears the pending request. Title and description come
 * from the item, and artist, album and year from the info; the stream field is blanked. The views
 * are then refreshed, the scroll reset and the details dialog shown.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501500_TrackInfoListener implements TrackInfoCallback {
    Audio501500_TrackInfoListener(Audio501500 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed before the details dialog is shown, whether or not track
        // info arrived.
        owner.removeDialog(Audio501500.DIALOG_TRACK_INFO_PROGRESS);
        Audio501500.clearPendingTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog; artist, album and year fall back to empty
        // strings, never null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio501500.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio501500.resetTrackInfoScroll(owner);
        owner.showDialog(Audio501500.DIALOG_TRACK_INFO_DETAILS);
    }

    final Audio501500 owner;
    final AudioItem item;
}
