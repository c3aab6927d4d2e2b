/*
 * Lists a fixed set of audio tracks and drives a background audio service from them through
 * on-screen media controls, a per-track context menu and an options menu. The playlist is either
 * built straight from resource arrays in onCreate or requested from Audio40799_PlaylistManager,
 * which answers with broadcasts that PlaylistManagerReceiver turns into the shared playlist field,
 * hands to the service and shows in the RecyclerView. onStart binds AudioService and
 * AudioCacheService and registers four receivers, and onStop undoes all of it, so service-driven
 * UI updates only arrive between those two calls. Shuffle and repeat modes are saved in
 * SharedPreferences and mirrored into both our playlist and the service's. Setting a ringtone runs
 * a chain of steps: a write-settings check, then a storage permission check, then
 * SetRingtoneService. Track info runs as dialog 3 (a progress dialog whose preparation starts a
 * metadata task) followed by dialog 2.
 */
package com.telvoto.malayalamradionews;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows the list of available audio tracks, if any
 */
public class Audio40799 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	// the toolbar background color
	private int toolbarColor;

	// the text currently shown as the track title
	private String statusText;

	// the connected audio service, or null
	private AudioService audioService;

	// notifies us when audio state changes
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set when cacheConnection connects and cleared in onStop, so unbindService is called at most
	 * once per binding.
	 */
	private boolean cacheServiceBound;
	/**
	 * Service object taken from the cache binder; it stays null until connected, and several
	 * context-menu actions fall back to sending intents to AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;

	// notifies us when ringtone set changes
	private SetRingtoneReceiver ringtoneReceiver;

	// notifies us when the playlist loads or expands
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Listens for cache download broadcasts so that a "Download and play" request can start
	 * playback; registered in onStart and unregistered in onStop.
	 */
	private AudioCacheServiceReceiver cacheServiceReceiver;

	// the task for querying the cache status
	private CacheUpdateTask cacheUpdateTask;

	// our track info dialog View
	private View trackInfoView;

	// scroll position of the track info, used to restore it after orientation change
	int trackInfoScrollY;

	// track info fields
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line status text built by setTrackInfo from stream metadata; an empty string hides
	 * that section of the track info dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;

	// the track whose info we're getting
	AudioItem pendingTrackItem;

	// the track info fetcher, if currently running
	TrackInfoTask trackInfoTask;

	// the last stream whose 7.html could not be read, or null
	volatile String lastBadHtml;

	// whether the list can be expanded/refreshed
	private boolean playlistExpandable;

	// whether the player needs to start once the playlist has loaded
	private boolean resumePending;

	// keeps track of whether we're in between onRetainCustomNonConfigurationInstance and onPause()
	private boolean retainingConfig;

	// the recycler view containing the playlist data
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row under "listIndex" in savePosition and to scroll
	 * back to it in refreshList.
	 */
	protected LinearLayoutManager layoutManager;

	// the refresh ActionBar item
	private MenuItem refreshMenuItem;

	// whether the progress animation should be started once the refresh item is ready
	private boolean progressRunning;

	// whether we need to show a refresh item on the Actionbar
	private boolean needRefresh;

	// whether the Track Info window is showing
	boolean showingTrackInfo;

	// the user's music playlist
	private Playlist playlist;

	private CacheServiceHolder pendingExpandTask;

	// the media controls SeekBar
	private SeekBar seekBar;

	// the media controls TextView showing the current time
	private TextView currentTimeView;

	// the media controls TextView showing the total time
	private TextView totalTimeView;

	// the media controls TextView showing the track title
	private TextView titleView;

	// the media controls Play button
	private ImageButton playButton;

	// the media controls Pause button
	private ImageButton pauseButton;

	// used as a fallback when nothing is loaded in share()
	int fallbackStationId = -1;

	// the request code sent when asking for permission to write to settings or the file system
	private int permissionRequestCode = -1;

	// track selection that was pending when a permission request was made
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten in onStart from the default play mode preference; the intents sent to the
	 * service still carry a player type of 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so that a new message replaces the text of the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarColors during onCreate: accentColor tints active
	 * controls and enabled mode icons, and dimColor tints mode icons that are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	// whether we're connected to the audio service
	private boolean audioServiceBound = false;

	// whether we've requested the audio service
	private boolean bindRequested = false;

	// whether specific context menu items are available
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	/**
	 * All four flags start true; onCreateTrackContextMenu checks them to decide which items to
	 * add, and onContextItemSelected checks them again before acting.
	 */
	private boolean shareMenuEnabled = true;

	// whether specific action bar items are available
	private boolean shareActionEnabled = true;

	// whether the current time is shown in the blink cycle
	private boolean blinkOn = false;

	// handles sending UI updates to the main thread
	private final Handler handler = new Handler();

	// the display rotation when the activity was created
	private int lastRotation = -1;

	// connects to the audio service
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder, and its serviceReference yields the AudioService
			// object whose methods are then called directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			// Syncs the seek bar, times and play/pause buttons with whatever the service is
			// already doing before the playlists are reconciled.
			updateSeekBar();

			// A paused service means the elapsed time should blink, the same cue
			// AudioServiceReceiver gives when a Paused state arrives later.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Only reconciles once a playlist has been loaded; if the service connects first,
			// PlaylistManagerReceiver does the hand-off through syncServicePlaylist.
			if (playlist != null && audioService != null) {
				Playlist audioServiceList = audioService.getPlaylist();

				if (audioServiceList != null && audioServiceList.size() != 0) {
					// if the audio service is playing this playlist,
					// then switch to using the audio service's playlist
					if (playlist.isSamePlaylist(audioServiceList)) {
						// Adopting the service's instance means the activity, the adapter and the
						// service all share one Playlist, so the service's index and state changes
						// show in the list without copying.
						playlist = audioServiceList;

						// Every hand-off to the service in this class sets playerType to 0 and
						// turns off auto play, matching the PLAYER_TYPE extra of 0 sent with play
						// intents.
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServiceList);
					}
				} else {
					// the audio service doesn't have a playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// Playback that was waiting for the playlist starts from track 0 once the service
				// is known, and the flag is cleared so it happens once.
				if (resumePending) {
					playTrack(0);
					resumePending = false;
				}
			}

			// Mode icons are read from the saved preferences rather than from either playlist.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
			audioServiceBound = false;
		}
	};

	// connects to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Asks the cache service to load the cache index stored under this activity's own file
			// name, so each audio screen keeps its own cache data.
			cacheService.requestCache("Audio40799_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A queued expansion that needed the cache service is dropped when that service goes
			// away.
			pendingExpandTask = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		// Each tick flips the elapsed-time view between visible and invisible; because blinkOn
		// starts false, the first tick hides it, and stopBlinking makes it visible again whatever
		// the phase.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	// monitors the audio service position and updates the seek bar progress and current time controls
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service's position rather than waiting for broadcasts, so the bar moves
			// smoothly while a track plays.
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					// A position of -1 means the service has no position; ProgressBar clamps the
					// -1 to 0 and the time reads "0:00".
					if (currentTime != -1) {
						// update the progress bar and current time
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					// if playing, keep updating in 1 sec intervals
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio40799.this.progressUpdater, 1000L);
				}
			}
		}
	};

	// builds the "listening to" text for sharing a track
	private String getShareText(AudioItem item) {
		// The result is the listening_to format string with the composed text inserted, so even a
		// null item gives a non-empty sentence.
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details go in parentheses separated by commas and only include the parts that
				// are present, e.g. title "Song", artist "A", no album and year "2001" gives "Song
				// (A, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.shouldShareUri()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			} else {
				// With no title, the uri alone stands for the track; with neither, the inserted
				// text is empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
				else
					text = "";
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	// sets a ringtone type once the external storage permission is available
	private void checkStoragePermission(int requestCode, int index) {
		// The code and index are stored before any dialog or request so that the permission
		// callbacks, which get only the request code, can finish the same job.
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		// Zero is PackageManager.PERMISSION_GRANTED, so this branch runs when write access to
		// external storage has not yet been granted.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system says a rationale is due, our dialog explains first and only the
			// positive button triggers the real request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The same listener serves both buttons, so `which` tells them apart;
						// anything but OK abandons the pending ringtone job by clearing both
						// fields.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the ringtone job code (1, 2 or 3), which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio40799.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Codes map to types: 1 ringtone, 2 notification sound, 3 alarm sound, the same
			// numbers used as context menu group ids.
			switch (requestCode) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Clears the pending job so a later permission result cannot replay it.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Fetches the playlist, and sends a broadcast when the playlist is available
	 * @param maxAgeMS	the maximum age, in milliseconds, that the playlist can be
	 */
	private void loadPlaylist(long maxAgeMS) {
		// The manager service answers with a PLAYLIST_LOADED broadcast on success or
		// PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist from
		// resources instead.
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.action.LOAD", null, this, Audio40799_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40799_playlist.json");
		// Callers pass 86400000 ms, which is 24 hours, or 0 when onCreate is restoring a track
		// info dialog or fetch.
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	// fills the track info fields from the item and its stream metadata
	private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		// The comparison is by reference with the object empty() returns, so the detailed status
		// text is built only for metadata that came back from a fetch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a current song the title becomes the item title, a blank line, then the song,
			// e.g. "Station\n\nSong Name"; otherwise it is just the item title.
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = audioItem.title;

			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so the dialog hides those sections for
		// every track shown through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	// show a track's fetched metadata
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Clearing these first marks the fetch as done; onSaveInstanceState then stops saving the
		// pending item.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// Metadata tasks call back through this method, so the dialog work is posted to the
			// handler created with the activity, which runs it on the main thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the "getting track info" progress dialog before showing the result
					// dialog, whose content onPrepareDialog fills from the fields set just below.
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					// A new result always opens at the top; only a recreated dialog restores a
					// saved scroll position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Logs an analytics event whose label depends on isNewBadHtml for the item's
					// uri.
					if (isNewBadHtml(audioItem.uri))
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			// Only SEQUENTIAL and the default case reset the drawable; SHUFFLE keeps the current
			// image and just switches the tint to the accent color.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			// Our playlist takes the mode first and is shuffled in place when shuffling is turned
			// on.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		else
			audioServicePlaylist = null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			// only reshuffle if the service's order isn't shared with our playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
				audioServicePlaylist.shuffle();
		}

		// The icon, the saved preference and the toast follow even when neither playlist exists,
		// so the choice still applies to the next playlist built.
		updateShuffleIcon(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit() writes synchronously, so getShuffleMode sees the new value straight
				// away, e.g. in the onClick toggle.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			// Modes that are on use the accent tint and OFF uses the dim tint; ONE_TRACK is also
			// told apart by its own repeat-one drawable.
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat mode goes to the service through its setter rather than by writing
	 * the service playlist's field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// update the audio service...
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// ...and the playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// save the repeat state
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// show a toast if there's a message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// A single click listener is wired to both buttons, and the cancel listener covers
		// dismissal by back or by touching outside.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayButtons(boolean playing) {
		// if the Audio Service is running our playlist...
		boolean playlistPlaying = playing && isPlaylistPlaying();

		// adjust the Play button visibility
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playlistPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// adjust the Pause button visibility
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playlistPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// whether the cached copy of the given file exists
	private boolean isCachedFileAvailable(String uri) {
		// Needs a bound cache service to map the uri to its cache file path; with no service, or
		// an empty uri, the file counts as missing.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	// indicates whether the given stream is not the last one whose 7.html failed
	private boolean isNewBadHtml(String html) {
		// Returns false for a null uri and for the uri whose last metadata fetch came back null,
		// so onPrepareDialog skips fetching that stream again.
		return html != null && !html.equals(lastBadHtml);
	}

	// asks the user to allow writing system settings
	private void requestWriteSettingsPermission(int requestCode, int index) {
		// Stores the job like checkStoragePermission so onActivityResult can continue it after the
		// user returns from the system settings screen.
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system screen where the user allows this package to modify
						// system settings; request code 50 is what onActivityResult looks for.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// hands a newly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both the service and the new playlist must exist, otherwise the call does nothing and
		// the hand-off is left to onServiceConnected.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServiceList = audioService.getPlaylist();
			if (audioServiceList != null) {
				Playlist.prepare();
				// When the service still holds exactly our previous playlist, its current index is
				// taken as it is; the re-mapping below only runs when the lists differ.
				if (!audioServiceList.isEqualTo(playlist)) {
					// If the service is playing some other playlist, the new one is not forced on
					// it and the method returns without calling setPlaylist.
					if (!audioServiceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = audioServiceList.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the item it
					// is actually playing; otherwise the playing item is looked up in the new
					// list, first as an item and then by uri.
					if (index == -1 || !AudioItem.areSame(audioServiceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playing/paused/stopped state so the list shows the right indicator
				// for the current track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and reused; setText then show updates the visible toast
			// in place.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// tints the media controls; -1 takes the color from the toolbar theme
	private void applyToolbarColors(int color) {
		// -1 means "use the toolbar theme": the accent becomes that theme's primary text color,
		// and stays as it was if the theme attribute is unset.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
			}
		} else {
			accentColor = color;
		}
		// The dim color defaults to the accent and is replaced by the theme's secondary text color
		// when a toolbar theme exists, so mode icons that are off look faded.
		dimColor = accentColor;
		int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			dimColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(accentColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(accentColor);
	}

	/**
	 * Sets the selected track as ringtone, notification or alarm sound
	 * @param index	the playlist index of the track
	 * @param type	the RingtoneManager type
	 */
	private void setRingtone(int index, int type) {
		// only set the ringtone if the external storage is mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Each failure is reported with a long toast naming the sound type, through
			// getTypeName, where the message needs it.
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				else
					audioItem = null;

				if (audioItem != null) {
					// make sure it's not a live stream
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the type; it reports
						// back with RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver
						// listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	// sets the total time in the media controls
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void playTrack(int index) {
		// The current index moves even if playback cannot start below, so the selection still
		// follows the click.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the index and the service is
		// connected.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			// set it as the new audio service play list
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			// start the audio service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar fetch the now-playing text again,
			// since it only sets the title when titleView is null.
			titleView = null;

			// If the service is not bound yet, the same intent is used to bind; onServiceConnected
			// then runs updateSeekBar.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// sets the elapsed time in the media controls
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private static String getEventName() {
		// Always returns "audio_event"; callers in this class do not use the value.
		return "Audio".toLowerCase() + "_event";
	}

	// gets the ringtone type name, given the type constant
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used by this class are valid; any other
				// value throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	// sets the track title in the media controls
	private void setTrackTitle(String title) {
		// statusText is saved across recreation and compared with the no_track string by
		// AudioServiceReceiver, so it must change together with the visible title.
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Expands the playlist, and sends a broadcast when the playlist is available
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio40799_PlaylistManager.class);

		// The expander describes the playlist (id, source, saved modes and owning class), and its
		// result is handed to the manager through a static before the service starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio40799/playlist_350193_377069_40799";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio40799_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager rebuilds the tracks from these four parallel resource arrays; they must stay
		// the same length so each index describes one track.
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40799_track_files);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40799_track_titles);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40799_track_descriptions);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40799_track_types);

		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40799_playlist.json");
		// The expanded playlist is saved to the JSON file afterwards, so a later loadPlaylist can
		// find it; PLAYLIST_EXPANDED then reaches PlaylistManagerReceiver.
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	// shows the playlist in the list and restores the saved list position
	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as click and context menu listener;
			// later calls just swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio40799));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// getPreferences is private to this activity, so the scroll position is kept apart
			// from the shared audio settings in getPrefs.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (resumePending && playlist != null && audioService != null) {
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so track 0 plays when the service is stopped, or when
				// it is paused on a different playlist; a service paused on this playlist is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame)
					playTrack(0);

				resumePending = false;
			}
		}
	}

	// get the SharedPreferences for the audio settings
	private SharedPreferences getPrefs() {
		// The preference file name is not specific to this class, so shuffle and repeat modes are
		// shared with any other code using the same name.
		return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
	}

	// get the repeat state
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// A default is always given, so repeatMode is non-null whenever preferences exist;
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// The fallbacks apply only when getPrefs returns null: our playlist first, then the
		// service, then OFF.
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	// get the shuffle state
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// Same pattern as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as
			// the key.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	// saves the list position, player state and current track
	private void savePosition() {
		if (layoutManager != null) {
			// NO_POSITION (nothing fully visible, e.g. an empty list) is stored as 0 so
			// refreshList scrolls to the top.
			int currentFirstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentFirstVisible == RecyclerView.NO_POSITION)
				currentFirstVisible = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentFirstVisible);

					// Player state and current track are saved only when a playlist exists; the
					// list index is saved either way.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// whether the audio service is running our playlist
	private boolean isPlaylistPlaying() {
		// True only when both exist and the service's playlist is the same one as ours; most UI
		// updates from the service depend on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking() {
		// Restores visibility because the blink may have stopped on its hidden phase.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so it is treated as
		// allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable; only an explicit PHONE_TYPE_NONE
		// blocks ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// If the options menu has not been created yet, progressRunning is set so
		// onCreateOptionsMenu starts the spinner once the refresh item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	private void resetSeekBar() {
		// The view is fetched again after onStop nulled it.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Clears the pending flag too, so a menu rebuilt later does not restart a spinner that has
		// finished.
		progressRunning = false;
	}

	// sets the audio progress seek bar and times according to the actual audio progress
	private void updateSeekBar() {
		// Looked up on every call because onStop nulls seekBar and the controls can be inflated
		// again after recreation.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is only enabled while the service plays our playlist; otherwise the user
			// cannot seek another screen's track from here.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's range is the track duration in the same units as
					// getCurrentPosition, so progress maps directly to position.
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					// start updating
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}

				// listen for the user changing the seek position
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only touches by the user seek; programmatic setProgress calls from the
						// updaters report fromUser false and are ignored.
						if (fromUser && audioService != null) {
							// The time label follows the thumb even if playback has since moved to
							// another playlist, but the service only seeks for ours.
							if (isPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.action.SAVE", null, this, Audio40799_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40799_playlist.json");
		// The playlist is passed to the manager through a static setter before the SAVE intent,
		// the same hand-over that expandPlaylist uses.
		Audio40799_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// clicking on a track starts playing it
	@Override
	public final void onTrackClick(int index) {
		// Negative indexes are ignored, so the adapter can report a click with no valid row
		// without starting playback.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio40799");
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action and the item id carries the track index;
		// onContextItemSelected switches on the group and reads the index back from the item id.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; its title also becomes the menu
				// header.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is hidden on devices without telephony, matching the check in
			// setRingtone.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio40799_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent screens come from a resource array of class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen; the result code is
		// ignored and the permission is checked again directly.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// When the user granted the setting, the stored job continues to the storage
				// permission step with the same code and track index.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Play hands our playlist to the service and restarts it at the playlist's current
			// index, or 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio40799");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// With our playlist on the service, prev/next go to the service; otherwise only
				// the list's selection moves and the adapter redraws.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// move the selection, but don't start playing
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// move the selection, but don't start playing
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Clicking toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a
				// toast saying which one is now in effect.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Clicking cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
				// its own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		// An item id of -1 carries no track index, so the base class handles it.
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// The ringtone jobs (groups 1 to 3) first need permission to write system
						// settings; if that is already allowed they go straight to the storage
						// permission step.
						if (canWriteSettings()) {
							checkStoragePermission(1, itemId);
							break;
						}
						requestWriteSettingsPermission(1, itemId);
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(2, itemId);
							break;
						}
						requestWriteSettingsPermission(2, itemId);
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(3, itemId);
							break;
						}
						requestWriteSettingsPermission(3, itemId);
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent intent;
						if (playlist != null) {
							// getItem is called without isValidIndex, unlike setRingtone; a null
							// item gives an error toast.
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String shareText = getShareText(audioItem);
								String text = shareText.length() == 0
										? getString(R.string.listening_to, StationNames.getStationName(this, fallbackStationId)) : shareText;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is stored for dialog 3, whose onPrepareDialog starts the
							// metadata fetch for it.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Downloads apply only to downloadable, non-live items; the third argument
						// to downloadAudio is true here and false in group 12, matching the
						// AUTOPLAY extra in the intent fallback.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.uri, false, true);
							} else {
								// With no bound cache service, the same request goes out as a
								// DOWNLOAD intent so the service starts and handles it itself.
								Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio40799");
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.uri, false, false);
								// Leaving through break skips the intent fallback but still sets
								// handled to true after the switch.
								break;
							}
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio40799");
					break;
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio40799");
					break;
				case 16:
					// Pause and stop (groups 16 and 17) act only when the chosen row is the track
					// the service is playing from our playlist.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated;
						// For the playing track the service seeks to 0 too; for any other track
						// only the saved cache progress is reset, and without a cache service
						// nothing changes.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							updated = true;
						} else {
							updated = false;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;
				default:
					// Unknown groups return the base class's answer directly instead of reporting
					// the item as handled.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio40799_activity_title);

		// The media controls live in a ViewStub; NO_ID keeps the stub's id on the inflated layout
		// so R.id.music_controls still finds it in onToolbarSwatchReady.
		ViewStub includeMediaControls = (ViewStub) findViewById(R.id.music_controls);
		if (includeMediaControls != null) {
			includeMediaControls.setLayoutResource(R.layout.music_controls);
			includeMediaControls.setInflatedId(View.NO_ID);
			if (includeMediaControls.inflate() == null)
				// hide the media controls entirely if we failed to load their layout
				includeMediaControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// set up the main list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is assumed to exist in the layout; several later methods call getAdapter on
		// it without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station id is resolved once and used by the share actions when nothing else can be
		// shared.
		if (fallbackStationId == -1)
			fallbackStationId = StationNames.getDefaultStationId(this);

		// initialize the instance variables, from a saved state if available
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in flight or the info dialog was showing, so the playlist is
			// then loaded with a maximum age of 0.
			gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		resumePending = false;
		// If the manager is already loading, no second request is made; the result still arrives
		// as a broadcast once onStart has registered playlistReceiver.
		if (!Audio40799_PlaylistManager.isLoading(this)) {
			// Expandable playlists come from the manager service with the refresh action shown;
			// other playlists are built right here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio40799_track_types, R.array.Audio40799_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio40799/playlist_350193_377069_40799";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio40799_track_files, R.array.Audio40799_track_titles, R.array.Audio40799_track_descriptions, R.array.Audio40799_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a load, expandability is worked out again because there
				// is no saved state to restore it from.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio40799_track_types, R.array.Audio40799_track_files);
			}
			// An expansion already running keeps its refresh spinner across recreation.
			if (Audio40799_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Themed colors apply until onToolbarSwatchReady supplies the toolbar's actual colors.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialogs are managed by id through showDialog and removeDialog: 2 is the track info
		// result and 3 is the progress dialog shown while metadata loads.
		switch (id) {
			// track info
			case 2:
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface d, int which) {
						// Both OK and cancel clear showingTrackInfo so the dialog is not brought
						// back after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			// track info fetch in progress
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						// Cancelling the progress dialog cancels the running task and removes the
						// dialog, so the next showDialog(3) builds and prepares a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its icon, or removed from the menu
		// altogether.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only when a refresh action is needed, and a spinner requested
		// before the menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// stop getting track info if the Activity is recreated
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// reset so we don't reuse a possibly disconnected AudioService
		audioService = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This always shows the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the expansion, so refreshList can scroll back
				// to it when PLAYLIST_EXPANDED arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio40799");
				Analytics.trackDetailEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String shareText = "";
				// Prefers the service's now-playing text unless it is empty or the no_track
				// placeholder, then appends the current item's uri if the item asks for that; with
				// no track it uses the list's current item.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getShareText(playlist.getCurrentItem());
				}
				// An empty result falls back to "listening to" the default station's name.
				String text = shareText.length() == 0
						? getString(R.string.listening_to, StationNames.getStationName(this, fallbackStationId)) : shareText;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle choices report false, so the base class's onOptionsItemSelected also
				// sees them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and player state even if the process is killed while
		// in the background.
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Each section is shown with its heading and divider when its field has text, and
				// hidden (GONE) with both otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					// set the title
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// set the artist, if provided
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// set the album, if provided
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// set the year, if provided
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// set the Shoutcast info
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// set the description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// restore the scroll position once the view has been laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog's layout pass,
								// when the ScrollView knows its content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			} break;

			case 3: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams get a network metadata fetch unless their last fetch failed;
					// then the dialog shows at once with empty metadata and only the item's own
					// fields.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
								@Override
								public void onResult(StreamMetadata metadata) {
									// A null result records this uri in lastBadHtml, so the next
									// request for the same stream skips the fetch.
									if (metadata == null)
										lastBadHtml = item.uri;
									showTrackInfo(item, metadata);
								}
							};
							MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
							@Override
							public void onResult(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						// Bundled assets are read through a file descriptor, with the playlist
						// folder, when not empty, put before the uri, e.g. folder "audio" and uri
						// "a.mp3" open "audio/a.mp3".
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// Any other item has its uri passed to FileMetadataTask.
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item there is nothing to fetch, so the progress dialog is removed
					// and an analytics error is logged.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}

					Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
			} break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Ticks the submenu entries that match the saved modes, so the menu reflects
				// toggles made with the on-screen buttons.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// A non-empty result whose first entry is 0 (granted) completes the stored job for
				// pendingTrackIndex; a refusal just drops it.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared on every path, including denial and codes passed to the base class.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist repeats the step the manager last finished: an
		// expanded list is expanded again, a saved one is reloaded with the 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio40799_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in progress saves its item so onCreate can treat the dialog as still wanted.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, because the trackInfoScrollY field
		// is only updated here.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Keys here must match the ones onCreate reads back.
		outState.putString("StatusText", statusText);
	}

	// binds to the audio service and registers the broadcast receivers
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bindRequested stops a second bind when onStart runs again before the first connection
		// completes; the cache service is bound under the same check.
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
			// The bind intent carries a player type of 0 like every play intent in this class.
			intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
			// Receivers are registered only if not already present and are all removed in onStop,
			// so each broadcast is delivered once per start/stop cycle.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				registerReceiver(cacheServiceReceiver, filter);
			}
		}

		// Syncs the controls right away if the service is still bound from before; otherwise
		// onServiceConnected does it.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only if the manager is idle, so a save does not overlap a
		// load or expansion in progress.
		if (playlistExpandable && !Audio40799_PlaylistManager.isBusy(this))
			savePlaylist();

		if (cacheUpdateTask != null) {
			// Cancelling makes the task's loop stop at its next isCancelled check and its
			// onPostExecute skip the refresh.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// unbind the audio service
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; }

		// stop listening for service updates
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// stop listening for ringtone updates
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// stop listening for playlist load/expand broadcasts
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Dropping cached views makes the next updateSeekBar and setTrackTitle look them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background color; the foreground color goes to applyToolbarColors as it is,
		// where -1 again means using the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// isCurrentPlaylist is worked out before playlist is replaced, so it compares the
			// service's list with the old one; a service with no playlist counts as current.
			boolean isCurrentPlaylist = true;
			String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					isCurrentPlaylist = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager returns its result through a static getter rather than the
				// broadcast's extras.
				Playlist loadedPlaylist = Audio40799_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved preferences override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Writes the loaded playlist back through the manager, the same save that
					// onStop does.
					savePlaylist();

					if (isCurrentPlaylist) {
						// isCurrentPlaylist can only be true when audioService was non-null at the
						// start of this branch.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that found nothing usable falls back to building the playlist from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					isCurrentPlaylist = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio40799_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Expansion ends the refresh spinner whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only expansion errors matter here, because they are the only ones with a
					// spinner to stop.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track of this playlist that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
				// Plays the track only when the broadcast carries the AUTOPLAY flag and its uri is
				// in our playlist; e.g. a "Download and play" download of another screen's track
				// finds no index and is ignored.
				int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0) {
					playTrack(index);
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every update is ignored unless the service is playing our playlist, so controls on
			// this screen never follow another screen's playback.
			if (isPlaylistPlaying()) {
				if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);

					// valueOf needs the STATE extra to be an exact PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayButtons(false);
							stopBlinking();
							// A stopped player blanks the title, unless it already shows the
							// no_track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Redraws the rows so each one's playback indicator matches the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is pushed by the service here, in addition to the polling
						// done by progressUpdater.
						int currentTime = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
				} else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
					if (title != null && title.length() != 0) {
						// Empty text becomes the no_track placeholder; non-empty text arriving
						// while the service is stopped blanks the title instead, unless it already
						// shows the placeholder.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							title = "";
					} else {
						title = getString(R.string.no_track);
					}
					setTrackTitle(title);
				} else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
						&& "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	// brings the cache state of the playlist items in line with the player
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Audio40799 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean update;
			if (activity.playlist != null && activity.cacheService != null) {
				// Caching settings are read once for the whole pass.
				boolean keepCached = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is compared against instead,
					// so no row counts as the current track.
					AudioItem currentTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					update = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// cached, but we don't want to keep it anymore
								if (cacheItem.persistent && !(keepCached && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setPersistent(uri, false);
									update = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-live items start
								// downloading; this alone does not set update.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadAudio(audioItem.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}

							// mark the track that the audio service is working on
							if (playlistIsPlaying && isCurrentTrack) {
								// The current track gets STREAMING or PLAYING while the service
								// plays, PAUSED while paused, and no change while stopped.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										update = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										update = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// Without a service only persistence is fixed; playback states are left
					// untouched.
					int count = activity.playlist.size();
					update = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).persistent && !(keepCached && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setPersistent(uri, false);
								update = true;
							}
						}
					}
				}
			} else {
				update = false;
			}
			// The result reports whether any cache entry changed, so the list is redrawn only when
			// needed.
			return new Boolean(update);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A task cancelled after finishing its work does not touch the list.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
