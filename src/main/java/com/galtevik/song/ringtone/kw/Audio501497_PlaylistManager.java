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
 * As an IntentService, LOAD, EXPAND and SAVE run one at a time on its worker thread, while
 * onStartCommand runs on the main thread. That is why CANCEL is handled there and the fields
 * shared between the two are volatile.
 */
public class Audio501497_PlaylistManager extends IntentService {

  /** The current playlist being operated on. */
  private static Playlist currentPlaylist;

  /** A broadcast manager instance. Messages are broadcast locally. */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * A <code>Playlist.PlaylistLoader</code> instance. Used to save or load
   * playlists.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * A <code>Playlist.PlaylistBuilder</code> instance. Used to expand playlists.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /** The current status of the PlaylistManager. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Cancelled flag. */
  private volatile boolean cancelled;

  // --------------------------------------------------------------------------

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Only a load is cancelled here, and only while no save is running. The expander is cancelled
    // either way.
    if (status != PlaylistStatus.SAVING) {
      // cancel the loader only if no save operation is in progress
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  // --------------------------------------------------------------------------

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if ("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME");
      // createLoadIntent passes 0, which turns the staleness check off.
      long maxAge = intent.getLongExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.MAX_AGE_MILLISECS",
          DateUtils.DAY_IN_MILLIS);

