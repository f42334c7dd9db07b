/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as an app-local broadcast. A load reads a saved playlist and can reject
 * it as too old. An expand rebuilds the current playlist with tracks from four string-array
 * resources and can then save it. A save writes the current playlist to a named file. The static
 * current playlist links these steps, even across service instances, and setStatus also writes
 * each status into shared preferences so the static helpers can read it from other components. A
 * cancel request is caught in onStartCommand on the main thread, ahead of the worker queue.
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

public class Audio501500_PlaylistManager extends IntentService
{
  private static final String ACTION_BASE = "com.galtevik.song.ringtone.kw.Audio501500.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_BASE.concat("action.LOAD");
  public static final String ACTION_EXPAND = ACTION_BASE.concat("action.EXPAND");
  public static final String ACTION_SAVE = ACTION_BASE.concat("action.SAVE");
  public static final String ACTION_CANCEL = ACTION_BASE.concat("action.CANCEL");

  public static final String EXTRA_BASE = "com.galtevik.song.ringtone.kw.PlaylistManager.";
  public static final String EXTRA_FILES_RES_ID = EXTRA_BASE.concat("extra.FILES_RES_ID");
  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE.concat("extra.TITLES_RES_ID");
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE.concat("extra.DESCRIPTIONS_RES_ID");
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE.concat("extra.TRACK_TYPES_RES_ID");
  public static final String EXTRA_FILENAME = EXTRA_BASE.concat("extra.FILENAME");
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE.concat("extra.MAX_AGE_MILLISECS");
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE.concat("extra.SAVE_AFTER_EXPANDING");
  public static final String EXTRA_STATUS = EXTRA_BASE.concat("extra.STATUS");
  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE.concat("extra.PLAYLIST_ID");

  public static final String BROADCAST_BASE = "com.galtevik.song.ringtone.kw.Audio501500.PlaylistManager.broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE.concat("PLAYLIST_LOADED");
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE.concat("PLAYLIST_NOT_LOADED");
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE.concat("PLAYLIST_EXPANDED");
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE.concat("PLAYLIST_SAVED");
  public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_BASE.concat("ERROR");

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
   * while onHandleIntent may be using it on the worker thread; each load and each save replaces
   * it.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * Volatile for the same reason as playlistStore; each expand replaces it, and it stays after the
   * build, so a later load still checks whether it was cancelled.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * The in-memory copy of the last status, which the error and not-loaded broadcasts report; the
   * copy in shared preferences is what readStatus returns.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set from onStartCommand when a cancel request arrives; the load and expand paths check it, and
   * the save path does not.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a single service instance. A load or expand stores its result here
   * before broadcasting, and expand and save take their input from here.
   */
  private static Playlist currentPlaylist;

  public Audio501500_PlaylistManager()
  {
    super("Audio501500_PlaylistManager");
  }

  /**
   * A maximum age of 0 makes the load accept a saved playlist of any age, replacing the one-day
   * default that onHandleIntent uses when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio501500_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist read from the named file through a new loader, or null with the status
   * set to STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistStore = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistStore != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before the file is read, so the age is measured from the moment the
        // load began.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // A maximum age of zero or less accepts a saved playlist of any age
          long age = now - this.playlistStore.timestamp;
          // With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms before now is
          // over the limit and gives STALE. A timestamp later than now gives a negative age, which
          // is rejected too.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistStore.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService receives the playlist here, before onHandleIntent sends the loaded
          // broadcast.
          AudioService.playlistLoaded(playlist);
          return playlist;
        }
        // If the read was cancelled, null is returned and the status stays as the caller left it.
        // A read that failed without an exception is ERROR_LOADING.
        if (this.playlistStore.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. The stored string must be a
   * PlaylistStatus name, or valueOf throws.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Uses the same preferences file and key that setStatus writes, so any context in the app sees
    // the last persisted status.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.galtevik.song.ringtone.kw.Audio501500.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * Returns the same text as ACTION_BASE, which also begins BROADCAST_BASE, so the prefix matches
   * both request actions and broadcast actions.
   */
  public static String getActionPrefix()
  {
    return "com.galtevik.song.ringtone.kw.Audio501500.PlaylistManager.";
  }

  /**
   * Sets the playlist that a later expand or save request will work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist through a loader built around it. A null playlist, a null or empty
   * filename, or an IOException each end in ERROR_SAVING and an error broadcast that carries the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore == null)
        return;
      try
      {
        this.playlistStore.save(this, filename);
        // SAVED is persisted before the broadcast, so a receiver that calls readStatus already
        // sees it.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is set first because broadcastError reads it. commit() writes synchronously, so
   * readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.galtevik.song.ringtone.kw.Audio501500.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers learn the cause from the status extra. The other extras are present only when the
   * caller has them: expand failures carry a playlist id, and load and save failures carry a
   * filename.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, not the field, so they work from any context and
   * without a running service instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created once per instance; every broadcast this service sends goes through it and stays
    // inside the app.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish when the service is destroyed, while a running or
    // pending load is marked cancelled through its state field.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isRunning()) || (this.playlistStore.isPending())))
      this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the IntentService worker thread one intent at a time, so load, expand and save never
    // overlap within an instance.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is persisted first, so isLoadingOrExpanding reports the load while it runs.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when the extra is missing; createLoadIntent passes 0 instead.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // A cancel can arrive from the main thread at any point. The expander check also catches
          // a builder cancelled during an earlier expand in this instance.
          if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // The status extra carries the reason that loadPlaylist set, such as STALE or
            // NOT_FOUND.
            if (loadedPlaylist == null)
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              this.localBroadcastManager.sendBroadcast(notLoadedIntent);
            }
            if (loadedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so receivers that call getCurrentPlaylist get this
              // playlist.
              currentPlaylist = loadedPlaylist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              this.localBroadcastManager.sendBroadcast(loadedIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Whatever the last load, expand or setCurrentPlaylist left in the static field is the
        // source here.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistId = sourcePlaylist.id;
          // The four resource ids name string arrays of files, titles, descriptions and track
          // types, which are handed together to addTracks.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // Only an empty filename turns saving off here. A null filename still reads the flag,
          // and savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(saveFilename))
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist;
          // A cancel that has already arrived skips the build and returns without saving.
          if (this.cancelled)
          {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            expandedPlaylist = null;
            if (sourcePlaylist != null)
            {
              Resources resources = getResources();
              expandedPlaylist = null;
              if (resources != null)
              {
                // The builder starts from the source id and title, and the lines below copy the
                // source's remaining metadata.
                this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                expandedPlaylist = null;
                if (this.playlistExpander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  this.playlistExpander.description = sourcePlaylist.description;
                  this.playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
                  this.playlistExpander.author = sourcePlaylist.author;
                  this.playlistExpander.category = sourcePlaylist.category;
                  expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Checked first, so a build cancelled part way is reported as cancelled even if it
          // returned a playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before the broadcast, and the playlist
            // then replaces the current one so a later save request writes it.
            AudioService.playlistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.localBroadcastManager.sendBroadcast(expandedIntent);
            }
            // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then to
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, saveFilename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // The status is SAVING even before the arguments are checked; savePlaylist sets it again
        // and decides the outcome.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
    // still busy with an earlier intent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued by the superclass; if the worker reaches it,
    // onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
