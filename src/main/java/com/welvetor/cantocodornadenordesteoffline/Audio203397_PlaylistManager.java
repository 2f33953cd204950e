/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * job's progress is saved as a status name in private shared preferences, so the static getStatus
 * helpers work from any component. LOAD opens a playlist file and accepts it only when it is
 * younger than a maximum age. EXPAND builds a new playlist from the static current playlist plus
 * four string-array resources, and can then save it. SAVE writes the current playlist. Results go
 * out as broadcasts, and CANCEL is caught in onStartCommand on the main thread, where it sets
 * flags the worker checks after each step.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203397_PlaylistManager extends IntentService
{
  
	/**
	 * These volatile fields are written by the worker thread in onHandleIntent and read on the
	 * main thread by onStartCommand and onDestroy, which cancel whichever job holds them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the last value passed to setStatus for this instance; the persisted copy in
	 * preferences outlives the instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it survives between service instances; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL intent and never cleared on this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio203397_PlaylistManager()
	{
		super("Audio203397_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio203397_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns a playlist only if the file opens, is not cancelled or failed, and is fresh; each
	 * other outcome sets a status and returns null. The field is assigned before open so a CANCEL
	 * arriving during open can mark it cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		Playlist.PlaylistFile playlistFile = (this.playlistFile = new Playlist.PlaylistFile());
		
		if ( playlistFile == null ) { return playlist; }
		
		try
		{
			// Age is measured from the time taken before open, so time spent opening does not add
			// to it.
			final long now = System.currentTimeMillis();
			playlistFile.open(this, fileName);
			
			// On cancel the status is left as the caller set it, LOADING; a failure is
			// ERROR_LOADING. Both return null.
			if ( playlistFile.isCancelled() ) { return playlist; }
			
			if ( playlistFile.isFailed() ) { setStatus(PlaylistStatus.ERROR_LOADING); return playlist; }
			
			final long modifiedFileAge = now - playlistFile.lastModified;
			// A maxAgeMillis of zero or less turns the check off. Otherwise, with the one-day
			// default of 86,400,000 ms, a file changed 25 hours ago (90,000,000 ms) is STALE and
			// is not read. A negative age, from a modification time in the future, is also STALE.
			if ( (maxAgeMillis > 0) && ((modifiedFileAge < 0) || (modifiedFileAge > maxAgeMillis)) )
			{
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
				
		return playlist;
	}
	
	
	/**
	 * Returns current playlist's current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Reads the persisted status rather than the field, so it works when the service is not
		// running; it gives UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager", Context.MODE_PRIVATE);
		
		if ( (sharedPrefs != null) && sharedPrefs.contains("STATUS") )
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio203397_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist or a null or empty fileName skips straight to ERROR_SAVING. A successful
	 * write returns early, so the error tail runs only on invalid input or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, String fileName)
	{
		if ( !((playlist == null) || (fileName == null) || "".equals(fileName)) )
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if ( playlistFile == null ) { return; }
			
			try
			{
				playlistFile.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast message indicating that playlist was saved
				{
					Intent i = new Intent();
					i.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(i);
				}
				
				return; // success
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	
	/**
	 * commit writes synchronously, so any getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra is taken from the field, so callers set the failure status first; the
	 * FILENAME and PLAYLIST_ID extras are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);		
		i.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.STATUS", status.name());
		if ( fileName != null )
			i.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", fileName);
		if ( playlistId != null)
			i.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
	
	
	/**
	 * Like the two helpers below, this decides from the persisted status alone.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return ( (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING) );
	}	
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return ( (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING) );
	}	
	

	@Override
	public void onCreate()
	{
		super.onCreate();
	}	

	
	@Override
	public void onDestroy()
	{
		// While SAVING, the file job is not marked cancelled, so a write in progress is left to
		// finish; an expander that is running or pending is cancelled in every case.
		if ( !(status == PlaylistStatus.SAVING) && ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) )
		{
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ( (playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()) ) )
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( "com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.action.LOAD".equals(action) )
			{
				// LOADING is set before the file name is checked; the empty-name branch below
				// replaces it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000 * 60 * 60 * 24 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				
				if ( !((fileName == null) || "".equals(fileName)) )
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation is checked after loading through three flags. If any is set,
					// the result is CANCELLED_LOADING instead of a loaded or not-loaded broadcast,
					// even when the file was read.
					if ( !(cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) )
					{
						if ( playlist != null ) //if playlist was fresh
						{
							// broadcast message indicating that the playlist was loaded
							if ( playlist != null )
							{
								Intent i = new Intent();
								i.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers can fetch it through getCurrentPlaylist.
								currentPlaylist = playlist;
								i.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(i);
							}
						}
						else //if playlist is stale or an error occurred
						{
							// broadcast message indicating that the playlist could not be loaded
							{
								Intent i = new Intent();
								i.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Carries the status that loadPlaylist left, such as STALE,
								// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
								// was loaded.
								i.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.STATUS", status.name());
								i.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(i);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ( "com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.action.EXPAND".equals(action) )
			{	
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
				// with none, the job ends as ERROR_EXPANDING with no id extra.
				Playlist playlistSource = currentPlaylist;
				
				final String sourcePlaylistId;
				Playlist playlistTarget = null;
				String fileName = null;
				boolean saveAfter = false;
				if ( playlistSource != null )
				{
					sourcePlaylistId = playlistSource.id;
					
					// Each resource id defaults to 0, and Resources.getStringArray throws
					// NotFoundException for an id it cannot find, so callers must supply all four.
					final int fileResourceId = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResourceId = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResourceId = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResourceId = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME"); // file the expanded playlist is saved to
					// Saving after expanding needs SAVE_AFTER_EXPANDING and a non-empty fileName.
					saveAfter = (fileName != null) && !"".equals(fileName);
					saveAfter &= intent.getBooleanExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if ( cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistSource.id);
						return;
					}
					else if ( playlistSource != null )
					{
						Resources res = getResources();
						if ( res != null )
						{				
							// The expander starts from the source's id and title, and the other
							// metadata is copied before expand so the built playlist keeps it.
							playlistExpander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.title);
							if ( playlistExpander != null )
							{
								String[] filenames = res.getStringArray(fileResourceId);
								String[] titles = res.getStringArray(titleResourceId);
								String[] descriptions = res.getStringArray(descriptionResourceId);
								String[] trackTypes = res.getStringArray(trackTypeResourceId);
								
								playlistExpander.description = playlistSource.description;
								playlistExpander.totalDuration = playlistSource.totalDuration;
								playlistExpander.category = playlistSource.category;
								playlistExpander.sortOrder = playlistSource.sortOrder;
								
								playlistTarget = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked again after expanding; a cancelled expander gives
					// CANCELLED_EXPANDING even if a target was built.
					if ( (playlistExpander != null) && playlistExpander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if ( playlistTarget != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// broadcast message indicating that a playlist has been expanded
						if ( playlistTarget != null )
						{
							Intent i = new Intent();
							i.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one, so a later SAVE
							// without EXPAND writes it.
							currentPlaylist = playlistTarget;
							i.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.PLAYLIST_ID", playlistTarget.id);
							sendBroadcast(i);
						}						
						
						// Saving runs after the EXPANDED broadcast, moving the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if ( saveAfter )
							savePlaylist(playlistTarget, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ( "com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.action.SAVE".equals(action) )
			{
				// If no current playlist exists, savePlaylist reports ERROR_SAVING with the file
				// name.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, fileName);
			}
			else if ( "com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.action.CANCEL".equals(action) )
			{
				// handled in onStartCommand
			}
		}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a job that
		// is already being handled.
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.action.CANCEL".equals(action) )
			{
				cancelled = true;

				if ( playlistFile != null ) { playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; }
				if ( playlistExpander != null ) { playlistExpander.cancel(); }
				
				stopSelf();
			}
			
		}
		
		// CANCEL is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
}
