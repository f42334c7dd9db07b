/*
 * When run, this closes the progress dialog and clears the pending request without fetching
 * anything. It resets the scroll and fills only the title and description, with artist, album,
 * year and status emptied. It then refreshes the details views and opens the details dialog.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501499_ItemInfoRunnable implements Runnable {
    Audio501499_ItemInfoRunnable(Audio501499 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio501499.DIALOG_TRACK_INFO_PROGRESS);
        Audio501499.clearPendingTrackInfo(owner);
        Audio501499.resetTrackInfoScroll(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio501499.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio501499.DIALOG_TRACK_INFO_DETAILS);
    }

    final Audio501499 owner;
    final AudioItem item;
}
