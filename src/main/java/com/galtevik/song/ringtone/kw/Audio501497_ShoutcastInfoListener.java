/*
 * Links a status-page fetch to Audio501497: a result goes to showShoutcastInfo with the item this
 * listener was made for, and an HTML or response error records the URL as lastBadUrl.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501497_ShoutcastInfoListener implements AudioInfoDownloader.DownloadListener {
  final AudioItem item;
  final Audio501497 audio;

  Audio501497_ShoutcastInfoListener(Audio501497 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code) {
    if ((code == AudioInfoDownloader.ERROR_BAD_HTML) || (code == AudioInfoDownloader.ERROR_BAD_RESPONSE))
      this.audio.lastBadUrl = url;
  }

  @Override
  public final void onResult(AudioResult result) {
    this.audio.showShoutcastInfo(this.item, result);
  }
}
