package com.galtevik.song.ringtone.kw;

final class InfoDownloadCallback
  implements AudioInfoDownloader.DownloadListener
{
  final AudioItem audioItem;
  final Audio501501 audio;

  InfoDownloadCallback(Audio501501 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(AudioResult metadata)
  {
    Audio501501.showShoutcastInfo(this.audio, this.audioItem, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML; every other code is ignored.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
      this.audio.lastBadHtml = html;
    }
  }
}
