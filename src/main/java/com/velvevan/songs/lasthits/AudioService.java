/*
 * Playback uses one MediaPlayer at a time. playTrack releases the old player, picks a source, sets
 * Preparing and prepares asynchronously, and onPrepared moves into Playing with a notification.
 * Every state change goes through setState, which copies it into the playlist and broadcasts it. A
 * play action for a playlist the service doesn't hold records the track, title and id and fires a
 * load intent, and the static runningService lets deliverPlaylist hand the loaded playlist back.
 * Completion advances the playlist, and player or source errors end in fail, which stops and
 * broadcasts an error.
 */
package com.velvevan.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed with a MediaPlayer: bundled tracks from the playlist's assets
 * folder, a downloaded copy from the audio cache when there is one, and otherwise the url. Clients
 * bind to it for its state and start it with the play, pause, stop, prev and next actions; it
 * reports through local broadcasts and stays in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Broadcast actions are BROADCAST_PREFIX plus a name such as STATE_CHANGED or TRACK_CHANGED,
     * each sent with the default category.
     */
    private static final String ACTION_PREFIX = "com.velvevan.songs.lasthits.audio.action.";
    private static final String EXTRA_PREFIX = "com.velvevan.songs.lasthits.extra.";
    private static final String BROADCAST_PREFIX = "com.velvevan.songs.lasthits.broadcast.";
    /**
     * The channel is created in onCreate on Android O and later, before any notification posts to
     * it.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The running instance, which a playlist loaded or expanded by the manager is handed to. */
    private static AudioService runningService;

    /** The track a pending start plays once the playlist it waits for arrives. */
    public int trackIndex;
    /**
     * Set by a play for a playlist the service doesn't hold, and cleared when that playlist is
     * delivered or the load intent was cancelled.
     */
    private boolean startPending;
    /**
     * Only a delivered playlist with this id ends the wait; the title, when given, overrides
     * trackIndex if a track carries it.
     */
    private String pendingPlaylistId;
    private String pendingTitle;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set only when playTrack falls back to the remote url, and reset for every new track.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set in onCreate; every report from this service goes out as a local broadcast through it.
     */
    private LocalBroadcastManager broadcaster;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public void setStartPending(boolean pending) {
        startPending = pending;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the reference: the running player is untouched, and the new playlist gets the
     * state at the next setState.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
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

    /** True until the service has a track, and while it prepares one. */
    public boolean isLoading() {
        return (currentItem == null || state == PlaybackState.Preparing);
    }

    /** True while a remote track plays from its url rather than from a file on the device. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return (player != null && currentItem != null && state != PlaybackState.Stopped);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return (currentItem != null ? currentItem.title : getString(R.string.no_track));
    }

    /** -1 until the track is prepared. */
    public int getDuration() {
        // Reading the player only while Playing or Paused avoids a null player after stop and an
        // unprepared one while Preparing.
        return (isPlaying() || isPaused() ? player.getDuration() : -1);
    }

    /** -1 until the track is prepared. */
    public int getPosition() {
        return (isPlaying() || isPaused() ? player.getCurrentPosition() : -1);
    }

    /**
     * Ignored while preparing or stopped. POSITION_CHANGED goes out as soon as the seek is
     * requested, before MediaPlayer finishes seeking.
     */
    public void seekTo(int millis) {
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);

            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The mode belongs to the playlist, so with no playlist it is dropped and a newly set playlist
     * brings its own.
     */
    public void setRepeat(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /**
     * Loaded and expanded playlists take the same delivery path and are used only by a start
     * waiting for them.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * The manager calls from its worker thread, so the playlist is handed over on the main thread,
     * and only to a service whose pending start waits for that playlist.
     */
    private static void deliverPlaylist(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // The service is read when the runnable runs, so a service destroyed after posting
                // is seen as null and skipped.
                AudioService service = runningService;

                // A playlist with any other id, or one that arrives when no start waits, is
                // dropped.
                if (service != null && service.startPending && p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
                    int index = service.trackIndex;

                    // The title finds the track again when the saved order differs.
                    for (int i = 0; i < p.size() && service.pendingTitle != null; i++) {
                        // The loop doesn't stop at a match, so the last track with that title
                        // wins; titles A, B, A with pendingTitle A give index 2.
                        if (service.pendingTitle.equals(p.getItem(i).title)) {
                            index = i;
                        }
                    }
                    // Clearing the flag first means a second delivery of the same playlist doesn't
                    // restart playback.
                    service.startPending = false;
                    service.setPlaylist(p);
                    // If neither the title nor trackIndex names a valid track, playTrack returns
                    // and nothing plays, though the wait has already ended.
                    service.playTrack(index);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The latest created instance is the one deliverPlaylist hands playlists to.
        runningService = this;
        broadcaster = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The reference is cleared only if no newer instance has replaced it.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns START_NOT_STICKY.
        String action = (intent != null ? intent.getAction() : null);

        if (getPlayAction().equals(action)) {
            // -1 means no track was named.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

            // A start for a playlist the service doesn't hold waits until the manager loads it.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                trackIndex = index;
                pendingPlaylistId = playlistId;
                pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
                startPending = true;

                // Without a load intent the start stays pending until a matching playlist arrives
                // by another route; a cancelled intent ends the wait at once.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    startPending = false;
                }
            } else if (playlist != null) {
                // Paused on track 3, a play for 3 or for -1 resumes, while a play for 5 starts
                // track 5 from the beginning.
                if (isPaused() && (index == -1 || index == playlist.getCurrentIndex())) {
                    resume();
                } else {
                    // An invalid index falls back to the current track, and a current index of -1
                    // becomes 0 through Math.max.
                    playTrack(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
                }
            }
        } else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
                // Passing false keeps the notification shown while the service leaves the
                // foreground.
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Prev and next play only when playPrevious or advance returns true, and the
            // playlist's current index then names the track.
            if (playlist != null && playlist.playPrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service, it isn't restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        streaming = false;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            // The cache is looked up before the branch, but the asset case ignores it: assets come
            // first, then a cached copy, then the url.
            String cachedPath = getCachedPath(currentItem.url);

            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(currentItem.getAssetPath(playlist.folder));

                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(currentItem.url);
            }

            // Preparing and TRACK_CHANGED are sent before prepareAsync, so listeners see the new
            // track while it loads; onPrepared or onError comes later.
            setState(PlaybackState.Preparing);
            broadcaster.sendBroadcast(newBroadcast("TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /** The downloaded copy of the url in the app's audio cache, or null. */
    static String getCachedPath(String url) {
        // Only the map registered under this file name counts; until the loader has registered it,
        // nothing is treated as cached.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");

        if (cache != null && cache.isCached(url)) {
            String path = cache.getPath(url);

            // An entry whose file has been deleted from storage falls back to streaming.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        // Used both after preparing and to leave Paused, and the notification is rebuilt each time
        // so it shows the current title.
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void fail() {
        // With no current track, the error message gets an empty title.
        String title = (currentItem != null ? currentItem.title : "");

        stop();

        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // hasTrack relies on player being null after a release.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;

        // The playlist carries the state too, so code that holds only the playlist can read it.
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Tapping the notification opens the player screen. */
    private Notification buildNotification() {
        // SINGLE_TOP reuses the player screen when it is already on top, and NEW_TASK lets the
        // activity start from this service's context.
        Intent intent = new Intent(this, Audio573403.class);
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback and enters the foreground as soon as preparation completes.
        resume();
    }

    /** At a track's end the playlist advances by its repeat mode; after the last track it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceType.TRACK_END)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        fail();
        return true;
    }
}
