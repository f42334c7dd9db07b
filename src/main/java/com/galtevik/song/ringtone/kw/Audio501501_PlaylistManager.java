/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a playlist file through a
 * PlaylistLoader, checks its age and stores it in the static currentPlaylist. A later EXPAND
 * builds a new playlist from that one plus tracks from four resource string arrays, and a SAVE
 * writes currentPlaylist back to a file. Each step writes a PlaylistStatus both to a field and to
 * private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers. A CANCEL is caught in onStartCommand on the main thread and marks the loader or
 * expander that the worker thread is using.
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

public class Audio501501_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX;
	private static final String BROADCAST_PREFIX;
    public static final String PLAYLIST_LOADED;
    public static final String PLAYLIST_NOT_LOADED;
	private static final String PLAYLIST_SAVED;
	private static final String PLAYLIST_EXPANDED;
    private static final String ERROR;
	private static final String LOAD_ACTION;
	public static final String EXPAND_ACTION;
	private static final String SAVE_ACTION;
    private static final String CANCEL_ACTION;
	private static final String FILENAME;
    private static final String MAX_AGE_MILLIS;
    private static final String STATUS;
	private static final String FILES_RES_ID;
	private static final String TITLES_RES_ID;
	private static final String DESCRIPTIONS_RES_ID;
	private static final String TRACK_TYPES_RES_ID;
	private static final String SAVE_AFTER_EXPANDING;
    private static final String PLAYLIST_ID;

    private static final String PREFERENCES_NAME = "com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

	/**
	 * Used only when the LOAD intent has no MAX_AGE_MILLIS extra.
	 */
	private static final long DEFAULT_FRESHNESS_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
    static {
    	// Actions and broadcasts share this prefix, but the extras use a different one without the
    	// Audio501501 segment, so senders and receivers must use these constants rather than
    	// rebuilding the strings.
    	String prefix = "com.galtevik.song.ringtone.kw.Audio501501.";
		ACTION_PREFIX = prefix + "PlaylistManager.";
		BROADCAST_PREFIX = prefix + "PlaylistManager.broadcast.";
		PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
		PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		ERROR = BROADCAST_PREFIX + "ERROR";
		PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		String action_prefix = prefix + "PlaylistManager.action.";
		LOAD_ACTION = action_prefix + "LOAD";
		EXPAND_ACTION = action_prefix + "EXPAND";
		SAVE_ACTION = action_prefix + "SAVE";
		CANCEL_ACTION = action_prefix + "CANCEL";
		String extra_prefix = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.";
		FILENAME = extra_prefix + "FILENAME";
        MAX_AGE_MILLIS = extra_prefix + "MAX_AGE_MILLISECS";
		FILES_RES_ID = extra_prefix + "FILES_RES_ID";
		TITLES_RES_ID = extra_prefix + "TITLES_RES_ID";
		DESCRIPTIONS_RES_ID = extra_prefix + "DESCRIPTIONS_RES_ID";
		TRACK_TYPES_RES_ID = extra_prefix + "TRACK_TYPES_RES_ID";
		SAVE_AFTER_EXPANDING = extra_prefix + "SAVE_AFTER_EXPANDING";
		STATUS = extra_prefix + "STATUS";
		PLAYLIST_ID = extra_prefix + "PLAYLIST_ID";
    }
	/**
	 * Static, so the playlist outlives each service instance: a LOAD stores it, a later EXPAND or
	 * SAVE reads it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread and reads them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND that this
     * instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;
	
	public Audio501501_PlaylistManager() {
		super("Audio501501_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent takes intents one at a time and would only
        // reach it after the running LOAD or EXPAND finished. Marking the loader and expander lets
        // that work notice the cancellation. The intent still goes to super and is queued, and
        // onHandleIntent then ignores it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            // A missing extra means a limit of one day. A value of 0 or less turns the age check
            // off, and createLoadIntent sends 0.
            final long max_age_millisecs = intent.getLongExtra(MAX_AGE_MILLIS, DEFAULT_FRESHNESS_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                // reports CANCELLED_LOADING even if a playlist came back. By then loadPlaylist may
                // already have handed that playlist to AudioService.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                	final Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(STATUS, status.name());
                    broadcastIntent.putExtra(FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Broadcast success
                    if (playlist != null) {
                    	final Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(PLAYLIST_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The playlist is stored before the broadcast is sent, so a receiver that
                    	// calls getCurrentPlaylist sees it. The status stays FRESH.
                    	currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final String filename;
            boolean save_after_expanding;
            String playlist_id = null;
            final Playlist playlist;
            // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist. Without one
            // it ends at once with ERROR_EXPANDING.
            if (currentPlaylist != null) {
                final Resources resources = getResources();
                // The resource IDs default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four.
                final int files_res_id = intent.getIntExtra(FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(FILENAME);
                // A null filename still passes this check, and savePlaylist then ends in
                // ERROR_SAVING.
                save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                playlist_id = currentPlaylist.id;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    playlist = null;
                    return;
                } else if (currentPlaylist == null) {
                    playlist = null;
                } else if (resources == null) {
                    playlist = null;
                } else {
                    // The new builder keeps the current playlist's id and title and copies its
                    // author, language, category and artwork. The four resource arrays are then
                    // handed together to addTracks.
                    this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                    if (this.expander != null) {
                        final String[] file_names = resources.getStringArray(files_res_id);
                        final String[] titles = resources.getStringArray(titles_res_id);
                        final String[] descriptions = resources.getStringArray(descriptions_res_id);
                        final String[] track_types = resources.getStringArray(track_types_res_id);
                        // Copy the playlist's properties to the expander.
                        this.expander.author = currentPlaylist.author;
                        this.expander.language = currentPlaylist.language;
                        this.expander.category = currentPlaylist.category;
                        this.expander.artworkUrl = currentPlaylist.artworkUrl;
                        playlist = expander.addTracks(file_names, titles, descriptions, track_types).build();
                    } else {
                        playlist = null;
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            // This is checked after build because a CANCEL arriving on the main thread may have
            // cancelled the expander while it was building.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
            } else if (playlist != null) {
                // The order of steps is: status EXPANDED, AudioService notified, currentPlaylist
                // replaced, broadcast sent, then an optional save. That save moves the status on
                // to SAVING and then to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.playlistExpanded(playlist);
                // Broadcast success
                if (playlist != null) {
                	final Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(PLAYLIST_EXPANDED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	currentPlaylist = playlist;
                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                if (save_after_expanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // SAVE writes whatever currentPlaylist holds at the time. If it is null, or the
            // filename is null or empty, the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (CANCEL_ACTION.equals(action)) {
            // Should be handled in onStartCommand().
        }
    }

    /**
     * Returns a playlist only if the load succeeded, was not cancelled and was fresh enough.
     * Otherwise it returns null and leaves the status at NOT_FOUND, STALE or ERROR_LOADING. The
     * loader is kept in this.loader so that onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(final String filename, final long freshness_millisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before the load starts, and age is this value minus the
                // timestamp the loader reports.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!this.loader.isCancelled() && !loader.hasFailed()) {
                    // Check age if it was loaded.
                    final long age = now - this.loader.timestamp;
                    // Example with a one-day limit of 86,400,000 ms: a timestamp 3,600,000 ms
                    // before now gives an age of 3,600,000, so the playlist is FRESH. A timestamp
                    // two days back gives 172,800,000, which is over the limit, so it is STALE. A
                    // timestamp later than now gives a negative age, which is STALE unless the
                    // limit is 0 or less.
                    if (freshness_millisecs <= 0L || (age >= 0L && age <= freshness_millisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent runs its
                        // cancellation check and sends any broadcast.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Wraps the playlist in a new PlaylistLoader and writes it to the named file. The result is a
     * PLAYLIST_SAVED broadcast with the filename, or an ERROR broadcast carrying ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = true;
        if (playlist == null) {
            saved = false;
        } else if (filename == null || "".equals(filename)) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces this.loader, and because the status is SAVING, onDestroy leaves this
            // loader alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            } else {
                try {
                    this.loader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            // Broadcast success
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns. The field copy feeds the STATUS extra of later broadcasts.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the current field, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        // Broadcast error
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * A max age of 0 turns off the freshness check, so any playlist that loads without failing is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(LOAD_ACTION, null, context, Audio501501_PlaylistManager.class);
        intent.putExtra(Audio501501_PlaylistManager.FILENAME, filename);
        intent.putExtra(Audio501501_PlaylistManager.MAX_AGE_MILLIS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getActionPrefix() {
		return ACTION_PREFIX;
    }
    static void setCurrentPlaylist(final Playlist playlist) {
    	Audio501501_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
    	return Audio501501_PlaylistManager.currentPlaylist;
    }
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is left to finish. Otherwise a pending or running loader, and
    	// likewise the expander, is marked cancelled before the worker thread stops.
    	if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) { 
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
}
