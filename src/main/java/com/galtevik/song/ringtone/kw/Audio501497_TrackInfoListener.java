package com.galtevik.song.ringtone.kw;

final class Audio501497_TrackInfoListener implements TrackInfoCallback {
  final AudioItem item;
  final Audio501497 audio;

	Audio501497_TrackInfoListener(Audio501497 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed and the state cleared first, so every field below is written after the
    // clear.
    this.audio.removeDialog(3);
   Audio501497.clearPendingTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows dialog 2, with only title and description filled.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }  else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
  Audio501497.refreshTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio501497.resetTrackInfoScroll(this.audio);
    this.audio.showDialog(2);
  }
}
