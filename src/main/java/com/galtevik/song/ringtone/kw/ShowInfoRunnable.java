/*
 * Shows the track details dialog using only the item's title and description. It closes the
 * progress dialog, clears the pending info and the scroll position, blanks the artist, album, year
 * and shoutcast fields, refreshes the views and then shows the dialog.
 */
package com.galtevik.song.ringtone.kw;

final class ShowInfoRunnable
  implements Runnable
{
  final AudioItem audioItem;
  final Audio501501 audio;

  ShowInfoRunnable(Audio501501 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio501501.DIALOG_GETTING_TRACK_INFO);
    Audio501501.clearPendingTrackInfo(this.audio);
    Audio501501.resetTrackInfoScroll(this.audio);
    this.audio.infoTitle = this.audioItem.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.audioItem.description;
    Audio501501.refreshTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio501501.DIALOG_TRACK_INFO);
  }
}
