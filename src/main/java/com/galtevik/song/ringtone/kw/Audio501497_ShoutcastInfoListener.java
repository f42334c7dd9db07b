package com.galtevik.song.ringtone.kw;

final class Audio501497_ShoutcastInfoListener implements AudioInfoDownloader.DownloadListener {
  final AudioItem item;
  final Audio501497 audio;

  Audio501497_ShoutcastInfoListener(Audio501497 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String text, int code) {
    // Only status codes -3 and -1 keep their text in lastBadHtml; every other code is ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = text;
  }

  @Override
  public final void onResult(AudioResult result) {
    this.audio.showShoutcastInfo(this.item, result);
  }
}
