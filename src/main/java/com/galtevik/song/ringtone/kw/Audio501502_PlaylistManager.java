/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reports each outcome as
 * a local broadcast, and records progress as a status name in private shared preferences.
 * onHandleIntent dispatches on the action. LOAD reads a file through PlaylistLoader and stores the
 * result in the static currentPlaylist. EXPAND rebuilds currentPlaylist with tracks from four
 * string-array resources and may then save it. SAVE writes currentPlaylist to a file. A CANCEL
 * intent is acted on in onStartCommand, which sets flags on the loader and expander fields; the
 * worker checks those flags after each step, and the static helpers read the stored status from
 * other components.
 */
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

public class Audio501502_PlaylistManager extends IntentService {
	/**
	 * Holds one key, PREF_STATUS, so readStatus can see the last status from any context, even
	 * after this service instance is gone.
	 */
	private static final String PREFS_NAME = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.";

	private static final String ACTION_LOAD = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.galtevik.song.ringtone.kw.Audio501502.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than build the keys.
	 */
	private static final String EXTRA_FILENAME = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galtevik.song.ringtone.kw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Kept in fields so that onDestroy() and
	 * onStartCommand() can cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; onDestroy and every broadcast that carries
	 * EXTRA_STATUS read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared across service instances and with callers of setCurrentPlaylist and
	 * getCurrentPlaylist; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio501502_PlaylistManager() {
		super("Audio501502_PlaylistManager");
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast path uses this manager, so no handler may run before onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is marked cancelled unless the status is SAVING, so a save in progress
		// is not flagged; the expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day when the extra is absent; createLoadIntent sends 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Any of the three cancel signals overrides the result, so even a loaded
					// playlist is dropped and CANCELLED_LOADING is reported. The expander check
					// also sees an expander left over from an earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null)  {
							if ((playlist != null)) {
								final Intent signalIntent = new Intent();
								signalIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								signalIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist becomes current before the broadcast, so a receiver
								// of PLAYLIST_LOADED can fetch it with getCurrentPlaylist.
								currentPlaylist = playlist;
								
								signalIntent.putExtra(EXTRA_FILENAME, fileName);
								signalIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(signalIntent);
							}
						} else {
							final Intent signalIntent = new Intent();
							signalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							signalIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The reason comes from loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							signalIntent.putExtra(EXTRA_STATUS, status.name());
							signalIntent.putExtra(EXTRA_FILENAME, fileName);

							broadcastManager.sendBroadcast(signalIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = currentPlaylist;

				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
				// without one it reports ERROR_EXPANDING with no extras.
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					
					// All four ids must name string arrays. A missing extra gives 0, and
					// getStringArray throws for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null fileName passes the empty-string test, because "".equals(null) is
					// false; savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// Returning here leaves currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources res = getResources();

							if (res != null) {
								// The builder keeps the old id and title and is given the same
								// metadata, options, properties and extras objects; addTracks then
								// appends tracks from the four parallel arrays.
								expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

								if (expander != null) {
									expander.metadata = oldPlaylist.metadata;
									expander.options = oldPlaylist.options;
									expander.properties = oldPlaylist.properties;
									expander.extras = oldPlaylist.extras;
	
									final String[] fileNames = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
	
									expandedPlaylist = expander
											.addTracks(fileNames, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancel that arrives during the build wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent and before
						// currentPlaylist is replaced.
						AudioService.playlistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent signalIntent = new Intent();
							signalIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							signalIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							
							signalIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(signalIntent);
						}

						// This runs on the same worker thread, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);							
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saving does not check cancelled flag.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Writes both the field and the preferences. commit() is synchronous, so once this returns
	 * readStatus in another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();

			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only in the FRESH case; otherwise it returns null with the status set to
	 * the reason. A cancelled loader returns null without changing the status, so it stays LOADING
	 * until onHandleIntent sees isCancelled and sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);

				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// The time is taken before loading. With the one-day default of 86400000,
					// a file stamped 90000000 ms earlier is STALE. A negative age, meaning a stamp
					// in the future, is also STALE. A maxAgeMillis of 0 or less skips the check.
					long age = now - loader.timestamp;
	
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						playlist = null;
	
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be told apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field means a CANCEL during the save marks this saving loader,
			// although onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
			} else {
				try {
					loader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					Intent signalIntent = new Intent();
					signalIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					signalIntent.putExtra(EXTRA_FILENAME, fileName);

					broadcastManager.sendBroadcast(signalIntent);
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Reports the current status field, so callers set the status first; the file name and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent signalIntent = new Intent();
		signalIntent.setAction(BROADCAST_ERROR);
		signalIntent.addCategory(Intent.CATEGORY_DEFAULT);

		signalIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) signalIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) signalIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(signalIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, ahead of the queued work, so a
		// cancel reaches a load or expand that is already running. stopSelf() without a start id
		// asks the service to stop even if other intents are queued.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// Calling super still queues the intent, but a CANCEL reaching onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. setStatus stores only enum names, so valueOf
	 * gets a name it can match.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A maximum age of 0 means loads started from this intent are never rejected as STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio501502_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
}
