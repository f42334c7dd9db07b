/*
 * Opens the track details dialog for an item without fetched metadata. It closes the progress
 * dialog and clears the owner's pending request and scroll. It then fills title and description
 * from the item, blanks artist, album, year and stream fields, refreshes the views and shows the
 * details dialog.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501500_ItemInfoRunnable implements Runnable {
    Audio501500_ItemInfoRunnable(Audio501500 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio501500.DIALOG_TRACK_INFO_PROGRESS);
        Audio501500.clearPendingTrackInfo(owner);
        Audio501500.resetTrackInfoScroll(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio501500.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio501500.DIALOG_TRACK_INFO_DETAILS);
    }

    final Audio501500 owner;
    final AudioItem item;
}
