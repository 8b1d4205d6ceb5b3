/*
 * Owns one MediaPlayer for the episode at currentTrackIndex of the current playlist. Commands
 * arrive through onStartCommand. play releases any old player, then picks as source an asset, a
 * local file, a downloaded copy or the remote URI, and prepares asynchronously. onPrepared starts
 * playback, and on completion the service moves to the next valid index or stops. Every state
 * change goes through setState, which copies the state and index into the playlist, broadcasts
 * them and moves the service into or out of the foreground.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the episodes of a playlist with a MediaPlayer. Episode screens bind it, hand it their
 * playlist and send PLAY, PAUSE and STOP; the service reports its state, position and track
 * changes as local broadcasts and mirrors its state into the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * The state is Preparing from prepareAsync until onPrepared, Playing after start, Paused after
     * pause, and Stopped once the player is released.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "com.elmezo.AlBalushiHuzzamp3.audio.action.START";
    private static final String ACTION_PLAY = "com.elmezo.AlBalushiHuzzamp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.elmezo.AlBalushiHuzzamp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.elmezo.AlBalushiHuzzamp3.audio.action.STOP";
    private static final String EXTRA_PREFIX = "com.elmezo.AlBalushiHuzzamp3.extra.";
    private static final String BROADCAST_PREFIX = "com.elmezo.AlBalushiHuzzamp3.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 15250;
    /**
     * The interval between position broadcasts, in milliseconds.
     */
    private static final long POSITION_INTERVAL = 1000;

    /** The running service, so the playlist managers can tell it about new playlist instances. */
    private static volatile AudioService instance;

    /**
     * Only setState assigns this. It is volatile because bound screens read it through the
     * getters.
     */
    volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * -1 means no track is selected.
     */
    int currentTrackIndex = -1;
    /**
     * Taken from START and PLAY intents, and otherwise only echoed in STATE_CHANGED broadcasts.
     */
    int playerType;

    private volatile Playlist playlist;
    /**
     * While this is true, the next play prepares its track afresh instead of resuming a paused
     * one.
     */
    private boolean playlistChanged;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean fullyBuffered;
    /**
     * A position in milliseconds, applied in onPrepared only when greater than 0, so -1 and 0 both
     * start from the beginning.
     */
    private int seekOnPrepared;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();

    // Reports the position once a second while playing.
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                AudioItem item = getCurrentItem();
                Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "FILE", item != null ? item.uri : null);
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                // The tick reschedules itself only while Playing, so any other state ends the
                // chain after one more check.
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so the static playlist callbacks can reach the running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        handler.removeCallbacks(positionTick);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // When the extra is absent, the current player type is kept.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        } else if (ACTION_PLAY.equals(action)) {
            // A play intent made for another playlist (e.g. autoplay after a download) brings its
            // playlist from the podcast's manager.
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // The lookup happens only when the intent names a playlist other than the current one.
            // An unknown id ignores the whole command, so nothing plays.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                Playlist found = findPlaylist(playlistId);
                if (found == null) {
                    return START_NOT_STICKY;
                }
                setPlaylist(found);
            }
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            // TRACK_INDEX defaults to the current track and SEEK_TO to -1, which means no seek.
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", currentTrackIndex),
                    intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    /**
     * Checks the two managers' current playlists in turn and returns the first whose id matches,
     * or null.
     */
    private static Playlist findPlaylist(String id) {
        Playlist p = Podcast15252_PlaylistManager.getCurrentPlaylist();
        if (p != null && id.equals(p.id)) {
            return p;
        }
        p = Podcast15253_PlaylistManager.getCurrentPlaylist();
        return (p != null && id.equals(p.id)) ? p : null;
    }

    /** A playlist manager loaded a new instance of a playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        if (service != null) {
            service.adopt(loaded);
        }
    }

    /** A playlist manager replaced this playlist by an expanded one. */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        if (service != null) {
            service.adopt(expanded);
        }
    }

    /**
     * Another instance of the playing playlist (same id, holding the current track at the same
     * index) takes over: it gets the state and the index, and the service plays on from it.
     */
    private void adopt(Playlist other) {
        Playlist current = playlist;
        // Only a different instance with the same identity as the playing playlist qualifies.
        if (other == null || current == null || other == current || !other.isSame(current)) {
            return;
        }
        AudioItem item = current.getItem(currentTrackIndex);
        // The track at the current index must also match, otherwise the new instance's index would
        // point at a different episode.
        if (item == null || !item.isSame(other.getItem(currentTrackIndex))) {
            return;
        }
        // The player is not touched, so playback continues; only the new instance learns the state
        // and index.
        other.currentTrackIndex = currentTrackIndex;
        other.state = state;
        playlist = other;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A screen hands its playlist. Another instance of the same playlist carries on what plays;
     * a different playlist stops the current track first.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist current = playlist;
        // Handing over the same instance changes nothing, and playlistChanged is left as it was.
        if (newPlaylist == current) {
            return;
        }
        if (newPlaylist != null && newPlaylist.isSame(current)) {
            newPlaylist.currentTrackIndex = currentTrackIndex;
            newPlaylist.state = state;
        } else {
            if (state != PlaybackState.Stopped) {
                // A different playlist stops the old track, and the index is taken from the new
                // playlist's own current index.
                stopPlayback();
            }
            currentTrackIndex = newPlaylist != null ? newPlaylist.getCurrentIndex() : -1;
        }
        playlist = newPlaylist;
        // This is set in both branches, so even after another instance of the same playlist takes
        // over, the next PLAY of a paused track restarts it instead of resuming.
        playlistChanged = true;
    }

    /** The next PLAY starts its track afresh even when that track is paused. */
    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public AudioItem getCurrentItem() {
        Playlist p = playlist;
        return p != null ? p.getItem(currentTrackIndex) : null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** Duration of the current track in milliseconds, 0 until it is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    /** Position in the current track in milliseconds, 0 until it is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        } else {
            // Before preparation the position is kept and applied in onPrepared.
            seekOnPrepared = position;
        }
    }

    /** Playing a remote URI as a stream. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** The stream is fully buffered, or the source is local. */
    public boolean isFullyBuffered() {
        // Also true when no player exists, because releasePlayer clears streaming.
        return !streaming || fullyBuffered;
    }

    private void play(int index, int seekTo) {
        Playlist p = playlist;
        // A missing playlist or an invalid index makes PLAY a no-op.
        if (p == null || !p.isValidIndex(index)) {
            return;
        }
        // The paused track resumes where it is, or where asked.
        if (!playlistChanged && index == currentTrackIndex && isPrepared() && state == PlaybackState.Paused) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            startPlayer();
            return;
        }
        playlistChanged = false;
        // This must be computed before currentTrackIndex is updated. Replaying the same index, for
        // example after a stop, sends no TRACK_CHANGED.
        boolean trackChanged = index != currentTrackIndex;
        // Cancels the position ticks and drops the old player, so prepared reads false until
        // onPrepared.
        releasePlayer();
        currentTrackIndex = index;
        seekOnPrepared = seekTo;
        if (trackChanged) {
            p.currentTrackIndex = index;
            Intent intent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
            broadcastManager.sendBroadcast(intent);
        }

        AudioItem item = p.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer does not need the descriptor kept open once setDataSource returns.
                afd.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri);
            } else {
                // A downloaded copy plays from the cache; otherwise the URI is streamed.
                String path = getDownloadedPath(item.uri);
                // Streaming is true only for a remote item with no usable downloaded copy.
                // fullyBuffered starts false and turns true on a 100% buffering update.
                streaming = path == null;
                fullyBuffered = false;
                player.setDataSource(path != null ? path : item.uri);
            }
            // Preparing is set before prepareAsync, so listeners see it before onPrepared can
            // fire.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting the source ends in the Stopped state plus an ERROR
            // broadcast.
            fail();
        }
    }

    private static String getDownloadedPath(String key) {
        // Only a map already registered under this name is consulted; without one, the URI is
        // streamed.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isDownloaded(key)) {
            String path = cache.getLocalPath(key);
            // A cache entry whose file has gone falls back to streaming.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
        // Removing any pending tick first keeps exactly one tick chain running.
        handler.removeCallbacks(positionTick);
        handler.post(positionTick);
    }

    private void pause() {
        // A track still Preparing cannot be paused; the command is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            stopPlayback();
        }
        // stopSelf is called even when already stopped; a bound service keeps running until its
        // clients unbind.
        stopSelf();
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTick);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        // fullyBuffered is left as it is, but isFullyBuffered reads true once streaming is false.
        streaming = false;
    }

    private void fail() {
        stopPlayback();
        // The ERROR broadcast carries no extras, so listeners learn only that the current track
        // failed.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR"));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // For example, SEEK_TO 30000 from a PLAY intent starts the track 30 seconds in.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        // Advances to the next valid index from 0, which also broadcasts TRACK_CHANGED. At the end
        // of the list the service stops and calls stopSelf.
        if (p != null && p.isValidIndex(currentTrackIndex + 1)) {
            play(currentTrackIndex + 1, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (percent >= 100) {
            fullyBuffered = true;
        }
    }

    /** Sets the state, mirrors it into the playlist, broadcasts it and keeps the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            // Mirrors the state into the playlist so screens holding it see the state and index
            // without a broadcast.
            p.state = newState;
            p.currentTrackIndex = currentTrackIndex;
        }
        AudioItem item = getCurrentItem();
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // The item may be null when no valid track is selected.
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", item);
        broadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Playing) {
            // Each change to Playing posts the notification again with the current title. Stopped
            // removes it, Paused keeps it showing while leaving the foreground, and Preparing
            // leaves the foreground status as it was.
            startForeground(NOTIFICATION_ID, buildNotification(item));
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        }
    }

    private Notification buildNotification(AudioItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not duplicate it, so this can run on
            // every Playing transition.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(item != null ? item.title : getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
