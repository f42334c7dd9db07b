/*
 * A background service that loads a playlist file, expands the current playlist with tracks from
 * string-array resources, and saves it back to a file. Work intents are handled one at a time on
 * the IntentService worker thread, where onHandleIntent dispatches on the action. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * readStatus and the isX helpers can report progress from other components. Results go out as
 * local broadcasts: loaded, not loaded, expanded, saved, or error carrying the status name. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the running loader and
 * expander so the worker's later checks report a cancelled status.
 */
package com.galtevik.song.ringtone.kw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501504_PlaylistManager extends IntentService {

    /**
     * The ACTION_ and BROADCAST_ strings all begin with this text, but the EXTRA_ keys do not, so
     * a match on the prefix covers actions and broadcasts only.
     */
    private static final String PREFIX = "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.";
    /**
     * The shown code keeps a single key, PREF_STATUS, in this preferences file, written by
     * setStatus and read by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED =
            "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns the age check in loadPlaylist off; when the extra is absent,
     * onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galtevik.song.ringtone.kw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galtevik.song.ringtone.kw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; otherwise expansion never saves.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galtevik.song.ringtone.kw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast goes through this local manager, so it reaches only receivers registered
     * with LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; load, expand and save all read or replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the value in preferences; broadcastError and the not-loaded broadcast put this
     * field's name in EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it in loadPlaylist and savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never cleared in this instance, so any later load or expand
     * handled by the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio501504_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio501504_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * without any limit on its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501504_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the status ends FRESH; every other path returns null. Example:
     * with maxAgeMillis 86,400,000 and a file stamped two days ago, playlistAge is 172,800,000,
     * which exceeds the limit, so the status becomes STALE. A cancelled loader that has not failed
     * sets no status here and leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String sourceFilePath, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before load, so the time load takes is not
                // counted in the file's age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, sourceFilePath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = nowMillis - loader.timestamp;
                    if (maxAgeMillis > 0) {
                        // A negative age means the stamp lies after the current time, which is
                        // treated as stale too.
                        if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.playlistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works without a running service, since it reads only preferences; returns UNKNOWN when
     * nothing was ever written. valueOf throws IllegalArgumentException for a name that is not a
     * constant; setStatus always stores a constant's name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Only replaces the static field: no status change and no broadcast. A later ACTION_EXPAND or
     * ACTION_SAVE works on whatever was set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
     * error broadcast; the filename goes into that broadcast only when it is not null. errorSaving
     * becomes false only after save returns without throwing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    errorSaving = false;
                    // Status is committed before the broadcast, so a receiver calling readStatus
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus from another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first, so broadcastError can read the new value straight after this
        // call.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because EXTRA_STATUS is taken from the field at the time of
     * the call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist stores a playlist in this process.
     */
    static Playlist getCurrentPlaylist() { return loadedPlaylist; }
    /**
     * These helpers read the last committed status, which persists across service instances until
     * the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the broadcaster exists for
        // both.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING, so only a loader that is loading gets its state set to CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whenever it is pending or running, whatever the status.
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String sourceFilePath = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which skips the age check; only a missing extra falls
                // back to one day.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (sourceFilePath == null || "".equals(sourceFilePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFilePath, null);
                } else {
                    playlist = loadPlaylist(sourceFilePath, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING through an error broadcast, not PLAYLIST_NOT_LOADED. A
                    // cancelled expander left in the field by an earlier expand in this instance
                    // also counts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceFilePath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see this playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, sourceFilePath);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, sourceFilePath);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Committed first, so isExpanding and isSavingOrExpanding are true while the
                // builder runs.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Read once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist sourcePlaylist = loadedPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // All four array ids must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesArrayId = 0;
                    int titlesArrayId = 0;
                    int descriptionsArrayId = 0;
                    int trackTypesArrayId = 0;
                    Playlist expandedPlaylist = null;
                    filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String destPlaylistFilePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can still be requested;
                    // savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(destPlaylistFilePath)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point returns before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new playlist keeps the source's id, title, author, description
                            // and notes; addTracks appends the four arrays and build produces the
                            // result.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesArrayId);
                                String[] titles = r.getStringArray(titlesArrayId);
                                String[] descriptions = r.getStringArray(descriptionsArrayId);
                                String[] trackTypes = r.getStringArray(trackTypesArrayId);
                                expander.title = sourcePlaylist.title;
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.notes = sourcePlaylist.notes;
                                expandedPlaylist =
                                        expander.addTracks(files, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel from onStartCommand during addTracks or
                    // build reports CANCELLED_EXPANDING even when a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, static field replaced,
                        // broadcast sent, then an optional save. A save leaves the final status as
                        // SAVED or ERROR_SAVING, not EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (sourcePlaylist != null) {
                            AudioService.playlistExpanded(expandedPlaylist);
                        }
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, destPlaylistFilePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; it saves whatever the static field holds at this
                // moment, and a null field ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents other than ACTION_CANCEL pass straight to the superclass, which queues them for
        // onHandleIntent.
        if (intent == null ||
                !ACTION_CANCEL.equals(intent.getAction())) {}
        else {
            // The flag covers a cancel that arrives before loader or expander exists; the worker
            // checks it after loading and before expanding.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel for any loader or
            // expander still pending or running.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
