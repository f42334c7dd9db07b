/*
 * Runs playlist load, save and expand requests, queued as intents, on the service's worker thread.
 * Progress is recorded as a PlaylistStatus and each outcome is sent as a local broadcast. A load
 * goes through loadPlaylist, which uses a PlaylistLoader and an age limit to pick FRESH or STALE.
 * A save writes currentPlaylist through a new loader, and an expand builds a larger playlist from
 * string-array resources on top of currentPlaylist and can then save it. The static
 * currentPlaylist is shared state: successful load and expand broadcasts replace it, while save
 * and expand read it, so they need a prior load or setCurrentPlaylist.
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

/**
 * An IntentService handles load, save and expand one intent at a time on a single worker thread.
 * The status is persisted in SharedPreferences so other components can read it through readStatus.
 */
public class Audio501499_PlaylistManager extends IntentService {
    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so any
     * successfully read playlist is accepted as FRESH whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio501499_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    private static final String ACTION_PREFIX = "com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Set in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcaster;

    private static final String PREFS_NAME = "com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * The last value given to setStatus, kept in memory so onDestroy and the broadcast helpers can
     * read it without going to SharedPreferences. It is volatile because onDestroy and
     * onStartCommand run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so for the rest of this service instance
     * every load reports CANCELLED_LOADING and every expand stops before building.
     */
    private volatile boolean cancelled;

