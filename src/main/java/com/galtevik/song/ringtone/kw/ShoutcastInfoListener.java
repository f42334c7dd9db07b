/*
 * Carries a status fetch's outcome back to the Audio501502 screen. A bad page or response records
 * the URL in the screen's lastBadUrl, and every result goes to showShoutcastInfo together with the
 * track this listener was made for.
 */
package com.galtevik.song.ringtone.kw;

final class ShoutcastInfoListener implements AudioInfoDownloader.DownloadListener {
    final Audio501502 activity;
    final AudioItem item;

    ShoutcastInfoListener(final Audio501502 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String url, int code) {
        // Remember the URL only for these two error codes.
        if (code == AudioInfoDownloader.ERROR_BAD_HTML || code == AudioInfoDownloader.ERROR_BAD_RESPONSE) {
            this.activity.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(final AudioResult result) {
        // The result is handed straight to the activity to build the track info dialog.
        this.activity.showShoutcastInfo(this.item, result);
    }
}
