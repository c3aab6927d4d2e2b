/*
 * Shows one fixed audio playlist in a list with a play, pause, seek and mode control bar, and
 * drives playback through a bound AudioService while a bound AudioCacheService handles downloads.
 * The playlist is either built at once from string-array resources or, when it is expandable,
 * loaded, expanded and saved by Audio111871_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver turns into a new local playlist. onStart binds both services and
 * registers four receivers, and onStop saves, unbinds and unregisters them, so service and manager
 * updates reach the screen only between those two calls. Shuffle and repeat modes persist in
 * private preferences and are copied into both the local playlist and the service's playlist. The
 * pendingRequestCode and pendingTrackIndex pair carries a ringtone, notification or alarm request
 * through the write-settings screen and the storage permission prompt.
 */
package com.telvoto.malayalamradionews;

import android.Manifest;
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
import android.content.pm.PackageManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the control bar buttons, for taps on playlist rows and for
 * long-press context menus that PlaylistAdapter builds through onCreateTrackContextMenu.
 */
public class Audio111871 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean firstLaunch = true;

	/**
	 * Static checker shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds the toolbar background swatch; onToolbarSwatchReady sets it only when the swatch is
	 * not -1 and paints the control bar with it.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; saved as "StatusText" so a recreated activity shows the
	 * same title, and compared against R.string.no_track to decide whether a stopped player should
	 * blank the title.
	 */
	private String statusText;

	/**
	 * Set only from playerConnection and cleared in onDestroy; nearly every method checks it for
	 * null because playback commands can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True between cacheConnection's connect and disconnect callbacks; onStop unbinds only when it
	 * is set.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Cancelled and cleared in onStop so its background pass does not keep touching the cache
	 * service after the activity stops.
	 */
	private Audio111871.CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
	 * in onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled either by fillTrackInfo for streams or by the file-metadata
	 * callback, rendered by onPrepareDialog, which hides any section whose string is null or
	 * empty, and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog 3 is up; it is saved as a
	 * parcelable, so a recreated activity knows a fetch was under way, and cleared once results
	 * are posted or the fetch is cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task; kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Last URL reported by MetadataFetchTask.onError; isNotLastBadHtml compares against it, so
	 * asking again for the same stream skips the network fetch and shows empty metadata instead.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * whether the refresh action, onRestart reloads and onStop saving apply.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a create without saved state; cleared by whichever of onServiceConnected or
	 * refreshPlaylistAdapter first runs with both a playlist and a service.
	 */
	private boolean firstCreate;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu; null until the menu is created or when no refresh
	 * action is wanted, in which case progress requests are deferred through
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
	 * and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is on screen; cleared by its OK button and its cancel
	 * listener, and saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist this screen shows; it may be replaced by the service's own instance in
	 * onServiceConnected or by the manager's in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheServiceHolder pendingService;

	/**
	 * The cached seekBar and the time and title views are looked up lazily and nulled in onStop,
	 * so the next start finds them again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means unset; onCreate replaces it with the default station id, whose name is used in
	 * share text when nothing else is known.
	 */
	int stationId = -1;
	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound; -1 means no
	 * request is waiting for a permission answer.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index that belongs with pendingRequestCode; both are reset to -1 together whenever a
	 * request finishes or is declined.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in each onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so quick successive messages replace each other instead of
	 * queueing up.
	 */
	private Toast toast = null;

	/**
	 * Starting tints until applyToolbarColors derives theme-based ones; highlightColor marks
	 * active controls and baseColor inactive mode indicators.
	 */
	private int highlightColor = 0xDFFFFFFF;
	private int baseColor = 0xDFFFFFFF;

	/**
	 * serviceBindRequested stops onStart and playTrack from both calling bindService before the
	 * first connection callback sets serviceBound; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags gate both the context-menu entries and their handlers, so with the defaults here
	 * the ringtone, notification and alarm groups are neither added nor acted on.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;

	/**
	 * showShareOption controls the per-track Share entry, and showShareAction pins the toolbar
	 * share item instead of removing it.
	 */
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Toggled on each blinker tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * A Handler made with no arguments is bound to the looper of the thread that constructs the
	 * activity, so work posted from metadata callbacks runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Receives the AudioService instance through ServiceBinder's reference and reconciles the
	 * service's playlist with the local one before any autoplay decision.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is assumed to be a ServiceBinder from this app's own service, so the
			// service object is taken straight from its reference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Enables the seek bar and shows position, duration and title now that the service can
			// be queried.
			updateSeekAndTime();

			// A service that was already paused when this screen attached makes the elapsed time
			// blink at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds this playlist and it is not empty, the service's
			// instance is adopted so the current index and playback state match; if the service
			// holds nothing or an empty list, the local playlist is handed to it instead. A
			// different non-empty playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// On a fresh create (no saved state), once the service is known, starts track 0
				// under the same rule as refreshPlaylistAdapter, leaving running playback alone.
				// firstCreate is cleared here and in refreshPlaylistAdapter, so only the first of
				// the two to run with a playlist can autoplay.
				if (firstCreate) {
					boolean serviceAndPlaylistAligned = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !serviceAndPlaylistAligned)) {
						playTrack(0);
					}
					firstCreate = false;
				}
			}

			// Mode icons come from stored preferences, so they are refreshed once the service link
			// exists.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service asks it to load its cache index from "Audio111871_cache.dat"
	 * right away.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio111871_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping pendingService on disconnect keeps a stale holder from being used after the
			// service goes away.
			pendingService = null;
		}
	};

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes seek position and elapsed time, then reposts itself every 1000 ms only while the
	 * service reports playing, so the loop ends by itself on pause or stop and updateSeekAndTime
	 * starts it again.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// The service returns -1 when it has no position to report; the time text then
					// falls back to "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from an item's tags, for example title "Song", artist "A", no album and
	 * year "2001" give "Song (A, 2001)", and shouldShareUri adds a space and the uri. An item
	 * without a title uses its uri alone, and a null item uses an empty string. The result is
	 * always wrapped in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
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

				// The details are added only when at least one of artist, album or year is
				// non-empty, so a bare title gets no empty brackets.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}

				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request first so the rationale dialog and onRequestPermissionsResult can finish
	 * it later. Without storage permission it either explains and then asks, or asks at once; with
	 * it, codes 1 to 3 map to the three RingtoneManager types and the pending pair is cleared.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// A negative answer and a cancel both clear the pending pair, so a later
				// permission result cannot act on a stale track index.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio111871.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and 0 is passed where the saved copy should not be trusted.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistManagerIntent = new Intent("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.action.LOAD", null, this, Audio111871_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio111871_playlist.json");
		playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistManagerIntent);
	}

	/**
	 * Prepares the track-info fields for a stream. Real metadata adds the current song under the
	 * item title after a blank line and builds a multi-line status block of online state,
	 * listeners, peak, maximum and bitrate. Missing or empty metadata leaves only the title.
	 * Artist, album and year are always cleared, so onPrepareDialog hides those sections for
	 * streams.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by reference, so only that exact instance counts as
		// empty here.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Can be called from a fetch callback, so the field reset happens at once while the dialog
	 * swap is posted to the main-thread handler. The posted step closes the progress dialog 3,
	 * fills the fields, resets scroll and opens dialog 2, and the analytics label depends on
	 * whether the uri equals lastBad7Html.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoLoader = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNotLastBadHtml(audioItem.uri)) {
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Shuffle keeps the current drawable and only switches to the highlight tint, while sequential
	 * and any other mode reset the drawable and use the base tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it when turning shuffle on, then to the
	 * service's playlist. The service list is reshuffled only if its order differs from the local
	 * one, which keeps an adopted shared instance from being shuffled twice. The mode is then
	 * stored under "PLAYLIST_MODE", where getShuffleMode reads it, and an optional toast reports
	 * the change.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleStateMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences privatePreferences = getPrivatePreferences();
		if (privatePreferences != null) {
			SharedPreferences.Editor privateEditor = privatePreferences.edit();
			if (privateEditor != null) {
				privateEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				privateEditor.commit();
			}
		}

		if (shuffleStateMsg != null && shuffleStateMsg.length() > 0) {
			showToast(shuffleStateMsg);
		}
	}

	/**
	 * One-track repeat uses the repeat-one drawable, and both active modes use the highlight tint
	 * while off uses the base tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (repeatMode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service first and then the local playlist, so playback follows it even
	 * if the service holds another instance, and stores it under "REPEAT_MODE" with a synchronous
	 * commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatStateMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences privatePreferences = getPrivatePreferences();
		if (privatePreferences != null) {
			SharedPreferences.Editor privateEditor = privatePreferences.edit();
			if (privateEditor != null) {
				privateEditor.putString("REPEAT_MODE", repeatMode.name());
				privateEditor.commit();
			}
		}

		if (repeatStateMsg != null && repeatStateMsg.length() > 0) {
			showToast(repeatStateMsg);
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps, which press no button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when the service is playing and
	 * holds this playlist, so playback of another playlist leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isServicePlayingPlaylist = isPlaying && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isServicePlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isServicePlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFileExisting(String uri) {
		// False for a missing cache service or an empty uri; otherwise checks for the cache
		// service's file path for the uri on disk.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null uri also returns false, which sends it down the same path as a known failing address.
	 */
	private boolean isNotLastBadHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Unlike storage, write settings cannot be requested in a dialog, so a confirmed prompt opens
	 * the system screen with request code 50 and onActivityResult continues the pending request.
	 */
	private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The settings screen is opened for this app's own package name.
						intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track the service is on. If
	 * the service holds another version of the same playlist, it reuses the service's current
	 * index when that index still points at the service's current item, and otherwise looks the
	 * item up in the new list, first as an item and then by uri. A service holding a different
	 * playlist is left alone.
	 */
	private void fixPlaylistCurrentTrack(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int selectedTrackIndex = servicePlaylist.getCurrentIndex();
					// An index of -1, or an index that no longer points at the playing item,
					// forces the lookup in the new list.
					if (selectedTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedTrackIndex = newPlaylist.indexOf(currentItem);
							if (selectedTrackIndex == -1) {
								selectedTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							selectedTrackIndex = -1;
						}
					}

					// A lookup that found nothing leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(selectedTrackIndex)) {
						newPlaylist.setCurrentIndex(selectedTrackIndex);
					}
				}

				// The new playlist takes over the service's playback state, so the list shows the
				// right playing or paused mark.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the single shared Toast gets the new text and
	 * is shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 means no swatch color was given, so highlightColor comes from the primary
	 * text color of the toolbar theme when that attribute resolves. baseColor starts equal to
	 * highlightColor and is replaced by the theme's secondary text color when a toolbar theme
	 * exists. Playback buttons, title and times get the highlight, while shuffle and repeat get
	 * the base tint until their indicators mark them active.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				highlightColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarThemeRes));
			}
		}
		else {
			highlightColor = toolbarTextColor;
		}

		baseColor = highlightColor;

		int toolbarThemeRes = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			baseColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarThemeRes), highlightColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(highlightColor);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(highlightColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(highlightColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for the ringtone type only, that the device has a phone
	 * service, showing a specific toast for each failure. Passing all checks starts
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneOfType(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String displayTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(displayTime);
		}
	}

	/**
	 * Selects the track in the local playlist, then, if the adapter has an item at that index and
	 * the service is bound, hands the playlist to the service and starts it with the play action
	 * and the index. trackTitleView is nulled so the next updateSeekAndTime reloads the title from
	 * the service. Without a binding it binds, and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// When the adapter is missing, the index has no row or the service is not bound, nothing
		// is sent to the service.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			bindIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
			startService(bindIntent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekAndTime();
			}
		}
	}

	private void setCurrentTimeText(String displayTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(displayTime);
		}
	}

	/**
	 * Builds "audio_event" from the type name.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the user-facing name of a RingtoneManager type for toasts, and throws for any type
	 * other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeStr;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeStr = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeStr = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeStr = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeStr;
	}

	/**
	 * Stores the text in statusText before touching the view, so it survives recreation even when
	 * the title view cannot be found.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. An empty expander carrying this activity's id, current modes and class name is
	 * set as the manager's current playlist before the service starts, and the refresh spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio111871_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.id = "Audio111871/playlist_350193_377069_111871";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio111871_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111871_track_files);
		playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111871_track_titles);
		playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio111871_track_descriptions);
		playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111871_track_types);
		playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio111871_playlist.json");
		playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistManagerIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * list position saved by savePlaybackState, defaulting to 0.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio111871));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int indexRestore = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(indexRestore);
				}
			}

			// Autoplay of track 0 happens only on a fresh create, when the service is stopped, or
			// paused on a different playlist. A service paused on this same playlist is left
			// paused so the user can resume it.
			if (firstCreate && playlist != null && audioService != null) {
				boolean serviceAndPlaylistAligned = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceAndPlaylistAligned)) {
					playTrack(0);
				}

				firstCreate = false;
			}
		}
	}

	/**
	 * A named preferences file for the mode keys, separate from getPreferences, which holds list
	 * position and playback state.
	 */
	private SharedPreferences getPrivatePreferences() {
		return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins whenever preferences are available, defaulting to OFF, and valueOf
	 * throws if the stored text is not a RepeatMode name. The fallback chain of playlist, then
	 * service, then OFF applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode effectiveRepeatMode = null;
		SharedPreferences privatePreferences = getPrivatePreferences();
		if (privatePreferences != null) {
			effectiveRepeatMode = Playlist.RepeatMode.valueOf(privatePreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (effectiveRepeatMode == null) {
			if (playlist != null) {
				effectiveRepeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				effectiveRepeatMode = audioService.getRepeatMode();
			}
			else {
				effectiveRepeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return effectiveRepeatMode;
	}

	/**
	 * Same rule as getRepeatMode: the stored "PLAYLIST_MODE" value with SEQUENTIAL as default
	 * wins, and playlist, service or SEQUENTIAL are used only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode effectiveShuffleMode = null;
		SharedPreferences privatePreferences = getPrivatePreferences();
		if (privatePreferences != null) {
			effectiveShuffleMode = Playlist.ShuffleMode.valueOf(privatePreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (effectiveShuffleMode == null) {
			if (playlist != null) {
				effectiveShuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				effectiveShuffleMode = audioService.getShuffleMode();
			}
			else {
				effectiveShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return effectiveShuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible and the layout returns
	 * -1, together with the playlist's state name and current index, all in one synchronous
	 * commit.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int indexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (indexToSave == -1) {
				indexToSave = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", indexToSave);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever its playback state; callers use it to
	 * ignore events and controls that belong to another playlist.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stopping the blinker during an invisible phase would leave the time hidden, so it is forced
	 * visible afterwards.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android M apps needed no runtime grant to write system settings, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing telephony manager counts as having phone service; only an explicit PHONE_TYPE_NONE
	 * disables the ringtone options.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item is not created yet the request is only remembered, and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Clears the deferred flag as well, so a menu created later does not start a spinner for
	 * finished work.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call and enables it only while the service holds this
	 * playlist. With a track loaded it sets the maximum to the duration, fills missing title and
	 * times, and starts seekUpdater when playing; without one it resets the bar. The change
	 * listener is attached on every call.
	 */
	private void updateSeekAndTime() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// A null title view means the title was dropped, for example by playTrack or
					// onStop, so it is reloaded from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist;
						// progress set by code or by POSITION_CHANGED broadcasts does not feed
						// back into the service.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so it must be set before the
	 * service starts.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.action.SAVE", null, this, Audio111871_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio111871_playlist.json");
		Audio111871_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Both indicators read stored modes rather than the playlist, so they match what
	 * getShuffleMode and getRepeatMode report.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A negative index from the adapter is ignored; any other index plays and is logged as a Play
	 * event.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio111871");
		}
	}

	/**
	 * Each entry uses the track index as item id and the action as group id, which
	 * onContextItemSelected decodes. The info entry appears only when the item exists, and the
	 * ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio111871_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared static checker whether the parent screen can be reached for the "material"
	 * key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen; if the permission is now held and a
	 * request is pending it moves on to the storage permission step, otherwise the pending pair is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play resends the local playlist and its current index, 0 without a playlist, to the service.
	 * Previous and next go through the service when it holds this playlist; otherwise they only
	 * move the local current index and redraw the list, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playbackIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playbackIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					startService(playbackIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio111871");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes with a toast, based on the
				// stored mode rather than the playlist's field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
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

	/**
	 * The item id is the track index and the group id is the action. Besides the groups added in
	 * onCreateTrackContextMenu, 11 and 12 download a cacheable non-stream track with and without autoplay,
	 * and 13 removes it from the cache. 14 and 15 play it. 16 and 17 pause or stop it, only when
	 * it is the service's current track. 18 restarts it and resets its cache progress, and 19
	 * deletes its cached file. Any other group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 means no track index, and such items go straight to super.
		int trackIndex = menuItem.getItemId();
		boolean handled;

		if (trackIndex != -1) {
			switch (menuItem.getGroupId()) {
				// For the three sound groups, write-settings permission is checked first and
				// storage permission second, each step passing the group number on as the request
				// code.
				case 1:
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							handleStoragePermission(1, trackIndex);
						}
						else {
							handleWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							handleStoragePermission(2, trackIndex);
						}
						else {
							handleWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							handleStoragePermission(3, trackIndex);
						}
						else {
							handleWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					if (showShareOption) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// The share intent is built only for an existing item; otherwise a
							// toast explains why nothing was shared.
							if (item != null) {
								String nowPlayingText = buildNowPlayingText(item);
								String shareText = nowPlayingText.length() == 0
										? getString(R.string.listening_to, StationNames.getStationName(this, stationId))
										: nowPlayingText;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							item.type.isLiveStream();
							gettingTrackInfo = item;
							// Opening the progress dialog makes onPrepareDialog start the metadata
							// fetch for gettingTrackInfo.
							showDialog(3);
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						// Only downloadable non-stream items are cached; without a bound cache
						// service the same download is sent as a DOWNLOAD intent with AUTOPLAY
						// set, so AudioCacheServiceReceiver can play it once cached.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(item.uri, false, true);
							}
							else {
								Intent cacheIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio111871");
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(item.uri, false, false);
							}
							else {
								Intent cacheIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio111871");
					break;

				case 16:
					// Pause and stop are sent only when the service holds this playlist and the
					// chosen track is its current one, so the menu cannot interrupt another track.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					if (audioService != null && playlist != null) {
						boolean cacheChanged;
						// For the current track this also seeks to 0; for other tracks only the
						// stored cache progress is reset, and the list is redrawn whenever the
						// cache service took the change.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							cacheChanged = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							cacheChanged = true;
						}
						else {
							cacheChanged = false;
						}

						if (cacheChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							// Deletion goes to the bound cache service directly, or as a DELETE
							// intent that starts it when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Wires the controls and the list, restores track-info and menu state from a saved bundle, and
	 * then either starts or awaits playlist loading. Service binding is left to onStart, so a
	 * playlist built here is normally shown before the service is known.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio111871_activity_title);

		// The control bar lives in a stub that is inflated here; if inflating yields nothing the
		// stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 keeps the inflated layout's own id, which onToolbarSwatchReady
			// looks up as R.id.music_controls.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout is expected to contain the recycler; every later list update goes through
		// this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		// shouldShowTrackInfo is true when a fetch or a shown dialog was saved, and it forces
		// loadPlaylist to skip its cached playlist.
		boolean shouldShowTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			shouldShowTrackInfo = gettingTrackInfo != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is put back on screen at once instead of waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			shouldShowTrackInfo = false;
		}

		// Only a create without saved state may autoplay; recreation after rotation keeps the
		// current playback untouched.
		firstCreate = (savedInstanceState == null);

		if (!Audio111871_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio111871_track_types, R.array.Audio111871_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reuse a playlist up to one day old unless track info is being restored.
				loadPlaylist(!showingTrackInfo && !shouldShowTrackInfo ? 86400000L : 0L);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// with the stored modes, and refreshPlaylistAdapter shows them at once; autoplay
				// waits for onServiceConnected when the service is not bound yet.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio111871/playlist_350193_377069_111871";
				playlistExpander = playlistExpander
						.fromResources(this, R.array.Audio111871_track_files, R.array.Audio111871_track_titles, R.array.Audio111871_track_descriptions, R.array.Audio111871_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();

				playlist = playlistExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio111871_track_types, R.array.Audio111871_track_files);
			}

			if (Audio111871_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the tints from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 an indeterminate progress dialog shown while
	 * metadata is fetched; cancelling dialog 3 cancels the running loader and removes the dialog
	 * so it is rebuilt for the next request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: // fetching track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar with its icon, or removed when showShareAction is
	 * off. The refresh item is kept only when needRefreshAction is set, and a progress request
	 * made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Cancels any metadata task and stops the blinker so no callbacks touch the activity after it
	 * is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;

		switch (menuItem.getItemId()) {
			// This screen does not support jumping to the current track, so the action only shows
			// a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistAdapter can
				// scroll back to it when the new playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio111871");
				Analytics.trackDetailEvent("Audio", "Refresh", null);
				handled = true;
				break;

			// Repeat menu choices need a playlist; without one they fall through to super.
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
				// Share text comes from the service's now-playing text and uri when it has a
				// track, otherwise from the playlist's current item, and falls back to the station
				// name when both give nothing.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The service's no-track text is not shared as a song title.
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
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			// The shuffle menu choices are applied but still reported as unhandled, so super also
			// sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		else {
			return true;
		}
	}

	/**
	 * Saves the list position and playback state on every pause, which is the last callback
	 * certain to run before the process may be killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 it copies the stored track-info strings into the view, showing each section
	 * only when its text is non-empty. For dialog 3 it starts the fetch for gettingTrackInfo, and
	 * every path ends by posting removal of dialog 3 and, on success, showing dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						// An empty title shows a placeholder instead of a blank header.
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after layout, when the restored
							// offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) { // fetching track info
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				// Live streams fetch server metadata unless their uri is the last one that failed,
				// in which case empty metadata is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (isNotLastBadHtml(audioItem.uri)) {
						gettingTrackInfo = audioItem;
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
							@Override
							public void onResult(StreamMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public void onError(String url, int code) {
								lastBad7Html = url;
							}
						});
						trackInfoLoader = metadataFetchTask;
						metadataFetchTask.execute(new String[] {audioItem.uri});
					}
					else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else {
					gettingTrackInfo = audioItem;
					TrackInfoListener fileInfoCallback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackMetadata fileInfo) {
							// A null result still opens the info dialog, using only the item's own
							// title and description.
							if (fileInfo == null) {
								showTrackInfo(audioItem, StreamMetadata.empty());
								return;
							}

							trackInfoLoader = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// An empty title tag falls back to the item title, while
										// album, artist and year are copied as given and hidden
										// later when empty.
										trackInfoTitle = fileInfo.getTitle().length() > 0 ? fileInfo.getTitle() : audioItem.title;
										trackInfoAlbum = fileInfo.getAlbum();
										trackInfoArtist = fileInfo.getArtist();
										trackInfoYear = fileInfo.getYear();
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					// Assets are opened by path, prefixed with the playlist folder when one is
					// set, so folder "audio" and uri "a.mp3" open "audio/a.mp3". A failure to open
					// closes the progress dialog without showing info.
					if (audioItem.isAsset()) {
						AssetMetadataTask assetInfoTask = new AssetMetadataTask(fileInfoCallback);
						trackInfoLoader = assetInfoTask;
						try {
							String uri = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoLoader = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					}
					else {
						// Other items are read by uri in a background task that reports through
						// the same callback.
						FileMetadataTask fileInfoTask = new FileMetadataTask(fileInfoCallback);
						trackInfoLoader = fileInfoTask;
						fileInfoTask.execute(new String[] {audioItem.uri});
					}
				}
			}
			else {
				// A missing item closes the progress dialog and logs an error event instead of
				// fetching.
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
		}
	}

	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes, so the menu reflects
	 * preferences rather than the playlist's fields.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				MenuItem shuffleMenuItemToCheck = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItemToCheck != null) {
					shuffleMenuItemToCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				int repeatItemId;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatMenuItemToCheck = repeatSubmenu.findItem(repeatItemId);
				if (repeatMenuItemToCheck != null) {
					repeatMenuItemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 finish the pending ringtone, notification or alarm request when the first
	 * result is a grant. The pending pair is cleared afterwards on every path, including codes
	 * passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the background re-runs the manager work for an expandable playlist: an
	 * expanded one is expanded again, and a saved one is reloaded if no older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio111871_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Marks that a configuration change is recreating the activity; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description scroll offset is read from the live dialog only while track info is showing;
	 * the other fields are written whatever their value, so onCreate can restore them all.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player service only when no bind is active or requested, then binds to the
	 * cache service and registers the player, ringtone, playlist-manager and cache receivers once
	 * each. All of these are undone in onStop, and the final updateSeekAndTime shows what is
	 * already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The START action carries player type 0, the same value the rest of the screen sets
			// on the service.
			Intent bindIntent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilterRingtone = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			intentFilterRingtone.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			intentFilterRingtone.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilterRingtone);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Before binding completes audioService is null, so this only disables the seek bar until
		// onServiceConnected calls it again.
		updateSeekAndTime();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels any cache sync,
	 * unbinds both services and unregisters all four receivers. The cached title and seek views
	 * are dropped and the refresh spinner hidden, so the next start rebuilds them.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio111871_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A background of -1 leaves the control bar color unchanged, while the text color always goes
	 * to applyToolbarColors, where -1 means theme-derived.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for the two results that SetRingtoneService broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result is reported to the user.
			if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results. For a loaded or expanded playlist, reloadDone is decided
	 * against the old local playlist before it is replaced: it stays true only when the service
	 * exists and holds no playlist or the same playlist. The new playlist keeps the stored modes
	 * and the service's current track, and is pushed to the service only when reloadDone is true.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean reloadDone = true;

			if ("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A null service makes reloadDone false, which also keeps the later setPlaylist
				// call from running without a service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					reloadDone = false;
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist playlistManagerCurrentPlaylist = Audio111871_PlaylistManager.getCurrentPlaylist();
				if (playlistManagerCurrentPlaylist != null) {
					playlist = playlistManagerCurrentPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					fixPlaylistCurrentTrack(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// A loaded playlist is saved straight back through the manager, which expanded
					// playlists skip here.
					savePlaylist();

					if (reloadDone) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekAndTime();

					// Blinking restarts if the service is paused on this playlist, since the seek
					// and time views were just refreshed.
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist leads to a fresh expansion from the resource arrays.
				expandPlaylist();
			}
			else if ("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					reloadDone = false;
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist playlistManagerCurrentPlaylist = Audio111871_PlaylistManager.getCurrentPlaylist();
				if (playlistManagerCurrentPlaylist != null) {
					playlist = playlistManagerCurrentPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					fixPlaylistCurrentTrack(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (reloadDone) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner is hidden after an expansion even when the manager returned no
				// playlist.
				hideRefreshProgress();
			}
			else if ("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only a failed expansion stops the spinner; other error statuses are ignored
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
				// A cached uri that is not in this playlist gives a negative index and is ignored.
				int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0) {
					playTrack(index);
				}
			}
		}
	}

	/**
	 * Turns player broadcasts into UI updates, but only while the service holds this playlist, so
	 * events from another playlist leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isServicePlayingPlaylist()) {
				if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateStr)) {
						// Preparing shows the new title and the pause button and resets the time
						// to 0:00 before the track starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// A stop blanks the title unless it already shows the no-track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							updateSeekAndTime();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						default:
							break;
					}

					// Every state change redraws the list so row play marks follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no-track text, and a non-empty text that arrives
					// while the service is stopped is blanked unless the title already shows no
					// track.
					String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with playback: persistent flags are
	 * dropped when caching is off or the file is gone, queued downloads resume when auto download
	 * is on, and play marks move to the service's current item. Its result tells onPostExecute
	 * whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio111871 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCachedFiles = CacheSettings.isCacheAvailable();
				boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as
					// current item so no track of this playlist counts as current.
					AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					playlistChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A persistent entry keeps its flag only while caching is
								// available and its file still exists on disk.
								if (cacheItem.persistent && !(keepCachedFiles && activity.isCachedFileExisting(uri))) {
									activity.audioCacheService.setPersistent(uri, false);
									playlistChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (resumeQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadAudio(audioItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current item is marked STREAMING or PLAYING while playing, by
							// whether the service streams it, and PAUSED while paused; a stopped
							// service marks nothing.
							if (isPlaylistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					playlistChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.containsItem(uri) && activity.audioCacheService.getItem(uri).persistent
									&& !(keepCachedFiles && activity.isCachedFileExisting(uri))) {
								activity.audioCacheService.setPersistent(uri, false);
								playlistChanged = true;
							}
						}
					}
				}
			}
			else {
				playlistChanged = false;
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * A cancelled task or an unchanged cache leaves the list as it is; otherwise the adapter
		 * redraws all rows.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean) result;
			if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
