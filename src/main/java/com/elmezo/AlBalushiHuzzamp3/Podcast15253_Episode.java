/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, seek, download, cancel, delete and share it. onStart binds a playback service and an
 * audio cache service and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, and sets the service fields back to null.
 * When the playback service connects, its callback reconciles this screen's playlist with the one
 * the service holds, then refreshes the seek bar, status text and menus. Screen state is keyed on
 * trackIndex and the URI that getCurrentFileUri derives from it, and cache and download broadcasts
 * naming any other URI are ignored. Seek positions are saved per URI in the cache service, so a
 * track shown again later starts from where it was left.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. It holds live handles to both services only between onStart
 * and onStop. Every method that uses audioService or audioCacheService therefore checks for null
 * first, or falls back to sending an Intent to the service.
 */
public class Podcast15253_Episode extends AndromoActivity {

    /**
     * Shared across instances. It gates the download-related entries in both the context menu and
     * the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared helper whose only use here is in isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();
    /**
     * Non-null only while the playback service is connected. The connection callback sets it and
     * onServiceDisconnected and onStop clear it.
     */
    private AudioService audioService;
    /**
     * Set true once onServiceConnected has received a usable service object.
     */
    private boolean audioServiceBound;
    /**
     * Set when bindService has been issued but the connection may not have arrived yet. onStop
     * checks it together with the bound flag, so a bind still in flight is also released.
     */
    private boolean audioServiceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service handle. It answers status and progress queries for URIs and starts downloads
     * and deletions.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Plays the same role as audioServiceBinding, but for the cache service binding issued in
     * onStart.
     */
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Playlist whose items this screen shows. When the playback service holds an equivalent
     * playlist, this field is switched to the service's own instance so both see the same current
     * index.
     */
    private Playlist playlist;
    /**
     * Starts at -1, which means it has not been generated yet. onCreate fills it once, and
     * showTrack reads it to build an analytics label.
     */
    int analyticsId = -1;
    /**
     * Index of the item on screen, or -1 when none is shown. showTrack sets it only when the
     * playlist returns an item for the index, and it is saved in the instance state under "Track".
     */
    private int trackIndex = -1;
    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the options menu
     * exists, so every use checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean shareEnabled = true;
    private ProgressBar downloadProgress;
    private TextView statusText;
    /**
     * Mode used by the play button and by the context menu's Play item. onStart reloads it from
     * the podcast preferences each time, so the STREAM default only holds until then.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private int toolbarColor;
    /**
     * ARGB tint for the buttons and texts. applyTint replaces it with the theme or swatch text
     * color, and keeps this value when the theme attribute cannot be resolved.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Bound to the thread that creates the activity. It runs the delayed status refresh after a
     * file is deleted.
     */
    private final Handler handler = new Handler();
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private LocalBroadcastManager broadcastManager;
    /**
     * Connection callbacks for the playback service. Binding is requested in onStart and
     * startAudioService, and released in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object. If that reference yields null,
            // the connection is left marked as unbound and nothing else is done.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Syncs the seek bar with the service before the playlist is reconciled. The same call
            // also attaches the seek listener and sets the play or pause button.
            updateSeekBar();

            // Reconciliation between the two playlists. If the service has a non-empty playlist
            // that differs from ours, ours is handed over only when the service is not preparing,
            // playing or paused, so playback already running from another list continues. If the
            // playlists are the same, the service's instance is adopted. If the service has no
            // playlist or an empty one, ours is handed over.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (!playlist.isSame(servicePlaylist)) {
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                                && servicePlaylist.state != AudioService.PlaybackState.Playing
                                && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the same value this screen sends in its START and
                            // PLAY intents and checks in STATE_CHANGED broadcasts.
                            audioService.playerType = 2;
                        }
                    } else {
                        // Adopting the service's instance means getCurrentIndex and getCurrentItem
                        // on this field reflect the service's position from now on.
                        playlist = servicePlaylist;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
                // go-to-current-track item against the newly connected service.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Compares the playlist's current index with the index on screen. When the
                    // service is paused on that very item, the blinking time display is stopped.
                    boolean playlistTrackActive =
                            playlist.getCurrentIndex() == trackIndex;
                    if (playlistTrackActive) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem curItem = playlist.getCurrentItem();
                            if (curItem != null && curItem.isSame(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                }
            } else {
                // Case where no playlist was loaded yet. The service's list is adopted only if it
                // belongs to player type 2 and its recorded activity class name equals this
                // class's full name, or is contained in it. The service's current track is then
                // shown.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.getCount() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = getClass().getName();
                        if (activityClassName.equals(serviceList.activityClassName) ||
                                activityClassName.contains(serviceList.activityName)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The system calls this when the service process goes away. The handle is dropped so
            // later null checks take the Intent-based fallbacks.
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unlike the playback connection, the bound flag is set even when the reference yields
            // null. Only the work inside the null check is skipped in that case.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // First makes the shared cache file current, then preloads this podcast's own
                // cache file. The LOADED broadcast handler recognises exactly these two file
                // names. onStart repeats the same pair when the service is already bound.
                audioCacheService.switchCurrent("audio_cache.dat");
                audioCacheService.preload("Podcast15253_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Now that cache statuses can be queried, the status line is refreshed for
                        // the shown track.
                        updateStatusFor(item.uri);

                        // restore last saved position of the current track
                        boolean playlistTrackActive =
                                audioService != null &&
                                        playlist.isSame(audioService.getPlaylist()) &&
                                        (audioService.currentTrackIndex == trackIndex);
                        // The saved position is restored only when the playback service is not on
                        // this exact track. When it is, updateSeekBar already shows the live
                        // position, and a stale saved value would overwrite it.
                        if (!playlistTrackActive) {
                            restoreSavedProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility depends on the cache status, which
                    // could not be read before this connection existed.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible. The first run sets it
     * visible, because blinkVisible starts false and is toggled after use. Ticks do nothing until
     * timeCurrentText has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    /**
     * Updates the seek bar once a second while the service plays. It reschedules itself only while
     * isPlaying is true, so pausing, stopping, unbinding, or onStop nulling seekBar ends the loop.
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // The position is copied only when the service is on this screen's playlist and
                // track. Otherwise the loop keeps running without touching the bar, so it can pick
                // up again if the track becomes active.
                boolean playlistTrackActive =
                        playlist != null &&
                                playlist.isSame(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex);

                if (playlistTrackActive) {
                    int curPos = audioService.getCurrentPosition();
                    // A position of 65000 ms goes to the bar as 65000 and to the label via
                    // formatMillis. Zero or negative positions show the bar at 0 and the label
                    // "0:00".
                    if (curPos > 0) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(FormatUtils.formatMillis(curPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Finishes the activity explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported to analytics. Several handlers call this and ignore the return
        // value.
        return getString(R.string.Podcast15253_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities treated as parents for navigation, taken from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the items added in onCreateContextMenu, whose ids are 11 to 19. Cases 14, 15 and 11
     * break out to the shared return at the end, the other cases return directly, and any other id
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Play / Stream
            case 15:
            case 14:
                // Id 14 is the explicit Stream entry and always streams. Id 15 is the plain Play
                // entry and follows the play mode from the preferences.
                if (itemId == 14) {
                    playTrack(PlayMode.STREAM);
                } else {
                    playTrack(playMode);
                }
                break;

            // Pause
            case 16:
                // Pausing is ignored unless the service's current track is the one on screen, so a
                // long press here cannot pause a different episode.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            // Stop
            case 17:
                // Stop is requested by sending the STOP action through startService rather than by
                // calling the bound service. It is sent only when the service holds this screen's
                // playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Rewind
            case 18:
                // Seeks the service's current track to the start, not necessarily the shown one.
                // Its saved progress is reset to 0 so reopening it does not resume mid-track. The
                // shown bar is reset only if the shown track is that current track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Reset the saved progress of the current track
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.saveProgress(currentItem.uri, 0);
                        }
                    }

                    // Reset the Seek Bar (unless the current track is no longer active)
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Download and play
            case 11:
                // Download and then play. If the playlist or the item is missing, nothing happens
                // and true is returned.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Download the file and start playback

                        int requestCode = RequestCodeGenerator.next();

                        PendingIntent autoplayIntent =
                                Podcast15253.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        // With a bound cache service the download is started directly. Otherwise a
                        // DOWNLOAD intent carrying the same URI, autoplay flag and PendingIntent
                        // starts the service, which then handles the request itself.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFileAndAutoplay(
                                    getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            // Intent to start the Download Service
                            Intent downloadIntent = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            // Pass the necessary information as extras
                            downloadIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI", getCurrentFileUri());
                            downloadIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY_INTENT", autoplayIntent);

                            // Start the Download Service
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;

            // Download
            case 12:
                // Plain download with autoplay off. It takes the same direct-or-Intent route as
                // download-and-play.
                if (audioCacheService != null) {
                    // Download the file
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    // Intent to start the Download Service
                    Intent downloadIntent = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    // Pass the necessary information as extras
                    downloadIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY", false);

                    // Start the Download Service
                    startService(downloadIntent);
                }
                return true;

            // Cancel download
            case 13:
                // Cancelling needs the bound service. There is no Intent fallback, so when the
                // service is unbound the selection is silently consumed.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Delete
            case 19:
                // Delete uses the bound service when available. Otherwise it sends a DELETE intent
                // naming the current URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                } else {
                    // Intent to start the Download Service
                    Intent deleteIntent = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    // Pass the necessary information as extras
                    deleteIntent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI", getCurrentFileUri());

                    // Start the Download Service
                    startService(deleteIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /*
   * Gets called only once, when the activity is created. Use for one-time initializations
   */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs once per instance. The playlist field is still null here, so displaying the track
        // is left to onStart, which fetches the playlist first.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        // Set the title bar text
        setToolbarTitle(R.string.Podcast15253_activity_title);

