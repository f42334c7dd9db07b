package com.galtevik.song.ringtone.kw;

final class Audio501500_ItemInfoRunnable implements Runnable {
    Audio501500_ItemInfoRunnable(Audio501500 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

    final Audio501500 owner;
    final AudioItem item;
}
