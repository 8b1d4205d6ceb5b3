/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is tracked as a PlaylistStatus, held in
 * a volatile field and also persisted to SharedPreferences so that static helpers can read it
 * without a service instance. The loaded or expanded playlist is kept in a static field that
 * outlives the service. A CANCEL request is handled as soon as it arrives, on the main thread. It
 * sets a flag and cancels the active loader or expander, and the worker checks this after its work
 * finishes.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast15252_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions are built from this prefix plus a suffix such as
	 * "broadcast.PLAYLIST_LOADED", so receivers must filter on the combined string.
	 */
	public static String getActionPrefix() {
		return "com.elmezo.AlBalushiHuzzamp3.Podcast15252.PlaylistManager.";
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Podcast15252_PlaylistManager() {
		super("Podcast15252_PlaylistManager");
	}

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; broadcastError copies it into the STATUS extra, so setStatus must run before
     * broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value; it uses the same preferences file and
	 * key that setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.elmezo.AlBalushiHuzzamp3.Podcast15252.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * commit writes synchronously, so once this returns, getStatus called from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.elmezo.AlBalushiHuzzamp3.Podcast15252.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }

    /**
     * Held in fields so that onStartCommand and onDestroy on the main thread can cancel work
     * running on the worker thread; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by the CANCEL action; loading and expanding both check it.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager localBroadcastManager;
	
    /**
     * Static so the playlist survives after the service stops itself when its queue is empty;
     * getCurrentPlaylist and setCurrentPlaylist expose it to other classes.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish when the status is SAVING, but an expander
		// that is pending or running is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		} if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because intents handed to onHandleIntent wait behind the one
		// already running; the intent is still passed to super and is later queued into the empty
		// CANCEL branch.
		if (intent != null) {
			if ("com.elmezo.AlBalushiHuzzamp3.Podcast15252.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				} if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Passing a max age of 0 turns off the staleness check, because loadPlaylist compares the age
     * only when the max age is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.Podcast15252.PlaylistManager.action.LOAD", null, context, Podcast15252_PlaylistManager.class);
		intent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elmezo.AlBalushiHuzzamp3.Podcast15252.PlaylistManager.action.LOAD".equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
			    String filename = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.FILENAME");
			    // Defaults to one day when no maximum age is given
			    long maxAge = intent.getLongExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			    // A null or empty filename fails at once with ERROR_LOADING, and the ERROR
			    // broadcast then carries no FILENAME extra.
			    if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
			    } else {
				    Playlist playlist = loadPlaylist(filename, maxAge);
				    // Cancellation is checked only after loading finishes, so a playlist loaded in
				    // the meantime is dropped and is never stored in currentPlaylist.
				    if (cancelled || 
				    		(loader != null && loader.isCancelled()) || 
				    		(expander != null && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
				    } else {
				    	if (playlist != null) {
				    		if (playlist != null) {
						        Intent playlistLoadedIntent = new Intent();
						        playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // currentPlaylist is replaced before the broadcast, so receivers
						        // that call getCurrentPlaylist already see the new playlist.
						        currentPlaylist = playlist;
						        playlistLoadedIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.FILENAME", filename);
						        playlistLoadedIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
				    		}
					    } else {
						    // The STATUS extra carries whatever loadPlaylist left, such as STALE,
						    // NOT_FOUND or ERROR_LOADING.
						    Intent playlistNotLoadedIntent = new Intent();
						    playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    playlistNotLoadedIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.STATUS", status.name());
	                        playlistNotLoadedIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.FILENAME", filename);
						    localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
					    }
				    }
			    }
			} else if ("com.elmezo.AlBalushiHuzzamp3.Podcast15252.PlaylistManager.action.EXPAND".equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    Playlist oldPlaylist = currentPlaylist;
			    if (oldPlaylist == null) {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    } else {
				    String oldPlaylistId = oldPlaylist.id;
				    // A missing id defaults to 0, and getStringArray(0) throws NotFoundException;
				    // expandPlaylist catches it and returns null, which this branch reports as
				    // ERROR_EXPANDING.
				    int filesResId = intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.FILES_RES_ID", 0);
				    int titlesResId = intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				    int descriptionsResId = intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    int trackTypesResId = intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    String filename = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.FILENAME");
				    // A null filename passes the empty-string test, so the save can still be
				    // attempted; savePlaylist then rejects the null and reports ERROR_SAVING.
				    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				    Playlist playlist = expandPlaylist(oldPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				    // If cancelled was already set, expandPlaylist has broadcast the error itself
				    // and returns null; the !cancelled test below then stops a second ERROR
				    // broadcast.
				    if (expander == null || !expander.isCancelled()) {
					    if (playlist != null) {
						    setStatus(PlaylistStatus.EXPANDED);
						    // The service gets the expanded playlist before it is published.
						    AudioService.onPlaylistExpanded(playlist);
					        if (playlist != null) {
						        Intent playlistExpandedIntent = new Intent();
						        playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        currentPlaylist = playlist;
						        playlistExpandedIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
					        }
					        // The save runs after the EXPANDED broadcast, so the final status
					        // becomes SAVED or ERROR_SAVING rather than EXPANDED.
					        if (save) {
				    			savePlaylist(playlist, filename);
					        }
					    } else if (!cancelled) {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, oldPlaylistId);
			    		}
				    } else {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, oldPlaylistId);
				    }
			    }
			} else if ("com.elmezo.AlBalushiHuzzamp3.Podcast15252.PlaylistManager.action.SAVE".equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
			    String filename = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.FILENAME");
		    	// If no playlist has been loaded or expanded, currentPlaylist is null and the save
		    	// ends in ERROR_SAVING.
		    	savePlaylist(currentPlaylist, filename);
			} else if ("com.elmezo.AlBalushiHuzzamp3.Podcast15252.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
    }
    
    /**
     * Returns a playlist only when the stored one is fresh, leaving FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING in the status. If the loader was cancelled, the status stays LOADING, and the
     * caller sees the cancellation and sets CANCELLED_LOADING. For example, with maxAge 86400000
     * and a timestamp 90000000 ms before now, the age exceeds maxAge, so the result is STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;

    	// The loader is stored before load runs, so a CANCEL arriving during the load can reach
    	// it.
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
	    	try {
	    		// The time is taken before loading, so the age is measured from when the request
	    		// started.
	    		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (!loader.isCancelled() && !loader.isError()) {
		    		long age = now - loader.timestamp;
		    		// A positive maximum age rejects playlists that are too old or dated in the future
		    		if (maxAge > 0 && (age < 0 || age > maxAge)) {
		    	        setStatus(PlaylistStatus.STALE);
		    		} else {
		    			playlist = loader.readPlaylist(this);
	    		        setStatus(PlaylistStatus.FRESH);
	    		        // AudioService receives the playlist before the caller stores and
	    		        // broadcasts it.
	    		        AudioService.onPlaylistLoaded(playlist);
		    		}
	    		} else if (loader.isError()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException e) {
		        // FileNotFoundException is caught before the wider IOException, so a missing file
		        // gives NOT_FOUND instead of ERROR_LOADING.
		        setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return playlist;
    }
    
    /**
     * Builds a new playlist from four string-array resources and carries over the old playlist's
     * track index, position, repeat mode and shuffle mode. It returns null if cancelled or if any
     * resource is missing. In the cancelled branch it reads oldPlaylist.id, so the caller must
     * pass a non-null playlist.
     */
    private Playlist expandPlaylist(Playlist oldPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    	Playlist playlist = null;
    	if (cancelled) {
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	broadcastError(null, oldPlaylist.id);
    	} else {
    		if (oldPlaylist != null) {
    			Resources resources = getResources();
    			if (resources != null) {
	    	    	// The expander is stored before the slow resource reads, so a CANCEL can reach
	    	    	// it while it is working.
	    	    	expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
	    			if (expander != null) {
	    				try {
					        String files[] = resources.getStringArray(filesResId);
					        String titles[] = resources.getStringArray(titlesResId);
					        String descriptions[] = resources.getStringArray(descriptionsResId);
					        String trackTypes[] = resources.getStringArray(trackTypesResId);
				        	expander.currentTrackIndex = oldPlaylist.currentTrackIndex;
				        	expander.currentTrackPosition = oldPlaylist.currentTrackPosition;
				        	expander.repeatMode = oldPlaylist.repeatMode;
				        	expander.shuffleMode = oldPlaylist.shuffleMode;
	    					playlist = expander
	    						.setTracks(files, titles, descriptions, trackTypes)
	    						.build();
	    				} catch (Resources.NotFoundException e) {
	    					// A missing resource id leaves nothing to expand with: reported as an error.
	    					e.printStackTrace();
	    				}
	    			}
    			}
    		}
    	}
    	return playlist;
    }
    
    /**
     * Replaces loader with one that wraps the playlist, so onDestroy, seeing status SAVING, lets
     * the save finish. A null playlist or a null or empty filename skips saving and goes straight
     * to ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
			    	loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		    		Intent playlistSavedIntent = new Intent();
		            playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.FILENAME", filename);
		            localBroadcastManager.sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
	    	} else {
		        return;
	    	}
    	} else {
	        error = true;
    	}
    	if (error) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
    	}
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either to
     * be absent.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.FILENAME", filename);
        } if (oldPlaylistId != null) {
            errorIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

	/**
	 * Reads the persisted status, so it works from any component even when no service instance
	 * exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only for LOADING or EXPANDING; a status left at LOADING after a cancelled load still
	 * counts as loading until the caller updates it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only for SAVING or EXPANDING, read from the persisted status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
