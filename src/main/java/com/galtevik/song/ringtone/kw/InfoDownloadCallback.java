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
    switch (code)
    {
    default:
      return;
    case AudioInfoDownloader.ERROR_BAD_HTML:
    case AudioInfoDownloader.ERROR_BAD_RESPONSE:
      this.audio.lastBadHtml = html;
    }
  }
}
