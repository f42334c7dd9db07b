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
        // Only response codes -3 and -1 keep the returned HTML on the activity; any other code is
        // dropped.
        if (response == -3 || response == -1) {
            owner.lastBadHtml = html;
        }
    }

    final Audio501500 owner;
    final AudioItem item;
}
