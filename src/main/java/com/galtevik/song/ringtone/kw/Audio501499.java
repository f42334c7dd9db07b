/*
 * A playlist screen that binds to AudioService for playback and to AudioCacheService for
 * downloaded copies. Its playlist is either built straight from resource arrays or loaded and
 * expanded by Audio501499_PlaylistManager, whose local broadcasts arrive in
 * PlaylistManagerReceiver. Player broadcasts arrive in AudioServiceReceiver and drive the seek
 * bar, times, title and play/pause buttons, while refreshPlayerUi reads the same state directly
 * from the bound service. Receivers and the player binding live only between onStart and onStop,
 * and the track-info fields, flags and status text survive recreation through onSaveInstanceState
 * and onCreate. Context-menu entries carry the track index as item id and the action as group id,
 * and ringtone choices pass through the write-settings and storage permission steps before
 * SetRingtoneService starts.
 */
package com.galtevik.song.ringtone.kw;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter reports row clicks through onItemClick and row menus through
 * onCreateContextMenu, and every control button registered in onCreate shares onClick, which tells
 * them apart by view id.
 */
public class Audio501499 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * One stateless helper serves every instance; the isParentReachable override delegates to it
	 * and so gets the same answer as the base class check.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the service's playback state. doInBackground returns a Boolean that is true when any
	 * entry changed. onPostExecute then redraws the list, but only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The screen whose playlist, services and views the pass reads. It must be set before
		 * execute, since doInBackground and onPostExecute use it without a null check.
		 */
		Audio501499 activity;

		@Override
		protected final void onPostExecute(Object object) {
			// doInBackground always returns a boxed boolean, so this cast and the unboxing below
			// hold for any result that arrives here.
			Boolean filesNeedRefresh = (Boolean) object;
			if (!isCancelled()) {
				if (filesNeedRefresh) {
					// The whole list is redrawn because the pass records only that something
					// changed, not which rows changed.
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objParams) {
			// Without a playlist or a bound cache service the pass touches nothing and reports
			// false, so onPostExecute leaves the list as it is.
			Playlist currentPlaylist = activity.playlist;
			boolean isCacheRefreshRequired = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both network checks are taken once, so every item in this pass is judged against
				// the same snapshot even if connectivity changes midway.
				boolean deviceConnected = NetworkUtils.isConnected();
				boolean isOnline = NetworkUtils.isOnline();
				// With a bound player the pass also starts queued downloads and writes playback
				// statuses; the else branch further down handles the unbound case.
				if (activity.audioService != null) {
					// The current item only matters when the service is playing this very
					// playlist. Otherwise AudioItem.empty() takes its place, so isSameTrack still
					// gets a non-null item to compare with.
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentPlayingItem;
					if (playlistPlaying) {
						currentPlayingItem = activity.audioService.getCurrentItem();
					} else {
						currentPlayingItem = AudioItem.empty();
					}
					int playlistSize = activity.playlist.size();
					// isCancelled is checked on every item, so the cancel(true) in onStop ends the
					// pass early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean isMatchingItem = audioItem.isSameTrack(currentPlayingItem);
							// Items the cache service does not track skip this reconciliation but
							// can still receive a playback status in the block after it.
							if (activity.audioCacheService.isTracked(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
								// An entry marked cached stays cached only while the device is
								// connected and its file exists. If either is missing, the flag is
								// cleared.
								if (cacheItem.cached) {
									// For example, a cached entry seen while the device is not
									// connected loses its cached flag here even though its file is
									// still on disk, because both conditions are required.
									if (!(deviceConnected && activity.cachedFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setCachedFlag(audioUri, false);
										isCacheRefreshRequired = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry whose file is present is promoted to
									// cached, and one whose file is gone falls back to NONE.
									// Either outcome changes the entry, so the refresh flag is set
									// in both cases.
									if (deviceConnected && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setCachedFlag(audioUri, true);
									} else {
										activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
									}
									isCacheRefreshRequired = true;
								}
								CacheItem.CacheState currentState = cacheItem.status;
								// QUEUED entries start downloading only when online, and never for
								// live streams or non-cacheable items. This path does not set the
								// refresh flag.
								if (isOnline && currentState == CacheItem.CacheState.QUEUED) {
									// A queued item that is a live stream or not cacheable stays
									// QUEUED; only its download start is skipped.
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										activity.audioCacheService.startDownload(audioItem.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
										&& (!playlistPlaying || !isMatchingItem)) {
									// A PLAYING or STREAMING mark on an item the service is not
									// on, or from a playlist the service is not playing, becomes
									// STOPPED, so that row no longer shows as active.
									activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
									isCacheRefreshRequired = true;
								}
							}
							// The service's current item takes its status from the live player:
							// STREAMING, PLAYING or PAUSED. Any other player state leaves the
							// entry untouched and moves on to the next item.
							if (playlistPlaying && isMatchingItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								// The current item's status is rewritten and the flag set on every
								// pass, so while a track plays or is paused the list is redrawn
								// after each pass.
								activity.audioCacheService.setState(audioUri, newState);
								isCacheRefreshRequired = true;
							}
						}
					}
				} else {
					// With no audio service bound, only the cached flags and DOWNLOADED entries
					// are reconciled. Download queueing and playback statuses are left alone.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							if (activity.audioCacheService.isTracked(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
								// Same cached-flag rule as in the bound branch: the device must be
								// connected and the file must exist.
								if (cacheItem.cached) {
									if (deviceConnected && activity.cachedFileExists(cacheItem.filePath)) {
										// An entry that still meets the rule is already correct
										// and moves on without setting the refresh flag.
										continue;
									}
									activity.audioCacheService.setCachedFlag(audioUri, false);
								} else {
									// Only DOWNLOADED entries need promotion or reset here; any
									// other uncached status is left as it is.
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (deviceConnected && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setCachedFlag(audioUri, true);
									} else {
										activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after one of the three changes above, since every
								// unchanged case continues to the next item before this line.
								isCacheRefreshRequired = true;
							}
						}
					}
				}
			}
			// False when nothing changed, including when the pass was cancelled before it reached
			// a changed entry.
			return isCacheRefreshRequired;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's local broadcasts: a loaded or expanded playlist replaces the
	 * screen's own, a failed load starts an expansion from the resource arrays, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status;

			String action = intent.getAction();

			// Action names are compared in full, so only broadcasts carrying this screen's manager
			// prefix are handled.
			if ("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistIsPlaying;
				Playlist updatedPlaylist;
				// Whether this activity's playlist is the one playing must be decided before the
				// playlist field is replaced below. A bound service that holds no playlist also
				// counts as playing.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistIsPlaying = false;
				} else {
					playlistIsPlaying = true;
				}

				// Repeat and shuffle come from preferences, not from the loaded file, so the
				// user's current choice overrides whatever the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through its static holder rather than the
				// broadcast extras, so this reads whatever it last stored there.
				updatedPlaylist = Audio501499_PlaylistManager.getCurrentPlaylist();
				// A null current playlist leaves the screen unchanged.
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter is rebuilt, so rows are drawn after
					// the service already holds the new list and its current index.
					syncServicePlaylist(playlist);

					// setupRecyclerAdapter also scrolls to the saved list position and may consume
					// a pending auto-play request.
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the load branch saves here. expandPlaylist already asks the manager for
					// SAVE_AFTER_EXPANDING, and the expand branch below does not call
					// savePlaylist.
					savePlaylist();

					// retryCount is reset whenever the service receives a playlist, here as in
					// syncServicePlaylist, playTrack and the play button.
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// refreshPlayerUi reads position, duration and title from the service against
					// the replaced playlist field, so the controls match the new object.
					refreshPlayerUi();

					// A track that is still paused resumes blinking its time display after the
					// reload.
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying;
				Playlist updatedPlaylist;
				// The playing decision is taken before the playlist field changes, exactly as in
				// the load branch.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistIsPlaying = false;
				} else {
					playlistIsPlaying = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				updatedPlaylist = Audio501499_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					// As on load, the stored repeat and shuffle choices override whatever the
					// expanded playlist carries.
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Unlike the load branch, the expanded playlist is not saved here and the
					// player controls are not refreshed.
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The refresh spinner is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if ("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
				// IllegalArgumentException on any other text. Only an expansion error needs UI
				// work, which is stopping the refresh spinner.
				status = intent.getStringExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus saveResult = PlaylistStatus.valueOf(status);
					switch (saveResult) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galtevik.song.ringtone.kw.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. onStart registers it for the five actions
	 * handled below and onStop unregisters it, so it acts only while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) { // don't update the screen if we're not playing this playlist,
				return;                   // because some other playlist or activity may have sent it.
			}

			if ("com.galtevik.song.ringtone.kw.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be a PlaybackState name. A missing or unknown name makes
				// valueOf throw.
				String stateName = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.STATE");
				intent.getIntExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// Every state sets the play and pause buttons and the blink; Preparing and Stopped
				// also put the bar and the current time back to zero.
				switch (state) {
					// Preparing counts as playing for the buttons, so the pause button shows
					// before the first sound is heard.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					// refreshPlayerUi re-reads duration, position and title from the service and,
					// while it plays, starts the once-a-second progressUpdater.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Pausing is the only state that starts the blink; the other three stop it and
					// leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// onStop drops the seekBar reference, so it may have to be found again
						// before it can be reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// After a stop the title is cleared, unless it already shows the no-track
						// text, which is kept.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// leave the current value in there
						} else {
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}

				// Every state change redraws the list so the row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galtevik.song.ringtone.kw.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text moves only together with the bar, so both always show the same
				// position; with no bar the broadcast is ignored.
				if (seekBar != null) {
					// The position is in the same units as the seek bar's max, which
					// refreshPlayerUi takes from getDuration.
					int newPosition = intent.getIntExtra("com.galtevik.song.ringtone.kw.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.galtevik.song.ringtone.kw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. While the service is stopped,
				// a new title is blanked unless the screen shows the no-track text or has no text
				// recorded yet.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// leave the current value in there
						} else {
							text = "";
						}
					}
				}

				setTrackTitleText(text);
			} else if ("com.galtevik.song.ringtone.kw.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galtevik.song.ringtone.kw.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title as it was. A shown error is kept by
				// refreshPlayerUi, which replaces the title only when none is recorded or the
				// no-track text is shown.
				String message = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	/**
	 * Phase of the blink: the visibility the next tick applies to the current-time view, flipped
	 * after each tick.
	 */
	private boolean timeVisible = false;

	/**
	 * Stops the blink and leaves the time visible, so a blink stopped on its hidden phase does not
	 * leave the time blank. Does nothing if either the timer or the view is missing.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. It is started to mark a
	 * paused track.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Ticks do nothing until the current-time view has been looked up by
			// setCurrentTimeText.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
	 * looked up on every call because onStop clears the reference.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service is bound and plays this very playlist;
			// otherwise the else branch resets everything to the no-track state.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Until the service is prepared, only the progress is reset. The duration and time
				// texts keep their values.
				if (audioService.isPrepared()) {
					// The bar's range is the duration. For example, a duration of 180000 puts a
					// position of 90000 at the middle of the bar.
					seekBar.setMax(audioService.getDuration());
					// The title is filled from the service only when nothing or the no-track text
					// is shown, so a message such as an error text is not overwritten.
					if (trackTitleView == null || statusText == null)   // text is not in the view yet
						setTrackTitleText(audioService.getNowPlayingText());
					else if (statusText.equals(getString(R.string.no_track)))
						setTrackTitleText(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					// A value of -1 from getCurrentPosition or getDuration means no value, and the
					// display falls back to 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					currentPosition = audioService.getDuration();
					if (currentPosition != -1) {
						setTotalTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTotalTimeText("0:00");
					}

					// While playing, progressUpdater takes over and repeats once a second.
					if (audioService.isPlaying()) {
						// The first poll runs one second later on the bar's message queue, and
						// progressUpdater reposts itself from there while playback lasts.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks only when this playlist is the one playing. The time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
						// fromUser filters out this class's own setProgress calls, so only a drag
						// by the user can seek the player.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(value);
							}
							setCurrentTimeText(TimeFormatter.format(value));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// audioService is non-null in this branch, so the buttons follow the service's
				// playing flag for this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Reached when no service is bound or another playlist is playing, so this screen
				// shows nothing as current.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // clear the previously playing item
				}
			}
		}
	}

	/**
	 * Created during construction on the activity's thread, so runnables posted to it, such as the
	 * track-info ones, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the position once a second through the seek bar's message queue. It reschedules itself
	 * only while playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// The position is read afresh on every tick rather than counted up, so a seek
					// made elsewhere shows at the next tick.
					int pendingCurrentTime = audioService.getCurrentPosition();
					if (pendingCurrentTime != -1) {
						seekBar.setProgress(pendingCurrentTime);
						setCurrentTimeText(TimeFormatter.format(pendingCurrentTime));
					} else {
						seekBar.setProgress(pendingCurrentTime);
						setCurrentTimeText("0:00");
					}

					// The check comes after the update, so the tick that finds the player paused
					// still draws the final position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Exactly one of play or pause is visible. Pause shows only when the service is playing this
	 * activity's playlist, so another playlist's playback leaves the play button showing here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean ourTrackIsPlaying = isPlaying && isPlaylistPlaying();
		// Button references are found on first use and kept; onStop does not clear them.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ourTrackIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ourTrackIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 until onCreate asks AppLabels.getLabelId; a resolved 0 later makes AppLabels.getLabel
	 * fall back to the label the package manager loads.
	 */
	int appLabelId = -1;
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true and null otherwise;
	 * showRefreshProgress and hideRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made before the menu existed; onCreateOptionsMenu honours it, and it
	 * survives recreation through the bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the menu keeps its refresh item; set from expandability in onCreate or restored from
	 * the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track arrays describe a playlist the manager must load and expand; onRestart and
	 * onStop act only when it is true.
	 */
	private boolean playlistExpandable;
	private Toast toast = null;
	/**
	 * The last text given to setTrackTitleText, compared with the no-track string before a title
	 * may be replaced.
	 */
	private String statusText;
	/**
	 * Replaced as a whole when the manager delivers a list or the bound service holds a matching
	 * one; the adapter and the service are then pointed at the new object.
	 */
	private Playlist playlist;
	private CacheTracker cacheTracker;
	/**
	 * When true, the next chance with a bound service plays track 0; it is consumed together with
	 * autoPlayTrack so neither request fires twice.
	 */
	private boolean pendingAutoPlay;
	/**
	 * -1 means no auto-play request. Otherwise it is a track index from the launching intent's
	 * AutoPlayTrack extra.
	 */
	private int autoPlayTrack = -1;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Last swatch color given to the controls bar by onToolbarSwatchReady.
	 */
	private int controlsBackgroundColor;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean retainingConfiguration;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and cleared only in onStop, so onStart does not bind again
	 * before the next stop, even after the connection has arrived.
	 */
	private boolean serviceStarting = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Looked up in onCreate; the layout must contain it, since several methods use it without a
	 * null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Both hold -1 when no ringtone request is in flight. pendingRequestCode is 1, 2 or 3 for
	 * ringtone, notification or alarm. pendingTrackIndex is the track handed down from
	 * onContextItemSelected.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int displayRotation = -1;

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAgeMs travels as
	 * MAX_AGE_MILLISECS.
	 */
	private void loadPlaylist(long maxAgeMs) {
		// The FILENAME extra matches the one savePlaylist and expandPlaylist send, so all three
		// requests act on the same stored playlist.
		Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.action.LOAD",
				null, this, Audio501499_PlaylistManager.class);
		intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", "Audio501499_playlist.json");
		intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Lower-casing gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio".toLowerCase()) + "_event";
	}

	/**
	 * -1 means no color was supplied, so the toolbar theme's foreground color is used. If that
	 * theme attribute resolves to 0, primaryColor keeps its previous value. secondaryColor, used
	 * for the shuffle and repeat indicators, is primary dimmed by the toolbar theme, or primary
	 * itself without one.
	 */
	private void applyThemeColors(@ColorInt int primaryThemeColor) {
		int toolbarTheme;
		if (primaryThemeColor == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyledTheme(this, toolbarTheme));
				primaryColor = primaryThemeColor;
			}
		} else {
			primaryColor = primaryThemeColor;
		}
		// secondaryColor is derived again on every call from the final primaryColor, so a later
		// call with a swatch color dims the new primary.
		secondaryColor = primaryColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainStyledTheme(this, toolbarTheme), primaryColor);
		}
		// Play, pause, previous, next and the three texts get the primary color; only the shuffle
		// and repeat indicators start with the secondary one, and their update methods recolor
		// them per mode.
		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Starting value for both colors until applyThemeColors replaces them in onCreate and again
	 * from onToolbarSwatchReady.
	 */
	@ColorInt
	private int primaryColor = 0xdfffffff;
	@ColorInt
	private int secondaryColor = 0xdfffffff;
	/**
	 * Saved and restored across recreation, so onPrepareDialog fills the details views only while
	 * the dialog is meant to be open; cleared when that dialog is confirmed or cancelled.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	/**
	 * URI that failed its status-page fetch, restored in onCreate and compared by isNewUrl;
	 * onPrepareDialog starts no fetch for a live stream with this URI. Volatile, so a write on one
	 * thread is seen by reads on another.
	 */
	@Nullable
	volatile String lastBadUrl;

	/**
	 * Stores the request, then on a positive answer opens the system write-settings screen for
	 * this package. The outcome arrives in onActivityResult under request code 50. Declining or
	 * cancelling clears the pending pair.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
		// The pair is stored before the dialog so onActivityResult can resume the request once the
		// settings screen returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI tells the settings screen which app's write permission
						// to show.
						intent.setData(Uri.parse("package:com.galtevik.song.ringtone.kw"));
						startActivityForResult(intent, 50);
						break;
					// The negative button and any other button drop the pending request alike.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, onCancelListener);
	}

	/**
	 * WRITE_EXTERNAL_STORAGE is needed before the track goes to SetRingtoneService. If it is
	 * already granted, the request is dispatched at once and the pending pair cleared. Otherwise
	 * the answer comes back in onRequestPermissionsResult with the same request code.
	 */
	private void requestStorageAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system reports that the user declined
			// before; otherwise the system prompt is shown straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The code is read from pendingRequestCode when the button is
								// pressed, so the result arrives under the same 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio501499.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, listener, onCancelListener);
			} else {
				// Here requestCode and pendingRequestCode are equal, since both were just set from
				// the argument.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 select TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
			switch (requestCode) {
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Back or an outside tap reaches onCancelListener, not the click listener, so callers pass
	 * both to clear a pending request either way.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancelListener) {
		// One click listener serves both buttons; its switch on which tells them apart.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * One Toast is reused, so a new message updates the one already showing instead of stacking
	 * another. Null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS use the primary color and OFF the dimmed secondary one; only
	 * ONE_TRACK has its own icon, so ALL_TRACKS and OFF differ by color alone.
	 */
	private void updateRepeatIndicator(@NonNull Playlist.RepeatMode repeatMode) {
		Resources resources;
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			resources = getResources();
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and preferences. commit writes
	 * the file before returning.
	 */
	private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, @Nullable String message) {
		// The service is updated first and does not depend on this screen having a playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and read back with valueOf, so renaming a RepeatMode
				// constant makes an older stored value throw.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Holds the repeat and shuffle modes; getPreferences, used for the scroll position and
	 * playback state, is a different file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galtevik.song.ringtone.kw.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. valueOf never returns null and throws on an unknown stored name,
	 * so the fallback chain below runs only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result = null;

		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same rule as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result = null;

		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist rather than the intent, so it is
	 * set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.action.SAVE",
				null, this, Audio501499_PlaylistManager.class);
		intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", "Audio501499_playlist.json");

		Audio501499_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the list scroll position, playback state and current track in the activity's own
	 * preferences, which are separate from getPrefs. NO_POSITION becomes 0 so setupRecyclerAdapter
	 * restores a real index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, so setupRecyclerAdapter can bring that row
			// back into view.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The playback state is stored by name and the index as returned, beside
						// listIndex in the same file.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Vertical scroll of the details dialog, taken from its scroll view in onSaveInstanceState and
	 * applied by refreshTrackInfoViews once laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The six texts below feed the details dialog: a null or empty one hides its section, and all
	 * of them are saved in onSaveInstanceState and restored in onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched. It must be set before
	 * showDialog(DIALOG_TRACK_INFO_PROGRESS), because onPrepareDialog reads it to start the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Clears the finished request first, so onSaveInstanceState no longer saves it. The dialog
	 * text is then built on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem track, final AudioResult info) {
		clearPendingTrackInfo(this);

		// Posting to handler moves the dialog and field changes onto the UI thread, whatever
		// thread calls this.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// Sections are joined with the platform line separator; a status result yields
					// five lines of status text: state, listeners, peak, maximum and bitrate.
					String line = System.getProperty("line.separator");

					// Compared by identity with AudioResult.empty(). A missing or empty result
					// shows only the track title. With a song title, the two are separated by a
					// blank line, for example "Track" + sep + sep + "Song".
					if (info == null || info == AudioResult.empty()) {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					} else {
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + line + line + info.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						// A serverStatus of 0 reads as offline; any other value reads as online.
						trackInfoShoutcast = new StringBuilder()
								.append(getString((info.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(line)
								.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
								.append(line)
								.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
								.append(line)
								.append(getString(R.string.metadata_max_listeners, info.maxListeners))
								.append(line)
								.append(getString(R.string.metadata_bitrate, info.bitrate))
								.toString();
					}

					// Status-page results carry no tags, so artist, album and year are cleared,
					// which hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;

					resetTrackInfoScroll(Audio501499.this);
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_DETAILS);

					isNewUrl(track.uri);
				}
			});
		}
	}

	/**
	 * Clears the finished request, so a cancel has nothing to stop and onSaveInstanceState no
	 * longer saves it.
	 */
	static void clearPendingTrackInfo(Audio501499 a) {
		a.metadataTask = null;
		a.pendingTrackItem = null;
	}

	/** New track info opens at the top. */
	static void resetTrackInfoScroll(Audio501499 a) {
		a.trackInfoScrollY = 0;
	}

	/** Shows the fetched status of a live stream (the status-page listener's result). */
	static void showShoutcastInfo(Audio501499 a, AudioItem item, AudioResult result) {
		a.showTrackInfo(item, result);
	}

	/**
	 * Fills the details dialog's views, if it has been created. Each section shows only with
	 * non-empty text. Otherwise its heading, divider and text are hidden together.
	 */
	static void refreshTrackInfoViews(final Audio501499 a) {
		if (a.trackInfoView == null) {
			return;
		}
		TextView titleTextView = a.trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
			// An empty title falls back to track_has_no_title instead of hiding, so the title row
			// always has text.
			titleTextView.setText(a.trackInfoTitle != null && a.trackInfoTitle.length() > 0 ?
					a.trackInfoTitle : a.getString(R.string.track_has_no_title));
		}
		// The five sections below share one rule, each with its own heading, divider and text ids;
		// a view that is not found is skipped rather than treated as an error.
		View heading, line;
		TextView content;
		heading = a.trackInfoView.findViewById(R.id.artist_heading);
		line = a.trackInfoView.findViewById(R.id.artist_line);
		content = a.trackInfoView.findViewById(R.id.artist_text);
		if (a.trackInfoArtist != null && a.trackInfoArtist.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (content != null) {
				content.setText(a.trackInfoArtist);
				content.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (content != null)
				content.setVisibility(View.GONE);
		}
		heading = a.trackInfoView.findViewById(R.id.album_heading);
		line = a.trackInfoView.findViewById(R.id.album_line);
		content = a.trackInfoView.findViewById(R.id.album_text);
		if (a.trackInfoAlbum != null && a.trackInfoAlbum.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (content != null) {
				content.setText(a.trackInfoAlbum);
				content.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (content != null)
				content.setVisibility(View.GONE);
		}
		heading = a.trackInfoView.findViewById(R.id.year_heading);
		line = a.trackInfoView.findViewById(R.id.year_line);
		content = a.trackInfoView.findViewById(R.id.year_text);
		if (a.trackInfoYear != null && a.trackInfoYear.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (content != null) {
				content.setText(a.trackInfoYear);
				content.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (content != null)
				content.setVisibility(View.GONE);
		}
		heading = a.trackInfoView.findViewById(R.id.shoutcast_heading);
		line = a.trackInfoView.findViewById(R.id.shoutcast_line);
		content = a.trackInfoView.findViewById(R.id.shoutcast_text);
		if (a.trackInfoShoutcast != null && a.trackInfoShoutcast.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (content != null) {
				content.setText(a.trackInfoShoutcast);
				content.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (content != null)
				content.setVisibility(View.GONE);
		}
		heading = a.trackInfoView.findViewById(R.id.description_heading);
		line = a.trackInfoView.findViewById(R.id.description_line);
		content = a.trackInfoView.findViewById(R.id.description_text);
		if (a.trackInfoDescription != null && a.trackInfoDescription.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (content != null) {
				content.setText(a.trackInfoDescription);
				content.setVisibility(View.VISIBLE);

				// restore the scroll position once the view is laid out
				final ScrollView scroll = a.trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					scroll.post(new Runnable() {
						@Override
						public final void run() {
							// trackInfoScrollY is read when the posted runnable runs, so a value
							// changed after this call but before the post runs still applies.
							scroll.scrollTo(0, a.trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (content != null)
				content.setVisibility(View.GONE);
		}
	}

	/**
	 * These keys must match the ones read in onCreate, including the spelling "LastBad7Html". The
	 * scroll position is taken from the live dialog, so a rotation keeps the reader's place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		if (pendingTrackItem != null) {
			// Only a fetch still under way is saved; onCreate treats its return as a reason to
			// load the playlist with a max age of 0.
			outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outstate.putString("LastBad7Html", lastBadUrl);
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// save scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// When no details were showing the scroll key is left out, and onCreate then reads the
		// default 0.
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);

		// The spinner and refresh flags go with the bundle, so onCreate can keep them while the
		// manager is still busy.
		outstate.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outstate.putBoolean("NeedRefreshAction", needRefreshAction);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outstate.putString("StatusText", statusText);
	}

	/**
	 * True only when the service is bound and holds a playlist that isSamePlaylist considers the
	 * same as this one.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	/**
	 * A null input is never new. Any other value is new unless it equals lastBadUrl. Callers pass
	 * a track URI.
	 */
	private boolean isNewUrl(String url) {
		final boolean isNew;
		if (url != null) {
			// For example, once lastBadUrl holds a stream's URI, isNewUrl returns false for that
			// URI and true for any other.
			isNew = !url.equals(lastBadUrl);
		} else {
			isNew = false;
		}
		return isNew;
	}

	/**
	 * False when the cache service is unbound or the path is null or empty. Otherwise it tests the
	 * file at the path the service maps this one to.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	// Brings the service's playlist in line with a freshly loaded copy of this playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				// When the service already holds a different object, that object is replaced only
				// if isSamePlaylist matches. A foreign playlist makes the method return without
				// touching the service.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by URI. Example: the playing track moved from index 3 to index
					// 5 in the reloaded list, so 5 is applied. An index that is not valid in the
					// new list leaves that list's own index alone.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied over, and the new playlist goes to the service even
				// when the service had no playlist before.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/* Defines callbacks for service binding, passed to bindService()    */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Bound to AudioService; get the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// refreshPlayerUi runs before the playlist hand-over below, so it judges the service
			// against the local playlist as it stood.
			refreshPlayerUi();

			// A track left paused on this playlist starts blinking again as soon as the screen
			// reconnects.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// A non-empty service playlist that matches ours replaces the local one, so the list
			// shows the service's order and current index. An empty or missing service playlist is
			// given ours. A non-empty foreign playlist is left playing.
			if (playlist != null && audioService != null) {
				Playlist playlistChanges = audioService.getPlaylist();
				// size() != 0 is checked before isSamePlaylist, so an empty service playlist is
				// replaced even when it matches ours.
				if (playlistChanges != null && playlistChanges.size() != 0) {
					if (playlist.isSamePlaylist(playlistChanges)) {
						playlist = playlistChanges;
						audioService.retryCount = 0;
						audioService.setResuming(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlistChanges);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResuming(false);
				}

				// An explicit auto-play track takes precedence over pendingAutoPlay, which starts
				// track 0. Both are cleared after one use.
				if (autoPlayTrack >= 0) {
					// Here the request plays without the stopped-or-paused check that
					// setupRecyclerAdapter applies.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators follow the stored preferences, not the modes of a playlist adopted
			// from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder here, as it must for playerConnection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestMerge("Audio501499_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheTracker = null;
		}
	};

	/**
	 * Before Android 6.0 (M) there is no separate write-settings grant, so this always reports
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * If the refresh menu item does not exist yet, the request is kept in progressWhenReady and
	 * honoured by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	/**
	 * Clearing progressWhenReady also cancels a deferred request, so a menu created later shows no
	 * spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * trackIndex picks the playlist item and ringtoneType is a RingtoneManager TYPE_ constant. A
	 * toast refuses the request when external storage is not mounted, the playlist or item is
	 * missing, the item is a live stream, or a ringtone is asked for on a device without phone
	 * service.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();

		AudioItem selectedPlaylistItem = null;

		// The storage state is checked first, so an unmounted card refuses every type before the
		// playlist is looked at.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedPlaylistItem = playlist.getItem(trackIndex);
				}

				if (selectedPlaylistItem != null) {
					if (selectedPlaylistItem.source.isLiveStream()) {
						// ringtoneType must be one of the three RingtoneManager types, since
						// getRingtoneTypeName throws on any other; request codes 1 to 3 only ever
						// pass those.
						Toast.makeText(Audio501499.this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs phone service; notification and alarm
						// sounds go ahead on a device without it.
						if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(Audio501499.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio501499.this, SetRingtoneService.class);
							intent.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_ITEM", selectedPlaylistItem);
							// The playlist folder travels with the item, the same folder
							// onPrepareDialog puts in front of asset paths.
							intent.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio501499.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio501499.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio501499.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only recolors it.
	 */
	private void updateShuffleIndicator(@NonNull Playlist.ShuffleMode shuffleMode) {
		Resources resources;
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			resources = getResources();
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Only switching to SHUFFLE reorders; switching to SEQUENTIAL just records the mode here. The
	 * service's copy is shuffled only when its order differs from ours, so a shared or already
	 * matching list is not shuffled a second time.
	 */
	private void setShuffleMode(@NonNull Playlist.ShuffleMode shuffleMode, @Nullable String message) {
		if (playlist != null) {
			// The local list is reordered first, so the hasSameOrder check below compares the
			// service list with the new order.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds a playlist carrying only key, modes and id, and passes the track resource arrays by
	 * id for the manager to fill in. The spinner shows until PLAYLIST_EXPANDED or an expansion
	 * error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio501499_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.title = "Audio501499/playlist_939918_797311_501499";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name serves as the playlist id, the same id onCreate gives a directly built
		// list.
		builder.id = getClass().getName();
		Playlist audioPlaylist = builder.build();

		Audio501499_PlaylistManager.setCurrentPlaylist(audioPlaylist);

		intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501499_track_files);
		intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501499_track_titles);
		intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501499_track_descriptions);
		intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501499_track_types);

		intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", "Audio501499_playlist.json");
		intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The playlist index is set first. Nothing starts unless the adapter has an item at trackIndex
	 * and a service is bound. When not bound, binding uses the play intent, and serviceStarting
	 * keeps onStart from binding a second time.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is taken from the adapter rather than the playlist, so the index must fit what
		// the adapter holds.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedPlaylistItem = null;
		if (playlistAdapter != null) {
			selectedPlaylistItem = playlistAdapter.getItem(trackIndex);
		}

		if (selectedPlaylistItem != null && audioService != null) {
			// The service gets this playlist before the play intent is sent, so TRACK_INDEX refers
			// to it.
			audioService.setPlaylist(playlist);
			audioService.retryCount = (0);
			audioService.setResuming(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galtevik.song.ringtone.kw.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Cleared so the next setTrackTitleText finds the title view again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// When already bound, the controls are refreshed at once; otherwise
				// onServiceConnected refreshes them.
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Reuses an existing adapter and only swaps its playlist. Returns early when there is no
	 * recycler view.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio501499));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState; 0 when nothing has been saved yet.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// A pending auto-play starts only when the service is stopped, or paused on another
		// playlist, so running playback is never cut off. Either way the request is consumed.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs the setContentView hook, so the views looked up below already exist.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio501499_activity_title);

		// NO_ID keeps the inflated controls' own id instead of giving them the stub's.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached here; the other controls only get the shared click
		// listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the label id is looked up once per instance.
		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		boolean updateAfterLoaded = false;

		if (savedInstanceState != null) {
			// updateAfterLoaded records that track info was showing or being fetched before the
			// restart, and it forces a fresh load below.
			updateAfterLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = updateAfterLoaded;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				updateAfterLoaded = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is written back through setTrackTitleText, which finds the
				// freshly inflated title view.
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent defaultIntent = getIntent();

		if (defaultIntent != null) {
			// AutoPlayTrack names a track to play once both the playlist and the service are
			// ready; -1 when the extra is absent.
			autoPlayTrack = defaultIntent.getIntExtra("AutoPlayTrack", -1);
			defaultIntent.getBooleanExtra("fromNotification", false);
		}

		// pendingAutoPlay always starts false here, so only autoPlayTrack can request playback
		// from the intent.
		pendingAutoPlay = false;

		// While the manager is already loading or expanding, no new request is started; its
		// broadcast will deliver the playlist. Expandability is computed here only on a first
		// start, since a restart restores it from the bundle.
		if (Audio501499_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio501499_track_types, R.array.Audio501499_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While the manager is expanding, the spinner is requested at once; the menu may not
			// exist yet, in which case showRefreshProgress only records the request.
			if (Audio501499_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio501499_track_types, R.array.Audio501499_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 when track info was showing or pending, and otherwise one day.
				loadPlaylist(!showingTrackInfo && !updateAfterLoaded ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable playlists are built directly from the resource arrays, with no
				// round trip to the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.title = "Audio501499/playlist_939918_797311_501499";
				builder = builder.addTracks(this,
						R.array.Audio501499_track_files,
						R.array.Audio501499_track_titles,
						R.array.Audio501499_track_descriptions,
						R.array.Audio501499_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();

				// Only a directly built list reaches setupRecyclerAdapter here; loaded and
				// expanded lists reach it through PlaylistManagerReceiver.
				setupRecyclerAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			displayRotation = rotation;
		}

		// The theme fallback applies now; onPostCreate's swatch callback then calls
		// applyThemeColors with -1 again.
		applyThemeColors(-1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, for setupRecyclerAdapter to scroll back to later.
		savePlaybackState();
		retainingConfiguration = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an EXPANDED status triggers another expansion and SAVED triggers a load with
		// a one-day max age. Other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			// readStatus returns what the manager last recorded, so returning after a finished
			// expansion expands again rather than reloading.
			PlaylistStatus playlistStatus = Audio501499_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio501499_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent candidates come from a string array resource; findParentClass takes the first one
		// that loads as another Activity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists, and its reference drives
		// showRefreshProgress and hideRefreshProgress.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base hook ignores its arguments and returns true, so the menu is always shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleModeMenu = menuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem shuffleItem = shuffleModeMenu.findItem(
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on
				);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatModeMenu = menuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// OFF and any other mode check the off item.
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatModeMenu.findItem(menuItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		// Shuffle choices stay unhandled so the superclass also sees them. Repeat choices count as
		// handled only when a playlist exists.
		switch (id) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio501499.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				// Nothing here updates the controls; they change only through
				// AudioServiceReceiver.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				// The share text prefers the service's now-playing title, unless it is the
				// no-track text, plus the URI of a web item. Before playback it falls back to the
				// queued item, and finally to the app label.
				String text = "";

				// A prepared service supplies the text; for example, now-playing "Tune" on a web
				// item gives listening_to for "Tune", then a space and the item's URI.
				if (audioService != null && audioService.isPrepared()) {
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, itemTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// playback has not started yet, or it could have errored out
					// return the currently queued up item
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Reached with empty text when the service offered no usable title or URI, or when
				// neither branch above produced text.
				if (text.length() == 0) {
					String title = AppLabels.getLabel(this, appLabelId);
					text = getString(R.string.listening_to, title);
				}

				// ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the adapter rebuilt after expansion
				// scrolls back to the same row.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Cancelling interrupts the metadata task and forgets the pending item, so its late
			// callbacks are ignored.
			case DIALOG_TRACK_INFO_PROGRESS:
				// Indeterminate, since the fetch reports nothing until its result arrives.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// abort
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			case DIALOG_TRACK_INFO_DETAILS:
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The view is inflated once, as this managed dialog is created once and then
				// reused by showDialog.
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, which stops
								// onPrepareDialog refilling the views and onSaveInstanceState
								// saving their scroll.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			default:
				break;
			case DIALOG_TRACK_INFO_DETAILS:
				// The views are refilled only while showingTrackInfo is true; the fields were set
				// by the code that opened the dialog.
				if (showingTrackInfo) {
					refreshTrackInfoViews(this);
				}
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				// Start the task, on which the results will return
				final AudioItem item = pendingTrackItem;
				// A cancelled task tells its listener nothing, so cancelling the progress dialog
				// drops its result. Dialog removal is posted to the handler so it runs on the
				// thread that created the activity.
				if (item != null) {
					// Live streams are asked for their status page; other items have their tags
					// read, from an asset or from the URI.
					if (item.source.isLiveStream()) {
						// A live stream whose URI equals lastBadUrl skips the fetch and shows an
						// empty result.
						if (isNewUrl(item.uri)) {
							// pendingTrackItem is set again from the local copy, since the same
							// field tells onSaveInstanceState that a fetch is running.
							pendingTrackItem = item;
							ShoutcastInfoTask liveStreamTask = new ShoutcastInfoTask(new Audio501499_ShoutcastInfoListener(this, item));
							metadataTask = liveStreamTask;
							// The URI is the only argument; the result comes back through the
							// listener made for this item.
							liveStreamTask.execute(new String[]{item.uri});
						} else {
							handler.post(new Audio501499_ItemInfoRunnable(this, item));
						}
					} else {
						pendingTrackItem = item;
						TrackInfoCallback listener = new Audio501499_TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;
							try {
								String fullAssetPath = item.uri;
								// Assets live under the playlist folder when one is set. For
								// example, folder "music" and uri "a.mp3" open "music/a.mp3".
								if ((playlist.folder != null) && !("".equals(playlist.folder))) {
									fullAssetPath = playlist.folder + "/" + fullAssetPath;
								}
								// openFd works only on assets stored uncompressed; a compressed or
								// absent one throws IOException and ends in the error runnable.
								AssetFileDescriptor file = getAssets().openFd(fullAssetPath);
								assetTask.execute(new AssetFileDescriptor[]{file});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								// Clearing both fields here means a cancel of the progress dialog
								// finds no task to stop.
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio501499_TrackInfoErrorRunnable(this));
								}
							}
						} else {
							// Items that are not assets have their tags read from the URI by
							// StreamInfoTask.
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							metadataTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audio501499_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The running fetch is cancelled, so it tells this screen nothing after it is gone.
	 */
	@Override
	protected void onDestroy() {
		// Cancel the task if it's running
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		// Only the reference is dropped; the binding was already released in onStop.
		audioService = null;

		super.onDestroy();
	}

	private void setCurrentTimeText(String timeText) {
		// Looked up once and kept; unlike seekBar and trackTitleView, this reference is not
		// cleared in onStop.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding it. After
	 * unbinding and unregistering, no broadcasts reach the UI while stopped. View references are
	 * dropped so they are looked up again after onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// isSavingOrExpanding prevents a second request while the manager is busy with the same
		// file.
		if (playlistExpandable && !Audio501499_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceStarting is included so a bind still waiting for its connection is released too.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both references are looked up again by refreshPlayerUi and setTrackTitleText after the
		// next onStart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * serviceStarting prevents a second bind while the first connection is pending. The receivers
	 * exist only between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceStarting)) {
			serviceStarting = true;
			// bindService does not deliver this intent to onStartCommand; BIND_AUTO_CREATE creates
			// the service for the life of the binding if it is not running.
			Intent intent = new Intent("com.galtevik.song.ringtone.kw.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, which onStop restores, so one
		// start never registers a receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtevik.song.ringtone.kw.broadcast.STATE_CHANGED");
			filter.addAction("com.galtevik.song.ringtone.kw.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galtevik.song.ringtone.kw.broadcast.POSITION_CHANGED");
			filter.addAction("com.galtevik.song.ringtone.kw.broadcast.TRACK_CHANGED");
			filter.addAction("com.galtevik.song.ringtone.kw.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galtevik.song.ringtone.kw.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galtevik.song.ringtone.kw.Audio501499.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs after the receivers are in place and finds the seek bar again, since onStop cleared
		// it.
		refreshPlayerUi();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, so the controls keep their background.
		if (swatchColor != -1) {
			controlsBackgroundColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		// textColor goes to applyThemeColors unchanged, so -1 again means the toolbar theme
		// decides.
		applyThemeColors(textColor);
	}

	@Nullable
	private SeekBar seekBar;

	/**
	 * Managed dialog ids for showDialog and removeDialog; the two values must stay distinct.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	static final int DIALOG_TRACK_INFO_DETAILS = 2;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indices are ignored.
		if (trackIndex < 0) {
			return;
		}

		// Without a bound service, playTrack only moves the playlist's current index.
		playTrack(trackIndex);

		String analyticsAction = getAnalyticsEventName();
		String analyticsCategory = getActivityTitleForAnalytics();
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onClick(View view) {
		Intent siIntent;

		if (view != null) {
			int viewId = view.getId();
			switch (viewId) {
				case R.id.play:
					if (audioService != null) {
						// Play hands the service this screen's playlist first, so it targets these
						// tracks even if another playlist was playing.
						audioService.setPlaylist(playlist);
						audioService.retryCount = (0);

						siIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Without a playlist, track 0 is requested.
						int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;

						siIntent.putExtra("com.galtevik.song.ringtone.kw.extra.TRACK_INDEX", currentTrack);
						siIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
						startService(siIntent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						// Pause and stop change no controls here; those follow through
						// AudioServiceReceiver.
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// Goes through the service when this playlist is playing. Otherwise only the
					// local current index moves and the list is redrawn.
					if (isPlaylistPlaying()) {
						// isPlaylistPlaying being true guarantees audioService is non-null here.
						siIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(siIntent);
					} else if (playlist != null) {
						// Off the player, previous and next only move the local index and redraw
						// the list; nothing plays.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaylistPlaying()) {
						siIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(siIntent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					// The indicator toggles between the two modes, with a toast naming the new
					// one.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
					// to OFF.
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// Request codes 1 to 3 mirror requestStorageAndSet. The pending pair is cleared for every
		// result, granted or not, and for unrelated codes as well.
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// pendingTrackIndex still holds the track saved by requestStorageAndSet, since
					// it is cleared only after the switch.
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings request from requestWriteSettingsAndSet. The result code is not
		// consulted; the grant is read again with canWriteSettings, and the storage step then runs
		// with the saved pair.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both halves of the pair must be set; a request already cleared by a cancel does
				// not resume.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * statusText mirrors the shown title and is what onSaveInstanceState keeps.
	 */
	private void setTrackTitleText(String titleText) {
		statusText = titleText;
		// The view is looked up again whenever the reference is null, which onStop and playTrack
		// arrange.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A web item appends
	 * its URI after a space. Without a title the URI alone is used. The result is always wrapped
	 * in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				text = item.title;
				// With album but no artist, album "B" and year "2001" give "Song (B, 2001)"; with
				// year alone the result is "Song (2001)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					// Artist "A" with album "B" and year "2001" gives "Song (A, B, 2001)".
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				if (item.isWebUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Without a title a non-empty URI stands in; with neither, listening_to gets an
				// empty argument.
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The item id carries the track index and the group id carries the action. Groups 1, 2, 3, 4
	 * and 6 match onCreateContextMenu. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids 1 to 3 select a ringtone type, 4 shares, 6 opens details, and 11 to 19 are
		// cache and playback actions.
		switch (item.getGroupId()) {
			case 1:
				// ringtone
				if (ringtoneMenuEnabled) {
					// The write-settings grant is obtained first, then the storage permission.
					// Both routes end in startSetRingtoneService.
					if (canWriteSettings()) {
						requestStorageAndSet(1, trackIndex);
					} else {
						requestWriteSettingsAndSet(1, trackIndex);
					}
				}
				break;
			case 2:
				// notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, trackIndex);
					} else {
						requestWriteSettingsAndSet(2, trackIndex);
					}
				}
				break;
			case 3:
				// alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, trackIndex);
					} else {
						requestWriteSettingsAndSet(3, trackIndex);
					}
				}
				break;
			case 4:
				// share
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String shareText = buildNowPlayingText(selectedItem);
							if (shareText.length() == 0) {
								String toolbarTitle = AppLabels.getLabel(this, appLabelId);
								shareText = getString(R.string.listening_to, toolbarTitle);
							}

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);

							startActivity(intent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				// details
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						selectedItem.source.isLiveStream();
						// onPrepareDialog runs inside showDialog and starts the fetch for this
						// item.
						pendingTrackItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						// Separate IdGenerator codes keep this PendingIntent apart from the reload
						// one. PendingIntents that differ only in their extras would otherwise be
						// treated as the same intent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.galtevik.song.ringtone.kw.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.galtevik.song.ringtone.kw.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYLIST_MANAGER_PREFIX",
								Audio501499_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.galtevik.song.ringtone.kw.extra.TITLE", title);
						}

						// lets the service reload the playlist if the app has been closed in the meantime
						Intent loadIntent = Audio501499_PlaylistManager.createLoadIntent(this, "Audio501499_playlist.json");
						playIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Returning true consumes the selection even though nothing was started.
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service unbound, the download is sent as a service intent
						// that carries the same auto-play PendingIntent.
						if (audioCacheService != null) {
							// With a bound cache service the download is requested directly,
							// carrying the same PendingIntent the unbound route puts in
							// AUTOPLAY_INTENT.
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent i = new Intent(
									"com.galtevik.song.ringtone.kw.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							i.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", true);
							i.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(i);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent goes out with AUTOPLAY false and no PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
							return true;
						}
						Intent i = new Intent(
								"com.galtevik.song.ringtone.kw.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
						);
						i.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", audioItem.uri);
						i.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", false);
						startService(i);
						return true;
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs a bound cache service; without one the selection still ends in
				// the final return true.
				if (playlist != null && audioCacheService != null) {
					AudioItem file = playlist.getItem(trackIndex);
					if (file != null) {
						audioCacheService.cancelDownload(file.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15:
				// Both groups play the chosen track through playTrack, which sets the index and
				// starts the service.
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only on the current track of the playlist the service is
				// playing. Otherwise the selection is still reported as handled.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
						audioService.retryCount = 0;
						audioService.setResuming(false);
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
						);
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				// Stop follows the same rule as pause: only the current track of the playlist
				// being played.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
						audioService.retryCount = 0;
						audioService.setResuming(false);
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
						);
						startService(intent);
						return true;
					}
				}
				break;
			case 18: {
				if (audioService != null && playlist != null) {
					// Rewinding resets the stored position for any track. If the track is the one
					// currently playing, the player is also sought to 0.
					boolean wasReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
						audioService.retryCount = 0;
						audioService.setResuming(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						wasReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						wasReset = true;
					}
					// Either branch resets the stored progress, so the list is redrawn to show it.
					if (wasReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Deleting works with or without a bound cache service; when unbound, a
						// DELETE intent carries the URI instead.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
							return true;
						}
						Intent i = new Intent(
								"com.galtevik.song.ringtone.kw.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
						);
						i.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", audioItem.uri);
						startService(i);
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups report true even when their conditions failed and nothing happened.
		return true;
	}

	/**
	 * Only the three RingtoneManager types have names; any other throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * An itemIndex outside the playlist yields an empty menu. The ringtone entry also needs phone
	 * service. Each entry's item id is the track index that onContextItemSelected reads back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The details entry needs a non-null item; the ringtone, notification, alarm and
				// share entries are added either way.
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// hasPhoneService is checked here too, so a device without phone service never sees
			// the ringtone entry that startSetRingtoneService would refuse.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

}
