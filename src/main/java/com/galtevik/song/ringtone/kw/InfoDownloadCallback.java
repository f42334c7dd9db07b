/*
 * Passes a downloaded track-info result, together with its item, to Audio501501.showShoutcastInfo.
 * For a bad-HTML or bad-response error it records the URL in lastBadUrl, and it ignores every
 * other error code.
 */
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
  public final void onResult(AudioResult result)
  {
    Audio501501.showShoutcastInfo(this.audio, this.audioItem, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    default:
      return;
    case AudioInfoDownloader.ERROR_BAD_HTML:
    case AudioInfoDownloader.ERROR_BAD_RESPONSE:
      this.audio.lastBadUrl = url;
    }
  }
}
