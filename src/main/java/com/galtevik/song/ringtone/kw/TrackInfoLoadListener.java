/*
 * Fills the track details dialog when track info arrives for an item. The title and description
 * come from the item, and the artist, album and year come from the info, while the shoutcast field
 * is always blank.
 */
package com.galtevik.song.ringtone.kw;

final class TrackInfoLoadListener
  implements TrackInfoCallback
{
  final Audio501501 audio;
  final AudioItem audioItem;

  TrackInfoLoadListener(Audio501501 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is removed before the fields are filled and the details dialog is shown
    // from them.
    this.audio.removeDialog(Audio501501.DIALOG_GETTING_TRACK_INFO);
    Audio501501.clearPendingTrackInfo(this.audio);
    this.audio.infoTitle = this.audioItem.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoYear = trackInfo.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.audioItem.description;
    Audio501501.refreshTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    // The scroll is reset here, after the views are refreshed and the flag is set, not before the
    // fields are filled.
    Audio501501.resetTrackInfoScroll(this.audio);
    this.audio.showDialog(Audio501501.DIALOG_TRACK_INFO);
  }
}
