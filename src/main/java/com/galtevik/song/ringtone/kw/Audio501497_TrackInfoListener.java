/*
 * Receives the outcome of a tag fetch for one item and shows it in the details dialog. Title and
 * description come from the item; artist, album and year come from the TrackInfo.
 */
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
    // The progress dialog is removed and the request cleared first, so every field below is
    // written after the clear.
    this.audio.removeDialog(Audio501497.DIALOG_TRACK_INFO_PROGRESS);
    Audio501497.clearPendingTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows the details dialog, with only title and description filled.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // A tag result has no status-page text, so that section is always emptied here.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio501497.refreshTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio501497.resetTrackInfoScroll(this.audio);
    this.audio.showDialog(Audio501497.DIALOG_TRACK_INFO_DETAILS);
  }
}
