/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, a status
 * line, download progress, and options and context menus for streaming, downloading, deleting and
 * sharing. In onStart the activity binds to AudioService for playback and to AudioCacheService for
 * cached files, status and saved progress, and it unbinds from both in onStop. Three local
 * broadcast receivers, registered in onStart, send player, cache and downloader events back into
 * the views. showTrack picks the shown index and redraws the screen. Most helpers compare the
 * service's playlist and currentTrackIndex with this screen's playlist and trackIndex to decide
 * whether the player is on the episode being shown.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.elmezo.AlBalushiHuzzamp3.AudioService.PlaybackState;
import com.elmezo.AlBalushiHuzzamp3.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast15252_Episode extends AndromoActivity
{
	/**
	 * Analytics id for this screen. It is -1 until onCreate generates one from the parent
	 * podcast's class name, and showTrack later reads it to build an analytics label.
	 */
	int resourceId = -1;
	/**
	 * Position of the shown episode in playlist, or -1 before one is chosen. It is saved under
	 * "Track" in onSaveInstanceState, and it is compared with audioService.currentTrackIndex to
	 * tell whether the player is on this episode.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
	 * the share item is removed from the menu.
	 */
	private boolean showShare = true;
	/**
	 * Static, so one instance serves every instance of this activity. It is read only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper =
		new NavigationHelper();
	/**
	 * Episode list shown by this screen. It stays null until onStart, onNewIntent or the player
	 * connection supplies one, and when the service holds an equivalent playlist it is replaced by
	 * the service's own object, so every helper checks it for null.
	 */
	private Playlist playlist;
	
	/**
	 * Set by playerConnection once binding completes, and cleared on disconnect and in onStop.
	 * Code that reads it must handle null, because binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection and cleared in onStop. While it is null, status falls back to NONE,
	 * downloads go through startService intents, and menus hide their cache entries.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The receiver fields are non-null only between onStart and onStop. The null checks in onStart
	 * keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Starts as STREAM and is overwritten from PodcastPreferences on every onStart. The play
	 * listener and the IDM_PLAY context item pass it to playItem.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static switch shared by all instances. When false, the context menu skips its download
	 * entries and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Options-menu items captured in onCreateOptionsMenu. They are null until the menu has been
	 * built, so the visibility updaters check them before use.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * These view references are looked up on first use, because some are set before layout
	 * inflation finishes. statusText and seekBar are cleared again in onStop.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;

	private TextView statusText;
	private TextView timeCurrent;
	private TextView timeTotal;
	
	/**
	 * Visibility that the next blinker tick applies to the current-time label. It flips on every
	 * tick, so the label alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	/**
	 * Each tick toggles timeCurrent between VISIBLE and INVISIBLE, which makes the elapsed time
	 * flash. startBlink and stopBlink control the ticking from the playback-state handlers.
	 */
	private Blinker blinker = new Blinker(
		new Runnable()
		{
			@Override
			public void run()
			{
				// timeCurrent may not have been looked up yet, and it is not looked up here, so a
				// tick does nothing until setCurrentTime or startBlink has found the view.
				if (timeCurrent == null)
				{
					return;
				}
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
	});
	
	/**
	 * Created on the thread that builds the activity. The DELETED handler uses it to restore the
	 * status text after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Progress loop that copies the service position into the seek bar once a second. It reposts
	 * itself only while the service reports playing, so pausing or stopping ends the loop, and
	 * updateSeekBar starts it again later.
	 */
	private Runnable progressRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (seekBar == null)
				{
					return;
				}
				if (audioService == null)
				{
					return;
				}
				// When the service is neither playing nor paused, nothing is updated and the
				// runnable is not reposted.
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean currentPlaylistActive =
						(playlist != null) &&
						playlist.isSame(audioService.getPlaylist());
					boolean currentTrackActive =
						currentPlaylistActive
						&&
						(audioService.currentTrackIndex == trackIndex);
					// If the player is on another track, this screen's bar is left alone. The loop
					// still reposts while that other track plays, so it picks up this track if it
					// becomes current.
					if (currentTrackActive)
					{
						int position = audioService.getCurrentPosition();
						// A position of 0 or less is shown as 0:00. A positive one, for example
						// 65000 ms, sets the bar to 65000 and the label through formatMillis.
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTime(FormatUtils.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};

	/**
	 * Ids for items that onCreateContextMenu adds in code and onContextItemSelected dispatches on.
	 * They must differ from each other, because addMenuItem skips an id that is already in the
	 * menu.
	 */
	private static final int IDM_DOWNLOAD_AND_PLAY = 11;
	private static final int IDM_DOWNLOAD = 12;
	private static final int IDM_CANCEL = 13;
	private static final int IDM_STREAM = 14;
	private static final int IDM_PLAY = 15;
	private static final int IDM_PAUSE = 16;
	private static final int IDM_STOP = 17;
	private static final int IDM_REWIND = 18;
	private static final int IDM_DELETE = 19;

	/**
	 * Looks up the seek bar on first use. Callers then use the seekBar field directly after a
	 * non-null result, which relies on this call having filled it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The cache status wins unless it is NONE. For example, if PLAYING is passed in and the cache
	 * reports DOWNLOADED, DOWNLOADED is shown; if the cache service is unbound or has no entry,
	 * PLAYING is shown.
	 */
	private CacheStatus resolveStatus(String uri, CacheStatus playbackStatus)
	{
		CacheStatus cacheStatus = audioCacheService != null ?
			audioCacheService.getStatus(uri) : CacheStatus.NONE;
		return (cacheStatus != CacheStatus.NONE) ? cacheStatus : playbackStatus;
	}
	
	/**
	 * Progress and max are in milliseconds. The max comes from item.duration times 1000 in
	 * showTrack, or from the service duration in updateSeekBar. onStop clears the field, and
	 * updateSeekBar assigns it afresh.
	 */
	private SeekBar seekBar;

	/**
	 * A text color of -1 means the color comes from the toolbar theme attribute. If that attribute
	 * resolves to 0, tintColor keeps its previous value (0xDFFFFFFF at start), so the views are
	 * still tinted.
	 */
	private void applyColors(int textColor)
	{
		// -1 means the color is taken from the toolbar theme.
		if (textColor == -1)
		{
			int toolbarThemeResId =
				ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				textColor = ThemeUtils.getTextColor(
					ThemeUtils.obtainStyle(this, toolbarThemeResId));
				tintColor = textColor;
			}
		}
		else
		{
			tintColor = textColor;
		}

		// SRC_IN keeps each icon's shape and replaces its colour with tintColor. The same colour
		// goes to the time, status, track-number and date labels, and every view is skipped when
		// the layout does not contain it.
		ImageView img = findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = findViewById(R.id.time_current);
		if (txt != null)
		{
			txt.setTextColor(tintColor);
		}
		txt = findViewById(R.id.status_text);
		if (txt != null)
		{
			txt.setTextColor(tintColor);
		}
		txt = findViewById(R.id.time_total);
		if (txt != null)
		{
			txt.setTextColor(tintColor);
		}

		// Apply the color to episode details.
		txt = findViewById(R.id.track_text);
		if (txt != null)
		{
			txt.setTextColor(tintColor);
		}
		txt = findViewById(R.id.date_text);
		if (txt != null)
		{
			txt.setTextColor(tintColor);
		}
	}
	
	/**
	 * Builds the menu for the play button, the pause button and the buttons container. A local
	 * item, an asset or an already downloaded file gets play, pause and stop entries. A remote
	 * file that is not yet cached gets download, stream and pause or stop entries. Rewind and
	 * delete are checked in both cases. Only the header is set while either service reference or
	 * the playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,
	                                View view,
	                                ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null ||
			playlist == null)
		{
			return;
		}
		// A null item is treated like a playable local item and takes the playback branch.
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null ||
			!item.isRemoteUrl() ||
			audioCacheService.isDownloaded(getCurrentFileUri()))
		{
			if (audioService == null)
			{
				if (!isCurrentTrackActive() || !audioService.isPlaying())
				{
					addMenuItem(menu, IDM_PLAY, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// Play is offered unless this track is the one currently playing, so a paused
				// current track still offers play.
				if (!isCurrentTrackActive() || !audioService.isPlaying())
				{
					addMenuItem(menu, IDM_PLAY, R.string.audio_context_menu_play);
				}
				// Pause appears only while the player is playing this track, and stop appears
				// while it is playing or paused.
				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItem(menu,
					            IDM_PAUSE,
					            R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() &&
			       (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, IDM_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		else
		{
			// Both download entries need downloadEnabled and a cache status outside QUEUED,
			// DOWNLOADING, DOWNLOADED and PLAYING.
			if (downloadEnabled && canDownload(getCurrentFileUri()))
			{
				addMenuItem(menu,
				            IDM_DOWNLOAD_AND_PLAY,
				            R.string.audio_context_menu_download_and_play);
				addMenuItem(menu,
				            IDM_DOWNLOAD,
				            R.string.audio_context_menu_download);
			}
			// Cancel appears while the file waits in the download queue or is being fetched.
			if (isQueuedOrDownloading(getCurrentFileUri()))
			{
				addMenuItem(menu, IDM_CANCEL, R.string.audio_context_menu_cancel_download);
			}
			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused. For example, NONE or QUEUED shows Stream, and
			// DOWNLOADING hides it.
			final boolean canStream;
			if (audioCacheService != null)
			{
				CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
				canStream = status != CacheStatus.STREAMING &&
					status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING &&
					status != CacheStatus.PAUSED;
			}
			else
			{
				canStream = false;
			}
			if (canStream)
			{
				addMenuItem(menu,
				            IDM_STREAM,
				            R.string.audio_context_menu_stream);
			}
			// isCurrentTrackActive is false when audioService is null, so the short-circuit &&
			// keeps audioService.isPlaying from being reached without a bound service.
			if (isCurrentTrackActive() && audioService.isPlaying())
			{
				addMenuItem(menu, IDM_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() &&
		       (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, IDM_STOP, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered only when the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, IDM_REWIND, R.string.audio_context_menu_rewind);
		}
		// audioCacheService was checked non-null before any item was added, so this check cannot
		// see it unbound.
		if (audioCacheService.isDownloaded(getCurrentFileUri()))
		{
			addMenuItem(menu, IDM_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Adds an entry only if the menu does not already hold that id. This makes the overlapping
	 * play, pause and stop checks safe to repeat.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, resId);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line. Every other status shows the text that the enum
	 * supplies for this context.
	 */
	private void setStatusText(CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status == CacheStatus.STOPPED ||
			    status == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getDisplayText(this));
			}
		}
	}
	
	/**
	 * The bar is visible while progress is below max and hidden when they meet. For example, 50 of
	 * 100 shows it and 100 of 100 hides it; 0 of 0 also hides it.
	 */
	private void updateDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Container around the play and pause buttons. updateControls swaps its click listener so that
	 * a tap anywhere on it toggles playback.
	 */
	private View buttonsView;

	/**
	 * Turns a service playback state into the button set, the blinking and the status text.
	 * Playing refreshes the seek bar, Paused stops the blink, and Stopped resets the bar to 0.
	 * Preparing may show a buffering message and returns before setStatusText. Any other state
	 * changes nothing except the buttons.
	 */
	private void updatePlayState(PlaybackState playbackState)
	{
		updateControls(playbackState == PlaybackState.Playing);
		CacheStatus status;
		if (playbackState == PlaybackState.Playing)
		{
			updateSeekBar();
			startBlink();
			status = resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING);
		}
		else if (playbackState == PlaybackState.Paused)
		{
			stopBlink();
			status = CacheStatus.PAUSED;
		}
		else if (playbackState == PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();
			status = resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED);
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			startBlink();
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isRemoteUrl())
				{
					// Show a buffering message unless the file is already cached.
					if (audioCacheService == null ||
					    !audioCacheService.isDownloaded(currentItem.uri))
					{
						// Buffering is shown only for a remote item without a cached copy. A
						// cached file starts from local storage, so the status line is left as it
						// is.
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		else
		{
			return;
		}
		setStatusText(status);
	}
	
	/**
	 * Stores a status for uri in the cache service. It does nothing when the uri, the cache
	 * service or the playlist is missing.
	 */
	private void updateCacheStatus(String uri, CacheStatus status)
	{
		if (uri == null ||
		    audioCacheService == null ||
		    playlist == null)
		{
			return;
		}

		// A position of -1 stands for "the player is not on this track". In that case only the
		// status is stored and any saved progress is left as it was.
		int position = isCurrentTrackActive() ?
			audioService.getCurrentPosition() : -1;
		if (position != -1)
		{
			audioCacheService.setProgressAndStatus(uri, position, status);
		}
		else
		{
			audioCacheService.setStatus(uri, status);
		}
	}
	
	/**
	 * Starts the shown episode according to its kind. A local file or asset is played directly. A
	 * live stream or any other non-remote item is ignored. A remote file shows a toast if the
	 * cache is unbound, plays from the cache if downloaded, streams in STREAM mode, and otherwise
	 * starts a download. The playback branches save the seek-bar position as progress and pass it
	 * as SEEK_TO, so playback resumes where the bar stands.
	 */
	private void playItem(PlayMode playMode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		// The service gets this playlist before the PLAY intent, so that TRACK_INDEX in the intent
		// refers to this list and the service treats it as a new list.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);
		}
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null)
		{
			return;
		}

		// Local and asset items need no cache lookup, so they are played even while the cache
		// service is unbound.
		if (currentItem.isLocalFile() ||
		    currentItem.isAsset())
		{
			Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.PLAY",
			                           null,
			                           getApplicationContext(),
			                           AudioService.class);
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 2);
			
			// Seek-bar progress in milliseconds, or 0 when the bar is missing. For example, a bar
			// at 90000 asks the service to start 90 s in.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
			{
				audioCacheService.saveProgress(currentItem.uri, seekPosition);
			}
			setStatusText(CacheStatus.PLAYING);

			startPlayback(intent);
		}
		else if (currentItem.isLiveStream() ||
			     !currentItem.isRemoteUrl())
		{
			return;
		}
		else if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache,
			               Toast.LENGTH_LONG).show();
		}
		else if (audioCacheService.isDownloaded(currentItem.uri))
		{
			// Item has been downloaded. Play it back in internal player
			// using the cached URL.
			Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.PLAY",
			                           null,
			                           getApplicationContext(),
			                           AudioService.class);
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 2);

			int seekPosition = getSeekPosition();
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.SEEK_TO", seekPosition);
			audioCacheService.saveProgress(currentItem.uri, seekPosition);
			// Shows STREAMING if the service is still streaming this same file, and PLAYING
			// otherwise.
			CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
				audioService.isStreaming() ? CacheStatus.STREAMING :
				CacheStatus.PLAYING;
			setStatusText(status);

			startPlayback(intent);
		}
		else if (playMode == PlayMode.STREAM)
		{
			Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.PLAY",
			                           null,
			                           getApplicationContext(),
			                           AudioService.class);
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 2);

			int seekPosition = getSeekPosition();
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.SEEK_TO", seekPosition);
			audioCacheService.saveProgress(currentItem.uri, seekPosition);
			// Shows PLAYING when the service already holds this file fully buffered, and STREAMING
			// otherwise.
			CacheStatus status = (audioService != null) &&
				isCurrentFile(audioService.getCurrentItem().uri) &&
				audioService.isFullyBuffered() ?
				CacheStatus.PLAYING :
				CacheStatus.STREAMING;
			setStatusText(status);

			startPlayback(intent);
		}
		else if (canDownload(currentItem.uri))
		{
			String uri = currentItem.uri;
			if (uri == null || uri.length() <= 0)
			{
				return;
			}
			if (!NetworkChecker.isExternalStorageAvailable())
			{
				Toast.makeText(this,
				               R.string.error_external_storage_not_available,
				               Toast.LENGTH_LONG).show();
			}
			else
			{
				audioCacheService.saveProgress(currentItem.uri, getSeekPosition());
				// Start downloading the item.
				if (!audioCacheService.downloadFile(uri, true))
				{
					Toast.makeText(this,
					               R.string.error_unable_to_start_download,
					               Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Shows exactly one of play and pause, and points the container's click at the matching
	 * action, so a tap pauses while playing and plays otherwise.
	 */
	private void updateControls(boolean playing)
	{
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ?
				pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns false while the cache service is unbound. Otherwise it blocks only QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so for example STREAMING, PAUSED, CANCELLED and ERROR
	 * still allow a download.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheStatus status =  audioCacheService.getStatus(uri);
		return status != CacheStatus.QUEUED &&
			   status != CacheStatus.DOWNLOADING &&
			   status != CacheStatus.DOWNLOADED &&
			   status != CacheStatus.PLAYING;
	}
	
	/**
	 * Switches the screen to the track at selectedIndex. An index that the playlist does not resolve
	 * leaves trackIndex and the views unchanged.
	 */
	private void showTrack(int selectedIndex)
	{
		if (playlist == null)
		{
			return;
		}
		AudioItem item = playlist.getItem(selectedIndex);
		if (item == null)
		{
			return;
		}
		this.trackIndex = selectedIndex;

		String title = item.title;
		String description = item.description;
		String date = null;
		// The date is shown as a relative time measured against now, in minute steps and
		// abbreviated. A pubDate that DateParser cannot read is shown as it is.
		if ((item.pubDate != null) && (item.pubDate.length() > 0))
		{
			Date parsedDate = DateParser.parse(item.pubDate);
			Date nowDate = new Date();
			if (parsedDate != null)
			{
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
					nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE |
					DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = item.pubDate;
			}
		}

		TextView titleTextView = findViewById(R.id.title_text);
		if (titleTextView != null)
		{
			titleTextView.setText(title);
		}
		
		// Show the position of the track in the playlist.
		TextView trackTextView = findViewById(R.id.track_text);
		// Shows a one-based position. For example, index 0 in a 12-item playlist passes 1 and 12
		// to the x_of_y string.
		if (this.trackIndex != -1 && playlist != null)
		{
			String trackText = getString(R.string.x_of_y, this.trackIndex + 1,
				playlist.getCount());
			if (trackTextView != null)
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
			{
				trackTextView.setVisibility(View.GONE);
			}
		}
		
		// Show the date recorded for a podcast track.
		TextView dateTextView = findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0))
		{
			if (dateTextView != null)
			{
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateTextView != null)
			{
				dateTextView.setVisibility(View.GONE);
			}
		}

		// Description can be empty.
		TextView descriptionTextView = findViewById(
			R.id.description_text);
		if (descriptionTextView != null)
		{
			descriptionTextView.setText((description != null) ? description :
				getString(R.string.no_description));
		}

		// Show the artist if it is not empty.
		TextView artistHeadingTextView =
			findViewById(R.id.artist_heading);
		View artistLineView =
			findViewById(R.id.artist_line);
		TextView artistTextView = findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0)
		{
			if (artistHeadingTextView != null)
			{
				artistHeadingTextView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null)
			{
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null)
			{
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingTextView != null)
			{
				artistHeadingTextView.setVisibility(View.GONE);
			}
			if (artistLineView != null)
			{
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null)
			{
				artistTextView.setVisibility(View.GONE);
			}
		}
		
		// Update the status text view even if the current file is not
		// being played back. This will enable the cache status to be
		// shown when switching between tracks whose files are downloading
		// or downloaded.
		updateStatusFor(item.uri);
		// The download bar is hidden unless this file is downloading, so a bar left over from
		// another track does not stay on screen.
		CacheStatus status = audioCacheService != null ?
			audioCacheService.getStatus(item.uri) : CacheStatus.NONE;
		if (status != CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		
		// Saved progress is shown first. If the player is on this track, the live sync below
		// overrides it.
		updateProgressFor(item.uri);

		// item.duration is in seconds, while the bar works in milliseconds. For example, 1800 s
		// shows 30:00 and sets max to 1,800,000. A duration of 0 leaves the previous max and
		// total.
		if (item.duration > 0)
		{
			setTotalTime(FormatUtils.formatSeconds(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGotoCurrentItem();
		updateOptionsMenu();
		
		// Sync the UI with the state of the player.
		if (audioService != null)
		{
			updateControls(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink();
				status = resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING);
				setStatusText(status);
			}
			else if (state == PlaybackState.Paused)
			{
				stopBlink();
				status = CacheStatus.PAUSED;
				setStatusText(status);
			}
			else if (state == PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlink();
				status = resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED);
				setStatusText(status);
			}
			else if (state == PlaybackState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null  && currentItem.isRemoteUrl())
					{
						// Show a buffering message unless the file is already cached.
						if (audioCacheService == null ||
						    !audioCacheService.isDownloaded(currentItem.uri))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AnalyticsUtils.getAnalyticsLabel(this, resourceId)).append(")");
	}
	
	/**
	 * True when the bound service holds a playlist that isSame treats as equal to this one. The
	 * service may be on any track of it.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return (audioService != null) && (playlist != null) &&
			playlist.isSame(audioService.getPlaylist());
	}
	
	/**
	 * Returns false while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Also requires the service's track index to equal trackIndex. It returns false while unbound,
	 * which protects callers that call audioService methods after it in an && expression.
	 */
	private boolean isCurrentTrackActive()
	{
		return (audioService != null) && (playlist != null) &&
			playlist.isSame(audioService.getPlaylist()) &&
			(audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Null and empty URIs never match, even though getCurrentFileUri returns "" when there is no
	 * current item.
	 */
	private boolean isCurrentFile(String uri)
	{
		return (uri != null) && (uri.length() > 0) &&
			uri.equals(getCurrentFileUri());
	}
	
	/**
	 * Sends PAUSE only when the player is on this track, so pausing from this screen cannot stop a
	 * different episode. The cache status is set to PAUSED before the intent goes out.
	 */
	private void pausePlayback()
	{
		if (audioService == null || playlist == null ||
		    !playlist.isSame(audioService.getPlaylist()) ||
		    audioService.currentTrackIndex != trackIndex)
		{
			return;
		}
		if (audioCacheService != null)
		{
			audioCacheService.setStatus(getCurrentFileUri(),
			                            CacheStatus.PAUSED);
		}
		Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.PAUSE",
		                           null,
		                           getApplicationContext(),
		                           AudioService.class);
		startService(intent);
	}

	private void setStatusMessage(String statusMessage)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(statusMessage);
		}
	}
	
	/**
	 * Returns the seek bar's progress in milliseconds, or 0 if the bar is absent.
	 */
	private int getSeekPosition()
	{
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}
	
	/**
	 * Starts the service with the intent and binds if no binding exists yet, so that
	 * playerConnection will call updateSeekBar once connected. If already bound, the bar is
	 * refreshed at once. serviceBinding is set so that onStop unbinds even if the connection never
	 * completes.
	 */
	private void startPlayback(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	private void updateStatusFor(String uri)
	{
		if (audioCacheService != null)
		{
			setStatusText(audioCacheService.getStatus(uri));
		}
	}
	
	/**
	 * Returns "" when the playlist or the item is missing, so cache lookups and uri comparisons
	 * receive "" rather than null.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * Only a positive saved progress moves the bar. A value of 0 or less leaves the bar as it was.
	 */
	private void updateProgressFor(String uri)
	{
		if (audioCacheService != null)
		{
			int position = audioCacheService.getProgress(uri);
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatMillis(position));
			}
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void setTotalTime(String time)
	{
		if (timeTotal == null)
		{
			timeTotal = findViewById(R.id.time_total);
		}
		if (timeTotal != null)
		{
			timeTotal.setText(time);
		}
	}
	
	/**
	 * The "go to current" item is shown when the player holds this playlist but the playlist's
	 * current index differs from the shown track. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	private void updateGotoCurrentItem()
	{
		if (goToCurrentItem != null)
		{
			boolean goToCurrentItemVisible = goToCurrentItem.isVisible();
			boolean showGoToCurrentItem =
				audioService != null &&
				trackIndex != -1 &&
				isCurrentPlaylistActive() &&
				!(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (goToCurrentItemVisible != showGoToCurrentItem)
			{
				goToCurrentItem.setVisible(showGoToCurrentItem);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setCurrentTime(String time)
	{
		if (timeCurrent == null)
		{
			timeCurrent = findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(time);
		}
	}
	
	/**
	 * Pushes visibility changes to the stored menu items, and invalidates the menu only when at
	 * least one of them changed. The invalidation then runs onPrepareOptionsMenu, which recomputes
	 * the same items with its own rules.
	 */
	private void updateOptionsMenu()
	{
		// Update the options menu to show Download, Cancel Download, or
		// Delete.
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable =
				(item != null) &&
				item.isRemoteUrl() &&
				!audioCacheService.isDownloaded(uri);
			boolean needsMenuUpdate = false;
			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				// Download needs a remote item that is not yet downloaded and a status that
				// canDownload accepts.
				boolean visible =
					downloadable && canDownload(uri);
				if (wasVisible != visible)
				{
					downloadItem.setVisible(visible);
					needsMenuUpdate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = downloadable &&
					(audioCacheService != null &&
					 audioCacheService.getStatus(uri) ==
					 CacheStatus.DOWNLOADING);
				if (wasVisible != visible)
				{
					cancelDownloadItem.setVisible(visible);
					needsMenuUpdate = true;
				}
			}
			// Delete depends only on the file being remote and present in the cache.
			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = item != null && item.isRemoteUrl() &&
					audioCacheService.isDownloaded(getCurrentFileUri());
				if (wasVisible != visible)
				{
					deleteItem.setVisible(visible);
					needsMenuUpdate = true;
				}
			}
			if (needsMenuUpdate)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			// Hide all of the items.
			boolean needsMenuUpdate = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needsMenuUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needsMenuUpdate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needsMenuUpdate = true;
			}
			if (needsMenuUpdate)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void resetSeekBar()
	{
		if (getSeekBar() != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Kept as final fields so that updateControls can swap the container's listener between the
	 * same two instances.
	 */
	private final PlayClickListener playClickListener =
		new PlayClickListener();
	
	private final PauseClickListener pauseClickListener =
		new PauseClickListener();
	
	private final class PlayClickListener
		implements View.OnClickListener
	{
		@Override
		public final void onClick(View button)
		{
			// Uses the preference-driven playMode, unlike the Stream context item, which forces
			// STREAM.
			playItem(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	private final class PauseClickListener
		implements View.OnClickListener
	{
		@Override
		public final void onClick(View button)
		{
			pausePlayback();
		}
	}

	/**
	 * Looks up the seek bar again on every call. When the service is prepared on this track, the
	 * bar takes the live duration and position and the progress loop starts if playing. Otherwise
	 * it shows the cached progress for the shown item, or 0. It returns early, without installing
	 * the drag listener, while the service is unbound.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		if (audioService == null)
		{
			return;
		}
		boolean currentPlaylistActive =
			(playlist != null) &&
			playlist.isSame(audioService.getPlaylist());
		boolean currentTrackActive =
			currentPlaylistActive &&
			(audioService.currentTrackIndex == trackIndex);
		if (audioService.isPrepared() && currentTrackActive)
		{
			// Show duration of this track while it is being played.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getCurrentPosition();
			if (position > 0)
			{
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatMillis(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ?
			             FormatUtils.formatMillis(duration) : "0:00");
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
		else
		{
			// Show progress of this track, if any.
			AudioItem currentItem = (playlist != null) ?
				playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && currentItem != null)
			{
				int position = audioCacheService.getProgress(currentItem.uri);
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatMillis(position));
				}
				else
				{
					// Progress for this track was not found.
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		// A new listener replaces the previous one on each call. It only acts on user drags, so
		// setProgress calls from the loop do not send seeks back to the service.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar,
			                              int progress,
			                              boolean fromTouch)
			{
				if (fromTouch)
				{
					if (audioService != null)
					{
						boolean currentPlaylistActive =
							(playlist != null) &&
							playlist.isSame(audioService.getPlaylist());
						boolean currentTrackActive =
							currentPlaylistActive &&
							(audioService.currentTrackIndex == trackIndex);
						// A drag seeks the player only when it is on this track. The label and the
						// saved progress are updated either way, so a later play starts from the
						// dragged point.
						if (currentTrackActive)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatMillis(progress));

						if (audioCacheService != null)
						{
							audioCacheService.saveProgress(getCurrentFileUri(), progress);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		// Show the pause button only while the current track is playing.
		updateControls(audioService.isPlaying() && currentTrackActive);
	}
	
	private void stopBlink()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}
	
	/**
	 * Does nothing until timeCurrent has been looked up. It makes the label visible before
	 * ticking, so the blink starts from a shown state.
	 */
	private void startBlink()
	{
		if (blinker == null || timeCurrent == null)
		{
			return;
		}
		blinker.start();
		timeCurrent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Background colour taken from the toolbar swatch, applied to the controls and header in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	
	/**
	 * Colour used for icons and labels. It starts as white with alpha 0xDF, and applyColors
	 * replaces it when a text colour is available.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * Runs after every invalidation. The "go to current" item needs the player on this playlist
	 * and a current index other than -1 and other than trackIndex. The download entries need
	 * downloadEnabled, a bound cache service and a playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean currentPlaylistActive =
					playlist.isSame(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(currentPlaylistActive &&
					(currentTrackIndex != -1) &&
					(currentTrackIndex != trackIndex));
			}
			else
			{
				goToCurrentItem.setVisible(false);
			}
		}
		
		// Enable Download, Cancel Download, Delete audio files only when download
		// is enabled.
		if (!downloadEnabled ||
		    audioCacheService == null ||
		    playlist == null)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemoteUrl() &&
				!audioCacheService.isDownloaded(uri);
			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				// Here cancel covers both QUEUED and DOWNLOADING.
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemoteUrl() && audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Keeps references to the menu items so that the update methods can change their visibility
	 * later without searching the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Hands the inflater to the base class's three-argument onCreateOptionsMenu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
		String title;
		int id = item.getItemId();
		switch (id)
		{
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		// Builds the share text from the title and a bracketed list of artist, album and a parsed
		// date, followed by the file uri. For example, title "Ep 5", artist "A", no album and a
		// readable date give "Ep 5 (A, <formatted date>) <uri>". An unreadable date is left out.
		case R.id.share:
			title = getTitle().toString();
			// With no playlist, the activity title is shared. With a playlist but no item at
			// trackIndex, an empty title is shared.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.pubDate;
					boolean artistNotEmpty = artist != null && artist.length() > 0;
					boolean albumNotEmpty = album != null && album.length() > 0;
					boolean dateNotEmpty = date != null && date.length() > 0;
					if (artistNotEmpty || albumNotEmpty || dateNotEmpty)
					{
						title += " (";
						if (artistNotEmpty)
						{
							title += artist;
							if (albumNotEmpty)
							{
								title += ", " + album;
							}
							if (dateNotEmpty)
							{
								Date d = DateParser.parse(date);
								if (d != null)
								{
									title += ", "
									+ DateUtils.formatDateTime(this,
									                           d.getTime(),
									                           DateUtils.FORMAT_ABBREV_ALL
									|
									DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (albumNotEmpty)
						{
							title += album;
							if (dateNotEmpty)
							{
								Date d = DateParser.parse(date);
								if (d != null)
								{
									title += ", "
									+ DateUtils.formatDateTime(this,
									                           d.getTime(),
									                           DateUtils.FORMAT_ABBREV_ALL
									|
									DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (dateNotEmpty)
						{
							Date d = DateParser.parse(date);
							if (d != null)
							{
								title += DateUtils.formatDateTime(this,
								                                  d.getTime(),
								                                  DateUtils.FORMAT_ABBREV_ALL
								|
								DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					title += " ";
					title += audioItem.uri;
				}
				else
				{
					title = "";
				}
			}

			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT,
			           getString(R.string.listening_to, title));
			startActivity(i);
			return true;
		case R.id.goto_current_track:
			if (playlist != null)
			{
				int currentIndex = playlist.getCurrentIndex();
				// -1 means the playlist has no current track, and that case shows a toast instead
				// of switching.
				if (currentIndex != -1)
				{
					showTrack(currentIndex);
					return true;
				}
				Toast.makeText(this, R.string.no_current_track,
				               Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
				               Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.stop:
			if (isCurrentPlaylistActive())
			{
				i = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.STOP",
				               null,
				               getApplicationContext(),
				               AudioService.class);
				startService(i);
			}
			return true;
		case R.id.rewind:
			// Rewinds the player and saves progress 0 for the playlist's current item. The bar is
			// reset only if that current item is also the one shown here.
			if (isCurrentPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.saveProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.download:
			// If the cache service is unbound, the download is requested through a DOWNLOAD start
			// intent with AUTOPLAY false.
			if (audioCacheService != null)
			{
				audioCacheService.downloadFile(getCurrentFileUri(), false);
			}
			else
			{
				i = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DOWNLOAD",
				               null,
				               getApplicationContext(),
				               AudioCacheService.class);
				i.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI",
				           getCurrentFileUri());
				i.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null)
			{
				audioCacheService.deleteFile(getCurrentFileUri());
			}
			else
			{
				i = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DELETE",
				               null,
				               getApplicationContext(),
				               AudioCacheService.class);
				i.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI",
				           getCurrentFileUri());
				startService(i);
			}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Cases that end with break fall through to the analytics call and return true. Cases that
	 * return earlier skip that call.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		PendingIntent autoplayIntent;
		switch (item.getItemId())
		{
		case IDM_PLAY:
			playItem(playMode);
			break;
		case IDM_PAUSE:
			if (isCurrentTrackActive())
			{
				pausePlayback();
			}
			return true;
		case IDM_REWIND:
			if (isCurrentPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.saveProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case IDM_STREAM:
			playItem(PlayMode.STREAM);
			break;
		case IDM_DOWNLOAD:
		{
			if (audioCacheService != null)
			{
				audioCacheService.downloadFile(getCurrentFileUri(), false);
			}
			else
			{
				Intent i = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DOWNLOAD",
				                      null,
				                      getApplicationContext(),
				                      AudioCacheService.class);
				i.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI",
				           getCurrentFileUri());
				i.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		}
		case IDM_DOWNLOAD_AND_PLAY:
		{
			if (playlist == null)
			{
				return true;
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem == null)
			{
				return true;
			}
			// A fresh request code per request keeps each autoplay PendingIntent distinct from
			// earlier ones.
			int requestCode = RequestCodeGenerator.next();
			autoplayIntent = Podcast15252.createPlayIntent(this,
			                                                   playlist,
			                                                   trackIndex,
			                                                   currentItem.title,
			                                                   requestCode);
			if (audioCacheService != null)
			{
				// The cache service receives the PendingIntent that Podcast15252.createPlayIntent
				// built, together with the file uri; when unbound, the same intent travels as
				// AUTOPLAY_INTENT in a DOWNLOAD start intent.
				audioCacheService.downloadFileAndAutoplay(getCurrentFileUri(),
				                                          false,
				                                          true,
				                                          autoplayIntent);
			}
			else
			{
				Intent i = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DOWNLOAD",
				                      null,
				                      getApplicationContext(),
				                      AudioCacheService.class);
				i.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI",
				           getCurrentFileUri());
				i.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY", true);
				i.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY_INTENT", autoplayIntent);
				startService(i);
			}
			break;
		}
		case IDM_CANCEL:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case IDM_DELETE:
			if (audioCacheService != null)
			{
				audioCacheService.deleteFile(getCurrentFileUri());
			}
			else
			{
				Intent i = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DELETE",
				                      null,
				                      getApplicationContext(),
				                      AudioCacheService.class);
				i.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI",
				           getCurrentFileUri());
				startService(i);
			}
			return true;
		case IDM_STOP:
			if (isCurrentPlaylistActive())
			{
				Intent i = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.STOP",
				                      null,
				                      getApplicationContext(),
				                      AudioService.class);
				startService(i);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Handles the player's broadcasts for state, position, track and error while the activity is
	 * started. NOW_PLAYING_TEXT_CHANGED is registered in onStart but matches none of the branches.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elmezo.AlBalushiHuzzamp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName =
					intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.STATE");
				int playerType =
					intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem =
					intent.getParcelableExtra("com.elmezo.AlBalushiHuzzamp3.extra.CURRENT_ITEM");
				// The broadcast counts for this screen only if it comes from player type 2 and its
				// current item is the playlist's current item at trackIndex. Any other broadcast
				// resets the bar and shows the play button.
				boolean currentPlayerActive =
					playerType == 2 &&
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSame(playlist.getCurrentItem());
				if (!currentPlayerActive)
				{
					resetSeekBar();
					updateControls(false);
					startBlink();
				}
				else
				{
					// stateName must be the name of a PlaybackState constant, because Enum.valueOf
					// throws for null or unknown names.
					updatePlayState(PlaybackState.valueOf(stateName));
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
					{
						updateGotoCurrentItem();
					}
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FILE");
				// Position updates for other files are ignored. A match moves the bar and stores
				// the position as saved progress.
				if (isCurrentFile(uri))
				{
					int position = intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatMillis(position));
					}
					if (audioCacheService != null)
					{
						audioCacheService.saveProgress(uri, position);
					}
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local trackIndex hides the field. A missing extra gives -1, and showTrack
				// leaves the screen unchanged if the playlist does not resolve that index.
				int trackIndex = intent.getIntExtra("com.elmezo.AlBalushiHuzzamp3.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast15252_Episode.this.trackIndex)
				{
					// Show the track that is now current.
					showTrack(trackIndex);
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while bound to the player.
				if (audioService != null)
				{
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Handles the cache service's broadcasts. Each one that carries a uri is acted on only when
	 * the uri matches the shown file.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FILENAME");
				if (file != null)
				{
					// Only the two cache files that this screen selects trigger a menu refresh.
					if (file.equals("audio_cache.dat") ||
						file.equals("Podcast15252_cache.dat"))
					{
						updateOptionsMenu();
					}
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
				{
					return;
				}
				if (uri.equals(getCurrentFileUri()))
				{
					updateOptionsMenu();
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			         "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
				{
					return;
				}
				if (uri.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateOptionsMenu();
					// The status line is set first, then the cache entry is updated, along with
					// the live position if the player is on this track.
					setStatusText(CacheStatus.DOWNLOADED);
					updateCacheStatus(uri, CacheStatus.DOWNLOADED);
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
				{
					return;
				}
				if (uri.equals(getCurrentFileUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// "Deleted" stays on screen for 4.5 s. Then the status is rebuilt: PLAYING
						// or PAUSED if bound and active, and otherwise the cache status.
						handler.postDelayed(
							new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheStatus.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}
								else
								{
									if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}
								updateOptionsMenu();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast15252_Episode.this,
					               context.getString(R.string.downloaded_file_deleted),
					               Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
				{
					return;
				}
				if (uri.equals(getCurrentFileUri()))
				{
					setStatusText(CacheStatus.CANCELLED);
					updateOptionsMenu();
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
				{
					return;
				}
				if (uri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}
					updateOptionsMenu();
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Update status text view.
				String uri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FILE");
				if (uri == null || uri.length() <= 0)
				{
					return;
				}
				if (uri.equals(getCurrentFileUri()))
				{
					String statusString = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.STATUS");
					if (statusString != null)
					{
						// The STATUS extra must be the name of a CacheStatus constant, because
						// valueOf throws for anything else.
						CacheStatus status = CacheStatus.valueOf(statusString);
						setStatusText(status);
						updateOptionsMenu();
					}
				}
			}
		}
	}
	
	/**
	 * Handles downloader progress, cancel and error for the shown file. DOWNLOADED is in the
	 * filter but matches none of the branches here.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
				{
					return;
				}
				if (fromUri.equals(getCurrentFileUri()))
				{
					long bytes = intent.getLongExtra("com.elmezo.AlBalushiHuzzamp3.extra.PROGRESS_BYTES",
					                                 0);
					long totalBytes = intent.getLongExtra("com.elmezo.AlBalushiHuzzamp3.extra.TOTAL_BYTES",
					                                      0);
					// A total of 0 means the size is unknown. Then only the received byte count is
					// shown, and the progress bar is not touched.
					if (totalBytes > 0)
					{
						String text =
							FormatUtils.formatByteProgress(context,
							                                   bytes,
							                                   totalBytes,
							                                   context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(text);
						// Both values go through toProgressValue so they fit the int range of
						// ProgressBar; they must be scaled the same way for the ratio to hold.
						updateDownloadProgress(FormatUtils.toProgressValue(bytes),
						                       FormatUtils.toProgressValue(totalBytes));
					}
					else
					{
						String text =
							FormatUtils.formatByteCount(context,
							                                bytes,
							                                context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(text);
					}
					updateOptionsMenu();
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
				{
					return;
				}
				if (fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
			else if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
				{
					return;
				}
				if (fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra(
						"com.elmezo.AlBalushiHuzzamp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
		}
	}
	
	/**
	 * serviceBound is set when the connection completes. serviceBinding is set when a bind is
	 * requested. onStop unbinds if either is true.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean cacheBound;
	private boolean cacheBinding;
	
	/**
	 * After connecting, the service first selects the general cache file and then preloads the
	 * podcast's own file, the same order that onStart uses on rebind. Saved progress is restored
	 * only when the player is not on this track, so a live position is not overwritten.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService =
				(AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.switchCurrent("audio_cache.dat");
				audioCacheService.preload("Podcast15252_cache.dat");
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						updateStatusFor(currentItem.uri);
						boolean currentTrackActive =
							audioService != null &&
							playlist.isSame(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
						if (!currentTrackActive)
						{
							updateProgressFor(currentItem.uri);
						}
					}
					updateOptionsMenu();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	private ServiceConnection playerConnection = 
		new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands out the service through serviceRef. A null result leaves
			// serviceBound false, so a later onStart binds again.
			audioService =
				(AudioService)((ServiceBinder)service).serviceRef.get();
			if (audioService == null)
			{
				return;
			}
			serviceBound = true;
			updateSeekBar();
			if (playlist != null)
			{
				Playlist serviceActivePlaylist = audioService.getPlaylist();
				// An empty or idle service is given this playlist and tagged as player type 2.
				if (serviceActivePlaylist == null ||
				    serviceActivePlaylist.getCount() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// An equivalent playlist is replaced by the service's own object, so current
					// index and state read from the list match the player.
					if (playlist.isSame(serviceActivePlaylist))
					{
						// Load the playlist from the service.
						playlist = serviceActivePlaylist;
					}
					else
					{
						// A different playlist that is preparing, playing or paused is left in the
						// service, so opening this screen does not interrupt it.
						PlaybackState state = serviceActivePlaylist.state;
						if (state != PlaybackState.Preparing &&
							state != PlaybackState.Playing &&
							state != PlaybackState.Paused)
						{
							// The audio service is idle; hand it the current playlist.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				supportInvalidateOptionsMenu();
				// A paused player on this track shows a steady time instead of a blinking one.
				if (audioService != null &&
				    playlist.getCurrentIndex() == trackIndex &&
				    audioService.state == PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null &&
						currentItem.isSame(audioService.getCurrentItem()))
					{
						stopBlink();
					}
				}
			}
			else
			{
				// Show the state of the currently executing service.
				Playlist serviceActivePlaylist = audioService.getPlaylist();
				if (serviceActivePlaylist != null &&
					serviceActivePlaylist.getCount() > 0 &&
					audioService.getPlayerType() == 2)
				{
					String className = Podcast15252_Episode.this.getClass().getName();
					if (className.equals(serviceActivePlaylist.activityClassName) ||
					    className.contains(serviceActivePlaylist.activityName))
					{
						playlist = serviceActivePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// false tells the base activity not to apply its own window colour here.
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast15252_activity_title);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	/**
	 * -1 means no swatch background. The text colour is passed on as it is, and applyColors
	 * resolves -1 from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor,
	                                    int swatchTextColor)
	{
		if (swatchBackgroundColor != -1)
		{
			toolbarColor = swatchBackgroundColor;
			LinearLayout view =
				findViewById(R.id.music_controls);
			if (view != null)
			{
				view.setBackgroundColor(toolbarColor);
			}
			view =
				findViewById(R.id.episode_header);
			if (view != null)
			{
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(swatchTextColor);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the key "material".
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Inflates the control bar, wires the play, pause and container clicks, and registers all
	 * three for the context menu. It then restores or selects the track and sets up audio and
	 * colours. Service binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast15252_activity_title);
		
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated controls keep the id their layout declares instead of taking
			// the stub's.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (resourceId == -1)
		{
			resourceId = AnalyticsUtils.generateAnalyticsId(this, "com.elmezo.AlBalushiHuzzamp3.Podcast15252");
		}
		
		if (savedInstanceState != null)
		{
			// The restored index is shown only if a playlist is already present. Otherwise onStart
			// shows it after loading the playlist.
			this.trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (this.trackIndex != -1)
				{
					showTrack(this.trackIndex);
				}
			}
		}
		if (playlist != null)
		{
			if (this.trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					// The playlist is reloaded from the manager before the intent's index is
					// shown, so the index refers to that list.
					int trackIndex =
						intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast15252_PlaylistManager.getCurrentPlaylist();
					showTrack(trackIndex);
				}
			}
		}

		AdLoader.loadAd(this,
		              findViewById(R.id.contentAdLayout));
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stores the shown index, which onCreate reads back under the same key.
		savedInstanceState.putInt("Track", this.trackIndex);
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Takes the manager's current playlist when one exists. A TRACK_INDEX of -1 or a missing extra
	 * keeps the track already shown.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist newPlaylist = Podcast15252_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * The order is: load the playlist, show a track, read the play mode, bind the player, start
	 * and bind the cache, register the receivers, and refresh the seek bar. updateSeekBar returns
	 * early while the player is still unbound, and playerConnection calls it again once connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast15252_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			int trackIndex;
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The guard stops a second bind while one is still pending or active.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.START",
			                           null,
			                           getApplicationContext(),
			                           AudioService.class);
			intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.AudioCache.action.START",
			                           null,
			                           getApplicationContext(),
			                           AudioCacheService.class);
			// The cache service is started as well as bound. BIND_IMPORTANT raises its priority
			// while this activity holds the binding.
			startService(intent);
			bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.switchCurrent("audio_cache.dat");
			audioCacheService.preload("Podcast15252_cache.dat");
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.elmezo.AlBalushiHuzzamp3.broadcast.STATE_CHANGED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
				                                       filter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,
				                                       filter);
			}
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ERROR");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver,
				                                       filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The cache is saved before unbinding, while audioCacheService still holds the reference.
		AudioCacheService.saveCache(this, audioCacheService);
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cleared so that the next start looks the views up again, since updateSeekBar and
		// setStatusText fill these fields lazily.
		statusText = null;
		seekBar = null;
	}
}
