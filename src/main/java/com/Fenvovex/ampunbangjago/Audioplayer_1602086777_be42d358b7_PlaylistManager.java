/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. A load reads a file header, checks its age,
 * then reads the playlist and hands it to AudioService. An expand builds a new playlist from the
 * current one plus four string-array resources, and a save writes the current playlist through a
 * FileStore. Each progress step is kept in a volatile field and mirrored to SharedPreferences, so
 * the static helpers can read it without an instance. The static currentPlaylist is shared: load
 * and expand results replace it, while expand and save read it.
 */
package com.Fenvovex.ampunbangjago;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602086777_be42d358b7_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names; intent extras use the separate EXTRA_PREFIX
	 * instead.
	 */
	private static final String KEY_PREFIX = "com.Fenvovex.ampunbangjago.Audioplayer_1602086777_be42d358b7.PlaylistManager.";
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * SharedPreferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.Fenvovex.ampunbangjago.Audioplayer_1602086777_be42d358b7.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = KEY_PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_PREFIX = KEY_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	// status
	private static final String STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker; onDestroy reads it to decide whether to cancel the file task.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// current playlist
	private static Playlist currentPlaylist;
	/**
	 * Hold the most recent file task and expander so the cancel path, running on the main thread,
	 * can flag them while the worker is busy.
	 */
	private volatile Playlist.FileStore loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a cancel intent; the load path checks it after reading and the expand path
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	// broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1602086777_be42d358b7_PlaylistManager() {
		super("Audioplayer_1602086777_be42d358b7_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//only cancel the playlist file task on destroy if not saving
		if (status != PlaylistStatus.SAVING) {
			// cancel reading or writing the playlist file
			if (loader != null) {
				// Only a pending or running loader is flagged; a task that already finished is
				// left alone.
				if ((loader.isPending()) || (loader.isRunning())) {
					loader.state = Playlist.FileStore.State.CANCELLED;
				}
			}
		}
		// cancel expanding walklist
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86400000 ms) applies only when the extra is absent;
				// createLoadIntent puts 0, which turns the age check in loadPlaylist off.
				final long MaxAgeMlliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //24hours
				// A null or empty name fails at once; for null, broadcastError leaves the filename
				// extra out, while an empty name is sent as is.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, MaxAgeMlliSecs);
				// are we cancelled?
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					// Checked after loadPlaylist returns, so a cancel wins over a successful read,
					// even though AudioService may already have been handed the playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The playlist is null when the file was stale, not found, unreadable or its
				// header read was cancelled or failed; the not-loaded broadcast carries the status
				// so receivers can tell which.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	    		// Take a local copy of the shared static so a concurrent replacement cannot change
	    		// it midway through expansion.
	    		final Playlist walklist = currentPlaylist;
	    		if (walklist == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
	    		final String currentWalklistID = walklist.id;
	    		Playlist expandedWalklist = null;
	    		// get resources
	    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only when the flag is true and the name is not empty; a null name
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    		if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, walklist.id);
					return;
	    		} else if (walklist != null) {
	    			final Resources resources = getResources();
	        		if (resources != null) {
	            		// Storing the new expander in the field lets a cancel intent reach it; the
	            		// caller must supply all four resource ids, since a missing extra yields 0
	            		// for getStringArray.
	            		expander = new Playlist.Expander(walklist.id, walklist.name);
	            		if (expander != null) {
	                		final String[] files = resources.getStringArray(filesResId);
	                		final String[] titles = resources.getStringArray(titlesResId);
	                		final String[] descriptions = resources.getStringArray(descriptionsResId);
	                		final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                		// Folder locations and extraData are carried over so the expanded
	                		// playlist keeps the current one's settings.
	                		expander.dataFolder = walklist.dataFolder;
	                		expander.imageFolder = walklist.imageFolder;
	                		expander.thumbnailFolder = walklist.thumbnailFolder;
	                		expander.extraData = walklist.extraData;
	                		// A null result from build falls through to ERROR_EXPANDING below.
	                		expandedWalklist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
	        		}
	    		}
	    		// are we cancelled?
	    		if ((expander != null) && expander.isCancelled()) {
					// Here the expander's own flag decides, so a cancel that arrived during
					// expansion is reported with the original playlist id.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentWalklistID);
	    		} else if (expandedWalklist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded walklist, which broadcastPlaylistExpanded also
					// publishes and makes current.
					AudioService.onPlaylistExpanded(expandedWalklist);
		    		if (expandedWalklist != null) {
		    			broadcastPlaylistExpanded(expandedWalklist);
		    		}
		    		// Saving happens after the expanded broadcast, so listeners see the new list
		    		// before it is written to the file named in the same intent.
		    		if (save) {
		    			savePlaylist(expandedWalklist, filename);
		    		}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, currentWalklistID);
	    		}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist makes savePlaylist report
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			} 
		}
	}
	
	/**
	 * A cancel is handled here, on the main thread as the intent arrives, so it can flag a task
	 * running on the worker; the intent is still passed to super and later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.FileStore.State.CANCELLED;
				}
				// cancel expanding walklist
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds a load request with a max age of 0, so loadPlaylist reads the file whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602086777_be42d358b7_PlaylistManager.class);
		intent.putExtra(Audioplayer_1602086777_be42d358b7_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1602086777_be42d358b7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    private Playlist loadPlaylist(String filename, long MaxAgeMlliSecs) {
    	Playlist playlist = null;
		loader = new Playlist.FileStore();
		if (loader != null) {
			try {
				// The time is taken before the header read, so a slow read does not inflate the
				// age.
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
		            long age = now - loader.timestamp;
		            // Example with a limit of 86400000: a timestamp 90000000 ms old is STALE; so
		            // is one 1000 ms in the future (age -1000); a limit of 0 or less skips the
		            // check.
		            if (MaxAgeMlliSecs > 0 && (age < 0 || age > MaxAgeMlliSecs)) {
						setStatus(PlaylistStatus.STALE);
		            } else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before this manager's own broadcast and before
						// onHandleIntent's cancel check.
						AudioService.onPlaylistLoaded(playlist);
		            }					
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file counts
				// as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name skips the write and falls to the error tail.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader with a writer while status is SAVING means onDestroy leaves
			// this write running.
			loader = new Playlist.FileStore(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	       	try {
	       		loader.write(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	       		broadcastPlaylistSaved(filename);
	   			// Returning here skips the error status and broadcast below.
	   			return;
	       	} catch (IOException e) {
				e.printStackTrace();
	       	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
    /**
     * The field serves this instance and onDestroy; the persisted copy serves the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }
    
    /**
     * Reads the persisted status from any context, giving UNKNOWN when nothing has been written
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (preferences != null && preferences.contains(STATUS)) {
    		playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
    
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so the new status is visible to getStatus as soon
    			// as setStatus returns; blocking is acceptable on the worker thread.
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
	       	// The playlist becomes current before the broadcast, so receivers calling
	       	// getCurrentPlaylist see the new one.
	       	currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status at send time, such as STALE or NOT_FOUND, tells receivers why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
   
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // As with loading, the expanded list is made current before receivers are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Every failure and cancel path ends here; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Lets other code install the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

}
