/*
 * Fills the details fields from the item alone and opens the details dialog. The progress dialog
 * is removed, the pending request cleared and the scroll reset before the fields are written and
 * the views refreshed.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501497_ItemInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio501497 audio;

  Audio501497_ItemInfoRunnable(Audio501497 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * This path runs when no track info is available: title and description come from the item, and
   * every other field is empty.
   */
  @Override
  public final void run() {
    this.audio.removeDialog(Audio501497.DIALOG_TRACK_INFO_PROGRESS);
    Audio501497.clearPendingTrackInfo(this.audio);
    Audio501497.resetTrackInfoScroll(this.audio);

    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    Audio501497.refreshTrackInfoViews(this.audio);
    // showingTrackInfo is set before showDialog, in the same order the tag listener uses.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio501497.DIALOG_TRACK_INFO_DETAILS);
  }
}
