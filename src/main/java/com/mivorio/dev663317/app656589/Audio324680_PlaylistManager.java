package com.mivorio.dev663317.app656589;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324680_PlaylistManager extends IntentService
    {
    /**
     * Set only by ACTION_CANCEL in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker thread; volatile makes the flag visible across the two.
     */
    private volatile boolean cancelled;
        
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    private static Playlist currentPlaylist;
    
    public Audio324680_PlaylistManager()
        {
        super("Audio324680_PlaylistManager");
        }
    
    static Playlist getPlaylist()
        {
        return currentPlaylist;
        }
    
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
        {
        Playlist tmp = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
            {
            try
                {
                long time_now = System.currentTimeMillis();
                       
                // readFile may throw FileNotFoundException, which is caught before the broader
                // IOException so that a missing file reports NOT_FOUND rather than ERROR_LOADING.
                loader.readFile(this, filename);
                if (loader.isCancelled() || loader.isStopped())
                    {
                    // Cancelled or stopped: nothing to return; a stopped (failed) read is an error
                    if (loader.isStopped())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                else
                    {
                    // Check the age
                    long age = time_now - loader.timestamp;
                    // A maxAge of zero or less disables the check. A negative age (file timestamp
                    // in the future) also counts as stale. For example, with the default 86400000
                    // ms (24 h), a file written 25 h ago is STALE and nothing is returned.
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds))
                        {
                        // Playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                        tmp = null; 
                        }
                    else
                        {
                        tmp = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            catch (FileNotFoundException fileNotFoundException)
                {
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException ex)
                {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        
        return tmp;
        }        
    
    static void setPlaylist(Playlist p)
        {
        currentPlaylist = p;
        }
    
    private void savePlaylist(Playlist p, String filename)
        {
        // A null playlist, null filename or empty filename goes straight to the error path below
        // without touching the loader.
        if (p != null && filename != null && !"".equals(filename))
            {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(p);
            if (loader != null)
                {
                try
                    {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio324680_PlaylistManager.EXTRA_FILENAME, filename);
                    
                    sendBroadcast(broadcastIntent);
                    
                    // The return skips the error reporting below, which is reached only by invalid
                    // input or a write failure.
                    return;
                    }
                catch (IOException ex)
                    {
                    ex.printStackTrace();
                    }
                }
            }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        }

    /**
     * The status is written both to the field and to shared preferences so other components can
     * query it through the static isLoading/isSaving/isExpanding helpers. commit() is synchronous,
     * so the value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus s)
    	{ 
    	status = s;
        
    	SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
    	if (prefs != null)
    		{
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null)
    			{
    			edit.putString(KEY_STATUS, s.name());
    			edit.commit();
    			}
    		}
    	}
    
    private void broadcastError(String filename, String playlistId)
    	{
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status, such as ERROR_SAVING or CANCELLED_EXPANDING, goes with every error
        // broadcast so receivers can tell what failed; setStatus must therefore be called before
        // this method.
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
   
    private final static String TAG = "com.mivorio.dev663317.app656589.Audio324680.PlaylistManager";
    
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    	{
    	if (intent != null)
    		{
        	// Cancel has to be handled here, not in onHandleIntent, because IntentService queues
        	// intents and runs them one at a time, so a queued cancel would only run after the
        	// load or expand it targets had finished.
        	if (ACTION_CANCEL.equals(intent.getAction()))
        		{
        		cancelled = true;
        		
        		if (loader != null)
                    {
                    // Cancellation is cooperative: the loader is only asked to stop by setting its
                    // state, and loadPlaylist checks isCancelled()/isStopped() after readFile
                    // returns.
                    loader.state = Playlist.PlaylistFile.State.CANCELLED; // ask the loader to stop
                    }
                if (expander != null)
                    {
                    expander.cancel();
                    }
                
                stopSelf();
        		}
    		}
    	
    	// The cancel intent is still passed on and queued, which is why onHandleIntent has its own
    	// no-op ACTION_CANCEL branch.
    	return super.onStartCommand(intent, flags, startId);
    	}
    
    @Override
    public void onDestroy()
    	{
    	// Stop the loader unless a save is in progress; always stop the expander
    	if (status != PlaylistStatus.SAVING)
	    	{
	    	if (loader != null && (loader.isRunning() || loader.isPending()))
		        {
	    		loader.state = Playlist.PlaylistFile.State.CANCELLED;
		        }
	    	}
        if (expander != null && (expander.isRunning() || expander.isPending()))
            {
    		expander.cancel();
            }
    	
    	super.onDestroy();
    	}
    
    static boolean isExpanding(ContextWrapper wrapper)
        {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
        }
    
    static boolean isLoading(ContextWrapper wrapper)
        {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
        // with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }
    static boolean isSaving(ContextWrapper wrapper)
        {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }
    private static PlaylistStatus readStatus(ContextWrapper wrapper)
    	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS))
    		{
    		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    		// name.
    		status = Enum.valueOf(PlaylistStatus.class, prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	
    	return status;
    	}
    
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
        		// Without the extra, playlists older than one day (86400000 ms) are treated as
        		// stale.
        		long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		
        		if (filename != null && !"".equals(filename))
        			{
        			Playlist p = loadPlaylist(filename, maxAgeInMilliseconds);
        			
        			// The cancel check comes before the null check on p, so a cancelled load
        			// reports CANCELLED_LOADING even if a playlist was read.
        			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        				{
        				// Cancelled
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        	            broadcastError(filename, null); // playlist_id is irrelevant
        	            return;
        				}
        			else if (p != null)
	        			{
	        			// Announce the loaded playlist
	        			if (p != null)
	        				{
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    
                            // The static current playlist is replaced before the broadcast, so
                            // receivers that call getPlaylist() see the new one.
                            currentPlaylist = p;
                            
                            broadcastIntent.putExtra(Audio324680_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
	        				}

	        			return;
	        			}
	        		}
        		else
        			{
        			setStatus(PlaylistStatus.ERROR_LOADING);
    	            broadcastError(filename, null); // playlist_id is irrelevant
    	            return;
        			}
        		
                // Reached when the load was neither cancelled nor successful, for example because
                // the file was stale, missing or unreadable. The status set inside loadPlaylist
                // says which.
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
        		
        		Playlist inputPlaylist = currentPlaylist;
        		if (inputPlaylist != null)
        			{
        			// Missing resource ids default to 0, and getStringArray throws
        			// Resources.NotFoundException for an id that does not exist.
        			int res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int res_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int res_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         			
        	        String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename passes the empty check, but savePlaylist then rejects it
        			// with ERROR_SAVING.
        			boolean save_after_expanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	    
            		Playlist outputPlaylist = null;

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
	            	        expander = new Playlist.PlaylistBuilder(inputPlaylist.id,
	            	        		inputPlaylist.title);
	            		    if (expander != null)
		            		    {
		            	        String[] files = resources.getStringArray(res_files);
		            	        String[] titles = resources.getStringArray(res_titles);
		            	        String[] descriptions = resources.getStringArray(res_descriptions);
		            	        String[] track_types = resources.getStringArray(res_track_types);
		            	        
		            	        expander.description = inputPlaylist.description;
		            	        expander.author = inputPlaylist.author;
		            	        expander.title = inputPlaylist.title;
		            	    	expander.imageUrl = inputPlaylist.imageUrl;
		            	    	
		            	        outputPlaylist = expander
		           					 		.addTracks(files, titles, descriptions, track_types)
		           					 		.build();
		            		    }
            				}
                		}
            		
            		// The expander is checked here because onStartCommand may cancel it while
            		// build() is running.
            		if (expander == null || !expander.isCancelled())
	        			{
	            		if (outputPlaylist != null)
		        			{
		        			setStatus(PlaylistStatus.EXPANDED);
		        			
		        			if (outputPlaylist != null)
			        			{
								// Announce the expanded playlist
			                    Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction("com.mivorio.dev663317.app656589.Audio324680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	
                                // Once the expand succeeds, the expanded playlist replaces the
                                // input as the current one, and later SAVE actions write the
                                // expanded playlist.
                                currentPlaylist = outputPlaylist;
                                broadcastIntent.putExtra(Audio324680_PlaylistManager.EXTRA_PLAYLIST_ID, outputPlaylist.id);
                                sendBroadcast(broadcastIntent);
			        			}
	            		
		        			if (save_after_expanding)
		        				{
		        				// Saving runs on the same worker thread and sets SAVING, then
		        				// either SAVED with a PLAYLIST_SAVED broadcast or ERROR_SAVING
		        				// with an error broadcast.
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
	                broadcastError(null, null);
	                return;
        			}
        		}
        	
            if (ACTION_SAVE.equals(action))
                {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no playlist has been loaded or expanded, currentPlaylist is null and the
                // save fails with ERROR_SAVING.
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
