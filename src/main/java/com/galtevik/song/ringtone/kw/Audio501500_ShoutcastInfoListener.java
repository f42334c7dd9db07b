package com.galtevik.song.ringtone.kw;

final class Audio501500_ShoutcastInfoListener implements AudioInfoDownloader.DownloadListener {
    Audio501500_ShoutcastInfoListener(Audio501500 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        Audio501500.showShoutcastInfo(owner, item, audioresult);
    }

    @Override
    public final void onError(String html, int response) {
        if (response == AudioInfoDownloader.ERROR_BAD_HTML || response == AudioInfoDownloader.ERROR_BAD_RESPONSE) {
            owner.lastBadHtml = html;
        }
    }

    final Audio501500 owner;
    final AudioItem item;
}
