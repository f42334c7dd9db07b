/*
 * Receives the status-page download for one live-stream item. A result goes straight to the
 * screen's showShoutcastInfo. An error records the stream URL in lastBadUrl only when the page was
 * bad or missing.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501505_ShoutcastInfoListener
implements AudioInfoDownloader.DownloadListener
{

    Audio501505_ShoutcastInfoListener(Audio501505 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        Audio501505.showShoutcastInfo(outer, item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
        case AudioInfoDownloader.ERROR_BAD_HTML:
        case AudioInfoDownloader.ERROR_BAD_RESPONSE:
            break;
        // An I/O failure may pass on a later try, so its URL is not recorded.
        case AudioInfoDownloader.ERROR_IO:
        default:
            return;
        }
        outer.lastBadUrl = url;
    }

    final Audio501505 outer;
    final AudioItem item;
}
