package com.galtevik.song.ringtone.kw;

final class Audio501499_ShoutcastInfoListener implements AudioInfoDownloader.DownloadListener {
    Audio501499_ShoutcastInfoListener(Audio501499 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        Audio501499.showShoutcastInfo(owner, item, audioresult);
    }

    @Override
    public final void onError(String html, int response) {
        // Only response codes -3 and -1 keep the returned HTML on the activity; any other code is
        // dropped.
        if (response == -3 || response == -1) {
            owner.lastBadHtml = html;
        }
    }

    final Audio501499 owner;
    final AudioItem item;
}
