/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. The result of a load or an expand is kept in a
 * static field, so later expand and save requests, and other classes through the static accessors,
 * work on that playlist. Each step records its progress twice: in a volatile field for this
 * instance and in a shared-preferences "STATUS" entry that the static helpers read without a
 * running service. A cancel intent is handled on the main thread in onStartCommand by setting a
 * flag and cancelling the active loader or expander. The worker checks for that cancellation after
 * it finishes loading or expanding. An expand can be followed by a save on the same thread.
 */
package com.velvevan.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573403_PlaylistManager extends IntentService
{
	/**
	 * The load, expand and save actions are run in onHandleIntent; the cancel action is acted on
	 * in onStartCommand.
	 */
	public static final String LOADPLAYLIST_ACTION = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.action.LOAD";
	public static final String EXPANDPLAYLIST_ACTION = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.action.EXPAND";
	public static final String SAVEPLAYLIST_ACTION = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The error broadcast carries STATUS_EXTRA, whose status name tells a cancel apart from a
	 * failure.
	 */
	public static final String ERROR_BROADCAST = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.broadcast.ERROR";
	/**
	 * The extra keys use a shorter prefix than the actions and broadcasts, so getPrefix does not
	 * cover them.
	 */
	public static final String STATUS_EXTRA = "com.velvevan.songs.lasthits.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA = "com.velvevan.songs.lasthits.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.velvevan.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_EXTRA = "com.velvevan.songs.lasthits.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.velvevan.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.velvevan.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.velvevan.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.velvevan.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = "com.velvevan.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * 86,400,000 ms, which is 24 hours. It also applies when the intent has no max-age extra.
	 */
	static final long ONE_DAY_MILLISECS = 86400000L;
	/**
	 * Static, so it outlives one service instance; a successful load or expand replaces it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Both are replaced on the worker thread and cancelled from the main thread in onStartCommand
	 * and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;

	public Audio573403_PlaylistManager()
	{
		super("Audio573403_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getPrefix()
	{
		return "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a saved
	 * playlist of any age; an intent without the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOADPLAYLIST_ACTION, null, context, Audio573403_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when no entry exists; a stored name must
	 * match a PlaylistStatus constant, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
   {
      PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.velvevan.songs.lasthits.Audio573403.PlaylistManager", Context.MODE_PRIVATE);
      if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
         curStatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return curStatus;
   }

   /**
    * This helper and the two below it read the persisted status, so they report the last step any
    * instance wrote, even after the service stopped.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
   {
      PlaylistStatus curStatus = getStatus(contextwrapper);
      return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
   {
      PlaylistStatus curStatus = getStatus(contextwrapper);
      return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper contextwrapper)
   {
      PlaylistStatus curStatus = getStatus(contextwrapper);
      return curStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * commit() writes synchronously, so the stored status is in place before any broadcast that
    * follows the call.
    */
   private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedpreferences = getSharedPreferences("com.velvevan.songs.lasthits.Audio573403.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, so every broadcast in onHandleIntent has a
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader is left alone, so destruction does not mark a running write as
		// cancelled; a pending or running expander is always cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may be busy, so the cancel reaches a load
		// or expand already in progress. The intent is still passed to super and queued, and
		// onHandleIntent later ignores it because it matches no action there.
		if(intent != null && CANCEL_ACTION.equals(intent.getAction()))
		{
			cancelRequested = true;
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null)
			intent.putExtra(FILENAME_EXTRA, filename);
		if(playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(LOADPLAYLIST_ACTION.equals(action))
			{
				// LOADING is persisted before the filename is checked, so observers see the
				// request even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY_MILLISECS);
				Playlist playlist;
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel takes precedence over the result: even a loaded playlist is dropped and
				// reported as CANCELLED_LOADING.
				if(cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist changes only on success; a failed or stale load
						// keeps the previous one.
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				}
				// The status sent here is whatever loadPlaylist left, for example STALE for a file
				// older than the max age or NOT_FOUND for a missing file.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
				notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
				return;
			}
			if(EXPANDPLAYLIST_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a setCurrentPlaylist call during the expansion does not change
				// which playlist is expanded.
				Playlist current = currentPlaylist;
				if(current != null)
				{
					String playlistId = current.id;
					// All four ids must name string-array resources; a missing extra yields 0,
					// which names no resource, and getStringArray throws for it.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					// An empty filename turns the save off here; savePlaylist itself rejects a
					// null filename.
					if("".equals(saveFilename))
						saveAfterExpanding = false;
					Playlist expanded;
					if(cancelRequested)
					{
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else
					if(current != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// A new expander per request carries over the current playlist's id,
							// name and metadata; the four arrays are passed side by side to
							// addTracks.
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
							if(playlistExpander != null)
							{
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								playlistExpander.title = current.title;
								playlistExpander.description = current.description;
								playlistExpander.artwork = current.artwork;
								playlistExpander.category = current.category;
								expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else
							{
								expanded = null;
							}
						} else
						{
							expanded = null;
						}
					} else
					{
						expanded = null;
					}
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					if(expanded != null)
					{
						// EXPANDED is persisted before AudioService is notified and before the
						// broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if(expanded != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs on this same worker thread, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expanded, saveFilename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else
				{
					// With no current playlist there is no id to report, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else
			if(SAVEPLAYLIST_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null static playlist or an absent filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
				return;
			} else
			{
				return;
			}
		}
	}

	/**
	 * Writes the playlist through a loader that wraps it. On success it persists SAVED and
	 * broadcasts the filename; a rejected argument or any IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this loader; because the status is SAVING,
			// onDestroy leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
				DataOutputStream dataoutputstream = null;
				try
				{
					// MODE_PRIVATE replaces any existing file of that name.
					dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistLoader.write(dataoutputstream);
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.DONE;
				}
				catch (IOException ioexception)
				{
					// The loader is marked FAILED, then the exception is rethrown after the
					// finally block to the outer catch, which skips the success broadcast.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
					throw ioexception;
				}
				finally
				{
					// An IOException from flush or close also reaches the outer catch, so a write
					// that completed can still end in ERROR_SAVING.
					if (dataoutputstream != null)
					{
						dataoutputstream.flush();
						dataoutputstream.close();
					}
				}

				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
/**
 * Returns the loaded playlist, or null. It persists FRESH, STALE, NOT_FOUND or ERROR_LOADING; a
 * cancelled or FAILED loader that threw nothing leaves the status as LOADING.
 */
private Playlist loadPlaylist(String sFilename, long maxAgeMillis)
{
	Playlist playlist = null;

	playlistLoader = new Playlist.PlaylistLoader();
	if (playlistLoader == null)
		return null;

	try
	{
		// The time is taken before loading, so the time spent reading the file does not add to the
		// age.
		long now = System.currentTimeMillis();

		playlistLoader.load(this, sFilename);

		if (!playlistLoader.isCancelled()&&
			playlistLoader.state!=Playlist.PlaylistLoader.LoaderState.FAILED)
		{
			// Example with maxAgeMillis 86,400,000: a timestamp one hour old gives age 3,600,000
			// and passes; 25 hours gives 90,000,000 and is STALE. A timestamp later than now gives
			// a negative age, which is also STALE.
			long age = now - playlistLoader.timestamp;

			// A maxAgeMillis value of <= 0ms means there is no limit on the playlist age
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = new Playlist(playlistLoader, this, (byte) 0);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here, before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
	}
	catch (FileNotFoundException exNotFound)
	{
		this.setStatus(PlaylistStatus.NOT_FOUND);
	}
	catch (IOException exLoading) {
		exLoading.printStackTrace();
		this.setStatus(PlaylistStatus.ERROR_LOADING);
	}

	return playlist;
}


}
