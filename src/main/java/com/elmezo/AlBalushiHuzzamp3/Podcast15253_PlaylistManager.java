/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. Load reads a
 * saved playlist and checks its age. Expand builds a new playlist from the current one's metadata
 * and four string-array resources, and may then save it. Save writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, which readStatus and the is* helpers read from other components. Outcomes go out as
 * local broadcasts carrying filename, playlist id or status extras. The static currentPlaylist
 * links the steps, since expand and save take their input from what load or expand stored there. A
 * cancel intent is caught in onStartCommand on the main thread, so it can flag work that is
 * already running.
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

public class Podcast15253_PlaylistManager extends IntentService {
    /**
     * Every action string shares this prefix, and getActionPrefix returns it to other classes.
     */
    private static final String ACTION_PREFIX = "com.elmezo.AlBalushiHuzzamp3.Podcast15253.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use their own prefix, which lacks the Podcast15253 segment of ACTION_PREFIX. They
     * must therefore be read through these constants and not rebuilt from the action prefix.
     */
    public static final String EXTRA_PREFIX = "com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Shared by every instance of the service and by its callers. Load and expand store their
     * result here before broadcasting, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;
    private static final String PREFERENCES_NAME = "com.elmezo.AlBalushiHuzzamp3.Podcast15253.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * setStatus keeps it equal to the persisted copy.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile references to the loader or expander of the job in progress, so that onStartCommand
     * and onDestroy on the main thread can cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never reset. Once true, later load and expand intents
     * handled by this instance end as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Podcast15253_PlaylistManager() {
        super("Podcast15253_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Falls back to UNKNOWN when no value is stored. The stored string must be a PlaylistStatus
     * name, as setStatus writes, or valueOf throws. Because the value lives in preferences, a
     * status written by a service that has since stopped is still returned.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCES_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The maximum age of 0 overrides the one-day default that onHandleIntent uses when the extra
     * is missing. Since loadPlaylist checks age only when the maximum is positive, a playlist
     * loaded through this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        long maxAgeMillisecs = 0;

        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15253_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this goes through readStatus. It therefore
     * reflects the last persisted step rather than whether a service is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, so a save that has begun is not cut short
        // when the service is destroyed. A loader doing anything else is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // The expander is cancelled whether it is running or only pending.
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once. When the name is null, the error
                // broadcast carries no filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading, so a cancel that arrived on the main thread while the
                // load ran discards the result. The expander check covers an expander left from an
                // earlier expand intent on this instance.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expansion works on the playlist stored by an earlier load or expand. Without one
                // it fails at once with ERROR_EXPANDING and no extras.
                Playlist expandingPlaylist = currentPlaylist;

                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = expandingPlaylist.id;

                // The default 0 is not a valid resource id: getStringArray throws if a caller omits
                // any of these extras, and the expansion ends in ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // A null filename passes this test, so saving can still be requested; savePlaylist
                // then rejects the null name and reports ERROR_SAVING. Only an empty name turns
                // saving off.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                } else if (expandingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before building so that a cancel or
                        // onDestroy can reach it. It copies author, image, description and
                        // language from the current playlist and takes its tracks from the four
                        // arrays.
                        playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                        if (playlistExpander != null) {
                            try {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = expandingPlaylist.author;
                                expander.imageUrl = expandingPlaylist.imageUrl;
                                expander.description = expandingPlaylist.description;
                                expander.language = expandingPlaylist.language;

                                playlist = expander.setTracks(filenames, titles, descriptions, trackTypes)

                                        .build();
                            } catch (Resources.NotFoundException e) {
                                // A missing resource leaves playlist null. Below, that ends as
                                // ERROR_EXPANDING unless a cancel was flagged.
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Checked after building, so a cancel during expansion wins over a result that was
                // produced anyway.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService learns of the new playlist before the broadcast and before any
                    // save.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on this same worker thread. savePlaylist sets SAVING and then
                    // SAVED or ERROR_SAVING, overwriting EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no playlist stored, or with a null or empty filename, this ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so it can flag a
        // load or expansion that onHandleIntent is still running. The cancel intent is still
        // passed to super and queued, where onHandleIntent does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Once the service is destroyed, onDestroy repeats the cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING on failure. When the
     * loader reports cancellation without an error, status stays LOADING and null goes back to the
     * caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus statusOnFailure = null;
            try {
                // now is taken before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isError() && !playlistLoader.isCancelled()) {
                    long ageMillis = now - playlistLoader.timestamp;
                    // Example: with the one-day maximum of 86400000 ms and a timestamp 90000000 ms
                    // before now, the age exceeds the maximum and the result is STALE. A timestamp
                    // later than now gives a negative age and is also stale.
                    if ((maxAgeMillisecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told of the fresh playlist before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.isError()) {
                    statusOnFailure = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass. A missing file reports NOT_FOUND instead of the generic error.
                statusOnFailure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusOnFailure = PlaylistStatus.ERROR_LOADING;
            }

            // Status is written once after the try, so each failure path sets a single final
            // status.
            if (statusOnFailure != null) {
                setStatus(statusOnFailure);
            }
        }

        return playlist;
    }

    /**
     * Every path other than success ends in ERROR_SAVING and an error broadcast, including a null
     * playlist, a null or empty name and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistLoader with a loader that is saving lets onDestroy, which sees
            // SAVING, leave it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The early return means the failure handling below runs only when saving did
                    // not complete.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // readStatus in another component sees the value as soon as this returns.
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so setStatus must be called first. Filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