        // Inflate the episode controls layout
        ViewStub stub = findViewById(R.id.music_controls);
        // Replaces the music controls stub with the episode controls layout. NO_ID lets the
        // inflated root keep the id declared in its own layout, and the stub is hidden if
        // inflation returns nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up the play button to invoke onClick handler
        if (playButton == null) {
            // Registering both buttons for a context menu means a long press opens the play,
            // stream, download and delete options built in onCreateContextMenu.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Wire up the pause button to invoke onClick handler
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            // The container around the buttons also opens the context menu. updatePlayPauseButtons
            // later gives it a click handler that pauses or plays.
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1) {
            // Generated once per instance and reused by showTrack.
            analyticsId =
                    AnalyticsUtils.generateAnalyticsId(this, "com.elmezo.AlBalushiHuzzamp3.Podcast15253");
        }

        if (savedInstanceState != null) {
            // Restore the value of Track
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                // Track is valid - just show it
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra yields -1, and showTrack changes nothing when the playlist has
                // no item at the given index.
                int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15253_PlaylistManager.getCurrentPlaylist();

                // Get the audio item to play
                showTrack(selectedIndex);
            }
        }

        // Load ad
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // Control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the tint color to the appropriate views
        applyTint(Color.WHITE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // Set the menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Branch for a remote track that has not been downloaded, where both streaming and
            // downloading are possible.
            if (item != null && item.isRemoteUrl() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
                // Streaming URI that has not been downloaded yet

                // Offer to download and play
                if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12,
                            R.string.audio_context_menu_download);
                }
                // Cancel is offered while the track is queued or downloading.
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                // Stream is offered only when the track is not already streaming, downloading,
                // downloaded, playing or paused. For example, status QUEUED still offers Stream,
                // while DOWNLOADING does not.
                boolean streamingPermitted = (status != CacheItem.CacheStatus.STREAMING)
                        && (status != CacheItem.CacheStatus.DOWNLOADING)
                        && (status != CacheItem.CacheStatus.DOWNLOADED)
                        && (status != CacheItem.CacheStatus.PLAYING)
                        && (status != CacheItem.CacheStatus.PAUSED);
                if (streamingPermitted) {
                    addMenuItem(menu, 14,
                            R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive returns false when audioService is null. Because &&
                // short-circuits, isPlaying is only called on a non-null service.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // Just offer to play (locally)
                if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {
                if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            }

            // Add the Rewind option
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18,
                        R.string.audio_context_menu_rewind);
            }

            // Add the Delete option, if the current track has been downloaded
            if (audioCacheService.isDownloaded(getCurrentFileUri())) {
                addMenuItem(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        // The four item fields keep references into this menu, so onPrepareOptionsMenu and
        // updateMenuItems can change their visibility later without looking them up again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get the menu items
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Enable sharing
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Disable sharing
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the content ad layout again after the base class's delayed load.
        super.onDelayedAdLoad();

        // Reinitialize the ad
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including the one in onStart, see the new
        // TRACK_INDEX. The playlist is replaced only when the manager has one, and an index of -1
        // leaves the shown track as it is.
        if (intent != null) {
            setIntent(intent);

            // Get the playlist
            Playlist newPlaylist = Podcast15253_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Get the audio item to play
            int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (selectedIndex != -1) {
                showTrack(selectedIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent activityIntent = null;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Cancel only acts on a bound cache service. Delete and download fall back to the
                // DELETE and DOWNLOAD intents, as in the context menu.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                } else {
                    // Intent to start the Download Service
                    Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    // Pass the necessary information as extras
                    intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI", getCurrentFileUri());

                    // Start the Download Service
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    // Intent to start the Download Service
                    Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    // Pass the necessary information as extras
                    intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY", false);

                    // Start the Download Service
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Shows the playlist's current index, the track the service is on once the
                // playlists are shared. A toast appears when there is no current track (-1) or no
                // playlist.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        this.showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                activityIntent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Same as the context menu's Rewind: the service's current track goes to 0, its
                // saved progress is cleared, and the bar is reset only for the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Reset the saved progress of the current track
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.saveProgress(currentItem.uri, 0);
                        }
                    }

                    // Reset the Seek Bar (unless the current track is no longer active)
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share:
                // The window title is the fallback text when there is no playlist. With a playlist
                // but no item at trackIndex, the empty shareText replaces it instead.
                String trackTitle = this.getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String songTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publicationDate = audioItem.pubDate;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasPublicationDate = (publicationDate != null) && (publicationDate.length() > 0);

                        // Builds a parenthesised suffix from the non-empty fields. For example,
                        // title "Ep", artist "A", album "B" and no date give "Ep (A, B)". With
                        // only a date, the suffix holds just the formatted date with no leading
                        // comma. A date that DateParser cannot parse is left out.
                        if (hasArtist || hasAlbum || hasPublicationDate) {
                            songTitle += " (";

                            if (hasArtist) {
                                songTitle += artist;
                                if (hasAlbum) {
                                    songTitle += ", " + album;
                                }
                                if (hasPublicationDate) {
                                    Date date = DateParser.parse(publicationDate);
                                    if (date != null) {
                                        songTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                songTitle += album;
                                if (hasPublicationDate) {
                                    Date date = DateParser.parse(publicationDate);
                                    if (date != null) {
                                        songTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublicationDate) {
                                Date date = DateParser.parse(publicationDate);
                                if (date != null) {
                                    songTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            songTitle += ")";
                        }

                        // A space and the item's URI always follow, so the shared text becomes,
                        // for example, "Ep (A, B) " followed by the URI.
                        songTitle += " ";

                        songTitle += audioItem.uri;
                        shareText = songTitle;
                    }
                    trackTitle = shareText;
                }
                activityIntent = new Intent(Intent.ACTION_SEND);
                activityIntent.setType("text/plain");
                // The composed text is inserted into the listening_to format string and sent as
                // plain text.
                activityIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
                break;
            case R.id.stop:
                // Same as the context menu's Stop: a STOP intent, sent only when the service holds
                // this playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(activityIntent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to-current-track is visible only when the service holds this playlist and its
                // current index is a real track other than the shown one. For example, shown track
                // 2 with current index 5 shows it, and current index 2 hides it.
                boolean currentPlaylistActive =
                        playlist.isSame(audioService.getPlaylist());
                int activeTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(
                        currentPlaylistActive && ((activeTrackIndex != -1) &&
                                (activeTrackIndex != trackIndex)));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String thisTrackUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // A track counts as streaming when it is a remote URL that is not yet in the cache.
            // Download needs that plus a downloadable status, and cancel needs that plus QUEUED or
            // DOWNLOADING.
            boolean isStreamingUri = item != null && item.isRemoteUrl() && !audioCacheService.isDownloaded(thisTrackUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isStreamingUri && isDownloadable(thisTrackUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isStreamingUri && isQueuedOrDownloading(thisTrackUri));
            }
            if (deleteItem != null) {
                // Delete is shown only for remote tracks that are downloaded. Local files and
                // assets never offer it.
                deleteItem.setVisible(item != null && item.isRemoteUrl() && audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        } else {
            // Without downloads enabled, a cache service or a playlist, all three download-related
            // items are hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Saving the current Track value can be useful, for example, in case the activity was restarted
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Make sure that we have a valid playlist instance
        if (playlist == null) {
            playlist = Podcast15253_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndexToShow = -1;
            // An index restored from the instance state or left from an earlier start takes
            // priority. The intent's TRACK_INDEX is used only while no track is shown.
            if (trackIndex != -1) {
                // Track is valid - just show it
                trackIndexToShow = trackIndex;
                showTrack(trackIndexToShow);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndexToShow = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexToShow != -1) {
                        // Get the audio item to play
                        showTrack(trackIndexToShow);
                    }
                }
            }
        }

        // Reloaded on every start, so a change made in the preferences screen applies when the
        // user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // If the Audio Service is not already bound...
        if (!this.audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 2);

            // Bind to the audio service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // If the Audio Cache Service is not already bound...
        if (!this.audioCacheBound && !audioCacheBinding) {
            // Start the Audio Cache Service explicitly to allow it to stop itself, if necessary
            audioCacheBinding = true;
            Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // Bind to the audio cache service
            bindService(intent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Audio Cache service is already bound (we have a handle to the service object)
            if (audioCacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.switchCurrent("audio_cache.dat");
                    audioCacheService.preload("Podcast15253_cache.dat");
                }
            }
        }

        // Register broadcast receiver for Audio Service events
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.AlBalushiHuzzamp3.broadcast.STATE_CHANGED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register broadcast receiver for File Downloader events
        if (fileDownloaderReceiver == null) {
            // Download progress, cancellation and error broadcasts, as distinct from the cache
            // service's own broadcasts registered below.
            IntentFilter filter = new IntentFilter("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register broadcast receiver for Audio Cache Service events
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ERROR");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Synchronize the UI with the current state of the Audio Service
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the state of the cache
        AudioCacheService.saveCache(this, audioCacheService);

        // Release the Audio Service connection
        if (audioServiceBound || audioServiceBinding) {
            // Unbinds even when only a bind request is pending, since bindService was called and
            // must be paired with unbindService.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // Release the Audio Cache Service connection
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // De-register the audio broadcast receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // De-register the file download broadcast receiver
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // De-register the audio cache broadcast receiver
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing seekBar stops progressUpdater from rescheduling itself. Both views are looked
        // up again through the lazy getters the next time they are needed.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        if (swatchBackgroundColor != Color.WHITE) {
            toolbarColor = swatchBackgroundColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
            ll = findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private void applyTint(int tint) {
        // WHITE means "use the theme". It resolves the toolbar theme attribute and uses that
        // style's text color. If the attribute does not resolve, tintColor keeps its previous
        // value.
        if (tint == Color.WHITE) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, resId));
            }
        } else {
            tintColor = tint;
        }
        
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colors with the tint.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultValue) {
        // Gives the cache's status for the URI, or the fallback when the cache is unbound or
        // reports NONE. For example, a bound cache saying DOWNLOADED yields DOWNLOADED, while NONE
        // with fallback PLAYING yields PLAYING.
        CacheItem.CacheStatus status = audioCacheService != null ?
                audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return (status != CacheItem.CacheStatus.NONE) ? status : defaultValue;
    }

    private void startAudioService(Intent intent) {
        // Start the Audio Service
        startService(intent);

        // If the Audio Service is not already bound...
        if (!this.audioServiceBound) {
            // Bind to the audio service
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Synchronize the UI with the current state of the Audio Service
            updateSeekBar();
        }
    }

    private static void addMenuItem(ContextMenu menu, int menuCode,
                                    int captionResId) {
        if (menu.findItem(menuCode) == null) {
            menu.add(Menu.NONE, menuCode, Menu.NONE, captionResId);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isDownloadable(String uri) {
        // Reports false when the cache is unbound. Otherwise it reports true unless the status is
        // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For example, NONE, STREAMING, PAUSED,
        // CANCELLED and ERROR all allow a download.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return (status != CacheItem.CacheStatus.QUEUED)
                && (status != CacheItem.CacheStatus.DOWNLOADING)
                && (status != CacheItem.CacheStatus.DOWNLOADED)
                && (status != CacheItem.CacheStatus.PLAYING);
    }

    private void pausePlayback() {
        // Pauses only when the service is on this playlist and this track. The cache status is set
        // to PAUSED first, and then the PAUSE intent is sent to the service.
        boolean playlistTrackActive =
                audioService != null &&
                        playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        (audioService.currentTrackIndex == trackIndex);

        if (playlistTrackActive) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private boolean isCurrentFile(String uri) {
        // Null or empty URIs never match. This keeps an empty current URI, which means no track is
        // shown, from matching an empty broadcast value.
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUri());
    }

    private boolean isCurrentTrackActive() {
        // True only when the service holds this playlist and its current track is the shown one.
        // isPlaylistActive below drops the track condition.
        return audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return (status == CacheItem.CacheStatus.QUEUED)
                || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist());
    }

    private void playTrack(PlayMode mode) {
        // Does nothing unless the playlist has an item at trackIndex. The playlist is pushed to
        // the service first and flagged as changed, so the PLAY intent's track index refers to
        // this list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Make sure that the service knows about the up-to-date playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistChanged(true);
            }

            // Get the audio item to play
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets play straight away. Their seek position comes from the
                // seek bar and is also stored as the saved progress.
                if (item.isLocalFile() || item.isAsset()) {
                    // Intent to start the Audio Service
                    Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    // Pass the necessary information (trackIndex, playerType, seekTo)
                    // as extras along with the intent itself
                    intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 2);

                    // Get the current position of the seek bar
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.SEEK_TO", seekTo);

                    // Save the current progress
                    if (audioCacheService != null) {
                        audioCacheService.saveProgress(item.uri, seekTo);
                    }

                    // Update the player status
                    setStatusText(CacheItem.CacheStatus.PLAYING);

                    // Start the Audio Service
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemoteUrl()) {
                    // Audio Cache Service is not available
                    if (audioCacheService == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If the audio track has already been downloaded...
                    if (audioCacheService.isDownloaded(item.uri)) {
                        // Intent to start the Audio Service
                        Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        // Pass the necessary information (trackIndex, playerType, seekTo)
                        // as extras along with the intent itself
                        intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.SEEK_TO", seekTo);
                        audioCacheService.saveProgress(item.uri, seekTo);

                        // Update the player status
                        boolean streamingThisFile = audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming();
                        setStatusText(streamingThisFile ? CacheItem.CacheStatus.STREAMING :
                                CacheItem.CacheStatus.PLAYING);

                        // Start the Audio Service
                        startAudioService(intent);
                    } else {
                        // Stream the file if requested
                        if (mode == PlayMode.STREAM) {
                            // Intent to start the Audio Service
                            Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            // Pass the necessary information (trackIndex, playerType, seekTo)
                            // as extras along with the intent itself
                            intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 2);

                            // Get the current position of the seek bar
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.SEEK_TO", seekTo);

                            // Save the current progress
                            audioCacheService.saveProgress(item.uri, seekTo);

                            // Update the player status
                            boolean fullyBuffered = audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isFullyBuffered();
                            setStatusText(fullyBuffered ? CacheItem.CacheStatus.PLAYING :
                                    CacheItem.CacheStatus.STREAMING);

                            // Start the Audio Service
                            startAudioService(intent);
                        } else {
                            // Download the track
                            if (isDownloadable(item.uri)) {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    // Perform external storage check
                                    if (NetworkChecker.isExternalStorageAvailable()) {
                                        // The current seek position is stored under the URI before
                                        // the download starts.
                                        audioCacheService.saveProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.downloadFile(uri, true)) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private int getSeekPosition() {
        // Returns 0 when the bar cannot be found.
        int position = 0;
        SeekBar bar = getSeekBar();
        if (bar != null) {
            position = bar.getProgress();
        }
        return position;
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached. startBlinking only acts once this field is set.
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * Maps a cache status to the status line. STOPPED and READY clear it, and every other status
     * shows its display text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) ||
                    (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    private void startBlinking() {
        // Acts only after timeCurrentText has been looked up. The text is then forced visible so a
        // blink cycle cannot leave it hidden when blinking starts.
        if (blinker != null && timeCurrentText != null) {
            // Start blinking the current time text
            blinker.start();

            // Make sure the current time text is visible (it might be invisible)
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void updateStatusFor(String uri) {
        // Leaves the status line untouched while the cache service is unbound.
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    private String getCurrentFileUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex. Broadcast
        // handlers compare against it with equals after rejecting empty URIs, so they never match
        // in that case.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    private void hideDownloadProgress() {
        // The FileDownloader PROGRESS handler shows the bar again when progress arrives for this
        // track.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreSavedProgress(String uri) {
        // Only positive saved positions are applied, so a position of 0 or a missing one leaves
        // the bar where it is.
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(uri);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(FormatUtils.formatMillis(pos));
                }
            }
        }
    }

    private void updateMenuItems() {
        // Changes only the items whose visibility actually differs, and invalidates the menu only
        // if something changed. Here cancel shows only while the status is DOWNLOADING, but the
        // invalidation runs onPrepareOptionsMenu, which recomputes all three items.
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String thisTrackUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isStreamingUri = item != null && item.isRemoteUrl() &&
                    !audioCacheService.isDownloaded(thisTrackUri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = isStreamingUri && isDownloadable(thisTrackUri);

                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = isStreamingUri
                        && audioCacheService.getStatus(thisTrackUri) == CacheItem.CacheStatus.DOWNLOADING;

                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = item != null && item.isRemoteUrl() && audioCacheService.isDownloaded(getCurrentFileUri());

                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            // Without a cache service or a playlist, any visible download item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void resetSeekBar() {
        // Resets both the bar and the label to the start.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /*
   * Display track information on the screen
   */
    private void showTrack(int selectedIndex) {
        // Has no effect when the playlist has no item at the index, and trackIndex keeps its old
        // value. Otherwise it becomes the shown track and every view, status and menu is refreshed
        // for it.
        if (playlist != null) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {
                trackIndex = selectedIndex;
                String title = item.title;
                String description = item.description;

                // Convert publication date into a more readable format
                String pubDate = "";
                String pubDateStr = item.pubDate;
                if (pubDateStr != null && pubDateStr.length() > 0) {
                    Date parsedDate = DateParser.parse(pubDateStr);
                    Date now = new Date();
                    if (parsedDate != null) {
                        long ms = parsedDate.getTime();
                        // Shows the publication date relative to now, abbreviated and at minute
                        // resolution. A date DateParser cannot parse is shown as the raw string.
                        CharSequence txt = DateUtils.getRelativeTimeSpanString(ms,
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        pubDate = txt.toString();
                    } else {
                        pubDate = pubDateStr;
                    }
                }

                // Episode title
                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                // "Episode X of Y"
                TextView trackTextView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Positions shown to the user are 1-based. For example, trackIndex 0 in a
                    // 5-item playlist passes 1 and 5 to the x_of_y string.
                    String trackStr = getString(R.string.x_of_y, (trackIndex + 1),
                            playlist.getCount());
                    if (trackTextView != null) {
                        trackTextView.setText(trackStr);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                // Publication date
                TextView dateTextView = findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(pubDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // Falls back to the no_description string only when the description is null.
                    // An empty description is shown as empty.
                    descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeadingTextView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                String artist = "";
                if (artist != null && artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                String thisTrackUri = item.uri;

                // Update the player status to correspond to the current item's status
                updateStatusFor(thisTrackUri);

                // Hide the download progress bar (it will be
                // displayed by the progress receiver if necessary)
                CacheItem.CacheStatus status =
                        audioCacheService != null ? audioCacheService.getStatus(thisTrackUri) : CacheItem.CacheStatus.NONE;
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Restore last saved position of the current track
                restoreSavedProgress(thisTrackUri);

                // Update seek bar
                int duration = item.duration;
                // The item duration is in seconds. For example, 95 is shown via formatSeconds, and
                // the bar max becomes 95000 so progress matches the millisecond positions used
                // elsewhere.
                if (duration > 0) {
                    setTotalTimeText(FormatUtils.formatSeconds(duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }

                // Make sure to Show or Hide the Go To Current Track menu item, as required
                updateGotoTrackItem();

                // Make sure to show the [Download] and [Delete] menu items when appropriate
                updateMenuItems();

                // Brings the buttons, blinking and status in line with the service's playback
                // state. Preparing on a remote track that is not cached shows the buffering
                // message.
                if (audioService != null) {
                    // Make sure that the [Play] and [Pause] buttons are visible/hidden
                    // as appropriate, based on the current state of the Audio Service
                    updatePlayPauseButtons(audioService.isPlaying());

                    // Show or hide the Status text as required
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        // While playing, a cache status other than NONE takes priority. For
                        // example, a downloaded file shows DOWNLOADED, and otherwise the status
                        // reads PLAYING.
                        status = resolveCacheStatus(getCurrentFileUri(),
                                CacheItem.CacheStatus.PLAYING);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        status = CacheItem.CacheStatus.PAUSED;
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        status = resolveCacheStatus(getCurrentFileUri(),
                                CacheItem.CacheStatus.STOPPED);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemoteUrl()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // Track details
                getActivityTitleForAnalytics();
                String details = "Podcast" + " (" + AnalyticsUtils.getAnalyticsLabel(this, analyticsId) + ")";
            }
        }
    }

    /*
     * Enable or disable the (Go To) Current Track option
     */
    private void updateGotoTrackItem() {
        // Updates the go-to-current-track item only when its visibility changes, and invalidates
        // the menu in that case. It becomes visible when the service holds this playlist and its
        // current index differs from the shown track.
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null &&
                    (trackIndex != -1) &&
                    isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The three views are looked up lazily, since this can run before onCreate's wiring has
        // found them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // The container's click follows the state: while playing, a tap pauses, and otherwise
            // a tap plays.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * Synchronize the contents of the seek bar with the current state of the audio service
     */
    private void updateSeekBar() {
        // Looks the bar up again every call, because onStop clears the field. The method does
        // nothing without the bar or a connected service.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playlistTrackActive =
                    playlist != null &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            (audioService.currentTrackIndex == trackIndex);

            boolean loaded = audioService.isPrepared();
            // Live values are used only when the service is prepared and on this exact track. In
            // that case the bar max is the service's duration in milliseconds, and the progress
            // loop starts if playback is running.
            if (loaded && playlistTrackActive) {
                // Set the duration
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // Restore the last known progress of the Seek Bar and display the current position
                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(FormatUtils.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Update the total time text
                if (duration > 0) {
                    setTotalTimeText(FormatUtils.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Launch the progress updater if necessary
                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                // Restore last saved position of the current track
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(FormatUtils.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Update the seek position when the user interacts with the seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playlistTrackActive =
                                playlist != null &&
                                        playlist.isSame(audioService.getPlaylist()) &&
                                        (audioService.currentTrackIndex == trackIndex);

                        // User drags seek the service only when it is on this track. The position
                        // is saved for the shown URI either way, so dragging on a track that is
                        // not playing sets where it will start.
                        if (playlistTrackActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(FormatUtils.formatMillis(progress));

                        // Remember the current seek position in case the user switches tracks
                        if (audioCacheService != null) {
                            audioCacheService.saveProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            // Ensure the correct Play/Pause button is displayed
            boolean playing = audioService.isPlaying();

            // The pause button shows only when the service is playing this screen's track.
            playing = playing && playlistTrackActive;
            updatePlayPauseButtons(playing);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The service's current track counts as this screen's track only if four things hold: the
         * player type is 2, the playlist's current index equals trackIndex, the broadcast's item
         * is the same as the playlist's current item, and the STATE extra is an exact
         * PlaybackState name, since valueOf rejects anything else.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elmezo.AlBalushiHuzzamp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.STATE");
                int playerType = intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.elmezo.AlBalushiHuzzamp3.extra.CURRENT_ITEM");

                boolean playlistTrackActive = false;
                if (playerType == 2) {
                    if (playlist != null &&
                            item != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            item.isSame(playlist.getCurrentItem())) {
                        playlistTrackActive = true;
                    }
                }

                if (playlistTrackActive) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    // [Play]/[Pause] buttons visibility and (Long)click handlers
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // Player status (show/hide)
                    CacheItem.CacheStatus status;
                    // Playing resyncs the seek bar and blinks the time. Paused stops blinking.
                    // Stopped resets the bar and blinks. Preparing blinks and shows buffering for
                    // a remote track that is not cached.
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            startBlinking();
                            status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                            setStatusText(status);
                            break;
                        case Paused:
                            stopBlinking();
                            status = CacheItem.CacheStatus.PAUSED;
                            setStatusText(status);
                            break;
                        case Stopped:
                            resetSeekBar();
                            startBlinking();
                            status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                            setStatusText(status);
                            break;
                        case Preparing:
                            startBlinking();
                            if (playlist != null) {
                                item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemoteUrl()) {
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                            break;
                    }

                    // Update the Go To Current Track menu item once playback starts
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // When the state change concerns another track, this screen shows its own
                    // track as not playing: bar at zero, play button visible and the time
                    // blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FILE");
                // Only positions for the shown file are applied. Each one is also saved as that
                // URI's progress.
                if (isCurrentFile(uri)) {
                    // Display current time
                    int seekPosition = intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.extra.SEEK_POSITION", 0);

                    // Seek bar
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                    }

                    // Save the last known progress of the current track
                    if (audioCacheService != null) {
                        audioCacheService.saveProgress(uri, seekPosition);
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.elmezo.AlBalushiHuzzamp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Shows the service's new track if it differs. A -1 or out-of-range index leaves
                // the screen unchanged, because showTrack ignores indices without an item.
                int selectedIndex = intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.extra.TRACK_INDEX", -1);
                if (selectedIndex != trackIndex) {
                    showTrack(selectedIndex);
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.broadcast.ERROR".equals(action)) {
                // Shown only while the service is connected, and regardless of which track the
                // error concerns.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache service broadcasts. Apart from LOADED, which is matched by file name,
         * every action is ignored unless its URI extra equals the shown track's URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FILENAME");
                // Reacts only to the two cache files selected in the connection callback and in
                // onStart. Once they load, the statuses behind the menu items are known.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast15253_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String thisTrackUri = getCurrentFileUri();
                    if (uri.equals(thisTrackUri)) {
                        updateMenuItems();
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String thisTrackUri = getCurrentFileUri();
                    if (uri.equals(thisTrackUri)) {
                        // Hide the download progress bar
                        hideDownloadProgress();

                        // Show or hide the [Download], [Cancel Download] and [Delete] menu items
                        // for the current track as appropriate
                        updateMenuItems();

                        // Display the correct status for the current track
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Remember the current play position and status in case the user switches tracks
                        if (audioCacheService != null && playlist != null) {
                            // -1 means the service is not on this track. In that case only the
                            // status is updated and the saved progress is kept.
                            int progress = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
                            if (progress != -1) {
                                audioCacheService.setProgressAndStatus(uri, progress, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String thisTrackUri = getCurrentFileUri();
                    if (uri.equals(thisTrackUri)) {
                        // Set status
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Set the status to the appropriate text 4.5 seconds later
                        if (handler != null) {
                            // Delay posting the specified Runnable
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheItem.CacheStatus status = null;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            status = CacheItem.CacheStatus.PLAYING;
                                            setStatusText(status);
                                        } else if (audioService.isPaused()) {
                                            status = CacheItem.CacheStatus.PAUSED;
                                            setStatusText(status);
                                        } else {
                                            if (audioCacheService != null) {
                                                status = audioCacheService.getStatus(getCurrentFileUri());
                                                setStatusText(status);
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            status = audioCacheService.getStatus(getCurrentFileUri());
                                            setStatusText(status);
                                        }
                                    }

                                    // Show or hide the [Download] and [Delete] menu items as appropriate
                                    updateMenuItems();
                                }
                            }, 4500); // 4.5 sec
                        }

                        // Show the toast
                        Toast.makeText(Podcast15253_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String thisTrackUri = getCurrentFileUri();
                    if (uri.equals(thisTrackUri)) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String thisTrackUri = getCurrentFileUri();
                    if (uri.equals(thisTrackUri)) {
                        String errorMsg = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    String thisTrackUri = getCurrentFileUri();
                    if (uri.equals(thisTrackUri)) {
                        String statusStr = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.STATUS");
                        if (statusStr != null) {
                            // The STATUS extra must be an exact CacheStatus name, or valueOf
                            // throws. A null STATUS is skipped.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }

        }
    }


    /**
     * Plays the shown track in the mode from the preferences, so a tap may stream or download
     * first. The context menu's Stream item is the way to force streaming.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Start playing the current track
            playTrack(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the shown track is the one the service is playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles download progress, cancellation and error broadcasts, applying each only when
         * its URI is the shown track's URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String thisTrackUri = getCurrentFileUri();
                    if (uri.equals(thisTrackUri)) {
                        long downloaded = intent.getLongExtra("com.elmezo.AlBalushiHuzzamp3.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.elmezo.AlBalushiHuzzamp3.extra.TOTAL_BYTES", 0);
                        // With a known size, the message shows the bytes done out of the total.
                        // Both counts go through toProgressValue before being used as progress and
                        // max, and the bar is hidden once the converted progress reaches the max.
                        if (fileSize > 0) {
                            String msg = FormatUtils.formatByteProgress(context, downloaded, fileSize,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(msg);

                            int progressValue = FormatUtils.toProgressValue(downloaded);
                            int max = FormatUtils.toProgressValue(fileSize);

                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progressValue);
                                downloadProgress.setVisibility(progressValue < max ?
                                        View.VISIBLE : View.GONE);
                            }
                        } else {
                            // When the total size is 0 or missing, only the downloaded byte count
                            // is shown and the progress bar is left as it is.
                            setStatusMessage(FormatUtils.formatByteCount(context, downloaded,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String thisTrackUri = getCurrentFileUri();
                    if (uri.equals(thisTrackUri)) {
                        // Cancellation clears the progress bar and restores the download menu
                        // items for this track.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String thisTrackUri = getCurrentFileUri();
                    if (uri.equals(thisTrackUri)) {
                        String errorMsg = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.ERROR_MESSAGE");
                        // A non-empty error message from the downloader is shown inside the
                        // error_message format. Otherwise the generic ERROR status text is shown.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
