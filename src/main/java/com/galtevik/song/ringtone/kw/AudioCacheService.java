/*
 * Tracks the download state of audio files in an in-memory cache map and hands the slow work to
 * other started services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read
 * and write cache files, and AudioCacheUpdater records downloads in a cache file that is not the
 * current one. Requests arrive through onStartCommand or bound calls such as download and
 * selectCache. Results come back as local broadcasts to four inner receivers, which update the
 * map, the pending-URL set and the active-download count, then re-broadcast them under AudioCache
 * actions. The loading, saving and pending filename fields keep at most one load and one save in
 * flight and defer a load of a file that is still being saved. The service stays in the foreground
 * while downloads are active and saves the changed cache when the last one ends.
 */
package com.galtevik.song.ringtone.kw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service managing the audio cache.
 *
 * This class controls the cache loading and saving operations
 * and provides a way to access the cache from any component of
 * the app.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Process-wide registry from cache filename to map, created on first registration. Because it
     * is static it outlives a service instance. startSaving puts a map here before passing only
     * the filename to the saver, and switchTo looks here first before starting a load.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * lastChangeTime is stamped on every status change and after a load or merge. lastSaveTime
     * comes from the SAVED broadcast. Both start at 0, so isSaveNeeded stays false until the first
     * change.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Assigned in onCreate, so the broadcast helpers must not run before it.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * URIs whose download is in flight. This is null rather than empty when nothing is pending;
     * removePendingUrl restores null, and isPending accepts null.
     */
    private Set<String> pendingUrls;

    /**
     * currentFilename is the selected cache file, and "" means none has been chosen yet.
     * loadingFilename and savingFilename name the load and save in progress, with "" meaning idle.
     * pendingFilename holds one load that is waiting for a save of the same file to end.
     */
    private String loadingFilename, savingFilename, currentFilename = "", pendingFilename = "";

    /**
     * Incremented once by each download call that is not already pending. Every path that ends
     * such a download calls onDownloadFinished once to pay it back. Foreground ends only when this
     * count reaches zero.
     */
    private int activeDownloads;

    /**
     * Built once by getNotificationBuilder and then reused, so progress updates change the same
     * builder and notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each receiver is non-null only while it is registered. onCreate registers a receiver only
     * when its field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional external observer; statusListener forwards each change to it when it is set.
     */
    private AudioCacheManager.StatusListener listener;

    /**
     * Attached to every map this service adopts. It turns the map's deletion results into a
     * DELETED broadcast on success or an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
                return;
            }
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created during field initialisation, before onCreate runs. onCreate keeps this map unless it
     * is null or AudioCacheMap.EMPTY, and attaches the status listener to it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    // Adopts a cache map loaded for merging as the current one and removes its file.
    private static boolean mergeCache(AudioCacheService service, String filename) {
        // Only a non-empty file other than the current one can be merged. The method returns true
        // only when a map is registered under that name. Otherwise nothing changes and the LOADED
        // handler skips its broadcast.
        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
            AudioCacheMap map = getAudioCacheInternal(filename);
            if (map != null) {
                // Rebinding both listeners makes deletions and status changes in the adopted map
                // reach this service, not whatever it was built with.
                map.deleteListener = service.deleteCallback;
                map.statusListener = service.statusListener;
                // The loaded map absorbs the current entries, not the other way round. The step is
                // skipped when both references are the same object or no current map exists.
                if (map != service.cache && service.cache != null) {
                    map.merge(service.cache);
                }
                // The merged map becomes current and is registered under currentFilename, not
                // under the merged file's name. The combined contents are therefore written to the
                // current file on its next save.
                service.cache = map;
                registerCacheMap(service.currentFilename, service.cache);
                File file = service.getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                // Deletion runs asynchronously through FileDeleter. The merged map is kept
                // regardless of the outcome, and a file that is already gone is not deleted again.
                if (file.exists()) {
                    new FileDeleter(new MergedCacheDeleteListener(service, absolutePath))
                            .execute(new String[] { absolutePath });
                }
                // Flagging the name makes requestMerge skip this file from now on. Removing the
                // registry entry means a later switchTo to the old name will not find this map
                // under it.
                markNotFound(service, filename);
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores a null or empty filename. A null map removes the entry instead of storing it. For
     * example, ("a", null) removes "a", and ("", map) does nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
                return;
            }
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or when nothing has been registered yet. switchTo treats null
     * as a cue to start a load.
     */
    public static AudioCacheMap getAudioCacheInternal(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * The flag is stored in the private "AudioCacheService" preferences and written with apply.
     * The in-memory value is therefore visible to the next requestMerge at once, while the disk
     * write happens in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The "notfound_" flag written here is the one requestMerge reads.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves only when a change is newer than the last save. onDownloadFinished and onDestroy both
     * rely on this check, so unchanged caches are not rewritten.
     */
    private void saveCurrent() {
        if (isSaveNeeded()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * A second request for the file already being saved is dropped, not queued. savingFilename
     * tracks only the most recently started save, and the saver receiver ignores results for any
     * other name.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the target name before the intent goes out, because the
        // intent carries only the filename.
        registerCacheMap(filename, cache);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.FILENAME", filename);
        // The request time travels with the save. The SAVED handler reads a TIMESTAMP extra into
        // lastSaveTime, and isSaveNeeded compares that value with lastChangeTime.
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.TIMESTAMP", System.currentTimeMillis());
        savingFilename = filename;
        // startForegroundService is used because the request may arrive while the app is in the
        // background. On Android O and later, the started service must then promote itself to the
        // foreground promptly.
        ContextCompat.startForegroundService(this, intent);
    }

    // Makes the map registered for the filename current, or loads it if none is registered yet.
    private void switchTo(String filename, boolean merge) {
        // With no registered map, a fresh empty map becomes current and is registered at once, so
        // callers can query it while the load runs. When LOADED later arrives for the current
        // file, the receiver calls this again with merge set. It then finds whatever map is
        // registered under the name and merges the interim map into it if the two differ.
        AudioCacheMap map = getAudioCacheInternal(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            registerCacheMap(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = statusListener;
            // The merge happens only when asked and only between distinct objects. With merge
            // false, the previous map stays in the registry under its own name.
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        // Set even when loadFile returned early because the same load was running or a save of
        // this file deferred it.
        currentFilename = filename;
    }

    /**
     * Used when a download finished for a cache file that is no longer current. AudioCacheUpdater
     * is asked to record the key and path in that file. A missing filename, key or path makes the
     * call do nothing.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent source) {
        if (cacheFilename == null || cacheFilename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.galtevik.song.ringtone.kw.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (source != null) {
            // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT when present, are
            // copied first. The three explicit puts that follow then override any same-named keys.
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.KEY", key);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Strips everything up to the last '/' and falls back to '\' only when there is no '/'. For
     * example, "/x/y/song.mp3" becomes "song.mp3" and "a\b.mp3" becomes "b.mp3". A path without a
     * separator comes back unchanged, and null gives "".
     */
    private String baseName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int pos = filePath.lastIndexOf('/');
        if (pos < 0) {
            pos = filePath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            filePath = filePath.substring(pos + 1);
        }
        return filePath;
    }

    /**
     * Unlike broadcastErrorMessage, this sends ERROR with an empty FILE extra and no
     * ERROR_MESSAGE. Listeners can only learn that something failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.ERROR");
        // With no component set, only receivers whose filter accepts CATEGORY_DEFAULT and this
        // action get the intent, because intent filters require every category on the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The cache key goes out as FROM_URI and the file location as TO_PATH, the same extras used by
     * the DOWNLOADED broadcast.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", fromUri);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", fromUri);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.FILE", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Skips an empty name and a load of the file already being loaded. A file that is currently
     * being saved is deferred rather than loaded. loadingFilename stays set until the loader
     * reports LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        // A load of the file being saved waits until the save ends.
        if (filename.equals(savingFilename)) {
            // Only one deferred load is kept, so a later deferral replaces an earlier one. The
            // saver receiver starts it once the save ends.
            pendingFilename = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.FILENAME", filename);
        loadingFilename = filename;
        // A plain startService is used here, unlike the saver and updater, which are started as
        // foreground services.
        startService(intent);
        // Clears the deferral when this call is the deferred load being started by the saver
        // receiver.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * This and the next two setters delegate to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setProgress(String filename, int value) {
        if (cache != null) {
            cache.setProgress(filename, value);
        }
    }

    public final void setState(String filename, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(filename, state);
        }
    }

    public final void setCachedFlag(String filename, boolean cached) {
        if (cache != null) {
            cache.setCachedFlag(filename, cached);
        }
    }

    /**
     * A pending URI returns true at once, without a new notification or count. In every other case
     * the count rises and the service goes foreground. A cached URI whose file still exists is
     * marked READY, announced as ALREADY_IN_CACHE and finished immediately. When online, the
     * download is queued and returns true, leaving the count raised until a downloader or updater
     * result arrives. A null cache, an empty URI or being offline finish at once and return false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        // Clearing the content text keeps the previous file's name off the fresh notification
        // until the first progress update sets it.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // The service goes foreground before any early return below, including the cache hit and
        // offline cases, which end the download again at once.
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has disappeared falls through to a new download when
            // online, with overwrite false.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", fromUri);
                    intent.putExtra("com.galtevik.song.ringtone.kw.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(intent);
                    onDownloadFinished();
                    return true;
                }
            }
            if (NetworkUtils.isOnline()) {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The directory is created before the downloader starts. The result of mkdirs is
                // not checked.
                new File(cache.getDirectory()).mkdirs();
                String fileName = cache.generateFileName(fromUri);
                // The generated name is stored before TO_PATH is built, so getFilePath returns the
                // new file's location.
                cache.setFileName(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", fromUri);
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to. If another cache is selected
                // before it completes, the receiver sees a name other than currentFilename and
                // routes the result through the updater.
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.galtevik.song.ringtone.kw.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Marked pending only after the downloader is started. Repeated requests for the
                // URI then return early until the download succeeds, is cancelled or fails.
                addPending(fromUri);
                return true;
            }
        }
        // Pays back the earlier increment when nothing was started. If no other downloads are
        // active, this also saves and leaves the foreground.
        onDownloadFinished();
        return false;
    }

    // Asks the loader to read another cache file so it can be merged into the current one.
    public final void requestMerge(String filename) {
        // The filename must not be null. A file flagged not found, or the current file, is not
        // requested.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.FILENAME", filename);
                // The LOADED, FILE_NOT_FOUND and ERROR handlers check this same extra. That is how
                // they send the result to mergeCache or drop it, instead of treating it as a
                // normal load.
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The filename must be non-null, and an empty name is ignored. Selecting the current file does
     * nothing. When no file was current, the switch merges so entries tracked before any selection
     * go into the chosen file's map. Otherwise the old file is registered and saved, then the
     * switch happens without a merge.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }
                // The old map stays registered under its own name, so switching back later finds
                // it in memory through switchTo instead of reloading it.
                registerCacheMap(currentFilename, cache);
                // The save is requested regardless of isSaveNeeded, and startSaving skips it only
                // if this file is already being saved.
                saveCacheInternal(currentFilename);
            }
            switchTo(filename, false);
        }
    }

    /**
     * Starts a plain download, with no overwrite and no autoplay.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The state itself changes later, when the
     * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String filename) {
        if (cache == null || filename == null || filename.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cache.getState(filename);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.galtevik.song.ringtone.kw.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", filename);
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.galtevik.song.ringtone.kw.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    /**
     * Returns false when there is no cache, the key is empty, the device is offline or the entry
     * is not cached. Returns true when the path is empty, which changes nothing. Also returns true
     * when an asynchronous delete has started, whose result arrives as a broadcast. Returns true
     * as well when the file is already missing; the entry is then reset without a DELETED
     * broadcast.
     */
    public final boolean deleteCached(final String filename) {
        if (cache == null || filename == null || filename.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isOnline()) {
            return false;
        }
        if (!cache.isCached(filename)) {
            return false;
        }
        final String path = cache.getFilePath(filename);
        if (path == null || path.length() <= 0) {
            return true;
        }
        if (new File(path).exists()) {
            // The entry is marked uncached and READY only after a successful delete. A failed
            // delete leaves it cached and sends ERROR with the path in the message.
            new FileDeleter(new FileDeleter.DeleteResultListener() {
                @Override
                public final void onResult(boolean deleted) {
                    if (deleted) {
                        cache.setCachedFlag(filename, false);
                        cache.setState(filename, CacheItem.CacheState.READY);
                        broadcastDeleted(filename, path);
                        return;
                    }
                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(new String[] { path });
            return true;
        }
        cache.setCachedFlag(filename, false);
        cache.setState(filename, CacheItem.CacheState.READY);
        return true;
    }

    /**
     * Built lazily on the "audio_cache" channel, which onCreate creates on Android O and later. It
     * is ongoing so it cannot be swiped away during downloads. setOnlyAlertOnce keeps repeated
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns CacheItem.empty() when the map has been cleared, so callers get an item either way.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns "" when the map has been cleared.
     */
    public final String getFilePath(String key) {
        if (cache == null) {
            return "";
        }
        return cache.getFilePath(key);
    }

    /**
     * Null-safe, because pendingUrls is null whenever nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * True for any entry the map tracks. isInCache is narrower and asks whether the file was
     * stored.
     */
    public final boolean isTracked(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean isInCache(String key) {
        return cache != null && cache.isCached(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request is handled, since download and deleteCached consult
        // NetworkUtils.isOnline.
        NetworkUtils.appContext = getApplicationContext();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one uses low importance,
        // is hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing or shared EMPTY map with a real one before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // Attaching the listener here makes status changes stamp lastChangeTime and send
        // STATUS_CHANGE broadcasts.
        cache.statusListener = statusListener;
        // Each filter lists exactly the actions its receiver handles, plus CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.galtevik.song.ringtone.kw.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.galtevik.song.ringtone.kw.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.galtevik.song.ringtone.kw.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.galtevik.song.ringtone.kw.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.galtevik.song.ringtone.kw.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.galtevik.song.ringtone.kw.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.galtevik.song.ringtone.kw.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.galtevik.song.ringtone.kw.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // Clears any stale save name when the receiver is registered, so startSaving is
                // not blocked.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.galtevik.song.ringtone.kw.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.galtevik.song.ringtone.kw.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.galtevik.song.ringtone.kw.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.galtevik.song.ringtone.kw.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise clears any stale load name so loadFile is not blocked.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.galtevik.song.ringtone.kw.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.galtevik.song.ringtone.kw.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.galtevik.song.ringtone.kw.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Always saves the current map under the given name. For example, SAVE_CACHE with FILENAME "b"
     * while "a" is current registers the current map under "b" and writes it there.
     */
    private void saveCacheInternal(String filename) {
        startSaving(filename, cache);
    }

    private void addPending(String key) {
        if (pendingUrls == null) {
            // ArraySet keeps the small set of in-flight URIs compact.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    private void removePendingUrl(String key) {
        if (pendingUrls == null) {
            return;
        }
        pendingUrls.remove(key);
        if (pendingUrls.isEmpty()) {
            // Reset to null so isPending and addPending see the same empty state as before the
            // first download.
            pendingUrls = null;
        }
    }

    /**
     * For example, a change at 1000 after a save requested at 900 gives true. Once the SAVED
     * broadcast for a request made at 1100 arrives, the result is false.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The count is clamped at zero, so an extra finish cannot push it negative. At zero the
     * changed cache is saved and stopForeground(true) removes the download notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Receivers are unregistered first, so this instance no longer hears results. savingFilename
     * is cleared before saveCurrent so that a stale name cannot block the final save. The map
     * stays in the static registry under its name after the listeners are detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Only delegates; memory pressure does not release the cache map.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start intent must carry an action. START and SET_ITEM only keep the service started.
     * Each branch returns START_NOT_STICKY, so the system does not recreate the service on its own
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.galtevik.song.ringtone.kw.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.galtevik.song.ringtone.kw.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when a
            // change is newer than the last save.
            if (!intent.getBooleanExtra("com.galtevik.song.ringtone.kw.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveCacheInternal(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.galtevik.song.ringtone.kw.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Goes through loadFile, so the same load-or-defer rules apply. currentFilename is not
            // changed here.
            loadFile(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.galtevik.song.ringtone.kw.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.galtevik.song.ringtone.kw.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galtevik.song.ringtone.kw.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.galtevik.song.ringtone.kw.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI");
            deleteCached(fromUri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Field initialisers run before onCreate, so this listener already exists when onCreate
     * attaches it. Each change stamps lastChangeTime, which marks the cache for saving, broadcasts
     * STATUS_CHANGE with the state's name and forwards the change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galtevik.song.ringtone.kw.extra.STATUS", state.name());
            intent.putExtra("com.galtevik.song.ringtone.kw.extra.FILE", filename);
            localBroadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * forCurrent means the download belongs to the selected cache file. An event is acted on when
     * it does, or when the current map already tracks the URI. DOWNLOADED is the exception: it
     * also goes to the updater whenever it belongs to another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cacheFilename;
            String fromUri;
            String toPath;
            String action = intent.getAction();
            cacheFilename = intent.getStringExtra(
                    "com.galtevik.song.ringtone.kw.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = cacheFilename != null
                    && cacheFilename.equals(currentFilename);
            if ("com.galtevik.song.ringtone.kw.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI");
                if (fromUri == null) {
                    return;
                }
                if (fromUri.length() <= 0) {
                    return;
                }
                // Progress is dropped for URIs this service has no entry for.
                if (!forCurrent && !cache.contains(fromUri)) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.galtevik.song.ringtone.kw.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.galtevik.song.ringtone.kw.extra.TOTAL_BYTES", 0);
                toPath = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.TO_PATH");
                String shortPath = toPath != null ? baseName(toPath) : "";
                // With totalBytes at its default of 0, the progress maximum is 0 and not
                // indeterminate, which hides the progress bar.
                Notification notification = getNotificationBuilder()
                        .setContentText(shortPath)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Reuses the foreground notification's id, so the update replaces it instead of
                // adding another notification.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.galtevik.song.ringtone.kw.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || cache.contains(fromUri))) {
                    toPath = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the URI pending even if the download was started elsewhere, so
                    // download() will not start it twice.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.galtevik.song.ringtone.kw.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(downloadingIntent);
                }
                return;
            }
            if ("com.galtevik.song.ringtone.kw.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI");
                if (fromUri == null) {
                    return;
                }
                if (fromUri.length() <= 0) {
                    return;
                }
                if (forCurrent || cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.TO_PATH");
                    cache.setCachedFlag(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // completes normally.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Evaluated before removePendingUrl, because the removal would make isPending
                    // false. A URI that is neither pending nor for the current file was never
                    // counted, so it is not paid back.
                    boolean decrement = forCurrent || isPending(fromUri);
                    removePendingUrl(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (decrement) {
                        onDownloadFinished();
                    }
                }
                // A download for another cache file is also recorded there through the updater,
                // even when the current map tracks the same URI. In that case the count was
                // already paid back above, so the updater's SAVED takes its non-pending branch.
                if (!forCurrent) {
                    toPath = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.TO_PATH");
                    startUpdater(cacheFilename, fromUri, toPath, intent);
                }
                return;
            }
            if ("com.galtevik.song.ringtone.kw.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI");
                if (fromUri == null) {
                    return;
                }
                if (fromUri.length() <= 0) {
                    return;
                }
                if (!forCurrent && !cache.contains(fromUri)) {
                    return;
                }
                // The state is set before the pending check, so an untracked but current-file URI
                // still gets an entry marked CANCELLED.
                cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                if (forCurrent || isPending(fromUri)) {
                    removePendingUrl(fromUri);
                    onDownloadFinished();
                }
                return;
            }
            if ("com.galtevik.song.ringtone.kw.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI");
                if (fromUri == null) {
                    return;
                }
                if (fromUri.length() <= 0) {
                    return;
                }
                if (!forCurrent && !cache.contains(fromUri)) {
                    return;
                }
                cache.setState(fromUri, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.ERROR_MESSAGE");
                // A message from the downloader is sent as the FILE extra of an ERROR broadcast.
                // Without one, broadcastError sends ERROR with an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.galtevik.song.ringtone.kw.extra.FILE", errorMessage);
                    localBroadcaster.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                // A failed download is paid back just like a cancelled one, so foreground can
                // still end.
                if (forCurrent || isPending(fromUri)) {
                    removePendingUrl(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Load results either feed a merge, when MERGE_AND_DELETE is set, or complete the load of the
     * current file. Results for files that are no longer relevant are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galtevik.song.ringtone.kw.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (filename.length() <= 0) {
                    return;
                }
                // A successful merge stamps lastChangeTime so the combined map is written out by
                // the next saveCurrent.
                if (intent.getBooleanExtra("com.galtevik.song.ringtone.kw.extra.MERGE_AND_DELETE", false)) {
                    if (!mergeCache(AudioCacheService.this, filename)) {
                        return;
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    return;
                }
                // A LOADED for a file that is no longer current, for example after the user
                // switched during the load, is ignored.
                if (filename.equals(currentFilename)) {
                    AudioCacheService.this.switchTo(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if ("com.galtevik.song.ringtone.kw.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String anotherFilename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
                if (anotherFilename == null) {
                    return;
                }
                // Only the active load's cancellation is reported. A stale one leaves
                // loadingFilename alone.
                if (anotherFilename.equals(loadingFilename)) {
                    broadcastCancelled(anotherFilename);
                    loadingFilename = "";
                }

                return;
            }
            if ("com.galtevik.song.ringtone.kw.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String anotherFilename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.galtevik.song.ringtone.kw.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so requestMerge stops asking for it. A missing
                // normal load reports ERROR and leaves the empty interim map from switchTo as
                // current.
                if (merge) {
                    markNotFound(AudioCacheService.this, anotherFilename);
                    return;
                } else if (anotherFilename == null || !anotherFilename.equals(loadingFilename)) {
                    return;
                } else {
                    broadcastError();
                    loadingFilename = "";
                    return;
                }
            }
            if ("com.galtevik.song.ringtone.kw.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String anotherFilename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
                // Merge failures are dropped without a flag, so requestMerge may ask for the file
                // again.
                if (intent.getBooleanExtra("com.galtevik.song.ringtone.kw.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (anotherFilename == null) {
                    return;
                }
                if (anotherFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Any outcome of the active save clears savingFilename and then starts the load deferred by
     * loadFile, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galtevik.song.ringtone.kw.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                // A result for any save other than the latest started one is ignored.
                if (!filename.equals(savingFilename)) {
                    return;
                }
                // lastSaveTime is the time the save was asked for, so a change made while the
                // saver ran still makes isSaveNeeded true.
                lastSaveTime = intent.getLongExtra("com.galtevik.song.ringtone.kw.extra.TIMESTAMP", 0L);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.galtevik.song.ringtone.kw.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.galtevik.song.ringtone.kw.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(savedIntent);
                savingFilename = "";
                // loadFile clears pendingFilename itself when it starts the load. Clearing it
                // again here drops the deferral even when loadFile returned early, for example
                // because that file was already loading.
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }
            if ("com.galtevik.song.ringtone.kw.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String anotherFilename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
                if (anotherFilename == null) {
                    return;
                }
                if (anotherFilename.equals(savingFilename)) {
                    broadcastCancelled(anotherFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.galtevik.song.ringtone.kw.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String anotherFilename = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.FILENAME");
                if (anotherFilename == null) {
                    return;
                }
                if (anotherFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Reports the results of recording a download in a cache file that is not current. A key still
     * pending is one this service counted but whose downloader result did not pay it back, so it
     * is paid back here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galtevik.song.ringtone.kw.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.KEY");
                if (key == null) {
                    return;
                }
                if (key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.PATH");
                // Autoplay is fired here when the updater's broadcast asks for it, in the same way
                // as in the DOWNLOADED handler.
                if (intent.getBooleanExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // For example, a download for file "b" whose URI the current map "a" does not
                // track keeps its count through the DOWNLOADED broadcast. That count is paid back
                // here.
                if (isPending(key)) {
                    removePendingUrl(key);
                    broadcastDownloaded(key, path);
                    onDownloadFinished();
                    return;
                } else {
                    broadcastDownloaded(key, path);
                    return;
                }
            } else if ("com.galtevik.song.ringtone.kw.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.KEY");
                if (key == null) {
                    return;
                }
                if (key.length() <= 0) {
                    return;
                }
                // Cancelled and failed updates pay back a pending download the same way, but
                // announce nothing.
                if (isPending(key)) {
                    removePendingUrl(key);
                    onDownloadFinished();
                }
                return;
            } else if ("com.galtevik.song.ringtone.kw.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.KEY");
                if (key == null) {
                    return;
                }
                if (key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    removePendingUrl(key);
                    onDownloadFinished();
                }
            }
        }
    }

}
