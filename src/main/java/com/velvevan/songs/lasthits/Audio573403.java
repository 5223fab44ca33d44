package com.velvevan.songs.lasthits;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.ArrayList;

/**
 * The activity listens for clicks on its own transport and mode buttons, and TrackListAdapter
 * calls it back for taps and long presses on list rows.
 */
public class Audio573403 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackLongClickListener {

    // Request codes for startActivityForResult
    private static final int REQUEST_SET_RINGTONE_SETTINGS = 50;

    private static boolean enabledFlag = true;
    /**
     * Background of the music controls, taken from the toolbar swatch only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int swatchColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs per start. A non-null value means it has already been started, and
     * onStop cancels it and clears the field so the next start can run it again.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitleText. It is kept even when the title view cannot be found,
     * is saved in instance state, and is compared with the no_track string to decide whether a
     * title may be overwritten.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Sound type being set: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The same numbers
     * are the context-menu group ids and the permission request codes.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track being set as a sound, or -1. Every path that finishes or
     * abandons the request resets both pending fields to -1.
     */
    private int pendingPermissionTarget = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's equal playlist,
     * this and the service refer to the same object, so changes made through either are seen by
     * both.
     */
    private Playlist playlist;
    /**
     * True when a saved playlist file exists. It decides whether onCreate loads the file, whether
     * onRestart catches up on manager results, and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next list refresh or service connection starts track 0 if the service is
     * loading or paused on another playlist. It is cleared after each such check.
     */
    private boolean pendingPlaylistSync;
    private PlayerType playerType = PlayerType.STREAM;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Toast toast = null;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu sees it and shows the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when a saved playlist
     * exists, so the list can be rebuilt from resources.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Value used by the indicators until applyToolbarTheme, called at the end of onCreate,
     * replaces it with the theme or swatch accent.
     */
    private int accentColor = -536870913;
    /**
     * Dimmed form of accentColor, used for the shuffle and repeat indicators when those modes are
     * off.
     */
    private int tintColor = -536870913;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so after a
     * disconnect or unbind it can still refer to the old service while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. It keeps onStart from binding a second time while
     * a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Set from bindService's return value, so it is true once the bind is accepted, before the
     * connection callback runs.
     */
    private boolean cacheServiceBound;
    private NowPlayingCache nowPlayingCache;
    /**
     * These four flags gate both which context-menu entries are added and whether a chosen entry
     * is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean showShareAction = true;
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the main thread. Metadata
     * callbacks use it to reach the UI from worker threads.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Inflated once in onCreateDialog(2) and filled in onPrepareDialog. Dialog 2 is not removed
     * anywhere in this class, so this view is reused each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; cleared by its OK button and by cancel. It is
     * saved in instance state so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Listener statistics text for live streams, one line per value. An empty value hides that
     * section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog (id 3) is shown; null
     * otherwise. It is saved as a Parcelable, and a restored non-null value makes onCreate ask for
     * a fresh playlist load.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataRetriever trackInfoTask;
    /**
     * Position of this class in the activity_000_classes array, or -1 if no entry matches; used to
     * look up the title for share text.
     */
    int activityIndex = -1;
    /**
     * A live-stream url equal to this value is shown without fetching metadata; a failed fetch
     * from that same url clears it.
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text for one track. Example: title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a streamable item then gets a space and its url appended.
     * A null item gives an empty argument to the listening_to format.
     */
    private String buildTrackText(AudioItem item) {
        String output = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis holds album, artist and year in that order, comma separated, and
                // is added only when at least one of them is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Streamable items carry their url so the person receiving the share can open the
                // stream.
                if (item.isStreamable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                output += title;
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    output += item.url;
                }
            }
        }

        return getString(R.string.listening_to, output);
    }

    /**
     * Stores request and target before anything else because the dialog listeners,
     * onRequestPermissionsResult and onActivityResult read them back later. With the permission
     * already granted it acts at once; otherwise it shows a rationale dialog or asks the system
     * directly.
     */
    private void requestStoragePermission(int request, int target) {
        pendingPermissionRequest = request;
        pendingPermissionTarget = target;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, so
                                // onRequestPermissionsResult can switch on 1, 2 or 3 to pick the
                                // type.
                                ActivityCompat.requestPermissions(Audio573403.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears directly;
                // onRequestPermissionsResult finishes the job and clears the pending fields.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // Permission already held: the request number maps straight to a RingtoneManager type
            // and the pending state is cleared here, since no callback will follow.
            switch (request) {
                case 1:
                    setAsRingtoneOrSound(target, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(target, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(target, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTarget = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON file, passing maxAge with it. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles
     * only while registered between onStart and onStop.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent serviceIntent = new Intent("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.action.LOAD", null, this, Audio573403_PlaylistManager.class);
        serviceIntent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573403_playlist.json");
        serviceIntent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Called by metadata callbacks, which may run off the main thread, so the dialog work is
     * posted to uiHandler. Clearing the task fields first means a late cancel of the progress
     * dialog finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String info;

                    // The shared empty metadata is detected by reference, and both it and null
                    // give a title-only dialog with the statistics section hidden.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        info = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Title and description are separated by two platform line separators, one
                        // blank line between them.
                        String crlf = System.getProperty("line.separator");

                        if (metadata.getDescription().length() > 0) {
                            info = item.title + crlf + crlf + metadata.getDescription();
                        } else {
                            info = item.title;
                        }

                        String stats = "";

                        // A non-zero online value reads as online; the remaining lines give
                        // listener counts and bitrate, each from its own format string.
                        stats += (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf;

                        stats += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + crlf;

                        stats += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf;

                        stats += getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf;

                        stats += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = stats;
                    }

                    trackInfoTitle = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetched metadata,
                    // so it shows even when the fetch failed.
                    trackInfoDescription = item.description;
                    // Resetting the scroll makes onPrepareDialog open a newly fetched track at the
                    // top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Tap on a list row: a negative position is ignored, otherwise the track is played through
     * playTrackAt.
     */
    @Override // TrackListAdapter.TrackClickListener
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id is the
     * playlist index, which is how onContextItemSelected knows both what to do and which track: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 to 13 and 19 cache, 14 to 18
     * playback.
     */
    @Override // TrackListAdapter.TrackLongClickListener
    public final void onTrackLongClick(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // Without an item there is no info entry and a generic header, but the sound and share
            // entries are still offered for the index.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on devices with a phone radio, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // The download items apply to remote files, by their state in the cache; the playback
            // items to the track the service plays from this playlist.
            if (item != null && item.isDownloadable() && !item.source.isLive() && audioCacheService != null) {
                // Cache entries apply to downloadable, non-live items and need the cache service
                // to be bound.
                CacheItem.Status status = audioCacheService.getItem(item.url).status;

                // A cached file can only be removed, an item already queued or downloading can
                // only be cancelled, and any other item offers download-and-play and plain
                // download.
                if (audioCacheService.isCached(item.url)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }

            // Pause, stop and restart are offered when the service holds this playlist, has a
            // track and the row is editable. Otherwise a single start entry is added, as group 15
            // when the service holds this playlist with a track and 14 when not; both play the
            // row.
            if (isPlaylistPlaying() && audioService.hasTrack() && playlist.isEditable(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            } else {
                menu.add(isPlaylistPlaying() && audioService.hasTrack() ? 15 : 14, index, 0, R.string.audio_context_menu_start);
            }
        }
    }

    /**
     * Runs the cache check once per start, as soon as both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        // Needs both the playlist and the cache service, whichever arrives last starts it;
        // refreshTrackList and the cache connection both call here.
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shuffle on shows the current drawable in the accent color; sequential, and any other mode,
     * sets the shuffle icon and the dimmed tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, redraws the
     * indicator, saves the mode under PLAYLIST_MODE and shows a toast for a non-empty message.
     * Menu choices pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffleItems();
            }
        }

        // When the service already shares this playlist object, p is the same list that was just
        // shuffled above.
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);

        if (p != null) {
            p.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needToShuffle = true;

                if (playlist != null && playlist.originalItems != null) {
                    // If the service's list is empty or as long as this playlist's original order,
                    // it takes a copy of that original order and is not shuffled again; otherwise
                    // it shuffles its own items.
                    if (p.items == null || p.items.size() == 0 || playlist.originalItems.size() == p.items.size()) {
                        p.originalItems = new ArrayList<AudioItem>(playlist.originalItems);
                        needToShuffle = false;
                    }
                }

                if (needToShuffle) {
                    p.shuffleItems();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Get the Editor object, do the work, and save the new value.
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so getSavedShuffleMode sees the new value right away.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * One track uses the repeat-one icon and all tracks the repeat icon, both in the accent color;
     * off, and any other value, uses the repeat icon in the dimmed tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, redraws the indicator, saves it under
     * REPEAT_MODE and shows a toast for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeat(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Get the Editor object, do the work, and save the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick);

        builder.setNegativeButton(android.R.string.cancel, onClick);

        builder.setOnCancelListener(onCancel).create().show();
    }

    /**
     * The pause button replaces play only when the service is playing and holds this playlist;
     * playing another playlist shows play here. Both views are looked up once and then kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActive = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url counts as matching, so it returns false and no fetch is made.
     */
    private boolean isNotLastBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package.
     * onActivityResult picks up the pending request when the user returns; a negative answer or
     * cancel drops it.
     */
    private void requestWriteSettingsPermission(int request, int target) {
        pendingPermissionRequest = request;
        pendingPermissionTarget = target;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.velvevan.songs.lasthits"));
                            startActivityForResult(intent, REQUEST_SET_RINGTONE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTarget = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTarget = -1;
                }
            });
    }

    /**
     * A single Toast is reused, so a rapid series of messages replaces the one on screen rather
     * than queuing.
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
     * A swatch color of -1 leaves the controls' background unchanged. The text color becomes the
     * accent, and -1 there makes applyToolbarTheme take the accent from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Computes accentColor and tintColor and colors every control in the music panel. With -1 the
     * accent comes from the toolbar_theme attribute; if that attribute is missing, the previous
     * accent stays.
     */
    private void applyToolbarTheme(int defaultAccentColor) {
        if (defaultAccentColor == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme); // custom attribute

            if (themeId != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            accentColor = defaultAccentColor;
        }

        // The tint starts equal to the accent and is dimmed only when a toolbar theme exists.
        tintColor = accentColor;

        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView playTime = (TextView) findViewById(R.id.time_current);
        if (playTime != null) {
            playTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not live and, for ringtones, that the device has a phone. The first
     * failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(Audio573403.this, SetRingtoneService.class);

        serviceIntent.putExtra("com.velvevan.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.velvevan.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.velvevan.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", type);

        startService(serviceIntent);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays one row. It moves this playlist's current index, takes the item from the adapter's
     * playlist, and if the service exists hands it this playlist and sends a play command with the
     * index. Without a service nothing is sent.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The same two resets follow every place where the service is handed a playlist or
                // a track command.
                audioService.trackIndex = 0;
                audioService.setStartPending(false);

                // The command goes through startService with the service's own play action, so it
                // is delivered whether or not the bind has completed.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Clearing titleView makes the next updateServiceState replace the title with the
                // service's track title.
                titleView = null;

                if (serviceBound) {
                    updateServiceState();
                } else {
                    bindRequested = true;
                    // When not yet bound, the play intent doubles as the bind intent, and
                    // onServiceConnected refreshes the UI.
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The text is stored even when the view is missing, so it can be saved and reapplied later.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager. The builder supplies only key,
     * modes and owner; the manager gets the four resource array ids, builds the tracks, saves the
     * result and announces it with PLAYLIST_EXPANDED, so the refresh spinner starts here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573403_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio573403/playlist_1013445_833090_573403";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio573403_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573403_track_files);
        serviceIntent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573403_track_titles);
        serviceIntent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573403_track_descriptions);
        serviceIntent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573403_track_types);
        serviceIntent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573403_playlist.json");
        serviceIntent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter for the current playlist, scrolls back to the saved
     * position, runs any pending auto-play, then starts the cache sync. Without a recycler view it
     * does nothing.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist);

            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from getPrefs; saveListPosition
        // writes listIndex there.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // An auto-play request is applied only when the service is loading or paused on a
            // different playlist, but it is consumed either way, so it is attempted at most once.
            if (autoPlayTrack >= 0) {
                boolean bSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isLoading() || (audioService.isPaused() && !bSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingPlaylistSync = false;
            } else if (pendingPlaylistSync) {
                boolean bSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isLoading() || (audioService.isPaused() && !bSamePlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaylistSync = false;
            }
        }

        startCacheSync();
    }

    /**
     * Holds the shuffle and repeat modes under a fixed name, separate from the activity's own
     * preferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velvevan.songs.lasthits.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf throws for a stored name that is not a
     * constant and never returns null, so the fallbacks below run only if no preferences object
     * comes back.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(saved);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }  else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (for example an empty
     * list), plus the playlist's state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that counts as the same as this one, whether or not
     * it is playing; most UI updates are limited to that case.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 no write-settings permission exists to ask for, so it always counts as
     * granted.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item with a spinning progress bar; if the menu has not been built yet
     * it records the wish for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request for the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Gets the service from the binder's reference and refreshes the UI. A non-empty service
        // playlist equal to this one is adopted, so both share one object; an empty service gets
        // this playlist. A service playing a different playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateServiceState();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // A paused track shows its time blinking as soon as the screen reconnects.
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                boolean active = (p != null && p.size() != 0);

                if (active) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.trackIndex = 0;
                        audioService.setStartPending(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setStartPending(false);
                }

                // Auto-play and the pending start are applied here as well as in refreshTrackList,
                // since either the playlist or the service may arrive last.
                if (autoPlayTrack >= 0){
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistSync = false;
                } else if (pendingPlaylistSync){
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }

            // Indicators are redrawn from saved preferences, not from the service, so they reflect
            // the user's last choice.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the flag is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Connects to the cache service, moves it onto the global cache file, merges this activity's
     * own cache file into it, then starts the cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Switch to the global cache file
            String globalFilename = "audio_cache.dat";

            if (globalFilename.length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!globalFilename.equals(audioCacheService.currentFilename)) {
                        // With no current file the global file is opened directly; otherwise the
                        // current map is stored under its name and saved first, so switching loses
                        // none of its entries.
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentCache(globalFilename, true);
                        } else {
                            AudioCacheService.putCacheMap(audioCacheService.currentFilename, audioCacheService.cache);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentCache(globalFilename, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentCache(globalFilename, false);
                }
            }

            // Merge this activity's cache file into the cache service
            String filename = "Audio573403_cache.dat";

            // The merge runs only when this activity's file is known to the service and is not
            // already the current file; AudioCacheLoader merges it and deletes it.
            if (filename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, filename) && !filename.equals(audioCacheService.currentFilename)) {
                Intent serviceIntent = new Intent(audioCacheService, AudioCacheLoader.class);

                serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.FILENAME", filename);
                serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.MERGE_AND_DELETE", true);

                audioCacheService.startService(serviceIntent);
            }

            // The cache service may be the last prerequisite to arrive, so the sync is tried again
            // here.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            nowPlayingCache = null;
        }
    };

    /**
     * The playlist is handed over through a static setter before the save command, since the
     * intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.action.SAVE", null, this, Audio573403_PlaylistManager.class);

        serviceIntent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573403_playlist.json");

        Audio573403_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Compares this playlist with the service's field by field. If they differ and the new
        // list is not the same playlist as the service's, the service keeps its own. Otherwise the
        // new list's current index is set to the service's current track, found by index, then
        // equal item, then url ignoring case.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.initialize();

                Playlist current = playlist;
                boolean same = true;

                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualityUtils.equal(servicePlaylist.title, current.title)
                                || !EqualityUtils.equal(servicePlaylist.shuffleSetting, current.shuffleSetting)
                                || !EqualityUtils.equal(servicePlaylist.description, current.description)
                                || !EqualityUtils.equal(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualityUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.equal(servicePlaylist.sourceType, current.sourceType)
                                || !EqualityUtils.equal(servicePlaylist.items, current.items)
                                || !EqualityUtils.equal(servicePlaylist.originalItems, current.originalItems)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                // An unequal playlist that is still the same playlist, such as one reloaded from
                // file, has its current track located again.
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if the item there is the one the service
                    // is playing; otherwise the search starts from -1.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        index = -1;

                        if (currentItem != null) {
                            // Look for the same item first, then for the same url
                            if (newPlaylist.items != null) {
                                // Example: the service plays "a.mp3" and the new list holds an
                                // equal item at 3, so index becomes 3; with no equal item, a url
                                // match such as "A.MP3" at 5 gives 5.
                                int size = newPlaylist.items.size();

                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String url = currentItem.url;

                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();

                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With no match the index stays -1 and the new playlist keeps its own current
                    // index. The equal branch below copies the service's index directly.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    // An equal playlist, such as a refreshed one, takes over the service's track.
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }

                // The state is copied so list icons show what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service has no playlist at all; the new one is then handed
            // over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. When the service does not
     * hold this playlist everything is reset to the no-track state and the list is redrawn.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when no title view is known yet, no text
                    // is stored, or the no-track text is showing, so error and now-playing texts
                    // stay.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();

                    // A position or duration of -1 is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts progressUpdater's one-second loop, which reposts itself while the
                        // service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist;
                        // programmatic setProgress calls pass fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Index from the AutoPlayTrack intent extra, or -1; it is consumed by the first refresh or
     * connection that sees it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573403_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base class decides whether a parent screen can be reached through the shared static
     * checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // return a String array containing the names of all sub-sections
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play sends the current index, pause and stop go to
     * the service, and prev and next go to the service when it holds this playlist; otherwise they
     * only move this playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist sends index 0.
                    serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService  != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.playPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                // The shuffle button toggles from the saved mode, not from the playlist, so it
                // stays correct before any playlist exists.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // The repeat button cycles off, one track, all tracks, then off again.
                switch (mode) {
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
     * Builds the controls and list, restores saved state, starts getting the playlist, loads the
     * ad and colors the controls. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call parent code
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio573403_activity_title);

        ViewStub infoPanel = (ViewStub) findViewById(R.id.music_controls);

        if (infoPanel != null) {
            infoPanel.setLayoutResource(R.layout.music_controls);
            // The inflated panel gets no id of its own.
            infoPanel.setInflatedId(View.NO_ID);

            // With NO_ID the inflated root keeps whatever id its own layout gives it, and it
            // replaces the stub in the parent.
            View panel = infoPanel.inflate();

            if (panel == null) {
                infoPanel.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find activityIndex if it hasn't been determined yet
        if (activityIndex == -1) {
            // Entries are class names relative to the package. For example, "Audio573403" matches
            // com.velvevan.songs.lasthits.Audio573403. If nothing matches, activityIndex stays -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String baseName = getPackageName() + ".";

            for (int i = 0, n = classNames.length; i < n; i++) {
                if (className.equals(baseName + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean trackInfoActive = false;

        // trackInfoActive becomes true when the info dialog was open or a fetch was running, and
        // that changes the age passed to the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The stored title is written back at once so the panel does not show an empty title
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // If the manager is idle, a saved playlist is loaded from file and anything else is built
        // from resources right away. If it is busy, its broadcast will deliver the playlist, and
        // the spinner shows when it is expanding.
        pendingPlaylistSync = false;

        // Is the playlist service loading a saved playlist or expanding a new one?
        if (!Audio573403_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);

            if (playlistExpandable) {
                // A saved playlist means the list can be rebuilt, so the refresh item is kept. The
                // age is 0 when track info was active and one day otherwise.
                needRefreshAction = true;

                // The playlist manager broadcasts once the saved playlist is loaded
                long maxAge = (trackInfoActive ? 0 : Audio573403_PlaylistManager.ONE_DAY_MILLISECS);
                // How the manager applies the age is up to the manager.
                loadPlaylistFile(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio573403/playlist_1013445_833090_573403";
                builder.sourceType = Playlist.Builder.SourceType.RESOURCES;
                Resources resources = getResources();
                // The four arrays are parallel: entry n in each describes track n.
                builder.tracks(resources.getStringArray(R.array.Audio573403_track_files), resources.getStringArray(R.array.Audio573403_track_titles), resources.getStringArray(R.array.Audio573403_track_descriptions), resources.getStringArray(R.array.Audio573403_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else { // playlist service is loading or expanding a playlist
            // Only a fresh start computes these; a recreated activity keeps the values restored
            // from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }

            // Is playlist service expanding a playlist?
            if (Audio573403_PlaylistManager.isExpanding(this)) {
                showRefreshAction(); // Start animating menu item
            }
        }

        // Volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and display the ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The ad loader fills the layout; onDelayedAdLoad runs it again later.
        AdLoader.load(this, adLayout);

        // Save current display rotation
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The rotation is read from the default display once, at creation.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the accent come from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Binds the audio service once, binds the cache service, registers the three local receivers
     * and redraws from whatever audioService holds now; onServiceConnected redraws again once
     * bound.
     */
    @Override
    protected void onStart() {
        // Call parent code
        super.onStart();

        // Read player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // Marked before binding so a second onStart before the connection does not bind again.
            bindRequested = true;

            Intent serviceIntent = new Intent("com.velvevan.songs.lasthits.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService
        if (!cacheServiceBound) {
            // The cache bind uses its own action and connection; its result becomes the bound
            // flag.
            cacheServiceBound = bindService(new Intent("com.velvevan.songs.lasthits.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevan.songs.lasthits.broadcast.STATE_CHANGED");

            filter.addAction("com.velvevan.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvevan.songs.lasthits.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvevan.songs.lasthits.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvevan.songs.lasthits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevan.songs.lasthits.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.velvevan.songs.lasthits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateServiceState();
    }

    /**
     * Receivers are unregistered between onStop and onStart, so broadcasts sent meanwhile are
     * missed. For an expandable playlist the manager's status is checked: an expanded playlist is
     * expanded again, and a saved one is loaded from file.
     */
    @Override
    protected void onRestart() {
        // Call parent's code
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            // Did the playlist service load or expand the playlist while we were sleeping?
            PlaylistStatus status = Audio573403_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(Audio573403_PlaylistManager.ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call parent's code
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Call parent code
        super.onResume();
    }

    /**
     * The list position is written on every pause, so refreshTrackList can restore it after the
     * activity is stopped or recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything needed to rebuild the info dialog and the menu state. The description's
     * scroll position is read from the live dialog at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call parent's code
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops cached views so a later
     * start finds them again.
     */
    @Override
    protected void onStop() {
        // Call parent code
        super.onStop();

        // Have playlist service save the playlist now
        if (playlistExpandable && !Audio573403_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is let go
        // too. Clearing bindRequested lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // These views are looked up again on the next update; the time views stay cached.
        titleView = null;
        seekBar = null;

        // Stopping ends the spinner; onRestart checks the manager's status again.
        hideRefreshAction();
    }

    /**
     * Cancels a running metadata fetch so its callback does not post dialog work for this
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * For dialog 2, fills each info section and hides the ones without text. For dialog 3, starts
     * the metadata fetch for gettingTrackInfo: a live-stream task, an asset task, or a media task
     * for other urls. All end in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Call parent code
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View hr = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, rule and text are shown or hidden together, so an empty
                // value leaves no stray heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                hr = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                hr = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastStatsText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastStatsText != null) {
                        shoutcastStatsText.setText(trackInfoShoutcast);
                        shoutcastStatsText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (shoutcastStatsText != null) {
                        shoutcastStatsText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                hr = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out; earlier,
                        // the content has no height to scroll.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                // The return skips the dialog 3 branch.
                return;
            }
        } else if (dialogId == 3) {
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live url equal to lastBadHtml is not fetched again; the dialog opens from
                    // the item alone.
                    if (isNotLastBadHtml(item.url)) {
                        gettingTrackInfo = item;

                        MetadataCallback cb = new MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(String source, TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onMetadataFailed(final String source, String message) {
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            showTrackInfo(item, TrackMetadata.empty());

                                            // A failure from the url recorded in lastBadHtml
                                            // clears it, so that stream is fetched next time.
                                            if (lastBadHtml != null && lastBadHtml.equals(source)) {
                                                lastBadHtml = null;
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Metadata7Task reads the live stream's url; its callback reaches
                        // showTrackInfo, which posts to the main thread.
                        Metadata7Task task = new Metadata7Task(cb);

                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    MetadataCallback cb = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(final String source, final TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onMetadataFailed(final String source, String message) {
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are opened through the asset manager, because the media task
                    // is given a url string.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(cb);

                        trackInfoTask = task;

                        try {
                            String url = item.url;
                            // The playlist folder is prefixed: folder "tracks" and url "a.mp3"
                            // open "tracks/a.mp3". An empty or null folder leaves the url as is.
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);

                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MediaMetadataTask task = new MediaMetadataTask(cb);

                        trackInfoTask = task;
                        task.execute(new String[] {item.url});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Item ids are playlist indexes set in onTrackLongClick and group ids name the action. An id
     * of -1 and unknown groups go to the parent. The ringtone group checks write-settings first
     * and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        gettingTrackInfo = selectedItem;
                        // The progress dialog's onPrepareDialog starts the fetch for this item.
                        showDialog(3);
                    }
                }
                break;
            case 1: // set as ringtone
                if (ringtoneMenuEnabled) {
                    // Write-settings comes first; requestStoragePermission runs directly only when
                    // it is already granted, and otherwise after the settings screen.
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: // share track
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            String trackText = buildTrackText(selectedItem);

                            // If the built text is empty, the activity's title is used.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            // Share link to track
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 14: // start track
            case 15: // change track
                // Both start groups read the index again and play the row.
                itemId = item.getItemId();
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Builds a PendingIntent that makes AudioService play this index, carrying the
            // playlist id, the manager prefix, the title and a nested PendingIntent that reloads
            // the playlist file. The cache service fires it when the download finishes.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.velvevan.songs.lasthits.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.velvevan.songs.lasthits.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velvevan.songs.lasthits.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velvevan.songs.lasthits.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.velvevan.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX", Audio573403_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velvevan.songs.lasthits.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio573403_PlaylistManager.createLoadIntent(this, "Audio573403_playlist.json");
                        // Each PendingIntent gets a fresh request code; with flags 0, an equal
                        // intent with the same code would be matched and reused with its old
                        // extras.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);

                        playIntent.putExtra("com.velvevan.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // command starts it with the same url and auto-play intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.velvevan.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // A plain download has the same downloadable, non-live requirement as
                    // download-and-play, but no auto-play intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.velvevan.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        String url = audioItem.url;

                        // Cancel is sent only when the entry is still queued or downloading, along
                        // with the current cache file name and a timestamp.
                        if (audioCacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.Status status = audioCacheService.cache.getStatus(url);

                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.velvevan.songs.lasthits.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);

                                cancelIntent.putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.velvevan.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.velvevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);

                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // When the service holds this playlist and the row is editable, playback seeks to 0
            // and the saved progress resets; otherwise only the saved progress resets, and that
            // needs the cache service. The list redraws after either.
            case 18: // restart
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isEditable(itemId));
                    boolean refreshItem = false;

                    if (samePlaylist) {
                        audioService.trackIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        }

                        refreshItem = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                            refreshItem = true;
                        }
                    }

                    if (refreshItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.velvevan.songs.lasthits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", audioItem.url);

                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Pause and stop act only when the service holds this playlist and the row is
            // editable; any other row is ignored.
            case 16: // pause track
                if (audioService != null && playlist != null) {
                    boolean hasItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isEditable(itemId));

                    if (hasItem) {
                        audioService.trackIndex = 0;
                        audioService.setStartPending(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17: // stop track
                if (audioService != null && playlist != null) {
                    boolean hasItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isEditable(itemId));

                    if (hasItem) {
                        audioService.trackIndex = 0;
                        audioService.setStartPending(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Managed dialogs are created once and reused until removeDialog. Dialog 2 wraps the inflated
     * info view and clears showingTrackInfo when closed. Dialog 3 is a spinning progress dialog
     * whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            default:
                break;
            case 2: { // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                return builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: { // getting track info
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling cancels the task and removes the dialog so it is built afresh
                        // next time; with no task the dialog only closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Puts share in the toolbar with its icon, keeps or drops the refresh item, replays a deferred
     * spinner, then passes to the parent's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem it = menu.findItem(R.id.share);
            if (it != null) {
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (it != null) {
                    it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    it.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Call parent code
        super.onDelayedAdLoad();

        // Reload ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Share uses the service's current title (unless it reads no_track) plus a streamable url;
     * without a track it uses the playlist's current item, and it falls back to the activity
     * title. Shuffle choices leave handled false, so the parent still sees the event after the
     * mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isStreamable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                // Share link to track
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
            {
                // Repeat choices are applied and marked handled only when a playlist exists;
                // otherwise the parent gets the event.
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
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }

        // Pass event to parent
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the saved shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();

            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem itemToCheck = shuffleSubmenu.findItem(menuId);

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;

                // Off, and any mode not listed, checks the off entry.
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem itemToCheck = repeatSubmenu.findItem(menuId);

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The codes match the sound types, so a grant with a valid pending target sets that sound. The
     * pending request is cleared whether or not it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * storage permission step follows; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTarget != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionTarget);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTarget = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Moves the seek bar and time text once a second and reposts itself only while the service is
     * playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
             @Override
             public final void run() {
                 if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();

                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
             }
        };

    /**
     * Toggles the current-time view, so the time flashes while paused.
     */
    private DelayedBlinker timeBlinker = new DelayedBlinker(new Runnable() {
        // Each run flips the time view. It starts hidden because timeBlinkVisible begins false,
        // then shows on the next run.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (timeBlinker != null) {
            // The scheduled flag keeps a second start from posting the blink twice.
            // stopTimeBlink clears it.
            if (!timeBlinker.scheduled) {
                // The blink is posted once after the blinker's delay; scheduled stays true until
                // stopTimeBlink clears it.
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.delayMillis);
                timeBlinker.scheduled = true;
            }
        }
    }

    private void stopTimeBlink() {
        // If the time view has not been looked up yet, nothing is removed and scheduled keeps its
        // value.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
            timeBlinker.scheduled = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.velvevan.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvevan.songs.lasthits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the panel, ignoring all of them while the service holds
     * another playlist. A state change updates the controls and redraws the list's status icons,
     * position moves the seek bar, now-playing text sets the title, and an error message replaces
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.velvevan.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvevan.songs.lasthits.extra.STATE");
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and pause button with time reset; Paused
                    // starts the blink; Stopped resets the times and clears a real title to empty.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        setTotalTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // Update track status icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Redrawn for every state change so each row's status icon follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvevan.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.velvevan.songs.lasthits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.velvevan.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velvevan.songs.lasthits.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While stopped, new text blanks a real title rather
                // than replacing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else  if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitleText(text);
            } else if ("com.velvevan.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used
            } else if ("com.velvevan.songs.lasthits.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.velvevan.songs.lasthits.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Installs playlists announced by the manager. LOADED and EXPANDED adopt the manager's
     * playlist with the saved modes, sync it to the service and redraw. NOT_LOADED rebuilds from
     * resources. An expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it asks whether the service had no
                // playlist or held the old one; only then is the new one handed over directly.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio573403_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    // The saved modes override whatever modes the loaded playlist carries.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save newly loaded playlist
                    savePlaylistFile();

                    // Given to the service even after syncServicePlaylist, so a service that was
                    // following this screen receives the new object.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateServiceState();

                    // A paused track restarts its time blink after the reload.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to rebuilding from resources; expandPlaylist
                // asks the manager to save the result.
                expandPlaylist();
            } else if ("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the extra save, then the spinner
                // stops.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio573403_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);

                    switch (pStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks, off the main thread, each playlist url's cache entry against the file on external
     * storage and against what the service plays, and reports whether any entry changed. It reads
     * the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio573403 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * With the audio service present, statuses follow the service's current track; without it,
         * only pinned and downloaded flags are checked against files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist p = activity.playlist;
            boolean changed = false;

            // Both the playlist and the cache service are needed; otherwise the result is false.
            if (p != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean canUseExternalStorage = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean onWifi = NetworkChecker.isWifi();
                AudioItem currentItem = null;

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // A different playlist gets an empty item, so no row can match as the
                        // current track.
                        currentItem = AudioItem.empty();
                    }

                    int plSize = activity.playlist.size();

                    // Checking isCancelled each pass lets onStop end the loop early.
                    for (int i = 0; i < plSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            boolean isSameTrack = false;

                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                // URLs are compared normalized and ignoring case, so "A.mp3" and
                                // "a.mp3" count as one track.
                                isSameTrack = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            }

                            // If item is cached, make sure state in cache is still okay
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cItem = activity.audioCacheService.getItem(url);
                                boolean pinned = cItem.pinned;

                                if (pinned) {
                                    // Unflag the item if its file has been deleted
                                    boolean okay = false;

                                    // A pinned entry stays flagged only if storage is readable, it
                                    // has a filename and the file exists; anything else unflags
                                    // it.
                                    if (canUseExternalStorage && activity.audioCacheService != null) {
                                        if (cItem.filename != null && cItem.filename.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(url);
                                            File file = new File(path);

                                            if (file.exists()) {
                                                okay = true;
                                            }
                                        }
                                    }

                                    if (!okay) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Is the file flagged as in the cache but has been deleted?
                                    boolean okay = false;

                                    // An unpinned downloaded entry is flagged again when its file
                                    // exists and reset to NONE when not; either way it counts as
                                    // changed.
                                    if (canUseExternalStorage && activity.audioCacheService != null) {
                                        if (cItem.filename != null && cItem.filename.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(url);
                                            File file = new File(path);

                                            if (file.exists()) {
                                                okay = true;
                                            }
                                        }
                                    }

                                    if (okay) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cItem.status;

                                if (onWifi && status == CacheItem.Status.QUEUED) {
                                    // Start download
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        // Queued items begin downloading only on Wi-Fi, and only
                                        // when downloadable and not live.
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isSameTrack)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is set back to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update items for Audio service's current item
                            if (samePlaylist && isSameTrack) {
                                // The current track's entry takes the service's state: streaming,
                                // playing or paused. Any other state leaves it untouched and moves
                                // to the next item.
                                CacheItem.Status status;

                                if (activity.audioService.isPlaying()) {
                                    status = (activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, no status is changed from playback; only the files are
                    // checked.
                    int plSize = activity.playlist.size();

                    for (int i = 0; i < plSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            // If item is cached, make sure state in cache is still okay
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cItem = activity.audioCacheService.getItem(url);
                                boolean pinned = cItem.pinned;

                                if (pinned) {
                                    // Unflag the item if its file has been deleted
                                    boolean okay = false;

                                    if (canUseExternalStorage && activity.audioCacheService != null) {
                                        if (cItem.filename != null && cItem.filename.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(url);
                                            File file = new File(path);

                                            if (file.exists()) {
                                                okay = true;
                                            }
                                        }
                                    }

                                    if (okay) {
                                        // A pinned entry whose file exists is left as it is and
                                        // not counted as changed.
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Is the file flagged as in the cache but has been deleted?
                                    if (cItem.status != CacheItem.Status.DOWNLOADED) {
                                        // Unpinned entries that are not downloaded are skipped.
                                        continue;
                                    }

                                    boolean okay = false;

                                    if (canUseExternalStorage && activity.audioCacheService != null) {
                                        if (cItem.filename != null && cItem.filename.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(url);
                                            File file = new File(path);

                                            if (file.exists()) {
                                                okay = true;
                                            }
                                        }
                                    }

                                    if (okay) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }

                                // Any entry that reaches here counts as changed, including one
                                // that was flagged again.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if something changed, the task was not cancelled and the
            // recycler view still exists.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
