/*
 * Forwards a stream status download's result, together with the item it was made for, to
 * Audio501500.showShoutcastInfo. Only the two bad-content error codes record the failing URL in
 * the owner's lastBadUrl; every other error is ignored.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501500_ShoutcastInfoListener implements AudioInfoDownloader.DownloadListener {
    Audio501500_ShoutcastInfoListener(Audio501500 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        Audio501500.showShoutcastInfo(owner, item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == AudioInfoDownloader.ERROR_BAD_HTML || code == AudioInfoDownloader.ERROR_BAD_RESPONSE) {
            owner.lastBadUrl = url;
        }
    }

    final Audio501500 owner;
    final AudioItem item;
}
