/*
 * Runs one MediaPlayer at a time for the current track of the held playlist. Commands arrive as
 * intents in onStartCommand. Play requests lead to playTrack, which releases the old player,
 * announces the track and prepares the new one asynchronously. onPrepared then starts it,
 * onCompletion advances and onError retries. Every state change goes through setState, which
 * writes it into the shared playlist, broadcasts it and keeps the foreground notification in step.
 * The service ends itself only when it is stopped, unbound and not waiting for a playlist.
 */
package com.galtevik.song.ringtone.kw;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over with setPlaylist. The screens bind to it to
 * read its state and send it their commands as intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); it
 * reports back through local broadcasts. The playlist is shared with the screen, so its current
 * index and playbackState are updated in place.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Preparing lasts from playTrack until onPrepared. After stop() the state is Stopped, with no
	 * player and no current item.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.galtevik.song.ringtone.kw.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.galtevik.song.ringtone.kw.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.galtevik.song.ringtone.kw.audio.action.STOP";
	private static final String ACTION_NEXT = "com.galtevik.song.ringtone.kw.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.galtevik.song.ringtone.kw.audio.action.PREVIOUS";
	/**
	 * Prefixes of the broadcast action and extra names. Receivers must build the same strings.
	 */
	private static final String BROADCAST = "com.galtevik.song.ringtone.kw.broadcast.";
	private static final String EXTRA = "com.galtevik.song.ringtone.kw.extra.";

	/** Automatic re-prepares after a playback error before the service gives up with ERROR. */
	private static final int MAX_RETRIES = 3;
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, to which the static hooks hand a loaded playlist. */
	private static volatile AudioService instance;

	/** Re-prepares made after playback errors; the screens reset it to 0 with every command. */
	public int retryCount;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only between onPrepared and the next releasePlayer. It guards every call that needs a
	 * prepared player.
	 */
	private boolean prepared;
	/**
	 * Whether regaining focus may resume a pause. It is set by the screens, by focus loss and by
	 * playlistLoaded.
	 */
	private boolean resuming;
	/**
	 * Cleared on unbind, so that stopIfIdle may end the service.
	 */
	private boolean bound;
	private String nowPlayingText = "";
	/** A play request for a playlist the service did not hold, waiting for playlistLoaded. */
	private String pendingPlaylistId;
	/**
	 * The track to play once the playlist with pendingPlaylistId arrives.
	 */
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;

	/** Called by the playlist managers on their worker thread when a playlist was loaded. */
	static void playlistLoaded(final Playlist loaded) {
		// Posted to the main looper, so the fields change on the same thread as the service's
		// other callbacks.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				AudioService service = instance;
				// instance is read when the post runs, so a service destroyed in the meantime is
				// skipped. A playlist with another id is ignored and the request keeps waiting.
				if (service != null && loaded != null && service.pendingPlaylistId != null
						&& service.pendingPlaylistId.equals(loaded.id)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					// Set so that a later regain of audio focus may resume this playback.
					service.resuming = true;
					service.playTrack(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * Called by the playlist managers with the playlist that an expansion built. A screen that
	 * asked for the expansion hands the new playlist over itself, so nothing is needed here.
	 */
	static void playlistExpanded(Playlist playlist) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Notification channels exist from Android 8.0 (API 26). The foreground notification posts
		// to this channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		// Every bind gets a new ServiceBinder, and bound stays true until onUnbind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		stopIfIdle();
		// Returning true makes the system call onRebind on the next bind, which sets bound again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action only checks whether the service may stop.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// The new current index is played only when advance or previous returns true.
			// Otherwise nothing changes.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		} else {
			stopIfIdle();
		}
		// Not sticky, so a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		// instance is cleared only while it still points to this service, so a newer service keeps
		// its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Holds the playlist without starting it. A playlist that is replaced no longer plays. */
	public void setPlaylist(Playlist newPlaylist) {
		// Only the replaced playlist's playbackState changes. The current player is not touched,
		// so its audio continues until the next playTrack or stop.
		if (playlist != null && playlist != newPlaylist) {
			playlist.playbackState = PlaybackState.Stopped;
		}
		playlist = newPlaylist;
	}

	/** Whether the service may start or resume playback on its own, e.g. when it regains audio focus. */
	public void setResuming(boolean resuming) {
		this.resuming = resuming;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// With no playlist the mode is dropped, and getRepeatMode then reports OFF.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** The item that is loaded, playing or paused, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True when a source is prepared, so duration and position are known. */
	public boolean isPrepared() {
		return prepared;
	}

	/** True when the current item plays from the network rather than from the assets. */
	public boolean isStreaming() {
		// Anything that is not ASSET counts as streaming, including URL items that may be cached.
		return currentItem != null && !currentItem.isAsset();
	}

	/** The duration in ms, or -1 when unknown (not prepared, or a live stream). */
	public int getDuration() {
		// currentItem is non-null whenever prepared is true, because stop clears prepared (in
		// releasePlayer) before it clears currentItem.
		if (!prepared || currentItem.source.isLiveStream()) {
			return -1;
		}
		return player.getDuration();
	}

	/** The position in ms, or -1 when not prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			// POSITION_CHANGED carries the requested position at once, before the seek completes.
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			send(intent);
		}
	}

	/** The title of the track that is loaded, playing or paused, or "" when there is none. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	private void play(Intent intent) {
		// A missing TRACK_INDEX means 0, and an out-of-range index falls back to 0 below.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The playlist is gone (the app was closed meanwhile): have it loaded and play the
			// track once playlistLoaded brings it.
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// Without a load intent the request just waits, and pendingPlaylistId keeps stopIfIdle
			// from ending the service.
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the request, so the service may stop again.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// The play button always sends the current index: a paused track resumes.
		if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			resume();
		} else {
			playTrack(index);
		}
	}

	/** Makes the item at index current and starts preparing it; playback starts when it is prepared. */
	private void playTrack(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// The old player is released first, so only one MediaPlayer exists and prepared stays
		// false until onPrepared.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Example: an item with title "" and uri "a.mp3" shows "a.mp3".
		nowPlayingText = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
		Intent trackChanged = new Intent(BROADCAST + "TRACK_CHANGED");
		trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
		send(trackChanged);
		Intent textChanged = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		textChanged.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		send(textChanged);
		// Set before the player exists, so the notification shows the new title at once.
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3". An empty
				// folder opens "a.mp3".
				String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
				AssetFileDescriptor file = getAssets().openFd(path);
				// The offset and length are needed because openFd gives a slice of the APK file,
				// not a file of its own.
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// Focus is requested only once the source is ready, just before playback starts.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end the playlist advances by its repeat mode, in its own (maybe shuffled) order. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	/** The track is prepared again up to MAX_RETRIES times, then playback stops with ERROR. */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// retryCount keeps counting across tracks until a screen resets it. Example: errors one to
		// three re-prepare, raising the count to 3, and the fourth calls fail().
		if (retryCount < MAX_RETRIES && playlist != null) {
			retryCount++;
			playTrack(playlist.getCurrentIndex());
		} else {
			fail();
		}
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// after it.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// On regain, only a pause whose loss left resuming true is resumed. A permanent loss sets
		// resuming to false.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (resuming && state == PlaybackState.Paused) {
				resume();
			}
		} else if (state == PlaybackState.Playing) {
			// Every kind of loss pauses playback, including a transient one where the app may
			// duck.
			pause();
			resuming = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void pause() {
		// In any other state this does nothing, so a PAUSE during Preparing is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		// Callers reach this only in state Paused, so player exists and is prepared.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		nowPlayingText = "";
		audioManager.abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
		// A stop while a screen is bound leaves the service running, so the screen can still read
		// its state.
		stopIfIdle();
	}

	/** Stops playback of a track that could not be played and reports it. */
	private void fail() {
		// Saved before stop() clears nowPlayingText, so the message still names the track.
		String title = nowPlayingText;
		stop();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_service_unable_to_play, title));
		send(intent);
	}

	private void releasePlayer() {
		// prepared drops before release, so no getter calls into a released player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** The service ends once it is stopped, unbound and waits for no playlist. */
	private void stopIfIdle() {
		if (state == PlaybackState.Stopped && !bound && pendingPlaylistId == null) {
			stopSelf();
		}
	}

	/** Records the state in the shared playlist, broadcasts it and keeps the notification in line. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		// PlayerType.STREAM is sent for every state, whatever the item's source.
		intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
		send(intent);
		if (newState == PlaybackState.Stopped) {
			// stopForeground(true) also removes the notification.
			stopForeground(true);
		} else {
			// Each state other than Stopped reposts the notification, which updates its icon and
			// title.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/** Shows the track; a tap opens the screen that owns the playlist (its id is that screen's class name). */
	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(AppLabels.getLabel(this, AppLabels.getLabelId(this)))
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		if (playlist != null && playlist.id != null) {
			// The playlist id is used as the activity's class name, and the intent carries
			// fromNotification set to true.
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			// Android 12 (API 31) requires a mutability flag. FLAG_UPDATE_CURRENT replaces the
			// extras of an existing PendingIntent with request code 0.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void send(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
