package com.galtevik.song.ringtone.kw;

final class ShoutcastInfoListener implements AudioInfoDownloader.DownloadListener {
    final Audio501502 activity;
    final AudioItem item;

    ShoutcastInfoListener(final Audio501502 audioPlayer, final AudioItem item) {
        this.activity = audioPlayer;
        this.item = item;
    }

	@Override
    public final void onError(final String url, int error_code) {
        // Remember the URL only for these two error codes.
        if (error_code == AudioInfoDownloader.ERROR_BAD_HTML || error_code == AudioInfoDownloader.ERROR_BAD_RESPONSE) {
            this.activity.lastBadUrl = url;
        }
    }

	@Override
    public final void onResult(final AudioResult result) {
        // The result is handed straight to the activity to build the track info dialog.
        this.activity.showShoutcastInfo(this.item, result);
    }
}
