/*
 * Shows an audio playlist as a list with a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives playback through a bound AudioService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded and expanded by
 * Audio501501_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver and are then merged into the service. onStart binds the player and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them. A
 * per-track context menu can set a track as ringtone, notification or alarm sound (through
 * permission steps and SetRingtoneService), share it, or open a track-info dialog filled by a
 * background fetch. Shuffle and repeat modes are stored in shared preferences and copied into both
 * the local playlist and the service.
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

public class Audio501501 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * File name handed to the playlist manager for load, save and expand, and to createLoadIntent
     * on the cache-then-play path, so every one of these reads or writes the same stored playlist.
     */
    private static final String ANDROMO_PLAYLIST_FILE = "Audio501501_playlist.json";

    /**
     * Joined with ANDROMO_PLAYLIST_NAME to form the playlist title, both in onCreate for a
     * resource-built playlist and in expandPlaylist, so the two paths give the same title.
     */
    private static final String ANDROMO_FILENAME_PREFIX = "Audio501501/";

    private static final String ANDROMO_PLAYLIST_NAME = "playlist_939918_797311_501501";

    /**
     * Passed to requestMerge once the cache service connects, after selectCache has chosen the
     * shared cache file.
     */
    private static final String ANDROMO_CACHE_PLAYLIST_FILE_NAME = "Audio501501_cache.dat";

    /**
     * Passed to navigationHelper.isParentReachable to decide whether the parent screen can be
     * reached.
     */
    private static final String ANDROMO_LAYOUT_TYPE = "material";

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; this one holds the
     * parcelable pendingItem whose info fetch was running when the activity was torn down.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Key for lastBadUrl, so the stream whose info fetch failed is still skipped after a restart.
     */
    private static final String STATE_LAST_BAD_URL = "LastBad7Html";

    /**
     * Key for showingTrackInfo; onCreate also uses it to pick a zero max age for the playlist
     * load.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String STATE_INFO_TITLE = "TrackInfoTitle";

    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";

    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";

    private static final String STATE_INFO_YEAR = "TrackInfoYear";

    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Written only while the info dialog is showing and its scroll view exists; onCreate reads it
     * with a default of 0.
     */
    private static final String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Key for startProgressWhenReady, so a refresh spinner requested before the menu existed is
     * still started after a restart.
     */
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * Key for needRefreshAction, which decides whether the refresh item stays in the options menu.
     */
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Key for playlistExpandable, needed because onCreate skips the expandability check while the
     * manager is busy.
     */
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Returned as the analytics activity type and lowercased into the analytics event name.
     */
    private static final String AUDIO_CHANNEL = "Audio";

    /**
     * -1 in pendingRequestCode and pendingTrackIndex means no ringtone request is waiting for a
     * permission answer. The pair is held across the permission dialog and the write-settings
     * screen.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    private boolean autoPlayPending; // autoplay after playlist is loaded

    /**
     * Set from Playlist.isExpandable in onCreate. When true, onStop saves the playlist through the
     * manager, onRestart reloads or re-expands it, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;

    /**
     * Set when a non-configuration instance is handed over and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed by whichever
     * runs first with both a playlist and a service: onServiceConnected or refreshPlaylistAdapter.
     * Both reset it to -1 so the track starts once.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The list's playlist. Null until an expandable playlist arrives by broadcast; it may be
     * swapped for the service's own instance when isSamePlaylist matches, or for the manager's
     * current playlist after a load or expand.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager metadataLoader;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; all three receivers are registered with it, so they only get
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track-info dialog is open; OK and cancel clear it. onPrepareDialog fills the
     * dialog only when it is true, and it survives restarts through the saved state.
     */
    boolean showingTrackInfo;

    /**
     * Title section of the track-info dialog. This and the other info fields are set by
     * buildTrackInfo or restored from the bundle; an empty value hides its whole section.
     */
    String infoTitle;

    String infoAlbum;

    String infoArtist;

    String infoYear;

    String infoShoutcast;

    String infoDescription;

    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
     * refreshTrackInfoViews; reset to 0 for every new info result.
     */
    int infoScrollY;

    /**
     * The running info fetch. Cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared once a result is shown.
     */
    TrackInfoTask metadataTask;

    /**
     * Track whose info is being fetched. Saved as a parcelable, so after a restart the re-shown
     * progress dialog's onPrepareDialog starts the fetch again for it.
     */
    AudioItem pendingItem;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Comparisons with
     * the no_track string use it to decide whether the service's now-playing text may replace it.
     */
    private String statusText;

    /**
     * URI of the last live-stream track whose info fetch failed. The failure callback writes it
     * and the UI thread reads it. isNewUrl compares against it so that URI is not queried again.
     */
    volatile String lastBadUrl;

    /**
     * True when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Null until the menu is created, or when the refresh item was removed; spinner calls check
     * it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Inflated in onCreateDialog for the track-info dialog; read by refreshTrackInfoViews and
     * onSaveInstanceState.
     */
    private View infoDialogView;

    /**
     * Taken from the binder's weak reference on connection and cleared in onDestroy; every use
     * checks it for null first.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection. While audioCacheService is null, the cache menu actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    /**
     * These views are looked up lazily with findViewById and cached; onStop drops seekBar and
     * trackTitleView so a later lookup finds the current ones.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Resolved once in onCreate through AppLabels; the share actions fall back to the app label
     * when no track text is available.
     */
    int appLabelId = -1;

    /**
     * Last toolbar colour other than -1 from onToolbarSwatchReady, used as the control bar
     * background.
     */
    private int toolbarColor;

    /**
     * Tint for the active controls; applyToolbarTheme recomputes it from the toolbar text colour
     * or the theme.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Tint for shuffle and repeat while they are off; a dimmed form of activeColor when the
     * toolbar theme resolves, else equal to it.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * True from a bindService call until onStop. Together with serviceBound it keeps onStart and
     * playTrack from binding twice, and onStop unbinds when either is set.
     */
    private boolean bindRequested = false;

    /**
     * Binds the activity to AudioService; on connect it syncs the playlist in both directions and
     * runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; its reference may already be cleared, so
            // audioService can be null here and the steps below check for it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first, so the seek bar and buttons show the service's state
            // before the playlist sync.
            updatePlaybackUi();

            if (audioService != null)
            {
                // The current-time label blinks only when the service is paused on this activity's
                // playlist.
                if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            /*
             * Sync current track with service. If the service has no playlist,
             * give it ours.
             */
            if (playlist != null && audioService != null)
            {
                // An empty service gets the local playlist; a service playing the same playlist
                // keeps its own instance, which the list adapter then adopts so both show the same
                // current track and order.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResuming(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // use the service's playlist instance
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResuming(false);

                    // make our list use the new playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay waits here when the service connects after the playlist exists. An
                // explicit autoPlayTrack wins over autoPlayPending, and both are cleared so
                // refreshPlaylistAdapter does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // make sure we reflect any changes made to shuffle and repeat modes
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds to AudioCacheService and points it at the shared cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file first, then asks to merge this playlist's own cache
            // file, named by ANDROMO_CACHE_PLAYLIST_FILE_NAME, into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge(ANDROMO_CACHE_PLAYLIST_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The loader is tied to the cache service connection, so it is dropped with it.
            metadataLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses and stopped by resetBlink.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Applies the flag and then flips it, so starting from false the ticks go hidden,
                // shown, hidden, and so on.
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Starts false so the first blink tick hides the label; resetBlink forces the label visible
     * but leaves this flag as it is.
     */
    private boolean timeLabelVisible = false;

    /**
     * One toast is reused, so quick successive messages replace each other instead of queueing up.
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Moves the seek bar and current-time label to the service's position once a second while it
     * plays.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position yet, and the label shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Scheduling on the seek bar makes the next tick run one second later. The
                        // chain stops once the service is no longer playing, or when onStop has
                        // cleared seekBar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static boolean active = true;

    /**
     * Shared by every instance of this activity; used only for the parent-reachability check.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each menu flag gates both adding its context-menu entry and handling the selection of that
     * entry.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When true, the share option is shown as an always-visible toolbar icon; when false, it is
     * removed from the options menu.
     */
    private boolean shareIconEnabled = true;

    /**
     * Context-menu group ids. Each entry is added with the action as group and the track position
     * as item id, and onContextItemSelected switches on the group.
     */
    private static final int MENU_RINGTONE = 1;

    private static final int MENU_NOTIFICATION = 2;

    private static final int MENU_ALARM = 3;

    private static final int MENU_SHARE = 4;

    private static final int MENU_TRACK_INFO = 6;

    private static final int MENU_CACHE_TRACK = 11;

    private static final int MENU_DOWNLOAD_TRACK = 12;

    private static final int MENU_CANCEL_TRACK_DOWNLOAD = 13;

    private static final int MENU_PLAY_FROM_LIST = 14;

    private static final int MENU_PLAY_CURRENT_TRACK = 15;

    private static final int MENU_PAUSE_CURRENT_TRACK = 16;

    private static final int MENU_STOP_CURRENT_TRACK = 17;

    private static final int MENU_RESET_TRACK_PROGRESS = 18;

    private static final int MENU_DELETE_CACHED_TRACK = 19;

    /**
     * Managed dialog ids for showDialog; they are a separate namespace from the menu group ids, so
     * the shared value with MENU_NOTIFICATION does not clash.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes, also kept in pendingRequestCode; each maps to one RingtoneManager
     * type in the permission handlers.
     */
    private static final int SET_AUDIO_AS_RINGTONE_REQUEST = 1;

    private static final int SET_AUDIO_AS_NOTIFICATION_REQUEST = 2;

    private static final int SET_AUDIO_AS_ALARM_REQUEST = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Called with -1 from onCreate and with the toolbar text colour from onToolbarSwatchReady.
     * With -1 and no toolbar theme, activeColor keeps its previous value. Shuffle and repeat
     * always get the inactive tint here; the indicator methods give them the active tint when
     * their mode is on.
     */
    private void applyToolbarTheme(int toolbarTheme)
    {
        if (toolbarTheme == -1)
        {
            // if no toolbar color is detected, use an appropriate theme color
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0)
            {
                toolbarTheme = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyledTheme(this, styleId));
                activeColor = toolbarTheme;
            }
        }
        else
        {
            // use the computed toolbar color
            activeColor = toolbarTheme;
        }

        inactiveColor = activeColor;

        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (styleId != 0)
        {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainStyledTheme(this, styleId), activeColor);
        }

        // apply active or inactive colors
        ImageView imageView = findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no phone.
     * Without telephony, the ringtone menu entry is not added and setAudioAsType refuses the
     * ringtone type.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * trackIndex is the playlist position of the chosen track, which the context menu passes as
     * its item id. Both values are parked in fields because the permission answer arrives later
     * in onRequestPermissionsResult. -1 in either field means nothing is pending.
     */
    private void requestStoragePermissionAndSet(final int requestCode, int trackIndex)
    {
        // Stored before the check because onRequestPermissionsResult only receives the request
        // code and must find the track index here.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When a rationale is due, the explanation dialog asks first: OK requests the
                // permission under pendingRequestCode, while Cancel or dismissal clears the
                // pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio501501.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // The answer arrives later in onRequestPermissionsResult, which reads the pending
                // pair.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted, call the handler directly
            switch (requestCode)
            {
                // With the permission already granted, the matching type is set at once; an
                // unknown request code does nothing, and the pair is cleared either way.
                case SET_AUDIO_AS_RINGTONE_REQUEST:
                {
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_AUDIO_AS_NOTIFICATION_REQUEST:
                {
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_AUDIO_AS_ALARM_REQUEST:
                {
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for the ringtone type; each failure shows a toast and returns. The type must be
     * one of the three RingtoneManager constants, since getTypeLabel throws for any other. The
     * work is handed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAudioAsType(int position, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as its
     * MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.action.LOAD", null, this, Audio501501_PlaylistManager.class);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", ANDROMO_PLAYLIST_FILE);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields from the item and an optional fetch result. Artist, album and year are
     * always cleared here, so those dialog sections stay hidden.
     */
    private void buildTrackInfo(final AudioItem item, final AudioResult result)
    {
        final String nl = System.getProperty("line.separator");
        String shoutcast = "";

        // With a result, a non-empty song title goes below the item title after a blank line, e.g.
        // item "Radio" and song "Tune" give "Radio", an empty line, then "Tune". The status block
        // has five lines: online or offline (online when serverStatus is nonzero), current and
        // unique listeners, peak, maximum, and bitrate.
        if ((result != null) && result != AudioResult.empty())
        {
            // title
            if (result.getSongTitle().length() > 0)
            {
                infoTitle = item.title + nl + nl + result.getSongTitle();
            }
            else
            {
                infoTitle = item.title;
            }

            // shoutcast
            shoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(
                    R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + nl + getString(R.string.metadata_max_listeners, result.maxListeners) + nl + getString(R.string.metadata_bitrate,
                    result.bitrate);
        }
        else
        {
            // title
            infoTitle = item.title;
        }

        infoShoutcast = shoutcast;

        // artist
        infoArtist = "";

        // album
        infoAlbum = "";

        // year
        infoYear = "";

        // description
        infoDescription = item.description;
    }

    /**
     * Clears the pending fetch right away and posts the dialog work to uiHandler, so the dialog
     * calls run on the main thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult result)
    {
        clearPendingTrackInfo(this);

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // The progress dialog is removed, not just dismissed, so the next
                            // showDialog for it builds a fresh one and starts a new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            buildTrackInfo(item, result);
                            resetTrackInfoScroll(Audio501501.this);
                            showingTrackInfo = true;
                            // showingTrackInfo is set just before, because onPrepareDialog fills
                            // the views only while it is true.
                            showDialog(DIALOG_TRACK_INFO);
                            isNewUrl(item.uri);
                        }
                    });
        }
    }

    /**
     * Shows a live stream's fetched status; InfoDownloadCallback calls it with the result.
     */
    static void showShoutcastInfo(Audio501501 activity, AudioItem item, AudioResult result)
    {
        activity.showTrackInfo(item, result);
    }

    /**
     * Fills the track-info dialog's views from the info fields, once the dialog exists. Each
     * section's heading, line and text are hidden together when its value is empty.
     */
    static void refreshTrackInfoViews(final Audio501501 a)
    {
        if (a.infoDialogView != null)
        {
            TextView textView = a.infoDialogView.findViewById(R.id.title_text);

            if (textView != null)
            {
                String title;

                // An empty or null title shows the track_has_no_title string instead of a blank
                // line.
                if ((a.infoTitle == null) || (a.infoTitle.length() == 0))
                {
                    title = a.getString(R.string.track_has_no_title);
                }
                else
                {
                    title = a.infoTitle;
                }

                textView.setText(title);
            }

            // hide or show artist heading, line and text
            View heading = a.infoDialogView.findViewById(R.id.artist_heading);
            View line = a.infoDialogView.findViewById(R.id.artist_line);
            textView = a.infoDialogView.findViewById(R.id.artist_text);

            if ((a.infoArtist != null) && (a.infoArtist.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(a.infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // hide or show album heading, line and text
            heading = a.infoDialogView.findViewById(R.id.album_heading);
            line = a.infoDialogView.findViewById(R.id.album_line);
            textView = a.infoDialogView.findViewById(R.id.album_text);

            if ((a.infoAlbum != null) && (a.infoAlbum.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(a.infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // hide or show year heading, line and text
            heading = a.infoDialogView.findViewById(R.id.year_heading);
            line = a.infoDialogView.findViewById(R.id.year_line);
            textView = a.infoDialogView.findViewById(R.id.year_text);

            if ((a.infoYear != null) && (a.infoYear.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(a.infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // hide or show shoutcast heading, line and text
            heading = a.infoDialogView.findViewById(R.id.shoutcast_heading);
            line = a.infoDialogView.findViewById(R.id.shoutcast_line);
            textView = a.infoDialogView.findViewById(R.id.shoutcast_text);

            if ((a.infoShoutcast != null) && (a.infoShoutcast.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(a.infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // hide or show description heading, line, and text
            heading = a.infoDialogView.findViewById(R.id.description_heading);
            line = a.infoDialogView.findViewById(R.id.description_line);
            textView = a.infoDialogView.findViewById(R.id.description_text);

            // Only with a description does the method go on to restore the scroll position.
            // The empty branch and a missing text view both return early.
            if ((a.infoDescription != null) && (a.infoDescription.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(a.infoDescription);
                    textView.setVisibility(View.VISIBLE);
                }
                else
                {
                    return;
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }

                // we don't have a description
                return;
            }

            // restore the saved scroll position
            final ScrollView scrollView = a.infoDialogView.findViewById(R.id.scrollview);

            // Posted so the scroll runs after the new text has been laid out; a scroll applied
            // before layout could be limited by the old content height.
            if (scrollView != null)
            {
                scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, a.infoScrollY);
                            }
                        });
            }
        }
    }

    /**
     * Clears the finished fetch, so onSaveInstanceState no longer saves it.
     */
    static void clearPendingTrackInfo(Audio501501 activity)
    {
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    /**
     * New track info opens at the top.
     */
    static void resetTrackInfoScroll(Audio501501 activity)
    {
        activity.infoScrollY = 0;
    }

    /**
     * SHUFFLE only retints the current drawable with activeColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImg = findViewById(R.id.indicator_shuffle);

        if (shuffleImg != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it when switching to SHUFFLE, then on the
     * service's playlist, updates the icon, stores the mode name under PLAYLIST_MODE and shows the
     * message when non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist may be the same instance as the local one after
        // onServiceConnected, or a separate one.
        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // only shuffle independent of local playlist if playlists differ
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A service playlist that hasSameOrder reports as matching the just-shuffled local
                // one is left alone, so both keep one order; a null local playlist counts as
                // different.
                boolean same = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;

                if (!same)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                // Stored with commit, so loadShuffleMode sees the new value at once; the toggle
                // button and the options menu both read it from there.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        final ImageView repeatImg = findViewById(R.id.indicator_repeat);

        if (repeatImg != null)
        {
            switch (mode)
            {
                // ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
                // drawable and differ only in tint.
                case ONE_TRACK:
                {
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImg.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default:
                {
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set repeat mode for the music service.
     *
     * @param mode    The repeat mode.
     * @param message Toast message. Set to null to disable toast output.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            // The service gets the mode through its setter while the local playlist gets the
            // field; the name is then stored under REPEAT_MODE for loadRepeatMode.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which switches on the button value; a back press or
     * outside tap goes to the cancel listener, which callers use to clear the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        boolean pauseEnabled = false;

        // Pause is shown only when the caller says playback is on and the service is playing this
        // playlist; exactly one of the two buttons is visible.
        if (playing && isPlayingCurrentPlaylist())
        {
            pauseEnabled = true;
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (pauseEnabled)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (pauseEnabled)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFile(String fromUri)
    {
        boolean cachedFile = false;

        // Maps the URI to its cache path through the cache service and checks that the file
        // exists; a missing service or an empty or null URI gives false.
        if ((audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            String cachePath = audioCacheService.getFilePath(fromUri);
            File cacheFile = new File(cachePath);
            cachedFile = cacheFile.exists();
        }

        return cachedFile;
    }

    /**
     * True for any non-null value other than lastBadUrl, so only the URI whose fetch failed last
     * is skipped. Null is never new.
     */
    private boolean isNewUrl(String url)
    {
        boolean newUrl = false;

        if (url != null)
        {
            if (!url.equals(lastBadUrl))
            {
                newUrl = true;
            }
        }

        return newUrl;
    }

    /**
     * Stores the pending pair, then explains why the write-settings permission is needed before
     * opening the system screen.
     */
    private void requestWriteSettingsAndSet(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Prompt the user once explanation has been shown
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI opens the write-settings page for this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.galtevik.song.ringtone.kw"));
                                // Opened for result under REQUEST_WRITE_SETTINGS.
                                // onActivityResult re-checks the permission and then continues
                                // into the storage permission step with the pending pair.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface cancelDialog)
            {
                // remove pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Installs newPlaylist in the service while keeping its current track. Callers assign
     * newPlaylist to playlist first, so isSameObject(playlist) compares the service's playlist with the
     * new one. If the service's playlist is neither that object nor isSamePlaylist the new one, the
     * service is left untouched and the method returns. With no service, or a null newPlaylist,
     * nothing happens.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.beginSync();

                if (!(oldPlaylist.isSameObject(playlist)))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // When the old playlist's current item is still the service's item, its index
                    // is reused as it is; otherwise the service's item is looked up in the new
                    // playlist, first as the same object and then by URI. E.g. a service playing
                    // URI X, found at index 5 in the new list, gives index 5.
                    int currentIndex = oldPlaylist.getCurrentIndex();

                    // first see if old playlist's current item matches the service's current item
                    if ((currentIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // look up the service's item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Whenever the service had a playlist, its playback state is copied so the new
                // playlist shows playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist; the new playlist is installed and the
            // retry count reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and reused for every later message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the list adapter on first use, with this activity as item-click and context-menu
     * listener, or swaps its playlist later. It then restores the saved scroll row and runs any
     * pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501501);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            // listIndex is the first fully visible row stored by saveListState; 0 when never
            // saved.
            int index = settings.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay starts only when the service is stopped, or paused on another playlist, so
        // playback already under way or a pause on this playlist is never interrupted. The flags
        // are cleared either way, e.g. a service paused on this playlist means no play, but
        // autoPlayTrack still becomes -1.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || ((audioService.isPaused()) && !playingCurrent))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
            {
                // With no autoplay pending there is nothing left to do.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || ((audioService.isPaused()) && !playingCurrent))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private static String getAnalyticsEventName()
    {
        // "Audio" becomes "audio_event".
        String eventName = AUDIO_CHANNEL.toLowerCase();

        eventName += "_event";

        return eventName;
    }

    private SharedPreferences getAppPreferences()
    {
        // A fixed preference file for shuffle and repeat modes, separate from getPreferences in
        // saveListState, which belongs to this activity alone.
        return getSharedPreferences("com.galtevik.song.ringtone.kw.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            // A stored name always wins and OFF is the default, so the fallback chain runs only
            // when getAppPreferences returns null. An unknown stored name makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            // Same rules as loadRepeatMode: stored name first, SEQUENTIAL by default, and the
            // fallback chain only without preferences.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            // NO_POSITION, for example with an empty list, is stored as row 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    // listIndex is read back by refreshPlaylistAdapter; the playback state and
                    // current track are stored next to it when a playlist exists.
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False while either side is missing; otherwise it depends on isSamePlaylist, not on the
        // two being one object.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before API 23 the write-settings permission is granted at install time, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void startRefreshAnimation()
    {
        boolean animate = false;

        // With the menu item present, its action view is expanded now; otherwise the request is
        // remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            animate = true;
        }

        startProgressWhenReady = animate;
    }

    private void stopRefreshAnimation()
    {
        // Collapsing also clears any remembered request, so a later menu build does not restart
        // the spinner.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop clears seekBar.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // Only a prepared service has a duration, which becomes the seek bar's maximum, so
                // positions in milliseconds map straight onto it.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, no status text exists, or the status still says no_track, so an
                    // error message already shown stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    // Starts the once-a-second progress ticks.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this playlist; the time label
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                if (fromUser && (audioService != null))
                                {
                                    // move the current track position to the selected position
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                                // nothing to do
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                                // nothing to do
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // we aren't playing
                seekBar.setEnabled(false);
                // Not playing this playlist: the bar is disabled and every control reset to its
                // idle look, and the list is redrawn so no row still shows playing.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The result comes back as PLAYLIST_SAVED, or ERROR with ERROR_SAVING.
        Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.action.SAVE", null, this, Audio501501_PlaylistManager.class);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", ANDROMO_PLAYLIST_FILE);
        // The playlist object is passed through the manager's static setCurrentPlaylist, as the
        // intent carries only the file name.
        Audio501501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetBlink()
    {
        // Forces the label visible, so a stop or play never leaves it hidden mid-blink.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void expandPlaylist()
    {
        // Built on the application context, so the request does not hold on to this activity.
        Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501501_PlaylistManager.class);

        // The manager starts from a playlist with title, modes and id but no tracks; the track
        // data comes from the resource array ids in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.title = ANDROMO_FILENAME_PREFIX + ANDROMO_PLAYLIST_NAME;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();
        Playlist current = builder.build();
        Audio501501_PlaylistManager.setCurrentPlaylist(current);

        // The four arrays are read in step by the manager, the same arrays onCreate passes to
        // addTracks for a non-expandable playlist.
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501501_track_files);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501501_track_titles);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501501_track_descriptions);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501501_track_types);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", ANDROMO_PLAYLIST_FILE);
        // The expanded playlist is saved to ANDROMO_PLAYLIST_FILE, so the next load can find it;
        // the result comes back as PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING.
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show the refresh icon
        startRefreshAnimation();
    }

    private void setTrackTitle(String title)
    {
        // The text is stored first so it survives even if the title view cannot be found yet.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * With no title, the URI is used, or an empty string when that is missing too. With a title,
     * non-empty album, artist and year follow in parentheses in that order, and a shareable
     * URL comes after a space. Example: title "Song", album "A", artist "B" gives "Song (A, B)".
     * The result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String str = "";

        if (item != null)
        {
            String title = item.title;

            if ((title == null) || (title.length() == 0))
            {
                String trackUri = item.uri;

                if ((trackUri != null) && (trackUri.length() > 0))
                {
                    str = item.uri;
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveShoutcast = (shoutcast != null) && (shoutcast.length() > 0);

                if (haveAlbum || haveArtist || haveShoutcast)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += album;

                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }

                        if (haveShoutcast)
                        {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;

                        if (haveShoutcast)
                        {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (haveShoutcast)
                    {
                        title += shoutcast;
                    }

                    title += ")";
                }

                if (item.isWebUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                str = title;
            }
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int labelId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                labelId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(labelId);
    }

    private void setCurrentTimeText(String time)
    {
        // The view is looked up lazily because this can run from a service callback before or
        // after onStop clears other cached views.
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The answer depends on ANDROMO_LAYOUT_TYPE as well as on this activity.
        return navigationHelper.isParentReachable(this, ANDROMO_LAYOUT_TYPE);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return AUDIO_CHANNEL;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio501501_activity_title);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        String action = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The local index is set first, so the list highlights the chosen track even when the
            // service is missing.
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter, so a position the adapter does not hold stops here
        // without contacting the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item == null)
        {
            return;
        }

        // Without a service only the local index changes; playback starts the next time play is
        // pressed with a service bound.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResuming(false);

            // TRACK_INDEX tells the service which track to play from the playlist handed over just
            // above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galtevik.song.ringtone.kw.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // The play intent doubles as the bind intent when the activity is not bound yet; a
            // bound activity refreshes its controls at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Builds the controls and list, restores saved dialog and spinner state, and starts loading
     * the playlist unless the manager is already working on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio501501_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null)
        {
            // NO_ID keeps the inflated layout's own root id instead of replacing it with the
            // stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons share this activity's onClick, which switches on the view id.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; the rows have a fixed size, so content changes do
        // not remeasure the recycler itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not resolved yet; the label id is looked up once per instance.
        if (appLabelId == -1)
        {
            appLabelId = AppLabels.getLabelId(this);
        }

        // true if track info was being shown or fetched before a restart
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // Managed dialogs that were open are shown again by the framework after a restart, and
            // onPrepareDialog then works from the fields restored here.
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);
            // A saved pendingItem means an info fetch was running, which counts as restoring track
            // info for the max age chosen below.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            // Pushes the restored status into the title view right away.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags are restored here because the expandability branch below is
            // skipped while the manager is busy.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts false; only autoPlayTrack can trigger autoplay from this start.
        autoPlayPending = false;

        // While the manager is already loading or expanding, its result arrives by broadcast, so no second
        // load starts here.
        if (!Audio501501_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist loads asynchronously, and playlist stays null until
            // PLAYLIST_LOADED arrives. The max age is 0 while track info is open or being
            // restored, and one day otherwise.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501501_track_types, R.array.Audio501501_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the stored modes, and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.title = ANDROMO_FILENAME_PREFIX + ANDROMO_PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio501501_track_files,
                        R.array.Audio501501_track_titles, R.array.Audio501501_track_descriptions, R.array.Audio501501_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after a restart they were already
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio501501_track_types, R.array.Audio501501_track_files);
            }

            // Restarts the spinner for an expansion still running; PLAYLIST_EXPANDED or an
            // expansion error stops it.
            if (Audio501501_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Read only once here; later rotations are not tracked.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tints the controls from the theme until onToolbarSwatchReady supplies a real colour.
        applyToolbarTheme(-1);
    }

    @Override
    public void onClick(View view)
    {
        // A null view cannot be matched to any control.
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Hands over the local playlist before playing, so the service plays what the list
                // shows.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the local current index, or 0 when there is no playlist.
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
                startService(intent);

                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are sent only through a bound service; without one the tap does
            // nothing.
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service when it plays this playlist; otherwise only the
            // local index moves and the rows are redrawn, and with no playlist a toast is shown.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, not the playlist, so it stays right even before a
            // playlist is loaded.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (loadRepeatMode())
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // An invalid position adds no entries, so no menu opens for it.
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // The track-info entry needs an item; without one the header falls back to a generic
        // title.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled)
        {
            // The ringtone entry is offered only on devices with telephony.
            if (hasTelephony())
            {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled)
        {
            menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Item ids carry the track position and group ids the action.
        int itemId = menuItem.getItemId();

        // -1 is not a track position, so the superclass handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        String action = null;
        String label = null;
        Intent intent = null;
        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            case MENU_RINGTONE:
            {
                // Without write-settings access, the system settings step runs first and the
                // storage-permission step follows from onActivityResult; with it, the storage step
                // runs directly.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(SET_AUDIO_AS_RINGTONE_REQUEST, itemId);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(SET_AUDIO_AS_RINGTONE_REQUEST, itemId);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(SET_AUDIO_AS_NOTIFICATION_REQUEST, itemId);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(SET_AUDIO_AS_NOTIFICATION_REQUEST, itemId);
                    }
                }
                break;
            }
            case MENU_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(SET_AUDIO_AS_ALARM_REQUEST, itemId);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(SET_AUDIO_AS_ALARM_REQUEST, itemId);
                    }
                }
                break;
            }
            case MENU_SHARE:
            {
                // Sharing sends formatNowPlaying's text as plain text through the system chooser;
                // a missing item or playlist shows a toast.
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            // If the formatted text is empty, the app label takes its place.
                            String title = formatNowPlaying(item);

                            if (title.length() == 0)
                            {
                                String appTitle = AppLabels.getLabel(this, appLabelId);
                                title = getString(R.string.listening_to, appTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case MENU_TRACK_INFO:
            {
                // The fetch itself starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which
                // reads pendingItem.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null)
                    {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Both play groups start the track at the selected position.
            case MENU_PLAY_FROM_LIST:
            case MENU_PLAY_CURRENT_TRACK:
            {
                playTrack(itemId);
                action = getAnalyticsEventName();
                label = getActivityTitleForAnalytics();
                break;
            }
            case MENU_PAUSE_CURRENT_TRACK:
            {
                // Pause and stop apply only when the service plays this playlist and the selected
                // row is its current track; otherwise the code falls through to the final return
                // true without doing anything.
                boolean result = false;

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            result = true;
                        }
                    }
                }

                if (result)
                {
                    audioService.retryCount = 0;
                    audioService.setResuming(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case MENU_STOP_CURRENT_TRACK:
            {
                boolean result = false;

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            result = true;
                        }
                    }
                }

                if (result)
                {
                    audioService.retryCount = 0;
                    audioService.setResuming(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case MENU_RESET_TRACK_PROGRESS:
            {
                // Resetting progress seeks to 0 when the row is the service's current track, and
                // resets the stored cache progress for the row's URI whenever the cache service is
                // bound.
                if ((audioService != null) && (playlist != null))
                {
                    boolean update = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setResuming(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }

                        update = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        update = true;
                    }

                    // The rows are redrawn so their progress display drops to zero.
                    if (update)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_CACHE_TRACK:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    // Only cacheable, non-live tracks can be cached.
                    if ((item != null) && item.isCacheable() && !item.source.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps two cached tracks from
                        // sharing one intent, since PendingIntents with equal intents and request
                        // codes are treated as the same.
                        int requestCode = IdGenerator.next();
                        Playlist contextPlaylist = playlist;

                        String title = item.title;

                        // the player intent is fired by the cache service once the track is cached
                        Intent playerIntent = new Intent("com.galtevik.song.ringtone.kw.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries track index, playlist id, manager action prefix,
                        // optional title and a pending load intent, so AudioService can reload
                        // this playlist and play the track once the download finishes, even after
                        // this activity is gone.
                        playerIntent.putExtra("com.galtevik.song.ringtone.kw.extra.TRACK_INDEX", itemId);
                        playerIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);

                        if (contextPlaylist != null)
                        {
                            playerIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYLIST_ID", contextPlaylist.id);
                        }

                        playerIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYLIST_MANAGER_PREFIX", Audio501501_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            playerIntent.putExtra("com.galtevik.song.ringtone.kw.extra.TITLE", title);
                        }

                        // The load intent gets its own request code and targets the same stored
                        // playlist file.
                        Intent loadPlaylistIntent = Audio501501_PlaylistManager.createLoadIntent(this, ANDROMO_PLAYLIST_FILE);
                        playerIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                                loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service gets the download call directly with autoplay
                            // on; otherwise a DOWNLOAD intent carries the same URI and autoplay
                            // intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheServiceIntent = new Intent("com.galtevik.song.ringtone.kw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheServiceIntent);
                            }
                        }
                        else
                        {
                            // no pending intent
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        action = getAnalyticsEventName();
                        label = getActivityTitleForAnalytics();
                        break;
                    }
                }

                break;
            }
            case MENU_DOWNLOAD_TRACK:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    // A plain download without autoplay, under the same cacheable, non-live rule.
                    if ((item != null) && item.isCacheable() && !item.source.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent("com.galtevik.song.ringtone.kw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", item.uri);
                            cacheServiceIntent.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                            return true;
                        }
                    }
                }

                break;
            }
            case MENU_CANCEL_TRACK_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; without one nothing happens and the code
                // falls through to return true.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }

                break;
            }
            case MENU_DELETE_CACHED_TRACK:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null)
                    {
                        // Deletion uses the bound service or, without it, a DELETE intent to
                        // AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent("com.galtevik.song.ringtone.kw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", item.uri);
                            startService(cacheServiceIntent);
                            return true;
                        }
                    }
                }

                break;
            }
            // Unknown groups go to the superclass; every group handled here ends in true.
            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /*
     * Tell the activity what dialogs we have.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs; the track-info dialog's view is kept in infoDialogView
        // for later filling.
        Dialog result = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate because the fetch gives no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface cancelDialog)
                            {
                                // Cancelling the progress dialog stops the running fetch, clears
                                // the pending item so it is not saved, and removes the dialog so
                                // the next request builds a fresh one.
                                if (metadataTask != null)
                                {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                result = dialog;
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent because the dialog builder attaches it.
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // OK and cancel both clear showingTrackInfo, so a later restart does not reopen
                // the dialog.
                builder.setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            });

                Dialog infoDialog = builder.create();
                result = infoDialog;
                break;
            }
            default:
            {
                // Unknown ids are left to the superclass.
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    /*
     * Prepare the dialog to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, including after a restart.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filled from the info fields, which come from buildTrackInfo, the track-info
                // helpers or the saved state.
                if (showingTrackInfo)
                {
                    refreshTrackInfoViews(this);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The fetch starts here, not in onCreateDialog, so every showDialog call for this
                // id starts a new one for pendingItem. Without an item, the progress dialog is
                // removed again and an error toast is shown.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    // For live streams, a URI whose fetch failed last time is not queried again;
                    // the dialog opens with empty info instead. A failure without a status page
                    // (code -1 or -3) records the URI in lastBadUrl.
                    if (item.source.isLiveStream())
                    {
                        // isNewUrl is false for the URI stored in lastBadUrl and for null.
                        if (isNewUrl(item.uri))
                        {
                            pendingItem = item;

                            // The callback object passes the result to showShoutcastInfo.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new InfoDownloadCallback(this, item));
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, AudioResult.empty());
                        }

                        break;
                    }

                    // Assets and other streams share one listener that receives the fetched info.
                    pendingItem = item;

                    TrackInfoCallback listener = new TrackInfoLoadListener(this, item);

                    // Execute loading in another thread so we don't hang the app
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try
                        {
                            // A non-empty playlist folder is prefixed, e.g. folder "music" and uri
                            // "a.mp3" give "music/a.mp3".
                            String assetPath = item.uri;
                            String folder = playlist.folder;

                            if ((folder != null) && !("".equals(folder)))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch then drops the fetch and posts
                            // ShowInfoRunnable for the item.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new ShowInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other track is read from its URI by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                else
                {
                    // Without a pending item nothing can be fetched, so InfoErrorRunnable is
                    // posted instead.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new InfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // An enabled share entry is shown as an always-visible icon.
        if (shareIconEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and a spinner requested earlier
        // starts now that the item can be found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // The field is cleared along with the item, so spinner calls do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display, so the checked shuffle and repeat entries always match the
        // stored modes.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null)
            {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null)
            {
                // OFF and unknown modes leave the off entry checked.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default:
                    {
                        break;
                    }
                }

                MenuItem modeItem = subMenu.findItem(modeId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean stopMusic = false;
        boolean handled = false;

        // Menu ids that set no handled flag fall through to the superclass after the switch.
        switch (item.getItemId())
        {
            // Shuffle changes from the menu show no toast, unlike the toolbar button.
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat entries act only with a playlist; without one they count as unhandled and
                // go to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            // Stop only sets flags here; the stop intent is sent after the switch when the service
            // is bound.
            case R.id.stop:
            {
                stopMusic = true;
                handled = true;

                break;
            }
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            // The list position is saved first, so the rebuilt list can return to the same row.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share text comes first from the prepared service, next from the local current item,
            // and last from the app label.
            case R.id.share:
            {
                String title = "";

                // first see if we have current track metadata
                if ((audioService != null) && audioService.isPrepared())
                {
                    // A now-playing text that is empty or still says no_track is skipped.
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    // A web-URL item adds its URI after a space, e.g. now-playing "Tune" gives the
                    // listening_to text for "Tune", a space, then the item's URI.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isWebUrl())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }

                        title += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // -1 means no current track, which leaves the title empty for the fallback
                    // below.
                    int index = playlist.getCurrentIndex();

                    if (index != -1)
                    {
                        title = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0)
                {
                    String activityTitle = AppLabels.getLabel(this, appLabelId);
                    title = getString(R.string.listening_to, activityTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        // Only handled ids reach the stop step; the rest are answered by the superclass.
        if (handled)
        {
            if (stopMusic)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
        }
        else if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        else
        {
            return false;
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // The superclass also saves the managed dialogs, which is what brings them back after a
        // restart.
        super.onSaveInstanceState(state);

        // Only a running fetch is saved; onCreate treats its presence as a fetch to resume.
        if (pendingItem != null)
        {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        state.putString(STATE_LAST_BAD_URL, lastBadUrl);

        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the key is not written and onCreate uses 0.
        if (showingTrackInfo && (infoDialogView != null))
        {
            // remember the scroll position of the info dialog
            View view = infoDialogView.findViewById(R.id.scrollview);

            if (view != null)
            {
                infoScrollY = view.getScrollY();
                state.putInt(STATE_INFO_SCROLL_Y, infoScrollY);
            }
        }

        state.putString(STATE_INFO_TITLE, infoTitle);

        state.putString(STATE_INFO_ALBUM, infoAlbum);

        state.putString(STATE_INFO_ARTIST, infoArtist);

        state.putString(STATE_INFO_YEAR, infoYear);

        state.putString(STATE_INFO_SHOUTCAST, infoShoutcast);

        state.putString(STATE_INFO_DESCRIPTION, infoDescription);

        state.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);

        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position on every pause, so a later start scrolls back to it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is handing over state across a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The answer is matched by request code; the track comes from pendingTrackIndex set before
        // the request.
        switch (requestCode)
        {
            case SET_AUDIO_AS_RINGTONE_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case SET_AUDIO_AS_NOTIFICATION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case SET_AUDIO_AS_ALARM_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            // Codes that do not belong to this screen go to the superclass.
            default:
            {
                // other cases are not handled here
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every answer, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // The write-settings screen is checked again with canWriteSettings instead of
            // resultCode.
            case REQUEST_WRITE_SETTINGS:
            {
                // call the handler if permission was granted, or remove it otherwise
                if (canWriteSettings())
                {
                    // Continues with the storage-permission step only when both halves of the
                    // pending pair are still set.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // Without the permission the request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
            {
                // other cases are not handled here
                break;
            }
        }

        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // EXPANDED re-runs the expansion, SAVED reloads the file with a one-day max age, and
            // any other status does nothing.
            PlaylistStatus status = Audio501501_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a changed preference takes effect without recreating the
        // activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a bind is already in progress or done.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.galtevik.song.ringtone.kw.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // These receivers listen for playback state, position, now-playing text, track changes
            // and errors from the player.
            IntentFilter intentFilter = new IntentFilter("com.galtevik.song.ringtone.kw.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galtevik.song.ringtone.kw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galtevik.song.ringtone.kw.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galtevik.song.ringtone.kw.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galtevik.song.ringtone.kw.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the outcome of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galtevik.song.ringtone.kw.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for playlist load, save, expand and error results from the manager.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever the service already knows.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // The playlist is saved only when the manager is not already saving or expanding it.
            if (!Audio501501_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The cache check must not keep running against a stopped activity.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is tied to either flag, so a bind still in progress is also released.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // don't keep these references
        trackTitleView = null;
        // Views are dropped so they are looked up again after the next start.
        seekBar = null;
        // Also clears any remembered spinner request.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // -1 means no toolbar colour was found, and the controls keep their background.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            // The control bar takes the toolbar colour.
            LinearLayout list = findViewById(R.id.music_controls);

            if (list != null)
            {
                list.setBackgroundColor(this.toolbarColor);
            }
        }

        // The text colour, which may be -1, decides the control tints.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled so its callback does not reach a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both are cleared so no later callback works on a stale item or service.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reconciles the cache service's records with files on disk and with the player's state for
     * every track, and reports whether anything changed so the list can be redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio501501 activity;

        @Override
        protected final Object doInBackground(final Object[] noParams)
        {
            boolean updateAdapter = false;

            // Works only with both a playlist and a bound cache service; otherwise it reports no
            // change.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Without a connection, every cached track is marked not cached,
                // because isCachedFile is never consulted.
                boolean cacheFiles = NetworkUtils.isConnected();
                // Queued downloads are resumed only while online.
                boolean cacheUris = NetworkUtils.isOnline();

                if (activity.audioService != null)
                {
                    boolean playlistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A service playing another playlist yields an empty item; every use checks
                    // playlistCurrent together with isCurrent.
                    AudioItem currentItem = playlistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        // Checked on every track so a cancel from onStop ends the loop quickly.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            // Only tracks the cache service already tracks are reconciled.
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached track whose file is not found loses its cached flag.
                                if (cacheItem.cached)
                                {
                                    // it's downloaded - make sure the file exists
                                    boolean delete = false;

                                    if (cacheFiles && activity.isCachedFile(cacheItem.filePath))
                                    {
                                        // it's OK
                                    }
                                    else
                                    {
                                        delete = true;
                                    }

                                    if (delete)
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        updateAdapter = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is marked cached when its file exists,
                                    // otherwise reset to NONE so it can be fetched again.
                                    boolean cache = false;

                                    if (cacheFiles && activity.isCachedFile(cacheItem.filePath))
                                    {
                                        cache = true;
                                    }
                                    else
                                    {
                                        // the file is missing
                                        cache = false;
                                    }

                                    if (cache)
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateAdapter = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.status;

                                // A QUEUED cacheable, non-live track gets its download started
                                // again.
                                if (cacheUris && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                    {
                                        // it's still queued, so try to download
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // reset status of playing and streaming tracks not controlled by the service
                                    if (!playlistCurrent || !isCurrent)
                                    {
                                        // Playing or streaming states left on tracks the service
                                        // is not playing are reset to STOPPED.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }

                            // set the status of the service's current item
                            if (playlistCurrent && isCurrent)
                            {
                                // The service's current track gets STREAMING, PLAYING or PAUSED
                                // from the live player state; other states leave its record as it
                                // is.
                                CacheItem.CacheState cacheState = null;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (cacheState != null)
                                {
                                    activity.audioCacheService.setState(uri, cacheState);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // service not running, so no tracks are streaming or playing
                    int count = activity.playlist.size();

                    // Without a service only the file checks run, since no track can be playing.
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    // it's downloaded - make sure the file exists
                                    boolean delete = false;

                                    if (cacheFiles && activity.isCachedFile(cacheItem.filePath))
                                    {
                                        // it's OK
                                    }
                                    else
                                    {
                                        delete = true;
                                    }

                                    if (delete)
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        updateAdapter = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cache = false;

                                    if (cacheFiles && activity.isCachedFile(cacheItem.filePath))
                                    {
                                        cache = true;
                                    }
                                    else
                                    {
                                        // the file is missing
                                        cache = false;
                                    }

                                    if (cache)
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }

            // True whenever any record changed.
            return updateAdapter;
        }

        @Override
        protected final void onCancelled()
        {
            // do nothing
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean returned by doInBackground.
            Boolean updateAdapter = (Boolean) result;

            // A cancelled task does not touch the list.
            if (!isCancelled() && updateAdapter)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galtevik.song.ringtone.kw.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Not used.
        }
    }

    /**
     * Keeps the controls in step with the player while it plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so they cannot change this screen.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            boolean stateChanged = "com.galtevik.song.ringtone.kw.broadcast.STATE_CHANGED".equals(action);
            boolean positionChanged = "com.galtevik.song.ringtone.kw.broadcast.POSITION_CHANGED".equals(action);
            boolean nowPlayingTextChanged = "com.galtevik.song.ringtone.kw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
            boolean trackChanged = "com.galtevik.song.ringtone.kw.broadcast.TRACK_CHANGED".equals(action);
            boolean error = "com.galtevik.song.ringtone.kw.broadcast.ERROR".equals(action);

            if (stateChanged)
            {
                // The STATE extra must hold a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                String stateName = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.STATE");
                intent.getIntExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the new track's text and the pause button and resets the
                    // position to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the progress ticks.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();

                        break;
                    }
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and the time and blanks the title, unless it already
                    // says no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the rows so their playing markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (positionChanged)
            {
                if (seekBar != null)
                {
                    // The broadcast position moves the seek bar and label directly, e.g. after a
                    // seek.
                    int seekPos = intent.getIntExtra("com.galtevik.song.ringtone.kw.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if (nowPlayingTextChanged)
            {
                String nowPlaying = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped, new text is blanked unless the title
                // already says no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    // don't show the text while stopped
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if (trackChanged)
            {
                // nothing to do
            }
            else if (error)
            {
                // An error message replaces the title line; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the manager's load, expand and error results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean playlistLoaded = "com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded = "com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistSaved = "com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean playlistExpanded = "com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean playlistError = "com.galtevik.song.ringtone.kw.Audio501501.PlaylistManager.broadcast.ERROR".equals(action);

            // The check runs before playlist is replaced: the service counts as owned when it has
            // no playlist or the same one as ours.
            if (playlistLoaded)
            {
                // see if we owned the service before we reloaded
                boolean checkCurrentTrack = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                // remember these states in case we replace our original playlist instance
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Modes are read from preferences before the swap and written into the new
                // instance, so a reload keeps the user's choices.
                Playlist current = Audio501501_PlaylistManager.getCurrentPlaylist();

                if (current != null)
                {
                    playlist = current;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging keeps the service's current track; refreshing the adapter may then
                    // start pending autoplay.
                    mergePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    // An owned service is pointed at the new instance so both share it.
                    if (checkCurrentTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The controls are refreshed and the paused blink restarted for the new
                    // instance.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if (playlistNotLoaded)
            {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if (playlistSaved)
            {
                // nothing to do
            }
            else if (playlistExpanded)
            {
                // Same steps as a load, except that no save is requested, since expandPlaylist
                // asked for SAVE_AFTER_EXPANDING, and the spinner is stopped at the end.
                boolean checkCurrentTrack = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                // remember these states in case we replace our original playlist instance
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist current = Audio501501_PlaylistManager.getCurrentPlaylist();

                if (current != null)
                {
                    playlist = current;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (checkCurrentTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // remove the refresh icon
                stopRefreshAnimation();
            }
            else if (playlistError)
            {
                // The STATUS extra names a PlaylistStatus; an unknown name makes valueOf throw.
                String status = intent.getStringExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        // Only an expansion error stops the spinner; load and save errors change
                        // nothing here.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

}
