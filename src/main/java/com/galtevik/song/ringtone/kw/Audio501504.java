/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and lets the
 * user cache a track, share it, view its details or set it as ringtone, notification or alarm
 * sound. An expandable playlist comes from Audio501504_PlaylistManager, which is started with
 * LOAD, SAVE or EXPAND intents and answers with local broadcasts that PlaylistManagerReceiver
 * applies; any other playlist is built at once from resource arrays. Playback changes come back as
 * broadcasts to AudioServiceReceiver, which updates the title, seek bar and play/pause buttons,
 * while progressUpdater polls the position every second during playback. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters them. Repeat and shuffle
 * modes live in shared preferences and are read back on each use. Track details use managed
 * dialogs: a progress dialog starts the fetch in onPrepareDialog, and the result swaps it for the
 * details dialog.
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

/**
 * Activity for 501504.
 */
public class Audio501504 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean active = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable hands it this activity
     * and the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Set only from a swatch color other than -1, and used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * it only when the field is null, and onStop unregisters it and nulls the field, so a receiver
     * is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; the task checks isCancelled per track and skips its list
     * refresh once cancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the details dialog, set when onCreateDialog inflates it; refreshTrackInfoViews
     * does nothing while it is null, and onSaveInstanceState reads the dialog's scroll offset
     * through it.
     */
    private View trackInfoView;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheTracker cacheTracker;
    /**
     * Read again from PodcastPreferences on every onStart, so a preference change takes effect the
     * next time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 meaning none; whichever of refreshList
     * or onServiceConnected first runs with both a playlist and a bound service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Managed dialog ids for showDialog and removeDialog: the details dialog and the progress
     * dialog shown while the details are fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Gets the description for the specified track. Uses the title, album, artist, and year if available.
     *
     * @param item Track item.
     * @return Track description.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty when the item is null or has neither a title nor a uri, and the empty text
        // is then still wrapped in the listening_to string.
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            description = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Metadata is joined with commas inside parentheses in the order album, artist, year.
            // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
            // 1999)"; a title with no metadata stays just "Song".
            if (hasAlbum || hasArtist || hasYear) {
                description += " (";
                if (hasAlbum) {
                    description += album;
                    if (hasArtist) {
                        description += ", " + artist;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasArtist) {
                    description += artist;
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            }
            // A web track gets its uri appended after a space, so a shared message carries the
            // address as well as the name.
            if (item.isWebUrl()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            description = item.uri;
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * compared against the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;

    /**
     * The request type is one of the three sound CONTEXT_MENU_* constants and doubles as the
     * permission request code, which is why onRequestPermissionsResult switches on the same
     * constants. Storing type and position lets that callback, or onActivityResult, finish the job
     * after the system dialog returns.
     */
    private void setAsWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingSetting = position;
        // Without storage permission the sound cannot be set yet: the rationale dialog is shown
        // first if the platform asks for one, otherwise the system permission prompt appears
        // directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals type here, since it was
                                        // assigned on entry and only the negative or cancel paths
                                        // reset it.
                                        ActivityCompat.requestPermissions(
                                                Audio501504.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than OK drops the pending request, so a
                                        // later permission result cannot apply a stale track
                                        // position.
                                        pendingRequestCode = -1;
                                        pendingSetting = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSetting = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the sound is set immediately. A type outside the three
            // cases does nothing but still clears the pending request.
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSetting = -1;
        }
    }

    /**
     * Starts the playlist manager with a LOAD action for the json file, passing maxAge in
     * milliseconds under the MAX_AGE extra; the outcome arrives as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.action.LOAD", null, this,
                Audio501504_PlaylistManager.class);

        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", "Audio501504_playlist.json");
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Text shown in the details dialog. These fields are written by showTrackInfo or the fetch
     * listeners, read by refreshTrackInfoViews, and saved and restored with the instance state so
     * an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being fetched; non-null while the progress dialog is active. It is
     * saved as a parcelable, and its presence on restore marks track info as active in onCreate.
     */
    AudioItem pendingTrack;

    /**
     * Scroll offset of the details dialog, captured in onSaveInstanceState, reapplied after the
     * description is set, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * True from the moment a result is shown until the details dialog is closed with OK or
     * cancelled; onPrepareDialog only refills the views while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Fetch task now running, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Live-stream URL compared by isNewUrl; an equal URL skips the status fetch. Being volatile, a
     * write made on any thread is seen by later reads on other threads.
     */
    volatile String lastBadUrl;

    /**
     * Shows the fetched status of a live stream (the status-page listener's result).
     */
    static void showShoutcastInfo(Audio501504 a, AudioItem item, AudioResult result) {
        a.showTrackInfo(item, result);
    }

    /**
     * Fills the details dialog's views, if it has been created. Each section is hidden, together
     * with its heading and separator line, when its value is empty.
     */
    static void refreshTrackInfoViews(final Audio501504 a) {
        // Until onCreateDialog has inflated the details layout there is nothing to fill, so the
        // whole method is skipped.
        TextView textView;
        if (a.trackInfoView != null) {
            textView = a.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title falls back to the track_has_no_title string instead of
                // hiding the section.
                textView.setText((a.trackInfoTitle != null && a.trackInfoTitle.length() > 0) ? a.trackInfoTitle : a.getString(R.string.track_has_no_title));
            }
            // The same pattern repeats for artist, album, year, status and description: heading,
            // separator line and text are shown together when the value is non-empty and hidden
            // together otherwise, and any view missing from the layout is skipped.
            View line;
            View heading = a.trackInfoView.findViewById(R.id.artist_heading);
            line = a.trackInfoView.findViewById(R.id.artist_line);
            TextView text = a.trackInfoView.findViewById(R.id.artist_text);
            if (a.trackInfoArtist != null && a.trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(a.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            heading = a.trackInfoView.findViewById(R.id.album_heading);
            line = a.trackInfoView.findViewById(R.id.album_line);
            text = a.trackInfoView.findViewById(R.id.album_text);
            if (a.trackInfoAlbum != null && a.trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(a.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            heading = a.trackInfoView.findViewById(R.id.year_heading);
            line = a.trackInfoView.findViewById(R.id.year_line);
            text = a.trackInfoView.findViewById(R.id.year_text);
            if (a.trackInfoYear != null && a.trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(a.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            heading = a.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = a.trackInfoView.findViewById(R.id.shoutcast_line);
            text = a.trackInfoView.findViewById(R.id.shoutcast_text);
            if (a.trackInfoShoutcast != null && a.trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(a.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            heading = a.trackInfoView.findViewById(R.id.description_heading);
            line = a.trackInfoView.findViewById(R.id.description_line);
            text = a.trackInfoView.findViewById(R.id.description_text);
            if (a.trackInfoDescription != null && a.trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(a.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // Posting the scroll lets it run after the new text has been applied, so the
                    // restored offset is measured against the filled-in description. The scroll is
                    // only restored when there is a description section.
                    final ScrollView scrollView = a.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, a.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the pending fetch, so the progress dialog's cancel listener has nothing to cancel and
     * onSaveInstanceState no longer stores it.
     */
    static void clearPendingTrackInfo(Audio501504 a) {
        a.currentTask = null;
        a.pendingTrack = null;
    }

    /**
     * New track info opens at the top.
     */
    static void resetTrackInfoScroll(Audio501504 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Called with a fetch result. Clearing the pending fetch first leaves the progress dialog's
     * cancel listener nothing to cancel. The dialog work is posted to handler, which was created
     * on the main thread along with the activity.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult result) {
        clearPendingTrackInfo(this);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing the progress dialog makes the next
                    // DIALOG_GETTING_TRACK_INFO a fresh dialog whose onPrepareDialog starts a new
                    // fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description;
                    // serverStatus != 0 selects the online label. The result title, when present, goes
                    // under the item title after two line breaks.
                    if (result != null && result != AudioResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + newLine + newLine + result.getSongTitle() : item.title;
                        description =
                                getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    // Artist, album and year are blanked so values left from an earlier file track
                    // do not appear beside a stream's status; only the status and description
                    // sections can show.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll(Audio501504.this);
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and then runs onPrepareDialog,
                    // which fills the views because showingTrackInfo is already true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param mode New shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // A SEQUENTIAL mode draws the icon in the dimmed accent color and SHUFFLE in the full
        // primary color, so a bright icon means shuffle is on. Any other value resets the icon and
        // uses the accent color.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps whatever drawable the button already has and changes only its
                    // tint.
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the
     * indicator, stores the mode under PREFS_PLAYLIST_MODE where getShuffleMode reads it back, and
     * shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the list at once, not at the next track change.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object or a playlist already in the same order
                // as the activity's, the freshly shuffled order is kept as is; only a differently
                // ordered service playlist gets its own shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio501504.PREFS_PLAYLIST_MODE, mode.name());
                // commit writes synchronously and returns whether the write succeeded; its result
                // is not checked here.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param mode New repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the dimmed accent color, ONE_TRACK the repeat-one
        // icon in primaryColor, and ALL_TRACKS the plain repeat icon in primaryColor; any other
        // value falls back to the accent color.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set after the switch replaces this one, so the icon ends up
                    // tinted with primaryColor.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode New repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The new mode goes to the service, the activity's playlist, the indicator and the
        // PREFS_REPEAT_MODE preference read by getRepeatMode, followed by an optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio501504.PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel both report to the same listener, told apart by the which argument, while back
     * or a touch outside goes to cancelListener; callers use both paths to clear their pending
     * request.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and only when the
     * service is playing this screen's playlist, play otherwise. Both views are looked up lazily
     * and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrent();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service resolves for it exists on disk. Static so CacheSyncTask can call it with its
     * activity.
     */
    private static boolean isCachedFile(Audio501504 activity, String filename) {
        return activity.audioCacheService != null && filename != null && filename.length() > 0
                && new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null URL never counts as new; while lastBadUrl is null, every non-null URL does.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text of the one on screen
     * instead of queuing a second toast.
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
     * The checks run in order: external storage mounted, a playlist present, a valid item at the
     * position, not a live stream, and a phone for the ringtone type. Only when all pass is the
     * item, its folder and the ringtone type handed to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager
            // constants, which are the only ones callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galtevik.song.ringtone.kw.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the audio service's state, position, now-playing text, track and
     * error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is bound and playing this activity's
            // playlist, so playback started from another playlist cannot move this screen's
            // controls.
            if (!isPlayingCurrent()) return;

            if ("com.galtevik.song.ringtone.kw.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.STATE");
                intent.getIntExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing: the title comes from the service, the time resets to 0:00 and any
                    // pause blinking stops.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text, which is left in place.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerView();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused: the current time starts blinking through timeBlinker until a later
                    // state calls stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }
                // After any state change the whole list is rebound so the rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galtevik.song.ringtone.kw.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and uses the same units as the maximum that
                // updatePlayerView takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galtevik.song.ringtone.kw.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.galtevik.song.ringtone.kw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the service is stopped is
                // blanked unless the title currently reads no_track; for example, "Song" arriving
                // after stop over a title of "Song" gives an empty title.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.galtevik.song.ringtone.kw.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galtevik.song.ringtone.kw.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot; a broadcast without one changes nothing.
                String message = intent.getStringExtra("com.galtevik.song.ringtone.kw.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-track records with
     * the files on disk and with what the service is playing. It returns a Boolean telling whether
     * any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground and onPostExecute dereference it
         * without a check.
         */
        Audio501504 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Connectivity gates whether a cached flag is kept, while being online gates
                // whether queued downloads start.
                boolean deviceConnected = NetworkUtils.isConnected();
                boolean online = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    // When the service is playing some other playlist, AudioItem.empty() stands as
                    // the current track for the matching checks below.
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0;i < trackCount;i++) {
                        // Checked before each track, so cancel(true) from onStop ends the pass
                        // early.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isMatchingItem = item.isSameTrack(currentTrack);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A track stays marked cached only while connected and its file
                                // exists. Losing the connection or the file drops the flag.
                                if (cacheItem.cached) {
                                    if (!(deviceConnected && Audio501504.isCachedFile(activity, cacheItem.filePath))) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (deviceConnected && Audio501504.isCachedFile(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Queued downloads start only while online and only for cacheable
                                // tracks that are not live streams.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistPlaying || !isMatchingItem) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the loop
                            // continues without marking a change.
                            if (playlistPlaying && isMatchingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0;i < trackCount;i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (deviceConnected && Audio501504.isCachedFile(activity, cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (deviceConnected && Audio501504.isCachedFile(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute; false also covers a missing playlist or cache
            // service.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped once the task is cancelled, even if records changed before the
            // cancel.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, carrying over the current track and
     * playback state when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very playlist object, only the playback
                // state is copied onto it.
                Playlist.beginSync();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // A service busy with a different playlist keeps it; the loaded playlist
                        // is not handed over.
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is looked up in the loaded
                    // playlist, first as an item and then by uri, leaving -1 when it is absent.
                    // Example: service index 3 holding its current item sets the loaded playlist
                    // to 3.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            // Every hand-over to the service resets retryCount to 0.
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, because isSamePlaylist(playlist) must compare the
                // service against the playlist this activity had before the load. Afterwards it
                // would compare against the new one.
                boolean restart = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes are read before the playlist is replaced, so the user's saved
                // choice overrides whatever the loaded file carried.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio501504_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // Set playlist and properties
                    playlist = loadedPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded playlist straight back through the playlist
                    // manager. savePlaylist publishes it with setCurrentPlaylist before starting
                    // the service.
                    savePlaylist();

                    // A service that had no playlist, or had this screen's previous one, is given
                    // the new object again even when syncServicePlaylist already did so.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerView();
                    if (audioService != null) {
                        // Reconnecting to a paused track on this playlist resumes the blinking
                        // time display.
                        if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy is usable, the playlist is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, except nothing is saved here, since expandPlaylist asks the
                // manager to save after expanding, and the refresh spinner is hidden even when no
                // playlist came back.
                boolean restart = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio501504_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // Set playlist and properties
                    playlist = loadedPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }
                hideRefreshProgress();

            } else if ("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name it does not know. Only ERROR_EXPANDING has
                    // an effect here, stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The repeat and shuffle keys live in the file named by getPrefs; the list index, player state
     * and current track keys live in the activity's own getPreferences file.
     */
    static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREFS_LIST_INDEX = "listIndex";
    static final String PREFS_PLAYER_STATE = "playerState";
    static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * These ids are offsets. The constants built from them are used as context-menu group ids,
     * while each menu item's id carries the track position; the three sound entries also serve as
     * permission request codes.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 0;
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 1;
    private static final int CONTEXT_MENU_ALARM_ID = 2;
    private static final int CONTEXT_MENU_SHARE_ID = 3;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 5;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY_TRACK_ID = 10;
    private static final int CONTEXT_MENU_CACHE_TRACK_ID = 11;
    private static final int CONTEXT_MENU_CANCEL_CACHE_TRACK_ID = 12;
    private static final int CONTEXT_MENU_GOTO_TRACK_ID = 13;
    private static final int CONTEXT_MENU_SELECT_TRACK_ID = 14;
    private static final int CONTEXT_MENU_PAUSE_TRACK_ID = 15;
    private static final int CONTEXT_MENU_STOP_TRACK_ID = 16;
    private static final int CONTEXT_MENU_RESTART_TRACK_ID = 17;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK_ID = 18;

    /**
     * Menu.FIRST is 1, so for example CONTEXT_MENU_TRACK_INFO is 1 + 5 = 6 and the codes run from
     * 1 to 19.
     */
    private static final int CONTEXT_MENU_RINGTONE = Menu.FIRST + CONTEXT_MENU_RINGTONE_ID;
    private static final int CONTEXT_MENU_NOTIFICATION = Menu.FIRST + CONTEXT_MENU_NOTIFICATION_ID;
    private static final int CONTEXT_MENU_ALARM = Menu.FIRST + CONTEXT_MENU_ALARM_ID;
    private static final int CONTEXT_MENU_SHARE = Menu.FIRST + CONTEXT_MENU_SHARE_ID;
    private static final int CONTEXT_MENU_TRACK_INFO = Menu.FIRST + CONTEXT_MENU_TRACK_INFO_ID;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY_TRACK = Menu.FIRST + CONTEXT_MENU_CACHE_AND_PLAY_TRACK_ID;
    private static final int CONTEXT_MENU_CACHE_TRACK = Menu.FIRST + CONTEXT_MENU_CACHE_TRACK_ID;
    private static final int CONTEXT_MENU_CANCEL_CACHE_TRACK = Menu.FIRST + CONTEXT_MENU_CANCEL_CACHE_TRACK_ID;
    private static final int CONTEXT_MENU_GOTO_TRACK = Menu.FIRST + CONTEXT_MENU_GOTO_TRACK_ID;
    private static final int CONTEXT_MENU_SELECT_TRACK = Menu.FIRST + CONTEXT_MENU_SELECT_TRACK_ID;
    private static final int CONTEXT_MENU_PAUSE_TRACK = Menu.FIRST + CONTEXT_MENU_PAUSE_TRACK_ID;
    private static final int CONTEXT_MENU_STOP_TRACK = Menu.FIRST + CONTEXT_MENU_STOP_TRACK_ID;
    private static final int CONTEXT_MENU_RESTART_TRACK = Menu.FIRST + CONTEXT_MENU_RESTART_TRACK_ID;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = Menu.FIRST + CONTEXT_MENU_DELETE_CACHED_TRACK_ID;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the system write-settings screen: if access is still missing the request is
        // dropped, otherwise the flow continues to the storage-permission step with the saved type
        // and position.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingSetting = -1;
            } else {
                if (pendingRequestCode != -1 && pendingSetting != -1) {
                    setAsWithPermission(pendingRequestCode, pendingSetting);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service before asking for its current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galtevik.song.ringtone.kw.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service; otherwise only the local cursor moves and the list is redrawn, and
                // nothing starts playing.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, each change shown with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    /**
     * -1 means nothing is pending. Both are set before a permission prompt and cleared after each
     * outcome: a grant, a denial, a cancel, or a write-settings check that fails.
     */
    private int pendingRequestCode = -1;
    private int pendingSetting = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateContextMenu, and the group id selects
        // the action.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The fetch itself starts in onPrepareDialog of the progress dialog,
                            // which reads pendingTrack.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_RINGTONE:
                    // Setting a sound takes two permissions in turn: write-settings access first,
                    // then storage access through setAsWithPermission.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setAsWithPermission(CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                        }
                    }
                    return true;
                case CONTEXT_MENU_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAsWithPermission(CONTEXT_MENU_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                        }
                    }
                    return true;
                case CONTEXT_MENU_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAsWithPermission(CONTEXT_MENU_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                        }
                    }
                    return true;
                case CONTEXT_MENU_SHARE:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                // With an empty description the shared text names the app instead.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Cache-and-play builds a PLAY intent for AudioService carrying the position,
                // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
                // file, wraps it in a PendingIntent, and gives it to the download as the autoplay
                // intent, through the bound cache service or a DOWNLOAD intent.
                case CONTEXT_MENU_CACHE_AND_PLAY_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // distinct; with equal codes and flags 0, a second PendingIntent for
                            // the same service and action would match the first and its new extras
                            // would be ignored.
                            int playNextId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String playNextTitle = audioItem.title;
                            Intent playNextIntent = new Intent("com.galtevik.song.ringtone.kw.audio.action.PLAY", null, this, AudioService.class);
                            playNextIntent.putExtra("com.galtevik.song.ringtone.kw.extra.TRACK_INDEX", position);
                            playNextIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playNextIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playNextIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio501504_PlaylistManager.getActionPrefix());
                            if (playNextTitle != null && !playNextTitle.isEmpty()) {
                                playNextIntent.putExtra("com.galtevik.song.ringtone.kw.extra.TITLE", playNextTitle);
                            }
                            Intent reloadIntent = Audio501504_PlaylistManager.createLoadIntent(this, "Audio501504_playlist.json");
                            playNextIntent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
                            PendingIntent pendingPlayNextIntent = PendingIntent.getService(this, playNextId, playNextIntent, 0);
                            // A null PendingIntent ends the action with an error toast, before any
                            // download is requested.
                            if (pendingPlayNextIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayNextIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galtevik.song.ringtone.kw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY_INTENT", pendingPlayNextIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                // Plain caching: a download with no autoplay, again through the bound service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_MENU_CACHE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.galtevik.song.ringtone.kw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galtevik.song.ringtone.kw.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_CANCEL_CACHE_TRACK: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_GOTO_TRACK:
                case CONTEXT_MENU_SELECT_TRACK:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_PAUSE_TRACK:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistPlaying && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResuming(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistPlaying && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResuming(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Restart seeks the playing track to 0; for any other row only the stored progress
                // is reset to 0. The list is redrawn only when something changed.
                case CONTEXT_MENU_RESTART_TRACK:
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistPlaying && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deleting a cached file goes through the bound cache service when there is one,
                // and otherwise through a DELETE intent to the cache service.
                case CONTEXT_MENU_DELETE_CACHED_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.galtevik.song.ringtone.kw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galtevik.song.ringtone.kw.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedInstance;
    private boolean serviceBound = false;

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's serviceReference; everything below treats a
            // null result as no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerView();
            if (audioService != null) {
                if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            // A service with no tracks adopts this playlist. One already playing an equivalent
            // playlist is adopted instead, with the activity and adapter switching to the
            // service's object so both share one current index and order.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResuming(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResuming(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay waits for both a playlist and a bound service; a specific track takes
                // precedence over the generic pending autoplay from index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache file is selected first, then this activity's own cache file is
            // requested to be merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Audio501504_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTracker = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio501504_activity_title);

        // Bind to the View stub
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which is how
            // onToolbarSwatchReady later finds the controls bar.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, since updatePlayPauseButtons toggles
        // them often.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label id is looked up once and kept for the share fallback text.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Whether the track info dialog is showing or its details are still being fetched
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // Keys used here must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as active even when the details dialog itself was not
            // showing.
            if (pendingTrack != null) {
                trackInfoActive = true;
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
                setTrackTitle(statusText);
            }
            // Refresh menu state is restored so the refresh item and its spinner come back as they
            // were.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's AutoPlayTrack extra, -1 when absent, seeds autoPlayTrack.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is loaded from its saved file through
        // the manager, and any other playlist is built here synchronously from the resource
        // arrays.
        if (!Audio501504_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501504_track_types, R.array.Audio501504_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is a day, or 0 while restoring with track info active.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The inline playlist uses the same title and id as expandPlaylist, so either
                // version compares as the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.title = "Audio501504/playlist_939918_797311_501504";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio501504_track_files,
                        R.array.Audio501504_track_titles,
                        R.array.Audio501504_track_descriptions,
                        R.array.Audio501504_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes whether the playlist is
            // expandable, while a restore keeps the values from the bundle; an expansion already
            // underway shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio501504_track_types, R.array.Audio501504_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio501504_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme resolve the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        LayoutInflater inflater;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                inflater = LayoutInflater.from(this);
                // The inflated view is kept so refreshTrackInfoViews and onSaveInstanceState can
                // reach the dialog's contents.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel listener acts only while a task exists; once a result has cleared
                // currentTask, cancelling changes nothing. Removing the dialog makes the next
                // request build a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the app bar with its icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed, held in progressPending, starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again once the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Stops a running fetch and drops the pending track and service reference with the
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left with result false are passed to super, which may still handle them.
        boolean result = true;
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.goto_current_track) {
            // This option only shows a no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle options return false after applying the mode, so super also sees the
            // item.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        } else if (id == R.id.repeat_mode_all) {
            // Repeat options need a playlist; without one the item goes to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first, then re-expands the playlist from the
            // resource arrays.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String description = "";
            // With a prepared track the shared text uses the service's now-playing text, unless it
            // reads no_track, plus a web uri; otherwise the playlist's current item is described,
            // and with neither the app label is used.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(intent);
        } else {
            result = false;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, playback state and current index are saved on every pause for
        // refreshList to restore.
        savePlaylistPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are refilled on every show, but only while a result is being shown.
                if (showingTrackInfo) {
                    refreshTrackInfoViews(this);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    String url = track.uri;
                    // Live streams fetch the status page unless the URL last failed; file assets
                    // are opened from the APK and read by AssetInfoTask; any other track is read
                    // from its URL by StreamInfoTask.
                    if (track.source.isLiveStream()) {
                        // A URL equal to lastBadUrl skips the network fetch and shows the dialog
                        // with an empty result.
                        if (isNewUrl(url)) {
                            pendingTrack = track;
                            ShoutcastInfoTask resultTask = new ShoutcastInfoTask(new Audio501504_ShoutcastInfoListener(this, track));
                            currentTask = resultTask;
                            resultTask.execute(new String[] { url });
                        } else {
                            handler.post(new Audio501504_ItemInfoRunnable(this, track));
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoCallback listener = new Audio501504_TrackInfoListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String filename = url;
                                String folder = playlist.folder;
                                // The playlist folder prefixes asset names, for example folder
                                // "music" and url "a.mp3" give "music/a.mp3"; an empty folder
                                // leaves the name unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio501504_TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[] { url });
                        }
                    }
                } else {
                    // With no pending track the fetch cannot start, so the error runnable is
                    // posted.
                    if (handler != null) {
                        handler.post(new Audio501504_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // The checked submenu entry mirrors the stored mode: shuffle_mode_off for
                // SEQUENTIAL and shuffle_mode_on otherwise.
                item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any repeat mode other than the two listed checks
                // repeat_mode_off.
                int checkedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the CONTEXT_MENU_* constant passed by setAsWithPermission; a grant
        // sets the sound for the stored position, while a denial or an empty result array does
        // nothing.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSetting, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSetting, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSetting, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including codes handled by super.
        pendingRequestCode = -1;
        pendingSetting = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An expanded but unsaved playlist is
        // expanded again, and a saved one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio501504_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The track is saved only when present, so a restore without the key yields null.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only from a dialog that is showing; otherwise no offset is
        // written and a restore falls back to 0.
        if (showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // start does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galtevik.song.ringtone.kw.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galtevik.song.ringtone.kw.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            this.bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Each filter carries CATEGORY_DEFAULT; a broadcast with no categories still matches
            // it, since only categories the intent does carry must be in the filter.
            IntentFilter filter = new IntentFilter("com.galtevik.song.ringtone.kw.broadcast.STATE_CHANGED");
            filter.addAction("com.galtevik.song.ringtone.kw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galtevik.song.ringtone.kw.broadcast.POSITION_CHANGED");
            filter.addAction("com.galtevik.song.ringtone.kw.broadcast.TRACK_CHANGED");
            filter.addAction("com.galtevik.song.ringtone.kw.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtevik.song.ringtone.kw.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galtevik.song.ringtone.kw.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are refreshed right away from whatever service reference is still held.
        updatePlayerView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio501504_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in progress, so a pending connection is not left
        // attached.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so later updates look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    private void applyToolbarTheme(int primaryColor) {
        // With -1 the primary color comes from the toolbar theme's foreground, and keeps its
        // previous value when the theme attribute is missing; the accent is then a dimmed version
        // of the primary.
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyledTheme(this, theme));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        accentColor = this.primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainStyledTheme(this, theme), this.primaryColor);
        }

        // Transport buttons and time texts use the primary color; the shuffle and repeat
        // indicators start in the accent color until their update methods tint them by mode.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls bar background unchanged; the text color always goes
        // to applyToolbarTheme, where -1 again means use the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set false in onCreate and cleared once an autoplay from index 0 has been handled.
     */
    private boolean autoPlayPending;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * -1 until onCreate resolves the app label id.
     */
    int appLabelId = -1;

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            int index = (this.layoutManager)
                    .findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Audio501504.PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        // Playback state and current index are saved only when there is a
                        // playlist.
                        editor.putString(Audio501504.PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(Audio501504.PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist equivalent to this screen's one.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private SharedPreferences getPrefs() {
        // Named preferences file shared by every activity that opens this name, unlike the
        // per-activity file from getPreferences.
        return getSharedPreferences("com.galtevik.song.ringtone.kw.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // The stored name defaults to OFF when absent; valueOf throws for a name that is not a
            // RepeatMode constant. The playlist and service fallbacks apply only when no
            // preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            // Works like getRepeatMode, defaulting to SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Before the menu item exists the request is only remembered; onCreateOptionsMenu starts the
     * spinner later and clears the flag.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // progressPending is cleared even without a menu item, so a deferred spinner is not
        // started afterwards.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Kept apart from the context-menu request codes, which run from 1 to 19, so onActivityResult
     * can recognise the write-settings return.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean hasPhone() {
        // A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE makes
        // this false.
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private void setTrackTitle(String message) {
        // The text is recorded even when the view cannot be found, so it is still saved with the
        // instance state.
        statusText = message;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(message);
    }

    private void setTotalTime(String message) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(message);
    }

    private void setCurrentTime(String message) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(message);
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;

    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    private void updatePlayerView() {
        // The seek bar is looked up again on each call, since onStop nulls the field.
        this.seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service playing this playlist and prepared, the seek bar gets the duration
            // as its maximum, the position and both times are shown (0:00 for -1), and polling
            // starts when playing. The title is replaced only when none is shown yet or it reads
            // no_track.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1 ? TimeFormatter.format(duration) : "0:00"));
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every second for as long as the service
                        // keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // without that the time label still follows the thumb.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is absent or busy with another playlist, the controls reset to
                // a no-track state and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio501504_activity_title);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polling stops for good when the service reference is gone, and otherwise continues
            // only while the service reports playing.
            if (audioService == null) return;
            int position;
            if (seekBar != null) {
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private Playlist playlist;

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row plays that track.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * All start true; the context menu and its handlers consult them before offering or running
     * each action.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Toggled on each blink tick, so the time alternates between visible and invisible.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time view's visibility; ticks before the view is looked up do
     * nothing.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Does nothing until the current-time view has been looked up, and leaves the time
     * visible.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist's index is set first, then the item is taken from the adapter. Playback starts
     * only with a found item and a bound service, otherwise only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResuming(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galtevik.song.ringtone.kw.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is dropped so it is looked up again on the next update.
            trackTitleView = null;
            // Before the service is bound, the play intent is also used to bind it, and
            // onServiceConnected refreshes the controls; after binding they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerView();
            }
        }
    }

    /**
     * OK opens the system write-settings screen for this package, and onActivityResult picks the
     * flow up again with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int request, int setting) {
        pendingRequestCode = request;
        pendingSetting = setting;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galtevik.song.ringtone.kw"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSetting = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSetting = -1;
                    }
                }
        );
    }

    protected void refreshList() {
        // The adapter is created once, with this activity as its click and context-menu listener,
        // and later only given the new playlist; the list then scrolls to the saved index.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501504));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(Audio501504.PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay runs here only when both playlist and service exist; otherwise it stays pending
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or paused on a different
                // playlist, so it never interrupts this playlist's own playback.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else {
                // Nothing to autoplay, so there is no pending flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the service starts,
     * because only the filename travels in the intent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.action.SAVE", null, this,
                Audio501504_PlaylistManager.class);

        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", "Audio501504_playlist.json");

        Audio501504_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A playlist shell with the title, id and stored modes is published as current; the manager
     * gets the resource array ids for files, titles, descriptions and types, is told to save after
     * expanding, and the spinner shows until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.galtevik.song.ringtone.kw.Audio501504.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio501504_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.title = "Audio501504/playlist_939918_797311_501504";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio501504_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501504_track_files);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501504_track_titles);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501504_track_descriptions);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501504_track_types);
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.FILENAME", "Audio501504_playlist.json");
        intent.putExtra("com.galtevik.song.ringtone.kw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id is the action and its item id the track position, which
        // onContextItemSelected reads back; the ringtone entry appears only on devices with a
        // phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
