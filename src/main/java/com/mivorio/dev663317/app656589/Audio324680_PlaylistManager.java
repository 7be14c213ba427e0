/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome by broadcast. A LOAD reads a file through
 * Playlist.PlaylistFile, rejects it when it is older than a maximum age, and stores the result in
 * the static current playlist. An EXPAND builds a new playlist from the current one plus string
 * arrays from resources, and can then save it; a SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries work from other components. A CANCEL is caught in onStartCommand instead of
 * being queued, and it flags the running reader or builder to stop.
 */
package com.mivorio.dev663317.app656589;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324680_PlaylistManager extends IntentService
    {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile; nothing in this class clears it once it is set.
     */
    private volatile boolean cancelled;
        
    /**
     * The reader or writer of the job in progress, kept in a field so that onStartCommand and
     * onDestroy can reach it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read their status extra
     * from it, and onDestroy reads it to decide whether to interrupt playlistFile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    /**
     * Shared by every caller in the process through getPlaylist and setPlaylist; LOAD and EXPAND
     * replace it on success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    
    public Audio324680_PlaylistManager()
        {
        super("Audio324680_PlaylistManager");
        }
    
    static Playlist getPlaylist()
        {
        return currentPlaylist;
        }
    
    /**
     * Returns the playlist only when the read finished without cancel or stop and passed the age
     * check; every other path returns null and leaves the reason in status (ERROR_LOADING, STALE
     * or NOT_FOUND). A cancelled read sets no status here, so onHandleIntent must detect it
     * itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
        {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
            {
            try
                {
                // The time is taken before the read, so a slow read does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                       
                playlistFile.readFile(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isStopped())
                    {
                    // Cancelled or stopped: nothing to return; a stopped (failed) read is an error
                    if (playlistFile.isStopped())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                else
                    {
                    // Check the age
                    long age = now - playlistFile.timestamp;
                    // A maxAge of zero or less turns the check off. For example, with the default
                    // one day (86,400,000 ms) and a timestamp two days old, age is 172,800,000 ms,
                    // so the result is STALE; a timestamp in the future gives a negative age,
                    // which is STALE too.
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds))
                        {
                        // Playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                        result = null; 
                        }
                    else
                        {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            catch (FileNotFoundException e)
                {
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException e)
                {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        
        return result;
        }        
    
    static void setPlaylist(Playlist playlist)
        {
        currentPlaylist = playlist;
        }
    
    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename, then returns
     * early; every failure, including an IOException from writeFile, falls through to ERROR_SAVING
     * and an error broadcast that carries the filename if there is one.
     */
    private void savePlaylist(Playlist playlist, String filename)
        {
        // A null playlist, null filename or empty filename goes straight to the error path below
        // without touching playlistFile.
        if (playlist != null && filename != null && !"".equals(filename))
            {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
                {
                try
                    {
                    playlistFile.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio324680_PlaylistManager.EXTRA_FILENAME, filename);
                    
                    sendBroadcast(broadcastIntent);
                    
                    return;
                    }
                catch (IOException e)
                    {
                    e.printStackTrace();
                    }
                }
            }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        }

    /**
     * Writes through to SharedPreferences with commit(), which is synchronous, so the stored
     * status is already current when the broadcast that follows is received and a receiver calls
     * isLoading or isSaving.
     */
    private void setStatus(PlaylistStatus status)
    	{ 
    	this.status = status;
        
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    		{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    			{
    			editor.putString(KEY_STATUS, status.name());
    			editor.commit();
    			}
    		}
    	}
    
    /**
     * The status extra carries the reason for the failure (for example NOT_FOUND or
     * CANCELLED_LOADING), so status must be set before this is called; filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    	{
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        	{
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);     		
        	}
        if (playlistId != null)
        	{
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);     		
        	}
        
        sendBroadcast(broadcastIntent);    		
    	}
   
    /**
     * SharedPreferences file that holds only the status, shared between the service and the static
     * status queries.
     */
    private final static String PREFS_NAME = "com.mivorio.dev663317.app656589.Audio324680.PlaylistManager";
    
    private static final String KEY_STATUS = "STATUS";
    static final String EXTRA_STATUS = "com.mivorio.dev663317.app656589.PlaylistManager.extra.STATUS";    
    static final String EXTRA_FILENAME = "com.mivorio.dev663317.app656589.PlaylistManager.extra.FILENAME";    
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.PLAYLIST_ID";    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev663317.app656589.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_LOAD = "com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev663317.app656589.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final static String ACTION_CANCEL = "com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.action.CANCEL";
    
    private final static String ACTION_SAVE = "com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.action.SAVE";
    // Resource ids of the arrays used when expanding
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev663317.app656589.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private final static String ACTION_EXPAND = "com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.action.EXPAND";
     
	@Override
    public void onCreate()
        {
        super.onCreate();
        }

	/**
	 * IntentService runs onHandleIntent for one intent at a time, so a queued CANCEL would only
	 * run after the job it should stop. Handling it here, on the main thread, lets it act during
	 * the current job; the intent is still passed on to super and later reaches onHandleIntent,
	 * which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    	{
    	if (intent != null)
    		{
        	if (ACTION_CANCEL.equals(intent.getAction()))
        		{
        		cancelled = true;
        		
        		if (playlistFile != null)
                    {
                    // Cancellation is cooperative: playlistFile is only asked to stop by setting its
                    // state, and loadPlaylist checks isCancelled()/isStopped() after readFile
                    // returns.
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; // ask playlistFile to stop
                    }
                if (playlistExpander != null)
                    {
                    playlistExpander.cancel();
                    }
                
                // Ends the service once the current job returns.
                stopSelf();
        		}
    		}
    	
    	return super.onStartCommand(intent, flags, startId);
    	}
    
    /**
     * A running or pending save is left alone so that a write in progress is not cut off; a load
     * or expand is asked to stop.
     */
    @Override
    public void onDestroy()
    	{
    	// Stop playlistFile unless a save is in progress; always stop playlistExpander
    	if (status != PlaylistStatus.SAVING)
	    	{
	    	if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
		        {
	    		playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		        }
	    	}
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            {
    		playlistExpander.cancel();
            }
    	
    	super.onDestroy();
    	}
    
    static boolean isExpanding(ContextWrapper context)
        {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
        }
    
    /**
     * EXPANDING counts as loading and also as saving in isSaving, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context)
        {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }
    static boolean isSaving(ContextWrapper context)
        {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }
    /**
     * Returns UNKNOWN when no status has been stored yet, for example before the first job has
     * run.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS))
    		{
    		status = Enum.valueOf(PlaylistStatus.class, prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	
    	return status;
    	}
    
	/**
	 * Each action sets its starting status first, then does the work and ends with a broadcast;
	 * the action strings are compared against a possibly null getAction() from the constant side.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (intent != null) 
        	{
            final String action = intent.getAction();
            
        	if (ACTION_LOAD.equals(action)) 
        		{
        		setStatus(PlaylistStatus.LOADING);

        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Without the extra, the maximum age defaults to one day.
        		long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        		
        		if (filename != null && !"".equals(filename))
        			{
        			Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
        			
        			// The cancel check comes before the null check on playlist, so a cancelled load
        			// reports CANCELLED_LOADING even if a playlist was read.
        			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
        				{
        				// Cancelled
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        	            // The filename is still sent, so receivers can match the failure to their
        	            // request.
        	            broadcastError(filename, null); // playlist_id is irrelevant
        	            return;
        				}
        			else if (playlist != null)
	        			{
	        			// Announce the loaded playlist
	        			if (playlist != null)
	        				{
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    
                            // The static current playlist is replaced before the broadcast, so
                            // receivers that call getPlaylist() see the new one.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra(Audio324680_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
	        				}

	        			return;
	        			}
	        		}
        		else
        			{
        			// A null or empty filename is reported as ERROR_LOADING without any read being
        			// attempted.
        			setStatus(PlaylistStatus.ERROR_LOADING);
    	            broadcastError(filename, null); // playlist_id is irrelevant
    	            return;
        			}
        		
                // Reached when loadPlaylist returned null without a cancel, so the status extra
                // tells the receiver why: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Audio324680_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                
        	    return;
        		}

        	if (ACTION_EXPAND.equals(action)) 
        		{
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		// Reads the static playlist once into a local, so a setPlaylist call on another
        		// thread cannot swap the input partway through the expand.
        		Playlist inputPlaylist = currentPlaylist;
        		if (inputPlaylist != null)
        			{
        			// Each resource id defaults to 0 when its extra is missing.
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         			
        	        String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// The save is skipped for an empty filename; a null filename passes this test,
        			// and savePlaylist then reports ERROR_SAVING.
        			boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	    
            		Playlist outputPlaylist = null;

            		// A cancel that arrived before the work started is reported without building
            		// anything, with the input playlist's id in the error.
            		if (cancelled)
            			{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		            broadcastError(null, inputPlaylist.id);
    		            return;
            			}
            		else if (inputPlaylist != null)
            			{
    			    	Resources resources = getResources();
        				if (resources != null)
            				{
	            	        // The builder is kept in a field so that a CANCEL on the main thread
	            	        // can call cancel() on it while build() is running.
	            	        playlistExpander = new Playlist.PlaylistBuilder(inputPlaylist.id,
	            	        		inputPlaylist.title);
	            		    if (playlistExpander != null)
		            		    {
		            	        String[] files = resources.getStringArray(filesResId);
		            	        String[] titles = resources.getStringArray(titlesResId);
		            	        String[] descriptions = resources.getStringArray(descsResId);
		            	        String[] trackTypes = resources.getStringArray(trackTypesResId);
		            	        
		            	        // The playlist metadata is copied from the input; only the tracks
		            	        // come from the four resource arrays.
		            	        playlistExpander.description = inputPlaylist.description;
		            	        playlistExpander.author = inputPlaylist.author;
		            	        playlistExpander.title = inputPlaylist.title;
		            	    	playlistExpander.imageUrl = inputPlaylist.imageUrl;
		            	    	
		            	        outputPlaylist = playlistExpander
		           					 		.addTracks(files, titles, descriptions, trackTypes)
		           					 		.build();
		            		    }
            				}
                		}
            		
            		// playlistExpander is checked here because onStartCommand may cancel it while
            		// build() is running.
            		if (playlistExpander == null || !playlistExpander.isCancelled())
	        			{
	            		// A null result here means the resources were unavailable; it is reported
	            		// as ERROR_EXPANDING.
	            		if (outputPlaylist != null)
		        			{
		        			setStatus(PlaylistStatus.EXPANDED);
		        			
		        			if (outputPlaylist != null)
			        			{
								// Announce the expanded playlist
			                    Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers see it when they call getPlaylist().
                                currentPlaylist = outputPlaylist;
                                broadcastIntent.putExtra(Audio324680_PlaylistManager.EXTRA_PLAYLIST_ID, outputPlaylist.id);
                                sendBroadcast(broadcastIntent);
			        			}
	            		
		        			if (saveAfterExpanding)
		        				{
		        				// A save failure after a good expand still leaves EXPANDED
		        				// announced; savePlaylist then sends its own SAVED or ERROR_SAVING
		        				// outcome.
		        				savePlaylist(outputPlaylist, filename);		        				
		        				}
		        			}
	            		else
	            			{
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			            broadcastError(null, inputPlaylist.id);
		        			}
            			}
	        		else
	        			{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
	        			}
	        		
	        		return;
        			}
        		else
        			{
        			// No playlist to expand
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                // No playlist id is sent, since there was no input playlist.
	                broadcastError(null, null);
	                return;
        			}
        		}
        	
            if (ACTION_SAVE.equals(action))
                {
                // Status becomes SAVING before the filename is checked, so isSaving reports true
                // even for a request that savePlaylist then rejects.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
                }
            
            if (ACTION_CANCEL.equals(action))
                {
                // Cancelling is handled in onStartCommand
                return;
                }
            }
		}
	}