      // if loading is impossible, exit immediately
      if ((filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      // load the playlist
      Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

      // Any of the three cancellation signals discards the result, even a loaded playlist, and
      // reports CANCELLED_LOADING.
      if (!cancelled && ((loader == null) || !loader.isCancelled())
          && ((expander == null) || !expander.isCancelled())) {
        if (loadedPlaylist != null) {
          Intent broadcastIntent = null;
          if (loadedPlaylist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // send the broadcast locally
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // Apart from setCurrentPlaylist, currentPlaylist changes only after a successful,
            // uncancelled load or expansion.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // load did not result in a valid playlist
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
          // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else {
        // loading was cancelled
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
    } else if ("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.action.EXPAND".equals(action)) {
      // expand the current playlist with the tracks from the given string array resources
      setStatus(PlaylistStatus.EXPANDING);

      Playlist sourcePlaylist = currentPlaylist;
      // Expansion builds on the playlist from an earlier LOAD or from setCurrentPlaylist. Without
      // one, it reports ERROR_EXPANDING with no id.
      if (sourcePlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      {
        // retrieve extras from the intent
        int playlistFilesResId = intent.getIntExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILES_RES_ID", 0);
        int playlistTitlesResId = intent.getIntExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.TITLES_RES_ID", 0);
        int playlistDescriptionsResId = intent.getIntExtra(
            "com.galtevik.song.ringtone.kw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME");
        // A null filename passes this test; savePlaylist then rejects it and broadcasts
        // ERROR_SAVING.
        boolean autoSave = !"".equals(filename)
        	&& intent.getBooleanExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        Playlist playlist = null;
        // check for cancellation
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else {
          Resources resources = getResources();

          if (resources != null) {
            // create a new Playlist builder from the current playlist
            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
            if (expander != null) {
              // add track data from the string array resources
              String[] playlistFiles = resources.getStringArray(playlistFilesResId);
              String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
              String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Creator, dates and version are copied so the expanded playlist keeps the current
              // playlist's metadata.
              expander.author = sourcePlaylist.author;
              expander.dateCreated = sourcePlaylist.dateCreated;
              expander.version = sourcePlaylist.version;
              expander.dateModified = sourcePlaylist.dateModified;
              playlist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, trackTypes)
                  .build();
            }
          }
        }

        // Cancellation is checked after building and wins over a built playlist, which is then
        // dropped.
        if ((expander != null) && expander.isCancelled()) {
          // expansion was cancelled
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (playlist != null) {
          // expanding generated a valid Playlist object
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.playlistExpanded(playlist);
          // broadcast info about the new Playlist
          Intent broadcastIntent = null;
          if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            // send the broadcast within the application
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          if (autoSave) {
            /*
             * save the new playlist - this also broadcasts PLAYLIST_SAVED if
             * successful
             */
            savePlaylist(playlist, filename);
          }
        } else {
          // playlist object not generated
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    } else if ("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.action.SAVE".equals(action)) {
      // the current playlist is to be saved to a file
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME");
      // currentPlaylist may be null here, in which case savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    } else if ("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.action.CANCEL".equals(action)) {
      /*
       * Cancellation is handled in onStartCommand().
       */
    }
  }

  // --------------------------------------------------------------------------

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      return super.onStartCommand(intent, flags, startId);
    }

    final String action = intent.getAction();

    // CANCEL acts here because a CANCEL queued for onHandleIntent would wait behind the running
    // intent. The flag is never cleared, so LOAD and EXPAND intents later handled by this instance
    // take their cancelled paths. super still queues this intent, and onHandleIntent ignores it.
    if ("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.action.CANCEL".equals(action)) {
      // set the cancelled flag and cancel running operations
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }

      super.stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  // --------------------------------------------------------------------------

  /**
   * Loads a playlist file. The file is declared stale if its timestamp is
   * in the future or older than <code>maxAge</code>.
   *
   * @param filename- The name of the playlist file to be loaded.
   * @param maxAge- The maximum allowed age of the file, in milliseconds.
   *          Beyond this, the file is declared "stale". Passing zero or a
   *          negative value NEVER declares the file stale.
   * @return The <code>Playlist</code> object loaded, or <code>null</code>
   *         if the file was stale, not found, or could not be loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (loader != null) {
      try {
        // The time is taken before loading, so age counts from the start of the load. E.g. maxAge
        // 86,400,000 and a timestamp 25 hours old give age 90,000,000, which is STALE. A future
        // timestamp gives a negative age, which is stale too.
        long theTime = System.currentTimeMillis();

        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = theTime - loader.timestamp;

          // check staleness only if maxAge > 0
          if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }

          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.playlistLoaded(playlist);
          return playlist;
        }
        // reading was cancelled or failed
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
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
   * Saves a playlist to a file and broadcasts the result locally.
   *
   * @param playlist- The Playlist object.
   * @param filename- The name of the file to be saved.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips the save and broadcasts ERROR_SAVING
    // with the given filename. The loader field is replaced by a saving loader, which onDestroy
    // leaves running while the status is SAVING.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // use a PlaylistLoader to save the playlist file
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // broadcast a completion notification locally (not outside the application)
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // send the broadcast locally
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the status field and stores it in the shared preferences. Status can only be set
   * using this method.
   *
   * @param newStatus- The new value to be set in the status field.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The status is persisted so other components can read it through readStatus. commit() writes
    // synchronously, so the new value is readable as soon as this returns.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends out a local (within the application) broadcast of the error action, with
   * the current value of the status.
   *
   * @param filename- The file name to be put in the broadcast Intent's
   *          extra field (omitted if <code>null</code>).
   * @param playlistId- The playlist id to be put in the broadcast Intent's
   *          extra field (omitted if <code>null</code>).
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.broadcast.ERROR");
    // send the broadcast locally (within the application)
    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
	    SharedPreferences preferences = context.getSharedPreferences(
	        "com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager", Context.MODE_PRIVATE);
	    if (preferences != null) {
	      if (preferences.contains("STATUS")) {
	        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
	        // constant. The stored value outlives the process, so a status such as LOADING can
	        // remain after the process is killed mid-load.
	        statusValue = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	      }
	    }
	    return statusValue;
	}

	/**
	 * Action strings start with this prefix. Extra keys use
	 * com.galtevik.song.ringtone.kw.PlaylistManager.extra. without Audio501497, so they cannot be
	 * built from it.
	 */
	public static String getActionPrefix() {
		return "com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	  }

	  static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus statusValue = readStatus(context);
	    return ((statusValue == PlaylistStatus.LOADING) || (statusValue == PlaylistStatus.EXPANDING));
	  }

	  static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus statusValue = readStatus(context);
	    return ((statusValue == PlaylistStatus.SAVING) || (statusValue == PlaylistStatus.EXPANDING));
	  }

	  static boolean isExpanding(ContextWrapper context) {
	    PlaylistStatus statusValue = readStatus(context);
	    return (statusValue == PlaylistStatus.EXPANDING);
	  }

	  static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	  }

	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501497.PlaylistManager.action.LOAD", null, context,
	        Audio501497_PlaylistManager.class);
	    intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", filename);
	    // A value of 0 turns off the staleness check, so a file of any age loads.
	    intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	  }
  
  /** Default constructor. */
	public Audio501497_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio501497_PlaylistManager");
	}
}
