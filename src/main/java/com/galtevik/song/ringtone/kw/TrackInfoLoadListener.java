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
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown, so the new dialog is
    // built from these values.
    this.audio.removeDialog(3);
    Audio501501.clearPendingTrackInfo(this.audio);
    this.audio.infoTitle = this.audioItem.title;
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
    Audio501501.resetTrackInfoScroll(this.audio);
    this.audio.showDialog(2);
  }
}
