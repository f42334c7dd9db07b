package com.galtevik.song.ringtone.kw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of playlists.
 * <ul>
 * <li>
 * Loading: When loading is started with a service intent a playlist file 
 * is read by a loader that creates a playlist.
 * </li>
 * <li>
 * Expanding: The current playlist is expanded with tracks taken from string array resources.
 * </li>
 * <li>
 * Saving: A playlist can be saved to a file.
 * </li>
 * </ul>
 */
public class Audio501505_PlaylistManager extends IntentService {
    // Status of this Manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Playlist Loader
    private volatile Playlist.PlaylistLoader playlistLoader;
    // Playlist expander
    private volatile Playlist.PlaylistBuilder playlistExpander;
    // If all operations are cancelled.
    private volatile boolean cancelled;
    // A local broadcast manager.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    // Actions 
    private final static String ACTION_PREFIX = "com.galtevik.song.ringtone.kw.Audio501505.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcast messages
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Parameters
    public final static String EXTRA_FILENAME = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.STATUS";
    // Current playlist.
    private static Playlist currentPlaylist;

    /**
     * Creates a <code>PlaylistManager</code> instance.
     */
    public Audio501505_PlaylistManager() {
        // The worker thread of this IntentService is named after this string.
        super("Audio501505_PlaylistManager");
    }
    
    /**
     * Creates an intent that instructs <code>PlaylistManager</code> to load a playlist.
     *  
     * @param context   The Android application context.
     * @param filename  The name of the playlist file.
     * @return  Returns the new created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent with this class, so only this service receives the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501505_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Loads a playlist file.
     * <p>
     * This is a blocking method.
     * <p>
     * @param filename
     *      The name of the playlist file.
     * @return
     *      Returns the created playlist or null in case of failed loading.
     * @param maxAgeMillisecs
     *      The maximum age of the file in milliseconds. If the file is older (or its age is negative)
     *      then no playlist is created and the status is set to STALE.<br>
     *      A value of 0 or less disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Create a new playlistLoader
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                // Load loader info.
                playlistLoader.load(this, filename);
                // A cancelled load returns null without touching the status, a failed one sets
                // ERROR_LOADING. The caller then decides between a cancel error and a NOT_LOADED
                // broadcast.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // now is taken before load, so the time spent reading the info does not count
                // towards the age. A timestamp later than now gives a negative age.
                long age = now - playlistLoader.timestamp;
                // Example: with maxAgeMillisecs = 3600000, a file stamped 2 hours ago has age
                // 7200000, which is over the limit, so the result is STALE. A value of 0 or less
                // skips the check entirely.
                if (maxAgeMillisecs > 0) {
                    if (age < 0 || age > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told about the playlist before the caller checks for
                // cancellation. It can therefore receive a playlist whose load is later reported
                // as cancelled.
                AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from storage.
     * <p>
     * @param contextWrapper    The Android context wrapper.
     * @return  Returns the stored status or UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.galtevik.song.ringtone.kw.Audio501505.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The stored string must name an existing PlaylistStatus constant, because valueOf
            // throws IllegalArgumentException for any other name. Renaming constants invalidates
            // stored values.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the action prefix.
     * <p>
     * @return
     *      Returns the action prefix.
     */
    public static String getActionPrefix() {
        return Audio501505_PlaylistManager.ACTION_PREFIX;
    }
    
    /**
     * Sets the curent playlist.
     * @param playlist
     *      The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist into the given file.
     * <p>
     * @param playlist
     *      The playlist.
     * @param filename
     *      The name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing filename, or no playlist, is reported as a save error without
        // creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING keeps onDestroy from cancelling the loader while the file is written.
        setStatus(PlaylistStatus.SAVING);
        // Create a new loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // The saved broadcast is sent only if save returned without an IOException.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Send local broadcast
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status and updates it in the shared preferences.
     * <p>
     * @param status
     *      The new status to set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preferences file name and the "STATUS" key must stay identical to those in
        // readStatus. Otherwise the static status queries always see UNKNOWN.
        SharedPreferences settings = getSharedPreferences("com.galtevik.song.ringtone.kw.Audio501505.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message.
     * @param filename
     *      A string representing a filename. Can be null.
     * @param playlistId
     *      A string representing the id of a playlist. Can be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status. Callers must call setStatus before
        // calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Send local broadcast
        broadcastManager.sendBroadcast(intent);
    }
 
    /**
     * Returns the current playlist.
     * @return 
     *      The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns true if this playlist manager instance is currently expanding.
     * <p>
     * @param contextWrapper
     *      The Android context wrapper.
     * @return
     *      Returns true if the playlistManager is currently expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this playlist manager instance is currently loading or expanding.
     * <p>
     * @param contextWrapper
     *      The Android context wrapper.
     * @return
     *      Returns true if the playlistManager is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this playlist manager instance is currently saving or expanding.
     * <p>
     * @param contextWrapper
     *      The Android context wrapper.
     * @return
     *      Returns true if the playlistManager is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of the local broadcast manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel actions that are still running.
        // The loader keeps running while saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get parameters.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                // createLoadIntent always passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, so a playlist that did load
                    // is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast message
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Send local broadcast
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Send local broadcast
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoadingOrExpanding, isExpanding and isSavingOrExpanding all
                // report true for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Get parameters.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create a new playlist expander.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // does not exist. A missing extra gives id 0, so all four resource
                                // ids must be supplied.
                                final String[] resFiles = resources.getStringArray(filesResId);
                                final String[] resTitles = resources.getStringArray(titlesResId);
                                final String[] resDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] resTrackTypes = resources.getStringArray(trackTypesResId);
                                // Set values that are not loaded from the resources.
                                playlistExpander.description = playlist.description;
                                // These fields are copied from the current playlist because they
                                // are not part of the string array resources.
                                playlistExpander.waitingTime = playlist.waitingTime;
                                playlistExpander.inviteText = playlist.inviteText;
                                playlistExpander.deactivatable = playlist.deactivatable;
                                // Expand the Playlist.
                                newPlaylist = playlistExpander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any result it may have returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the audio service that the playlist has been expanded
                        AudioService.playlistExpanded(newPlaylist);
                        // Broadcast message
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, for the same
                            // reason as after loading.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            // Send local broadcast
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after EXPANDED has been broadcast. A save failure is
                        // reported separately as ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // No new playlist. Something has gone wrong.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist so the state is visible even while the save is
                // still validating its input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        } 
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, not in onHandleIntent. onStartCommand runs on the main
            // thread, while IntentService handles intents one at a time on its worker thread, so a
            // queued cancel would only be seen after the running load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel all running activities.
                // The actions check the cancelled flag after they have finished.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // This also leads to onDestroy, which repeats the cancellation for loaders and
                // expanders that are still started or running.
                stopSelf();
            }
        } 
        // The cancel intent is still passed on and queued. When it reaches onHandleIntent, the
        // ACTION_CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
