/*
 * Download listener for one track's status fetch. A result goes to the owner's static
 * showShoutcastInfo together with the track this listener was built for. ERROR_BAD_HTML and
 * ERROR_BAD_RESPONSE store the failing URL in the owner's lastBadUrl, and other error codes are
 * ignored.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501504_ShoutcastInfoListener implements AudioInfoDownloader.DownloadListener {
   final Audio501504 owner;
   final AudioItem track;

   Audio501504_ShoutcastInfoListener(Audio501504 audio, AudioItem item) {
      this.owner = audio;
      this.track = item;
   }

   @Override
   public final void onResult(AudioResult result) {
      Audio501504.showShoutcastInfo(this.owner, this.track, result);
   }

   @Override
   public final void onError(String url, int code) {
      if(code == AudioInfoDownloader.ERROR_BAD_HTML || code == AudioInfoDownloader.ERROR_BAD_RESPONSE) {
         this.owner.lastBadUrl = url;
      }

   }
}