    /**
     * Each load and each save replaces this with a new loader, and cancellation marks whichever
     * one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives any one service instance and is shared with other components through
     * the getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come only from setStatus
     * as enum names, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains (PREFS_KEY_STATUS)) {
                state = PlaylistStatus.valueOf (settings.getString (PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return state;
    }

    static boolean isExpanding (ContextWrapper context) {
        return readStatus (context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks see the last stored status, not whether the service is actually running.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus state = readStatus (context);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus state = readStatus (context);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        Audio501499_PlaylistManager.currentPlaylist = playlist;
    }

    public Audio501499_PlaylistManager() {
        super ("Audio501499_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null) {
            // The loader is cancelled by writing its state field directly, while the expander is
            // stopped through its cancel method.
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals (action)) {
                setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra (EXTRA_FILENAME);

                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sends 0. Example: with 86400000 and a list stamped two days earlier,
                // listAge is 172800000, so the result is STALE and a not-loaded broadcast.
                final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An absent or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && ! "".equals (filename)) {
                    Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel arrived is discarded instead of broadcast.
                    if (cancelled ||
                        loader != null && loader.isCancelled () ||
                        expander != null && expander.isCancelled ()) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    } else if (playlist != null) {
                        // Besides broadcasting, this makes the loaded list the shared
                        // currentPlaylist.
                        broadcastPlaylistLoaded (playlist, filename);
                    } else
                        broadcastPlaylistNotLoaded (filename);

                } else {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            } else if (ACTION_SAVE.equals (action)) {
                setStatus (PlaylistStatus.SAVING);

                String filename = intent.getStringExtra (EXTRA_FILENAME);
                // The list to save comes from currentPlaylist, not from the intent; with none
                // loaded, savePlaylist ends in ERROR_SAVING.
                savePlaylist (currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);
                // Working from a local copy means the rest of this branch uses one list even if
                // currentPlaylist is replaced meanwhile.
                Playlist referenceList = currentPlaylist;

                if (referenceList != null) {
                    String referenceListID = referenceList.id;
                    // Each resource ID falls back to 0 when absent, which is not a valid resource,
                    // so callers must supply all four.
                    int filesResID = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra (EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a non-empty filename; a null filename
                    // passes this test but savePlaylist then rejects it as ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals (filename) &&
                            intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;

                    // A cancel that arrived before this point ends the request without creating a
                    // builder.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, referenceList.id);
                        return;
                    } else {
                        if (referenceList != null) {
                            Resources res = getResources ();
                            if (res != null) {
                                // The new builder keeps the reference list's id and title and
                                // copies its metadata, then addTracks takes the four parallel
                                // resource arrays.
                                expander = new Playlist.PlaylistBuilder (referenceList.id, referenceList.title);
                                if (expander != null) {
                                    String[] fileNames = res.getStringArray (filesResID);
                                    String[] itemTitles = res.getStringArray (titlesResID);
                                    String[] itemDescriptions = res.getStringArray (descriptionsResID);
                                    String[] trackTypeNames = res.getStringArray (trackTypesResID);
                                    expander.author = referenceList.author;
                                    expander.link = referenceList.link;
                                    expander.description = referenceList.description;
                                    expander.dateCreated = referenceList.dateCreated;
                                    expandedPlaylist = expander
                                            .addTracks (fileNames, itemTitles, itemDescriptions, trackTypeNames)
                                            .build();
                                } else
                                    expandedPlaylist = null;
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    }

                    // The builder's cancelled flag takes priority over a built result, so a cancel
                    // during addTracks reports CANCELLED_EXPANDING even if build returned a list.
                    if (expander != null && expander.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, referenceListID);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast so receivers calling readStatus
                        // see it; the broadcast also replaces currentPlaylist, and an optional
                        // save afterwards moves the status on to SAVED or ERROR_SAVING.
                        setStatus (PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded (expandedPlaylist);
                        broadcastPlaylistExpanded (expandedPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist (expandedPlaylist, filename);
                    } else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, referenceListID);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            } else if (ACTION_CANCEL.equals (action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread as soon as the intent arrives, so a cancel takes effect
            // while the worker thread is still busy with an earlier request. The intent is still
            // passed to super and queued, but onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

    return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load finished and passed the age check; every other path
     * returns null after recording why in the status.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                try {
                    // The current time is taken before the load, so listAge is measured from when
                    // the request started.
                    long time = System.currentTimeMillis();
                    loader.load (this, filename);
                    // A cancelled load returns null without changing the status, so it stays
                    // LOADING. A failed one is ERROR_LOADING.
                    if (! loader.isCancelled() && ! loader.hasFailed()) {
                        long listAge = time - loader.timestamp;
                        // A max age of 0 or less accepts any list. Otherwise the age must be
                        // between 0 and the limit: with a limit of 3600000 and a timestamp 5400000
                        // before now, listAge is 5400000 and the list is STALE. A timestamp in the
                        // future gives a negative age, which is also STALE.
                        if (maxAgeMillisecs <= 0 ||
                                listAge >= 0 && listAge <= maxAgeMillisecs) {
                            playlist = loader.createPlaylist (this);
                            setStatus (PlaylistStatus.FRESH);
                            // AudioService is notified before onHandleIntent sends the loaded
                            // broadcast.
                            AudioService.playlistLoaded (playlist);
                        } else {
                            playlist = null;
                            setStatus (PlaylistStatus.STALE);
                        }
                    } else {
                        playlist = null;
                        if (loader.hasFailed ())
                            setStatus (PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is a subclass of IOException, so it must be caught
                    // first to report NOT_FOUND instead of ERROR_LOADING.
                    setStatus (PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    e.printStackTrace();
                }
            }

        return playlist;
    }

    /**
     * Replacing loader with a saving loader while the status is SAVING is what makes onDestroy
     * leave the save alone. Success stores SAVED and broadcasts; any failure, including a null
     * playlist or filename, ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && ! "".equals (filename)) {
            setStatus (PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null) {
                try {
                    loader.save (this, filename);
                    setStatus (PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved (filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (! saved) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    private void setStatus (PlaylistStatus status) {
        // The field is written first, then persisted with commit(), which writes synchronously. A
        // readStatus call made right after therefore sees the new value.
        this.status = status;

        SharedPreferences settings = this.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString (PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist gets
     * the new list.
     */
    private void broadcastPlaylistLoaded (Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction (BROADCAST_PLAYLIST_LOADED);
            i.addCategory (Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;

            i.putExtra (EXTRA_FILENAME, filename);
            i.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast (i);
        }
    }

    private void broadcastPlaylistNotLoaded (String filename) {
        Intent i = new Intent ();
        i.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory (Intent.CATEGORY_DEFAULT);
        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        i.putExtra (EXTRA_STATUS, status.name());
        i.putExtra (EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast (i);
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent i = new Intent ();
        i.setAction (BROADCAST_PLAYLIST_SAVED);
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtra (EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast (i);
    }

    /**
     * Like the loaded broadcast, this also replaces the shared currentPlaylist.
     */
    private void broadcastPlaylistExpanded (Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent ();
            i.setAction (BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory (Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;

            i.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast (i);
        }
    }

    /**
     * The reason for the failure travels as the current status, so callers set the status first.
     * Filename and playlist id are added only when not null.
     */
    private void broadcastError (String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction (BROADCAST_ERROR);
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtra (EXTRA_STATUS, status.name());

        if (filename != null)
            i.putExtra (EXTRA_FILENAME, filename);

        if (playlistID != null)
            i.putExtra (EXTRA_PLAYLIST_ID, playlistID);

        broadcaster.sendBroadcast (i);
    }
}
