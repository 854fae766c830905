/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, one
 * intent at a time. The static current playlist is the state shared with callers: LOAD sets it,
 * EXPAND reads it and replaces it with the expanded copy, and SAVE writes it to a private file.
 * Every step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the
 * static readers can query progress without a reference to the service. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved or error) carrying filename, playlist id or
 * status extras. CANCEL is acted on in onStartCommand on the main thread, which flags and cancels
 * the running loader or expander and then stops the service.
 */
package com.cyrolio.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524036_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in flight; savePlaylist reuses this field for its writer.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Expander expander;
    /**
     * Only ever set to true, in onStartCommand, so once set it makes every later LOAD or EXPAND in
     * this service instance report cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast below has a
     * broadcaster.
     */
    private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so it outlives each short-lived service instance and can be reached through the
	 * getter and setter below.
	 */
	private static Playlist currentPlaylist;
	
    public Audio524036_PlaylistManager() {
        super("Audio524036_PlaylistManager");
    }
    
    /**
     * Reads the same preferences file and key that setStatus writes, returning UNKNOWN when the
     * key is absent; valueOf needs a PlaylistStatus name, which is all setStatus stores.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.cyrolio.songs.amardig.Audio524036.PlaylistManager", ContextWrapper.MODE_PRIVATE);

        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

		return status;
	}

    static boolean isExpanding(ContextWrapper cw) {
    	
    	return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status, so they reflect the last status any instance stored,
     * even after that instance has ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    
    	PlaylistStatus status = readStatus(cw);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        
    	PlaylistStatus status = readStatus(cw);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * The action strings below share this prefix, but the extra keys begin with a different one.
     */
    public static String getActionPrefix() {
    	
    	return "com.cyrolio.songs.amardig.Audio524036.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * An explicit intent aimed at this service; onHandleIntent reads the filename back under the
     * same extra key.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	
        Intent msgIntent = new Intent("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.action.LOAD", null, ctx, Audio524036_PlaylistManager.class);
        msgIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the staleness check
        msgIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return msgIntent;
    }
    
    @Override
    public void onCreate() {

        super.onCreate();

        // Get the broadcaster to send the message back to the activity
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

    	// The loader is not cancelled while saving, because during SAVE that field holds the
    	// writer.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.FileHandler.State.PENDING || loader.state == Playlist.FileHandler.State.RUNNING)) {
            loader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if(expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    /**
     * Dispatches on the action. Each branch stores its in-progress status before doing work, so
     * readers of the preferences see the step while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	Playlist playlist = null;
    	String filename, playlistID;
        String[] trackFileNames, trackTitles, trackDescriptions, trackTypeDescs;
        long maxAge;
        int trackFilesResId, trackTitlesResId, trackDescriptionsResId, trackTypesResId;
        boolean saveAfterExpanding;
        Resources res = null;
        
    	if(intent != null) {
    	      	        
	        final String action = intent.getAction();
	        
	        if("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.action.LOAD".equals(action)) {
	
	        	setStatus(PlaylistStatus.LOADING);
	        	filename = intent.getStringExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.FILENAME");
	        	// When the extra is absent, the default max age is a day. createLoadIntent always
	        	// sends 0.
	        	maxAge = intent.getLongExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

	        	// A null or empty filename fails at once; broadcastError adds the filename extra
	        	// only when it is not null.
	        	if(filename == null || "".equals(filename)) {

	        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
	        	}
	        	else {
	        		// do the load in this thread
	        		playlist = loadPlaylist(filename, maxAge);
	
		        	// Cancellation overrides a successful load. By this point loadPlaylist may
		        	// already have stored FRESH and notified AudioService, and that status is
		        	// overwritten here.
		        	if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        		
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
		        	}
		        	else if(playlist != null) {
		        		
		        		if(playlist != null) {
		        			
				            Intent localIntent = new Intent();
				            localIntent.setAction("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The current playlist is replaced before the broadcast, so a receiver
				            // that calls getCurrentPlaylist gets this playlist.
				            Audio524036_PlaylistManager.setCurrentPlaylist(playlist);
				            localIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.FILENAME", filename);
				            localIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				            
				            // Broadcast whatever event was successful
				            broadcaster.sendBroadcast(localIntent);		        			
		        		}
		        	}
		        	else {
	
		        		Intent localIntent = new Intent();
	        			localIntent.setAction("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// This carries the status that loadPlaylist left: STALE, NOT_FOUND or
	        			// ERROR_LOADING.
	        			localIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.STATUS", status.name());
	        			localIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.FILENAME", filename);
	
	        			// Broadcasts the not loaded event
				        broadcaster.sendBroadcast(localIntent);		        			
		        	}
	        	}
	        }
	        
	        else if("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.action.EXPAND".equals(action)) {
	
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// EXPAND works on whatever LOAD or setCurrentPlaylist left in the static field.
	        	Playlist currentPlaylist = Audio524036_PlaylistManager.getCurrentPlaylist();

	        	if(currentPlaylist == null) {
	        		
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
	        	}
    			else {
    				
    				playlistID = currentPlaylist.id;
    				// The caller must send all four array ids. An id of 0 is not a valid resource,
    				// and getStringArray then throws Resources.NotFoundException, which nothing
    				// here catches.
    				trackFilesResId = intent.getIntExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
    				trackTitlesResId = intent.getIntExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
    				trackDescriptionsResId = intent.getIntExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				trackTypesResId = intent.getIntExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				filename = intent.getStringExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.FILENAME");
    	        	// A null filename passes this test, but savePlaylist then rejects it with
    	        	// ERROR_SAVING.
    	        	saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        			
                	if(cancelRequested) {
    	        		
    	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, currentPlaylist.id);
    	        		return;
                	}
                	else {
                		
                		if(currentPlaylist != null) {

                			res = this.getResources();

                			if(res != null) {
                				
                	        	expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                	        	
                	        	if(expander != null) {
                	        		
            		                trackFileNames = res.getStringArray(trackFilesResId);
            		                trackTitles = res.getStringArray(trackTitlesResId);
            		                trackDescriptions = res.getStringArray(trackDescriptionsResId);
            		                trackTypeDescs = res.getStringArray(trackTypesResId);
                	        		
            		                // The metadata is copied over so the expanded playlist keeps
            		                // the description, author and dates of the one it replaces.
            		                expander.description = currentPlaylist.description;
            		                expander.author = currentPlaylist.author;
            		                expander.created = currentPlaylist.created;
            		                expander.modified = currentPlaylist.modified;

            		                playlist = expander.expand(
            		                		trackFileNames, 
            		                		trackTitles, 
            		                		trackDescriptions, 
            		                		trackTypeDescs
            		                ).toPlaylist();
    		                	}
                			}
                		}
                	}

                	// onStartCommand can cancel the expander from the main thread while expand
                	// runs, and the result is then discarded.
                	if(expander != null && expander.isCancelled()) {

                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistID);
                		return;
                	}
                	
                	if(playlist != null) {

                		setStatus(PlaylistStatus.EXPANDED);

                		// AudioService receives the playlist as it was before expansion, because
                		// the local currentPlaylist still refers to it; the static field is
                		// replaced just below.
                		AudioService.onPlaylistExpanded(currentPlaylist);

                		if(playlist != null) {

                            Intent localIntent = new Intent();
                            localIntent.setAction("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio524036_PlaylistManager.setCurrentPlaylist(playlist);
                            localIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            
                            // Broadcast whatever event was successful
                            broadcaster.sendBroadcast(localIntent);		        			
                		}
                		
                		// The save runs synchronously after the EXPANDED broadcast, so the stored
                		// status ends as SAVED or ERROR_SAVING instead of EXPANDED.
                		if(saveAfterExpanding) {
                			savePlaylist(playlist, filename);
                		}
                	}
                	else {
                		
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistID);
                	}
    			}
	        }
	        
	        else if("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.action.SAVE".equals(action)) {
	        	
	        	setStatus(PlaylistStatus.SAVING);
	        	// savePlaylist sets the status again, to ERROR_SAVING when there is no current
	        	// playlist or no filename.
	        	savePlaylist(Audio524036_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.FILENAME"));
	        }
	        
	        else if("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.action.CANCEL".equals(action)) {
	        	
	        }        
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread while onHandleIntent may still be busy with an
		// earlier intent, which is why CANCEL acts here instead of waiting in the queue. The
		// intent still goes on to super and is queued, where its branch does nothing.
		final String action = intent != null ? intent.getAction() : null;
		
		if(action != null && "com.cyrolio.songs.amardig.Audio524036.PlaylistManager.action.CANCEL".equals(action)) {
            cancelRequested = true;

            if(loader != null) {
            	loader.state = Playlist.FileHandler.State.CANCELLED;
            }

            if(expander != null) {
                expander.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error, and stores
     * the matching status in each case except cancellation, where the caller stores
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {

        Playlist playlist = null;

        // Reads the playlist file. This runs on the IntentService's background thread.
        loader = new Playlist.FileHandler();

        if(loader != null) {
            try {

        		// Taken before the load, so the file's age is measured from when loading began.
        		long timestamp = System.currentTimeMillis();

                // A FileNotFoundException here leads to NOT_FOUND, and any other IOException leads
                // to ERROR_LOADING.
                loader.load(this, filename);


                // A cancelled load returns null, and the caller reports CANCELLED_LOADING.
                if(loader.isCancelled()) {
                    return playlist;
                }
                if(loader.state == Playlist.FileHandler.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: with maxAgeMS equal to DAY_IN_MILLIS, a file stamped 1000 and a load
                // starting at 1000 + DAY_IN_MILLIS + 1 has an age of one day plus 1 ms and is
                // STALE. A stamp later than the start gives a negative age, which is STALE too.
                long age = timestamp - loader.timestamp;

                // reject the playlist if it's too stale
                if(maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = new Playlist(loader, this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about playlists that passed every check above.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * The file goes to app-private storage through openFileOutput, and MODE_PRIVATE replaces any
     * existing content.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if(playlist == null || filename == null || "".equals(filename)) {

    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
        else {
            setStatus(PlaylistStatus.SAVING);
            // Writes the playlist file. This runs on the IntentService's background thread.
            loader = new Playlist.FileHandler(playlist);

            if(loader != null) {
                DataOutputStream output = null;

                try {
                    // RUNNING during the write lets onStartCommand's cancel set CANCELLED,
                    // although the write itself does not check it.
                    loader.state = Playlist.FileHandler.State.RUNNING;

                    try {
                        output = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));

                        if(output != null) {
                            loader.write(output);
                            loader.state = Playlist.FileHandler.State.DONE;
                        }
                    }
                    catch (IOException e) {
                        // The writer is marked FAILED, and the exception is then rethrown so the
                        // outer catch reports ERROR_SAVING.
                        loader.state = Playlist.FileHandler.State.FAILED;
                        throw e;
                    }
                    finally {
                        // Close runs even if flush throws, and an exception from either one also
                        // reaches the outer catch.
                        if(output != null) {
                            try {
                                output.flush();
                            }
                            finally {
                                output.close();
                            }
                        }
                    }

    	            // Reached only when the write, flush and close all finished without an
    	            // IOException.
    	            setStatus(PlaylistStatus.SAVED);

    	            Intent localIntent = new Intent();
                    localIntent.setAction("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.FILENAME", filename);

                    // Broadcasts the saved event
    	            broadcaster.sendBroadcast(localIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is persisted before the caller goes on to
     * broadcast or return.
     */
    private void setStatus(PlaylistStatus status) {
    	
    	this.status = status;
    	
        SharedPreferences prefs = this.getSharedPreferences("com.cyrolio.songs.amardig.Audio524036.PlaylistManager", ContextWrapper.MODE_PRIVATE);

        if(prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field, so callers set the status first. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyrolio.songs.amardig.Audio524036.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
        	localIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
        	localIntent.putExtra("com.cyrolio.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        // Broadcasts the error event
        broadcaster.sendBroadcast(localIntent);    	
    }
}
