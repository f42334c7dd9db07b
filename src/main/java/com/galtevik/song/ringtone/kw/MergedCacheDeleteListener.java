package com.galtevik.song.ringtone.kw;

// Listener for deleting a cache file after it was merged; the result is ignored.
final class MergedCacheDeleteListener implements FileDeleter.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    MergedCacheDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * Neither field is read; success and failure of the delete are treated alike.
     */
    @Override
    public final void onResult(boolean deleted) {
    }
}
