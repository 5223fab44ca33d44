/*
 * Keeps an in-memory map of audio items for one named cache file and coordinates the separate
 * services that download files, load and save cache files, and record downloads in other cache
 * files. Requests arrive through onStartCommand or a binder, and each worker service reports back
 * by local broadcast to one of four inner receivers, which update item statuses, publish
 * AudioCache broadcasts and adjust shared bookkeeping. activeCount and pendingFiles track
 * downloads in flight; when the count falls to zero, the map is saved if it changed and foreground
 * mode ends. savingFilename and loadingFilename stop duplicate saves and loads, and a name left in
 * pendingFilename is loaded only after the running save reports back. The saver is given only a
 * filename, so maps pass to it through a static registry keyed by filename, and loaded maps are
 * looked up there by name.
 */
package com.velvevan.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as an Android service and also implements AudioCacheApi, so bound clients can call the
 * public methods directly while other components send action intents to onStartCommand.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheApi
{
    /**
     * Name of the cache file whose map is in cache. Empty means none is chosen yet. Incoming
     * broadcasts compare their cache filename against it to decide whether a download belongs
     * here. setCurrentCache changes it.
     */
    String currentFilename = "";
    /**
     * Extra receiver of item status changes, called after the local broadcast. When it is null,
     * only the broadcast goes out.
     */
    private StatusListener listener;

    /**
     * Created lazily and reused, so progress updates and the foreground notification share one
     * builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download or updater job is counted in activeCount and not yet finished. The set
     * is dropped to null whenever its last entry is removed, so every reader checks for null
     * first.
     */
    private Set<String> pendingFiles;
    /**
     * Number of download requests holding the service in foreground. download raises it, and each
     * finish lowers it. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeCount;

    /**
     * Wall-clock millis of the last item change and of the last reported save. A change at 1000
     * with a save at 900 counts as unsaved; a save at 1200 makes it saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the cache file whose save is in progress. It stops a second save of the same name
     * and is cleared when the saver reports saved, cancelled or error.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is in progress. It stops a second load of the same name
     * and is cleared when the load finishes, is cancelled or fails.
     */
    private String loadingFilename;
    /**
     * The saver receiver starts this load once the running save ends. loadFile and a LOADED
     * broadcast for the same name also clear it.
     */
    private String pendingFilename = "";    // cache which is about to be loaded after saving this one

    /**
     * Set in onCreate. All broadcasts sent and received here go through LocalBroadcastManager, so
     * they stay within this app process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Registry shared by every instance and by the worker services. It is created on first put and
     * keyed by cache filename. Entries are put before a save starts and read back after a load.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns the map's file-deletion result into a DELETED broadcast, or into an ERROR broadcast
     * with a localised message. It is attached to each map this service adopts as current.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        @Override
        public final void onFileDeleted( String fromUri, String toPath, boolean success )
        {
            if ( success ) {
                broadcastDeleted( fromUri, toPath );
            } else {
                // The failing path is formatted into the R.string.unable_to_delete_file message.
                String errorText = getString( R.string.unable_to_delete_file, toPath );
                broadcastErrorMessage( fromUri, errorText );
            }
        }
    };
    /**
     * Map for currentFilename. It is replaced by setCurrentCache and by a merge-mode load, and set
     * to null in onDestroy, which is why the API methods check for null. Its statusListener is
     * attached in onCreate, because itemListener is declared below and is still null while this
     * field is initialised.
     */
    AudioCacheMap cache = new AudioCacheMap( mapListener );

    /**
     * Listens to status changes on the current map and publishes them to the app and to the
     * optional listener.
     */
    private StatusListener itemListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged( String fromUri, CacheItem.Status status )
        {
            // Stamping the time first makes isChanged true, so the next saveIfChanged writes this
            // change.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // The status travels as its enum name. Receivers must parse it back with
            // CacheItem.Status.valueOf.
            intent.putExtra( "com.velvevan.songs.lasthits.extra.STATUS", status.name() );
            intent.putExtra( "com.velvevan.songs.lasthits.extra.FILE", fromUri );
            broadcaster.sendBroadcast( intent );

            if ( listener != null ) listener.onStatusChanged( fromUri, status );
        }
    };


    /**
     * Publishes a map under a cache filename, or removes the entry when the map is null, since
     * ConcurrentHashMap does not accept null values. A null or empty filename is ignored.
     */
    public static void putCacheMap( String filename, AudioCacheMap map )
    {
        if ( filename == null || filename.length() <= 0 ) return;
        if ( cacheMaps == null ) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if ( cacheMaps == null ) return;
        if ( map != null ) {
            cacheMaps.put( filename, map );
        } else {
            cacheMaps.remove( filename );
        }
    }

    /**
     * Returns the map registered under the filename. It returns null for a null or empty name,
     * before any map was ever put, or when the name has no entry.
     */
    public static AudioCacheMap getCacheMap( String filename )
    {
        if ( filename == null || filename.length() <= 0 ) return null;
        if ( cacheMaps == null ) return null;
        return cacheMaps.get( filename );
    }

    /**
     * Reads the boolean "notfound_" plus filename from the private preferences named
     * AudioCacheService. An empty name, or a name never marked, gives false.
     */
    static boolean isNotFound( Context context, String filename )
    {
        if ( filename.length() <= 0 ) return false;
        boolean result = false;
        SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE);
        if ( prefs != null ) result = prefs.getBoolean( "notfound_" + filename, false );
        return result;
    }

    /**
     * Sets the same "notfound_" flag that isNotFound reads. apply writes to disk in the background
     * but updates the in-memory preferences at once, so a read right after sees true.
     */
    private static void markNotFound( Context context, String filename )
    {
        if ( filename == null || filename.length() <= 0 ) return;
        SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putBoolean( "notfound_" + filename, true );
                editor.apply();
            }
        }
    }

    // ----------------------------------------------------------------------
    // UTILITIES
    // ----------------------------------------------------------------------

    private boolean isChanged()
    {
        // Strictly greater: a change stamped in the same millisecond as the save counts as saved.
        return ( lastChangeTime > lastSaveTime );
    }

    /**
     * Saves under currentFilename. When no file is chosen yet, startSaver drops the request
     * because the name is empty.
     */
    private void saveIfChanged()
    {
        if ( !isChanged() ) return;
        startSaver( currentFilename, cache );
    }

    /**
     * Starts AudioCacheSaver for one map unless the name is empty, the map is null or that same
     * name is already being saved.
     */
    private void startSaver( String filename, AudioCacheMap map )
    {
        if ( filename == null || filename.length() <= 0 ) return;
        if ( map == null ) return;
        if ( filename.equals( savingFilename ) ) return;
        Intent localIntent = new Intent( this, AudioCacheSaver.class );
        // The map must be in the registry before the saver starts, because the intent carries only
        // the filename.
        putCacheMap( filename, map );
        localIntent.putExtra( "com.velvevan.songs.lasthits.extra.FILENAME", filename );
        savingFilename = filename;
        // startForegroundService is used because on Android O and later the system requires it for
        // starting a service from the background. The saver then has to call startForeground
        // promptly.
        ContextCompat.startForegroundService(this, localIntent);
    }

    /** Returns the builder for notifications, which is created if necessary.  */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The channel id "audio_cache" matches the channel created in onCreate. setOnlyAlertOnce
        // stops each progress update from alerting again.
        if ( notificationBuilder == null ) {
            notificationBuilder
                = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                .setContentTitle( getString( R.string.status_downloading ) )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .setTicker( "" )
                .setOnlyAlertOnce( true )
                .setOngoing( true )
                .setShowWhen( false )
                ;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URI already present has no effect, so a DOWNLOADING
     * broadcast after download adds nothing twice.
     */
    private void addPendingFile( final String fromUri )
    {
        if ( pendingFiles == null ) pendingFiles = new ArraySet<>();
        pendingFiles.add( fromUri );
    }

    /**
     * False for a null URI or when no set exists.
     */
    final boolean isPending( String fromUri )
    {
        return pendingFiles != null && fromUri != null && pendingFiles.contains( fromUri );
    }


    // ----------------------------------------------------------------------
    // BROADCAST RECEIVERS
    // ----------------------------------------------------------------------

    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles every FileDownloader broadcast. It acts only on URIs for this cache file or
         * already in the current map, and mirrors each outcome into item status, AudioCache
         * broadcasts and the activeCount bookkeeping.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME" );
            // download stamps each request with currentFilename, so this is true only for
            // downloads started while the same cache file was current. For example, a download
            // started under "a" reports "a"; if the current file is now "b", fileMatches is false.
            boolean fileMatches = ( filename != null && filename.equals( currentFilename ) );

            if ( "com.velvevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FROM_URI" );
                // A download that was not started here can still be tracked when its URI is in the
                // current map. It is then added to pendingFiles without raising activeCount.
                if ( fromUri != null && fromUri.length() > 0 && ( fileMatches || cache.hasItem( fromUri ) ) ) {
                    String toPath = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.TO_PATH" );
                    cache.setStatus( fromUri, CacheItem.Status.DOWNLOADING );
                    addPendingFile( fromUri );
                    broadcastDownloading( fromUri, toPath );
                }
            }
            if ( "com.velvevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( fileMatches || cache.hasItem( fromUri ) )
                    {
                        String toPath = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.TO_PATH" );
                        // The flag is set before the status, so a listener reacting to DOWNLOADED
                        // already sees the item flagged.
                        cache.setFlag( fromUri, true );
                        cache.setStatus( fromUri, CacheItem.Status.DOWNLOADED );
                        // When the request asked for autoplay, the caller's PendingIntent is
                        // fired. A cancelled PendingIntent is ignored, and the download still
                        // counts as done.
                        if ( intent.getBooleanExtra( "com.velvevan.songs.lasthits.extra.AUTOPLAY", false ) ) {
                            PendingIntent pendingIntent = intent.getParcelableExtra( "com.velvevan.songs.lasthits.extra.AUTOPLAY_INTENT" );
                            if ( pendingIntent != null ) try {
                                pendingIntent.send();
                            } catch ( PendingIntent.CanceledException e ) {}
                        }
                        // Computed before the URI is removed below, because removal would make
                        // isPending false.
                        boolean applyChanges = fileMatches || isPending( fromUri );
                        if ( pendingFiles != null ) {
                            pendingFiles.remove( fromUri );
                            if ( pendingFiles.isEmpty() ) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded( fromUri, toPath );
                        // Only downloads counted in activeCount lower it. When the last one ends,
                        // the map is saved if changed and the foreground notification is removed.
                        if ( applyChanges ) {
                            activeCount--;
                            if ( activeCount <= 0 ) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                    // This also runs when the URI matched the current map through hasItem, so the
                    // result can land both here and in the named cache file.
                    if ( !fileMatches ) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.TO_PATH" );
                        if ( filename != null && !filename.isEmpty()
                             && fromUri != null && !fromUri.isEmpty() &&
                             toPath != null && !toPath.isEmpty() )
                        {
                            // The explicit class and action route the request to
                            // AudioCacheUpdater. Every downloader extra is copied first, autoplay
                            // ones included, and the three extras set below then take precedence.
                            Intent updaterIntent = new Intent( "com.velvevan.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                               getApplicationContext(), AudioCacheUpdater.class );
                            if ( intent != null ) updaterIntent.putExtras( intent.getExtras() );
                            updaterIntent.putExtra( "com.velvevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME", filename );
                            updaterIntent.putExtra( "com.velvevan.songs.lasthits.extra.KEY", fromUri );
                            updaterIntent.putExtra( "com.velvevan.songs.lasthits.extra.PATH", toPath );
                            ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
                        }
                    }
                }
            }
            // Updates the foreground notification with the file name and byte counts. Item status
            // is left unchanged.
            if ( "com.velvevan.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( fileMatches || cache.hasItem( fromUri ) ) {
                        long count = intent.getLongExtra( "com.velvevan.songs.lasthits.extra.PROGRESS_BYTES", 0 );
                        long total = intent.getLongExtra( "com.velvevan.songs.lasthits.extra.TOTAL_BYTES", 0 );
                        String toPath = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.TO_PATH" );
                        String displayPath = "";
                        if ( toPath != null ) {
                            displayPath = toPath;
                            // Shows only the last path segment: "/x/y/song.mp3" becomes
                            // "song.mp3". A backslash is tried only when no slash is present, and
                            // with neither separator the whole path is shown.
                            int pos = displayPath.lastIndexOf( '/' );
                            if ( pos < 0 ) pos = displayPath.lastIndexOf( '\\' );
                            if ( pos >= 0 ) displayPath = displayPath.substring( pos + 1 );
                        }
                        Notification notification
                            = getNotificationBuilder()
                            .setContentText( displayPath )
                            .setProgress( ( int ) total, ( int ) count, false )
                            .build();
                        // Same id as the startForeground call in download, so progress replaces
                        // the foreground notification instead of adding another one.
                        notificationManager.notify( R.id.audio_download_notification, notification );
                    }
                }
            }
            // A cancelled download gets CANCELLED status. No AudioCache broadcast goes out, but
            // the counters are settled as on completion.
            if ( "com.velvevan.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 &&
                     ( fileMatches || cache.hasItem( fromUri ) ) )
                {
                    cache.setStatus( fromUri, CacheItem.Status.CANCELLED );
                    if ( fileMatches || isPending( fromUri ) ) {
                        if ( pendingFiles != null ) {
                            pendingFiles.remove( fromUri );
                            if ( pendingFiles.isEmpty() ) {
                                pendingFiles = null;
                            }
                        }
                        activeCount--;
                        if ( activeCount <= 0 ) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                }
            }


            // A failed download gets ERROR status. The downloader's message is forwarded with its
            // URI when present; otherwise a generic error with an empty FILE extra is sent.
            if ( "com.velvevan.songs.lasthits.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( fileMatches || cache.hasItem( fromUri ) ) {
                        cache.setStatus( fromUri, CacheItem.Status.ERROR );
                        String errorMessage = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.ERROR_MESSAGE" );
                        if ( errorMessage != null && errorMessage.length() > 0 ) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.ERROR" );
                            errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            errorIntent.putExtra( "com.velvevan.songs.lasthits.extra.ERROR_MESSAGE", errorMessage );
                            errorIntent.putExtra( "com.velvevan.songs.lasthits.extra.FILE", fromUri );
                            broadcaster.sendBroadcast( errorIntent );
                        } else {
                            broadcastError();
                        }
                        if ( fileMatches || isPending( fromUri ) ) {
                            if ( pendingFiles != null ) {
                                pendingFiles.remove( fromUri );
                                if ( pendingFiles.isEmpty() ) {
                                    pendingFiles = null;
                                }
                            }
                            activeCount--;
                            if ( activeCount <= 0 ) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads in cache files other than
     * the current one. Only URIs still in pendingFiles change the counters.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // A completed update is always republished as DOWNLOADED, and the autoplay intent is
            // fired if requested. Only a pending URI also lowers activeCount.
            if ( "com.velvevan.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.KEY" );
                if ( fromUri != null && fromUri.length() > 0 )
                {
                    String toPath = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.PATH" );

                    if ( intent.getBooleanExtra( "com.velvevan.songs.lasthits.extra.AUTOPLAY", false ) ) {
                        PendingIntent pendingIntent = intent.getParcelableExtra( "com.velvevan.songs.lasthits.extra.AUTOPLAY_INTENT" );
                        if ( pendingIntent != null ) try {
                            pendingIntent.send();
                        } catch ( PendingIntent.CanceledException e ) {}
                    }
                    if ( isPending( fromUri ) ) {
                        if ( pendingFiles != null ) {
                            pendingFiles.remove( fromUri );
                            if ( pendingFiles.isEmpty() ) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded( fromUri, toPath );
                        activeCount--;
                        if ( activeCount <= 0 ) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    } else {
                        broadcastDownloaded( fromUri, toPath );
                    }
                }

            }
            else if ( "com.velvevan.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                // A cancelled update sends no broadcast. A pending URI is just released from the
                // bookkeeping.
                String fromUri = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.KEY" );
                if ( fromUri != null && fromUri.length() > 0 && isPending( fromUri ) ) {
                    if ( pendingFiles != null ) {
                        pendingFiles.remove( fromUri );
                        if ( pendingFiles.isEmpty() ) {
                            pendingFiles = null;
                        }
                    }
                    activeCount--;
                    if ( activeCount <= 0 ) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
            }
            else if ( "com.velvevan.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                // A failed update is handled like a cancelled one: no broadcast, just bookkeeping
                // for a pending URI.
                String fromUri = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.KEY" );
                if ( fromUri != null && fromUri.length() > 0 && isPending( fromUri ) ) {
                    if ( pendingFiles != null ) {
                        pendingFiles.remove( fromUri );
                        if ( pendingFiles.isEmpty() ) {
                            pendingFiles = null;
                        }
                    }
                    activeCount--;
                    if ( activeCount <= 0 ) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE loads are absorbed into the current map
     * and their file removed, while ordinary loads of the current file adopt the loaded map.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.velvevan.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FILENAME" );
                if ( filename != null && filename.length() > 0 ) {
                    // In merge mode, the loaded map from another cache file becomes the current
                    // map, merged with the previous one, and its source file is then discarded.
                    boolean clearMarker = intent.getBooleanExtra( "com.velvevan.songs.lasthits.extra.MERGE_AND_DELETE", false );
                    if ( clearMarker ) {
                        boolean broadcast = false;
                        // Merge mode applies only to a file other than the current one. A
                        // merge-mode LOADED for the current name does nothing and broadcasts
                        // nothing.
                        if ( filename != null && filename.length() > 0 && !filename.equals( currentFilename ) ) {
                            AudioCacheMap newCache = getCacheMap( filename );
                            if ( newCache != null ) {
                                // Merge the loaded map with the current one, then delete the
                                // loaded file and mark it as not found.
                                if ( newCache != null ) {
                                    newCache.mapListener = mapListener;
                                    newCache.statusListener = itemListener;
                                    // mergeFrom is called on the loaded map with the previous
                                    // current map. The loaded map is then registered under
                                    // currentFilename, not under its own name.
                                    if ( newCache != cache && cache != null ) {
                                        newCache.mergeFrom( cache );
                                    }
                                    cache = newCache;
                                    putCacheMap( currentFilename, cache );
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a task, and its result is
                                // ignored.
                                File file = getFileStreamPath( filename );
                                final String path = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted( boolean result ) {}
                                    } ).execute( path );
                                }
                                // Marking the name lets isNotFound report it after the file is
                                // gone, and the registry entry for that name is dropped too.
                                markNotFound( AudioCacheService.this, filename );
                                if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
                                    cacheMaps.remove( filename );
                                }
                                broadcast = true;
                            }
                        }
                        if ( broadcast ) {
                            // The merged map is stamped as changed, so the next saveIfChanged
                            // writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( filename );
                        }
                    }
                    else if ( filename.equals( currentFilename ) ) {
                        // setCurrentCache can call loadFile for this same name when no map is
                        // registered. That call returns early because loadingFilename still equals
                        // the name, which is why loadingFilename is cleared only afterwards.
                        setCurrentCache( filename, true );
                        if ( filename.equals( pendingFilename ) ) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded( filename );
                        loadingFilename = "";
                    }
                }
            } else if ( "com.velvevan.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FILENAME" );
                // Only a cancel for the load in progress is reported and clears the marker.
                if ( filename != null && filename.equals( loadingFilename ) ) {
                    broadcastCancelled( filename );
                    loadingFilename = "";
                }
            } else if ( "com.velvevan.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                // In merge mode a missing file is just marked not found. In a normal load it
                // becomes a generic error, and only for the load in progress.
                String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FILENAME" );
                boolean clearMarker = intent.getBooleanExtra( "com.velvevan.songs.lasthits.extra.MERGE_AND_DELETE", false );
                if ( clearMarker ) {
                    markNotFound( AudioCacheService.this, filename );
                } else {
                    if ( filename != null && filename.equals( loadingFilename ) ) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ( "com.velvevan.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FILENAME" );
                // Errors while merging are ignored. Other errors are reported only for the load in
                // progress.
                boolean errorOnMerge = intent.getBooleanExtra( "com.velvevan.songs.lasthits.extra.MERGE_AND_DELETE", false );
                if ( !errorOnMerge ) {
                    if ( filename != null && filename.equals( loadingFilename ) ) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome for the save in progress clears savingFilename
     * and then starts any load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.velvevan.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FILENAME" );
                if ( filename != null && filename.equals( savingFilename ) ) {
                    // The save time is taken when the report arrives, not when the saver started.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved( filename );
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        // loadFile clears pendingFilename itself when the name matches; the next
                        // line clears it in any case.
                        loadFile( pendingFilename );
                        pendingFilename = "";
                    }
                }
            } else if ( "com.velvevan.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FILENAME" );
                if ( filename != null && filename.equals( savingFilename ) ) {
                    broadcastCancelled( filename );
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadFile( pendingFilename );
                        pendingFilename = "";
                    }
                }
            } else if ( "com.velvevan.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FILENAME" );
                if ( filename != null && filename.equals( savingFilename ) ) {
                    broadcastError();
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadFile( pendingFilename );
                        pendingFilename = "";
                    }
                }
            }
        }
    }


    // ----------------------------------------------------------------------
    // BROADCASTERS
    // ----------------------------------------------------------------------

    final void broadcastLoaded( String key )
    {
        // Each outgoing broadcast carries CATEGORY_DEFAULT, so a receiving filter must list that
        // category too, because IntentFilter matching requires every category of the intent.
        Intent intent = new Intent();
        intent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.FILENAME", key );
        broadcaster.sendBroadcast( intent );
    }


    final void broadcastCancelled( String key )
    {
        Intent intent = new Intent();
        intent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.FILENAME", key );
        broadcaster.sendBroadcast( intent );
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The FILE extra is empty, so this error cannot be tied to an item or file.
        intent.putExtra( "com.velvevan.songs.lasthits.extra.FILE", "" );
        broadcaster.sendBroadcast( intent );
    }

    final void broadcastErrorMessage( String file, String errorMessage )
    {
        // Carries an error tied to one item: the URI goes in FILE and the readable text in
        // ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.ERROR_MESSAGE", errorMessage );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.FILE", file );
        broadcaster.sendBroadcast( intent );
    }

    final void broadcastDownloaded( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.FROM_URI", fromUri );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.TO_PATH", toPath );
        broadcaster.sendBroadcast( intent );
    }

    final void broadcastDownloading( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.FROM_URI", fromUri );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.TO_PATH", toPath );
        broadcaster.sendBroadcast( intent );
    }

    final void broadcastDeleted( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.FROM_URI", fromUri );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.TO_PATH", toPath );
        broadcaster.sendBroadcast( intent );
    }

    final void broadcastSaved( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.velvevan.songs.lasthits.extra.FILENAME", filename );
        broadcaster.sendBroadcast(intent);
    }


    // ----------------------------------------------------------------------
    // AUDIOCACHEAPI METHODS
    // ----------------------------------------------------------------------

    final void saveCache( String filename )
    {
        // Writes the current map under any given name, which need not be currentFilename.
        startSaver( filename, cache );
    }

    final public void setItemProgress( String fromUri, int progress )
    {
        // Each of these setters forwards to the current map and does nothing after onDestroy has
        // set the map to null.
        if ( cache != null ) cache.setProgress( fromUri, progress );
    }

    final public void setItemStatus( String fromUri, CacheItem.Status status )
    {
        if ( cache != null ) cache.setStatus( fromUri, status );
    }

    final public void setItemFlag( String fromUri, boolean isSet )
    {
        if ( cache != null ) cache.setFlag( fromUri, isSet );
    }

    /**
     * Removes the downloaded file for a cached item. It returns true when the item was cached,
     * even before the asynchronous delete finishes. It returns false for a null or empty URI, a
     * null map, an uncached item, or while NetworkChecker reports no network.
     */
    final public boolean deleteItem( final String fromUri )
    {
        if ( cache == null || fromUri == null || fromUri.length() <= 0 ) return false;
        if ( !NetworkChecker.isAvailable() ) return false;
        if ( cache.isCached( fromUri ) ) {
            final String path = cache.getPath( fromUri );
            // With an empty stored path, true is returned and the item is left untouched.
            if ( path != null && path.length() > 0 ) {
                if (new File( path ).exists() ) {
                    // The callback keeps this map, because onDestroy may drop the field first.
                    final AudioCacheMap map = cache;
                    new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted( boolean result )
                        {
                            if ( result ) {
                                // On success the item is unflagged and set READY, so it can be
                                // downloaded again.
                                map.setFlag( fromUri, false );
                                map.setStatus( fromUri, CacheItem.Status.READY );
                                broadcastDeleted( fromUri, path );
                            } else {
                                String errorText = getString( R.string.unable_to_delete_file, path );
                                broadcastErrorMessage( fromUri, errorText );
                            }
                        }
                    } ).execute( path );


                } else {
                    // The file is already gone, so the item is reset directly and no DELETED
                    // broadcast is sent.
                    cache.setFlag( fromUri, false );
                    cache.setStatus( fromUri, CacheItem.Status.READY );
                }
            }
            return true;
        }
        return false;
    }

    final public boolean downloadItem( String fromUri )
    {
        // Plain download: an existing cached file is reused, and there is no autoplay.
        return download( fromUri, false, false, null );
    }

    /**
     * A URI already pending returns true without counting it again. The counter is raised and the
     * service made foreground before the input is checked, and lowered again when nothing is
     * downloaded. On Android O and later a service started with startForegroundService must call
     * startForeground promptly.
     */
    final public boolean download( String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent )
    {
        if ( isPending( fromUri ) ) return true;
        // The content text is cleared so the new foreground notification shows no earlier file
        // name.
        Notification notification = getNotificationBuilder().setContentText( "" ).build();
        activeCount++;
        startForeground( R.id.audio_download_notification, notification );
        if ( cache != null && fromUri != null && fromUri.length() > 0 )
        {
            // A cached item whose file still exists is reported as ALREADY_IN_CACHE and set READY.
            // The counter raised above is then undone. If the file has vanished, the code falls
            // through and downloads it again.
            if ( !overwrite && cache.isCached( fromUri ) ) {
                String cachedPath = cache.getPath( fromUri );
                if ( new File( cachedPath ).exists() ) {
                    cache.setStatus( fromUri, CacheItem.Status.READY );
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction( "com.velvevan.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE" );
                    cachedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    cachedIntent.putExtra( "com.velvevan.songs.lasthits.extra.FROM_URI", fromUri );
                    cachedIntent.putExtra( "com.velvevan.songs.lasthits.extra.TO_PATH", cachedPath );
                    broadcaster.sendBroadcast( cachedIntent );
                    activeCount--;
                    if ( activeCount <= 0 ) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                    return true;
                }
            }
            // Without network nothing is queued, and the code falls through to the failure path
            // below.
            if ( NetworkChecker.isAvailable() ) {
                cache.setStatus( fromUri, CacheItem.Status.QUEUED );
                // The cache directory is created before the downloader runs. If it already exists,
                // mkdirs returns false, which is harmless here.
                File directory = new File( cache.getDirectory() );
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
                String filename = cache.generateFileName( fromUri );
                cache.setPath( fromUri, filename );
                Intent localIntent = new Intent( this, FileDownloader.class );
                localIntent.putExtra( "com.velvevan.songs.lasthits.extra.FROM_URI", fromUri );
                localIntent.putExtra( "com.velvevan.songs.lasthits.extra.TO_PATH", cache.getPath( fromUri ) );
                localIntent.putExtra( "com.velvevan.songs.lasthits.extra.ACCEPT_HEADER", "audio/*" );
                localIntent.putExtra( "com.velvevan.songs.lasthits.extra.AUTOPLAY", autoplay );
                // This filename comes back in every downloader broadcast and sets fileMatches in
                // the receiver.
                localIntent.putExtra( "com.velvevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFilename );
                localIntent.putExtra( "com.velvevan.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis() );
                if ( intent != null ) localIntent.putExtra( "com.velvevan.songs.lasthits.extra.AUTOPLAY_INTENT", intent );
                localIntent.putExtra( "com.velvevan.songs.lasthits.extra.OVERWRITE", false );
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add( "text/html" );
                localIntent.putStringArrayListExtra( "com.velvevan.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes );
                startService( localIntent );
                // The URI is recorded as pending after the downloader starts. The DOWNLOADING
                // broadcast adds it again without effect.
                addPendingFile( fromUri );
                return true;
            }
        }
        // Failure path: this undoes the counter raised for this call. Unlike the completion paths,
        // it does not call saveIfChanged.
        activeCount--;
        if ( activeCount <= 0 ) {
            activeCount = 0;
            stopForeground( true );
        }
        return false;
    }

    final public boolean isCached( String fromUri )
    {
        // These lookups return false, an empty path or CacheItem.empty() while the map is null.
        return ( cache != null && cache.isCached( fromUri ) );
    }

    final public boolean hasItem( String fromUri )
    {
        return ( cache != null && cache.hasItem( fromUri ) );
    }

    final public String getItemPath( String fromUri )
    {
        return ( cache != null ) ? cache.getPath( fromUri ) : "";
    }

    final public CacheItem getItem( String fromUri )
    {
        return ( cache != null ) ? cache.getItem( fromUri ) : CacheItem.empty();
    }

    /**
     * Starts AudioCacheLoader for a cache file unless the name is empty or that file is already
     * loading. loadingFilename is set before the start so a repeat request is ignored.
     */
    final void loadFile( String filename )
    {
        if ( filename == null || filename.length() <= 0 ) return;
        if ( filename.equals( loadingFilename ) ) return;
        Intent localIntent = new Intent( this, AudioCacheLoader.class );
        localIntent.putExtra( "com.velvevan.songs.lasthits.extra.FILENAME", filename );
        loadingFilename = filename;
        startService( localIntent );
        // A load started directly also satisfies a waiting pendingFilename, so the saver receiver
        // will not load it a second time.
        if ( filename.equals( pendingFilename ) ) {
            pendingFilename = "";
        }
    }

    /**
     * Makes the registered map for a filename current. If none is registered, an empty map is
     * registered and a load is started, and LOADED later calls this again with favourLoadedData
     * true to adopt and merge the loaded map.
     */
    final void setCurrentCache( String filename, boolean favourLoadedData )
    {
        AudioCacheMap newCache = getCacheMap( filename );
        if ( newCache == null ) {
            cache = new AudioCacheMap( mapListener );
            cache.statusListener = itemListener;
            putCacheMap( filename, cache );
            loadFile( filename );
        } else {
            newCache.mapListener = mapListener;
            newCache.statusListener = itemListener;
            // mergeFrom runs only when asked and when the maps differ, so a map is never merged
            // into itself.
            if ( favourLoadedData && cache != null  && newCache != cache ) {
                newCache.mergeFrom( cache );
            }
            cache = newCache;
        }
        // currentFilename changes last, after the map is in place.
        currentFilename = filename;
    }

    // ----------------------------------------------------------------------
    // SERVICE OPERATIONS
    // ----------------------------------------------------------------------

    @Override
    public IBinder onBind( Intent intent )
    {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>( this );
    }
    @Override
    public boolean onUnbind( Intent intent )
    {
        // Returning true makes the system call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved( Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster must exist before the receivers are registered and before itemListener
        // can send anything.
        broadcaster = LocalBroadcastManager.getInstance( this );
        notificationManager = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );
        // Notification channels exist only on Android O and later. Low importance with no lights,
        // vibration or badge keeps the download notice quiet, and it is hidden on the lock screen.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel notificationChannel
                = new NotificationChannel
                (
                    "audio_cache",
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW
                );
            notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            notificationChannel.setShowBadge( false );
            notificationChannel.enableLights( false );
            notificationChannel.enableVibration( false );
            notificationManager.createNotificationChannel( notificationChannel );
        }
        // A fresh map replaces a null or shared EMPTY_MAP, so item updates never go into the
        // shared empty instance.
        if ( cache == null || cache == AudioCacheMap.EMPTY_MAP ) {
            cache = new AudioCacheMap( mapListener );
        }
        cache.statusListener = itemListener;

        // Create receiver for FileDownloader
        if ( downloaderReceiver == null ) {
            IntentFilter filter
                = new IntentFilter( "com.velvevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.velvevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.velvevan.songs.lasthits.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.velvevan.songs.lasthits.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.velvevan.songs.lasthits.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                broadcaster.registerReceiver( downloaderReceiver, filter );
            }
        }

        // Create receiver for AudioCacheSaver
        if ( saverReceiver == null ) {
            IntentFilter filter
                = new IntentFilter( "com.velvevan.songs.lasthits.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.velvevan.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.velvevan.songs.lasthits.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                broadcaster.registerReceiver( saverReceiver, filter);
                // Registering the saver receiver also resets the save marker, so a save recorded
                // earlier cannot block the next one.
                savingFilename = "";
            }
        }

        // Create receiver for AudioCacheLoader
        if ( loaderReceiver == null ) {
            IntentFilter filter
                = new IntentFilter( "com.velvevan.songs.lasthits.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.velvevan.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.velvevan.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.velvevan.songs.lasthits.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                broadcaster.registerReceiver( loaderReceiver, filter );
                // The load marker is reset here for the same reason.
                loadingFilename = "";
            }
        }

        // Create receiver for AudioCacheUpdater
        if ( updaterReceiver == null ) {
            IntentFilter filter
                = new IntentFilter( "com.velvevan.songs.lasthits.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.velvevan.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.velvevan.songs.lasthits.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                broadcaster.registerReceiver( updaterReceiver, filter );
            }
        }

    }

    /**
     * Dispatches action intents. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
     * FILENAME extra is given. START and SET_ITEM do nothing more. Every action returns
     * START_NOT_STICKY, so the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId )
    {
        String action = intent.getAction();
        if ( action.equals( "com.velvevan.songs.lasthits.AudioCache.action.START" ) ) {
            return START_NOT_STICKY;
        }
        else if ( action.equals( "com.velvevan.songs.lasthits.AudioCache.action.SAVE_CACHE" ) ) {
            String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FILENAME" );
            if ( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 ) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // reported save.
            boolean onlyIfChanged = intent.getBooleanExtra( "com.velvevan.songs.lasthits.extra.ONLY_IF_CHANGED", false );
            if ( !onlyIfChanged || isChanged() ) {
                saveCache( filename );
            }
        }

        else if ( action.equals( "com.velvevan.songs.lasthits.AudioCache.action.LOAD_CACHE" ) ) {
            String filename = intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FILENAME" );
            if ( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 ) {
                filename = currentFilename;
            }
            loadFile( filename );
        }
        else if ( action.equals( "com.velvevan.songs.lasthits.AudioCache.action.SET_ITEM" ) ) {
        }


        else if ( action.equals( "com.velvevan.songs.lasthits.AudioCache.action.DOWNLOAD" ) ) {
            // The request fields come from the intent's extras; a missing FROM_URI reaches
            // download as null, which then fails.
            download
                (
                    intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FROM_URI" ),
                    intent.getBooleanExtra( "com.velvevan.songs.lasthits.extra.OVERWRITE", false ),
                    intent.getBooleanExtra( "com.velvevan.songs.lasthits.extra.AUTOPLAY", false ),
                    intent.getParcelableExtra( "com.velvevan.songs.lasthits.extra.AUTOPLAY_INTENT" )
                );
        }
        else if ( action.equals( "com.velvevan.songs.lasthits.AudioCache.action.DELETE" ) ) {
            deleteItem( intent.getStringExtra( "com.velvevan.songs.lasthits.extra.FROM_URI" ) );
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast can change state while the service
        // shuts down.
        if ( downloaderReceiver != null ) {
            broadcaster.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            broadcaster.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFilename = "";
        }
        if ( loaderReceiver != null ) {
            broadcaster.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFilename = "";
        }
        if ( updaterReceiver != null ) {
            broadcaster.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }
        // The save must start before the map is set to null, because startSaver ignores a null
        // map. The map goes to the static registry, so the saver can still read it after this
        // service is gone.
        saveIfChanged();
        if ( cache != null ) {
            // The listeners are detached so the map can no longer call back into this destroyed
            // service.
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
