/*
 * Shows one fixed playlist of tracks and drives playback through a bound AudioService: play,
 * pause, skip, seek, shuffle and repeat, plus per-track context actions such as track info,
 * sharing, caching and setting a track as ringtone, notification or alarm sound. The playlist is
 * either built at once from four parallel resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio40804_PlaylistManager, whose results come back as broadcasts
 * to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers four
 * receivers; onStop saves an expandable playlist, unbinds the services and unregisters the
 * receivers. AudioServiceReceiver, updateSeekBar and the progress timer copy playback state into
 * the controls only while the service's playlist is the same as this screen's. Shuffle and repeat
 * modes live in shared preferences and are re-read whenever a playlist is built, replaced or shown
 * in a menu.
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
 * The activity is itself the click listener for the control buttons and both PlaylistAdapter
 * callbacks, so refreshTrackList passes this for each listener when it creates the adapter.
 */
public class Audio40804 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	// Class variables
	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the string "material".
	 */
	private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

	/**
	 * Bound AudioService.
	 */
	private AudioService audioService;

	/**
	 * Bound AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null only while its receiver is registered: onStart creates and
	 * registers it when null, onStop unregisters it and sets it back to null, so repeated onStart
	 * calls never register the same receiver twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private CacheStateUpdateTask cacheStateTask;
	private int toolbarColor;
	/**
	 * refreshMenuItem exists only when the options menu kept the Refresh item. refreshSpinnerOn
	 * records a spinner request made while no such item existed; onCreateOptionsMenu starts the
	 * spinner once the item is found, and the flag is saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerOn;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored across recreation, and the
	 * receivers compare it with the no_track string to decide whether to blank the title when
	 * playback stops.
	 */
	private String statusText;

	// Instance variables
	private Playlist playlist;
	protected RecyclerView recyclerView;
	/**
	 * The <code>LayoutManager</code> we're using to manage the RecyclerView.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Set to null in onStop; updateSeekBar looks it up again on every call and resetSeekBar when
	 * it is still null.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;


	// Android lifecycle
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call base class implementation
		super.onCreate(savedInstanceState);

		// Set title
		setToolbarTitle(R.string.Audio40804_activity_title);

		// Setup playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for the music_controls layout. If there is no stub, nothing is
		// inflated and the null checks below skip every button that can't be found.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseVisibility toggles
		// them later; it repeats this lookup while they are still null.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev, next, shuffle and repeat are looked up only to attach this activity as their click
		// listener; onClick tells them apart by view id.
		ImageButton button = ((ImageButton) findViewById(R.id.prev));
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = ((ImageButton) findViewById(R.id.next));
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = ((ImageButton) findViewById(R.id.indicator_repeat));
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Setup RecyclerView for track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size doesn't depend on its contents, which lets RecyclerView skip a full
		// relayout when the adapter reports item changes.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set state
		if (stationIndex == -1) {
			// stationIndex is used only to build the share text when no track is known, through
			// StationNames.getStationName.
			stationIndex = StationNames.getDefaultStationId(this);
		}
		boolean gettingTrackInfo = false;
		// Keys read here are the ones written in onSaveInstanceState; a missing key yields null,
		// false or the 0 default given for the scroll position.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info fetch was running when the activity was torn
			// down; it is restarted when the managed dialog 3 is prepared again, and it also
			// switches the playlist load below to the 0 age value.
			if (pendingInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status line at once, before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Track fresh starts
		initialLoad = savedInstanceState == null;

		// Load playlist
		if (!Audio40804_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio40804_track_types, R.array.Audio40804_track_files);
			if (playlistExpandable) {
				// Load from saved file; ignore its age while track info is pending
				needRefreshAction = true;
				// Expandable playlists come from the manager's saved JSON file, and
				// needRefreshAction keeps the Refresh menu item. The age value is 0 while track
				// info is showing or pending, otherwise 86400000 ms, which is 24 hours.
				loadPlaylistFromFile(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			} else {
				// Initialize playlist immediately, synchronously
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio40804/playlist_350193_377069_40804";
				// The non-expandable path builds the playlist at once from the file, title,
				// description and type arrays, with the persisted shuffle and repeat modes;
				// refreshTrackList then attaches it to the list.
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio40804_track_files,
						R.array.Audio40804_track_titles, R.array.Audio40804_track_descriptions,
						R.array.Audio40804_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = loadShuffleMode();
				tracksExpander.repeatMode = loadRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshTrackList();
			}
		}
		else {
			// After recreation these flags were already restored from the bundle, so only a fresh
			// start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio40804_track_types, R.array.Audio40804_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio40804_PlaylistManager.isExpanding(this)) {
				// Another activity instance is expanding the playlist. Show a spinner while waiting for results.
				startRefreshSpinner();
			}
		}

		// Set volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember current rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getRotation returns one of the Surface rotation constants; the field keeps -1 when no
		// display is available.
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no palette swatch yet, so the colors come from the toolbar theme;
		// onToolbarSwatchReady repaints the controls once a swatch is known.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is forced into the toolbar with its own icon;
		// otherwise it is taken out of the menu.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove from menu
			menu.removeItem(R.id.share);
		}

		// The Refresh item exists only for expandable playlists. Its reference is kept so
		// startRefreshSpinner and stopRefreshSpinner can swap its action view, and a spinner
		// requested before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerOn) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ensure that menu items match current modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// Starts as the OFF item so a mode the switch doesn't list still checks something.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}

				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;
		switch (item.getItemId()) {
			// This item only shows a message; it never scrolls the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				// Share text, in order of preference: the service's now-playing text plus its
				// current item's URI when that item allows sharing; else the formatted current
				// playlist item; else the station name. Example: now playing "X" with a shareable
				// URI u gives the listening_to text for "X", a space, then u.
				String text = "";

				// Get current track
				if (audioService != null && audioService.hasTrack()) {
					// Get now playing text
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder counts as no text, so it never appears in a shared
					// message.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					// See if we have a current track
					AudioItem item_temp = audioService.getCurrentItem();
					if (item_temp != null && item_temp.shouldShareUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item_temp.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = formatNowPlaying(playlist.getCurrentItem());
				}

				// Reached when the service has no track and the playlist has no current index, or
				// when neither source produced text.
				if (text.length() == 0) {
					// Just show station name
					text = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			case R.id.refresh:
				// Scroll position and current track are saved first, because the manager's
				// PLAYLIST_EXPANDED broadcast replaces the playlist object.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio40804");
				Analytics.trackDetailEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.stop:
				// Stop playback
				if (audioService != null) {
					// Playback is stopped by sending the service its own stop action as a start
					// intent rather than by calling a method on it.
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// handled stays false for both shuffle items, so the base class also receives the
			// selection after the mode has been changed.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat items are handled here only when a playlist exists; otherwise the selection
			// falls through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return sHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the menu types 1 to 3 passed from requestSetAsSound; type 3 becomes
		// sound type 4, as getSoundTypeName expects. A denied or empty result does nothing, and
		// pendingRequestArg carries the track index.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				setItemAsSound(pendingRequestArg, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				setItemAsSound(pendingRequestArg, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				setItemAsSound(pendingRequestArg, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending state is cleared for every request code, including those handed to the base
		// class.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when requestWriteSettingsPermission opens the system
		// write-settings screen. If writing is now allowed, the parked type and index continue
		// into requestSetAsSound, which then checks the storage permission; if not, the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestSetAsSound(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio40804");
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each menu entry's item id is the track index and its group id is the action (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes the pair.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, as hasTelephony reports.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id carries the track index set when the context menu was built.
		int index = item.getItemId();
		// An id of -1 carries no track index, so the choice goes to the base class.
		if (index != -1) {
			AudioItem item_temp;
			Intent intent;
			switch (item.getGroupId()) {
		        // Groups 1 to 3 need permission to write system settings. Without it, the type and
		        // index are parked and the user is sent to the settings screen, and
		        // onActivityResult resumes the request.
		        case 1:
		        	// Set ringtone
		        	if (ringtoneEnabled) {
		        		if (canWriteSettings()) {
		        			requestSetAsSound(1, index);
		        		} else {
		        			requestWriteSettingsPermission(1, index);
		        		}
		        	}
		        	break;

		        case 2:
		        	// Set notification sound
		        	if (notificationEnabled) {
		        		if (canWriteSettings()) {
		        			requestSetAsSound(2, index);
		        		} else {
		        			requestWriteSettingsPermission(2, index);
		        		}
		        	}
		        	break;

		        case 3:
		        	// Set alarm sound
		        	if (alarmEnabled) {
		        		if (canWriteSettings()) {
		        			requestSetAsSound(3, index);
		        		} else {
		        			requestWriteSettingsPermission(3, index);
		        		}
		        	}
		        	break;

		        case 4:
		        	// Share
		        	if (shareEnabled) {
			        	// Share selected track
			        	Intent shareIntent = null;
			        	// The selected row's own formatted text is shared, not the currently
			        	// playing track.
			        	if (playlist != null) {
			        		item_temp = playlist.getItem(index);
			        		if (item_temp != null) {
			        			String text = formatNowPlaying(item_temp);
			        			if (text.length() == 0) {
			        				// Just show station name
			        				text = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
			        			}

			        			shareIntent = new Intent(Intent.ACTION_SEND);
			        			shareIntent.setType("text/plain");
			        			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			        		} else {
			        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			        		}
			        	} else {
			        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        	}

			        	if (shareIntent != null) {
			        		startActivity(shareIntent);
			        	}
		        	}
		        	break;

		        case 6:
		        	// Track info
		        	if (playlist != null) {
		        		item_temp = playlist.getItem(index);
		        		if (item_temp != null) {
		        			item_temp.type.isLiveStream();
		        			pendingInfoItem = item_temp;
		        			showDialog(3);                               // "Getting track info" dialog
		        		}
		        	}
		        	break;

		        case 11:
		        	// Save track and play it
		        	if (playlist != null) {
		        		item_temp = playlist.getItem(index);
		        		if (item_temp != null) {
		        			// Only downloadable items that aren't live streams are fetched.
		        			if (item_temp.isDownloadable() && !item_temp.type.isLiveStream()) {
		        				if (audioCacheService != null) {
		        					audioCacheService.downloadAudio(item_temp.uri, false, true);
		        				} else {
					        		intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        		intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item_temp.uri);
					        		intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
					        		startService(intent);
		        				}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Audio", "Play", "Audio40804");
		        			}
		        		}
		        	}
		        	break;

		        case 12:
		        	// Cache track
		        	if (playlist != null) {
		        		item_temp = playlist.getItem(index);
		        		if (item_temp != null) {
		        			if (item_temp.isDownloadable() && !item_temp.type.isLiveStream()) {
		        				// Save track
			        			if (audioCacheService != null) {
			        				audioCacheService.downloadAudio(item_temp.uri, false, false);
			        			} else {
					        		intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        		intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item_temp.uri);
					        		intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
					        		startService(intent);
			        			}
		        			}
		        		}
		        	}
		        	break;

		        case 13:
		        	// Delete cached file
		        	if (playlist != null && audioCacheService != null) {
		        		item_temp = playlist.getItem(index);
		        		if (item_temp != null) {
			        		audioCacheService.cancelDownload(item_temp.uri);
		        		}
		        	}
		        	break;

		        case 14:
		    		// Start selected track
		    		playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio40804");
		        	break;

		        case 15:
		    		// Start selected track
		    		playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio40804");
		        	break;

		        case 16:
		        	// Pause or resume current track
		        	if (audioService != null && playlist != null) {
		        		boolean resume = false;
		        		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
		        			// Playlist is loaded
		        			if (playlist.isCurrentIndex(index)) {
		        				resume = true;
		        			}
		        		}

		        		if (resume) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);

		        			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		                    startService(intent);
		        		}
		        	}
		        	break;

		        case 17:
		        	// Stop current track
		        	if (audioService != null && playlist != null) {
		        		boolean stop = false;
		        		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
		        			// Playlist is loaded
		        			if (playlist.isCurrentIndex(index)) {
		        				// Stop playing at selected track
		        				stop = true;
		        			}
		        		}

		        		if (stop) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);

		        			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		                    startService(intent);
		        		}
		        	}
		        	break;

		        case 18:
		        	// Restart track
		        	if (audioService != null && playlist != null) {
		        		boolean restart = false;
		        		// For the current track of this playlist the player seeks to 0 and the
		        		// cached progress is reset. For any other track only the cached progress
		        		// is reset, which needs the cache service; with neither, nothing changes.
		        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 0;
		        			audioService.setAutoPlay(false);
		        			audioService.seekTo(0);

		                    if (audioCacheService != null) {
		                    	audioCacheService.setProgress(playlist.getUri(index), 0);
		                    }
		                    restart = true;
		        		} else if (audioCacheService != null) {
	                    	audioCacheService.setProgress(playlist.getUri(index), 0);
	                    	restart = true;
		        		}

		        		// Rows are redrawn because they show the reset progress.
		        		if (restart) {
		        			// Refresh display
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    				if (adapter != null) {
		                    	adapter.notifyDataSetChanged();
		    				}
		        		}
		        	}
		        	break;

		        case 19:
		        	// Delete saved track
		        	if (playlist != null) {
		        		item_temp = playlist.getItem(index);
		        		if (item_temp != null) {
		        			// A bound cache service deletes the item directly; otherwise a DELETE
		        			// intent starts the service to do it.
		        			if (audioCacheService != null) {
		        				audioCacheService.deleteItem(item_temp.uri);
		        			} else {
				        		intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item_temp.uri);
				        		startService(intent);
		        			}
		        		}
		        	}
		        	break;

		        default:
		        	// Unknown groups return the base class's answer at once, skipping the handled
		        	// flag below.
		        	return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status from the manager
		// expands the playlist again; SAVED reloads it from file with the 86400000 ms age value.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio40804_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Call base class implementation
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		// Set when the activity is kept across a configuration change and cleared again in
		// onPause.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Call base class implementation
		super.onSaveInstanceState(outState);

		// Saving the pending item lets onCreate see that a track-info fetch was running and load
		// the playlist with the 0 age value.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view while it still exists;
		// onPrepareDialog scrolls back to it after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			// Store current scroll position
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
		// refreshSpinnerOn is stored under the key StartProgressWhenActionReady.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause() {
		// Call base class implementation 
		super.onPause();

		// Save playlist state in case we are killed
		savePlaybackState();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
		// configuration change keeps the activity.
		retainedForConfigChange = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The running metadata task is cancelled so it doesn't show a dialog for a destroyed
		// activity; the service reference is dropped here rather than in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = 
				new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent here and written to audioService.playerType everywhere else in
			// this class.
			intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		// Watch for asynchronous events from SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			setRingtoneReceiverFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
			}
		}

		// Watch for asynchronous events from Audio40804_PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverFilter.addAction("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverFilter.addAction("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverFilter.addAction("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverFilter.addAction("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
			}
		}

		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceReceiverFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceReceiverFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, audioCacheServiceReceiverFilter);
			}
		}

		// Without a connected service the seek bar is disabled; onServiceConnected calls
		// updateSeekBar again once the service is there.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Audio40804_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancel pending tasks
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbind from services
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) { unbindService(cacheServiceConnection); cacheBound = false; }
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister receivers for asynchronous broadcast events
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

		// Forget references to views
		titleView = null;
		seekBar = null;

		// Stop refresh progress
		stopRefreshSpinner();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio40804_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int primarySwatch) {
		// Set toolbar color
		if (vibrantSwatch != -1) {
			toolbarColor = vibrantSwatch;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		// Set item colors
		applyThemeColors(primarySwatch);
	}

	/**
	 * User interface event handler.
	 * 
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent = null;
			
			switch (view.getId()) {
    			case R.id.play:
    				// The screen's playlist goes to the service before the PLAY intent, so
    				// TRACK_INDEX refers to it; with no playlist, index 0 is sent.
    				if (audioService != null) {
    					// Start playing current track
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 0;
    					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    					intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    					intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
    					startService(intent);

    					getEventName();
    					getActivityTitleForAnalytics();
    					Analytics.trackEvent("Audio", "Play", "Audio40804");
    				}
    				break;

    			case R.id.pause:
    				if (audioService != null) {
    					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    					startService(intent);
    				}
    				break;

    			case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

    			case R.id.prev:
    				// Start playing previous track
    				if (isPlayingPlaylist()) {
    					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    					startService(intent);
    				} else if (playlist != null) {
						playlist.previous();

    	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
					} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    				break;

    			case R.id.next:
    				// Start playing next track
    				if (isPlayingPlaylist()) {
    					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    					startService(intent);
    				} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

    	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
					} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    				break;

    			case R.id.indicator_shuffle:
    				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
    				// icon.
    				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
    					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    				} else {
    					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    				}
    				break;

    			case R.id.indicator_repeat:
    				// Each click moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
    				// to OFF, with a message for the new mode.
    				Playlist.RepeatMode repeatMode = loadRepeatMode();
    				switch (repeatMode) {
    					case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
    					case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
    					case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
    				}
    				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
	        	// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
	        	// onSaveInstanceState can read its scroll position.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	    		dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
	    			.setView(trackInfoView)
	    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					// OK and cancel both clear showingTrackInfo, so onSaveInstanceState
	    					// stops recording the scroll position and onPrepareDialog won't refill
	    					// the view.
	    					showingTrackInfo = false;
	    				}
	    			})
	    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    				@Override
	    				public void onCancel(DialogInterface dialog) {
	    					showingTrackInfo = false;
	    				}
	    			})
	    			.create();
	    		break;

			case 3:
				// Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);

		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) creates a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;

							// Remove the canceled dialog.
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Every section of dialog 2 follows one rule: its heading, divider and text are visible
		// only when its string is non-empty, and a missing view is skipped.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A track without a title shows the track_has_no_title text instead of an
					// empty line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
		        View textLabel = trackInfoView.findViewById(R.id.artist_heading);
		        View divider = trackInfoView.findViewById(R.id.artist_line); 
		        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// Show artist
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album
		        textLabel = trackInfoView.findViewById(R.id.album_heading);
		        divider = trackInfoView.findViewById(R.id.album_line); 
		        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// Show album
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
		        textLabel = trackInfoView.findViewById(R.id.year_heading);
		        divider = trackInfoView.findViewById(R.id.year_line); 
		        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// Show year
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
		        textLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
		        divider = trackInfoView.findViewById(R.id.shoutcast_line); 
		        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					// Show Shoutcast metadata
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
		        textLabel = trackInfoView.findViewById(R.id.description_heading);
		        divider = trackInfoView.findViewById(R.id.description_line); 
		        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					// Show description
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to saved position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Getting track info
			final AudioItem item = pendingInfoItem;
			if (item != null) {
	            boolean streamingMedia = item.type.isLiveStream();
	            if (streamingMedia) {
	            	// Get titles from metadata
					if (isNewBad7Html(item.uri)) {
						pendingInfoItem = item;

						MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
							@Override
							public void onResult(StreamMetadata result) {
		                    	showTrackInfo(item, result);
							}
							@Override
							public void onError(String url, int code) {
								lastBad7Html = url;
							}};
		                MetadataFetchTask task = new MetadataFetchTask(listener);
		                infoTask = task;
		                task.execute(item.uri);
	            	} else {
	  	            	// Don't fetch metadata; just show basic info
	  	            	showTrackInfo(item, StreamMetadata.empty());
	            	}
	            } else {
	            	pendingInfoItem = item;

	            	// Get titles from local file
	            	MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
	            		@Override
	            		public void onResult(StreamMetadata result) {
	            			showTrackInfo(item, result);
	            		}
	            	};

	            	// Asset files open through AssetManager, prefixed by the playlist's folder
	            	// when one is set; for example folder "audio" and uri "a.mp3" open
	            	// "audio/a.mp3".
	            	if (item.isAsset()) {
		                AssetMetadataTask task = new AssetMetadataTask(listener);
		                infoTask = task;
		                try {
							String sourceUri = item.uri;

							// Prepend the playlist's folder for this file
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								sourceUri = audioFolder + "/" + sourceUri;
							}

							AssetFileDescriptor asset = getAssets().openFd(sourceUri);
							task.execute(asset);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;

							// Hide
					        if (handler != null) {
					        	handler.post(new Runnable() {
									@Override
									public void run() {
				    	            	removeDialog(3);
									}});
					        }
						}
	            	} else {
		                // Any item that isn't an asset is read as a file, with its URI passed
		                // straight to the task.
		                FileMetadataTask task = new FileMetadataTask(listener);
		                infoTask = task;
		                task.execute(item.uri);
	            	}
			    }
			} else {
				// Hide
		        if (handler != null) {
		        	handler.post(new Runnable() {
						@Override
						public void run() {
	    	            	removeDialog(3);
						}});
		        }

		        Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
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

	/**
	 * Receiver for messages from AudioService.
	 * 
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service's playlist is this screen's, so
			// playback from another playlist never touches these controls.
			if (isPlayingPlaylist()) {
				if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
					// Update display
					String stateString = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					int playerType = intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; Enum.valueOf throws on a
					// null or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// While buffering, the pause button shows and the position resets to 0:00.
						case Preparing:
	        				// Update UI on buffering
				        	if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
	        				updatePlayPauseVisibility(true);
	        				stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();

							// Update UI on play
	        				updatePlayPauseVisibility(true);
	        				stopBlinking();
							break;

						// Pause shows the play button and blinks the elapsed time until a state
						// change stops it.
						case Paused:
		        			// Update UI on pause
		        			updatePlayPauseVisibility(false);
		        			startBlinking();
							break;

						// A real track title is blanked on stop; a no_track status is left in
						// place.
						case Stopped:
							// Reset timer display
							resetSeekBar();

		        			// Update UI on stop
		        			updatePlayPauseVisibility(false);
		        			stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}

					// Reflect change in playlist
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
	        		// The position uses the same units as getDuration, which updateSeekBar set as
	        		// the bar's maximum.
	        		if (seekBar != null) {
						// Show current position
			        	int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
		        		seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
	        		}
				}
				else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While stopped, a real title is
					// replaced by an empty one unless the status already reads no_track; for
					// example stopped with status "Song A" and new text "Song B" shows an empty
					// title.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						// Don't show song titles/metadata if stopped
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)) {
					// Handled by state change processing
				}
				else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
					// Show error message
					String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
				int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0) {
					playTrackAt(index);
				}
			}
		}
	}

	/**
	 * Task to reconcile AudioCacheService with AudioService by
	 * checking the state of every cached item against the current
	 * playlist, track and playback state.
	 * 
	 */
	final class CacheStateUpdateTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads every field through it.
		 */
		Audio40804 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean stateChanged = false;

			// Reconcile saved audio item status with audio service
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Get current track from audio service
				boolean tracksInSync = false;
		    	// Cache availability and the auto-download setting are read once, so the whole
		    	// pass uses the same values.
		    	boolean cacheAvailable = CacheSettings.isCacheAvailable();
		    	boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					tracksInSync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for the
					// current track, so no row counts as current.
					AudioItem currentTrack = tracksInSync ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check each item
					int length = activity.playlist.size();
					// The loop checks for cancellation before each item, so onStop's cancel ends
					// it between items.
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);

							if (activity.audioCacheService.containsItem(uri)) {
								// Check if file has been deleted and update cache status
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A persistent entry whose file is missing, or whose cache is
								// unavailable, loses persistence; for example an entry whose
								// getFilePath doesn't exist becomes non-persistent and sets
								// stateChanged.
								if (cacheItem.persistent) {
							    	boolean isDeleted = !(cacheAvailable && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists());
									if (isDeleted) {
										activity.audioCacheService.setPersistent(uri, false);
										stateChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queue interrupted downloads if requested
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Add to download queue if not streaming media
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.downloadAudio(track.uri, false, false);
									}
								}

								// Update any auto-caching items that aren't current track
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that isn't the service's
									// current track of this playlist is left over from earlier
									// playback and is marked STOPPED.
									if (!tracksInSync || !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										stateChanged = true;
									}
								}
							}

							// Update if this is current track
							if (tracksInSync && isCurrentTrack) {
		    					// The current track's entry follows the service: STREAMING or
		    					// PLAYING while it plays, PAUSED while paused; a stopped service
		    					// leaves the entry as it is.
		    					if (activity.audioService.isPlaying()) {
					    			if (activity.audioService.isStreaming()) {
					    				// Streaming
					    				activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										stateChanged = true;
					    			} else {
					    				// Playing from cache
					    				activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										stateChanged = true;
					    			}
		    					} else if (activity.audioService.isPaused()) {
				    				activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									stateChanged = true;
		    					}
							}
						}
					}
				} else {
					// Audio service isn't running -- only check for deleted files
					int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;

							// Check for deleted files
							if (activity.audioCacheService.containsItem(uri)) {
								// See if file has been deleted and update cache status
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.persistent) {
							    	boolean isDeleted = !(cacheAvailable && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists());
									if (isDeleted) {
										activity.audioCacheService.setPersistent(uri, false);
										stateChanged = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(stateChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Update display if something changed
			Boolean stateChanged = (Boolean) result;
			// Runs on the main thread; the list is redrawn only when the pass changed something
			// and wasn't cancelled.
			if (!isCancelled() && stateChanged && activity.recyclerView != null) {
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if audio service is using current playlist
				boolean alreadyLoaded = true;
				// alreadyLoaded turns false when there is no service or when the service holds a
				// different playlist; a service with no playlist counts as loaded.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					alreadyLoaded = false;
				}

				// Keep shuffle and repeat modes from previous settings
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Switch to newly loaded playlist
				Playlist newPlaylist = Audio40804_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Try to preserve current playback state
					syncServicePlaylist(playlist);

					// Update playlist display
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Save current playlist
					savePlaylist();

					// Pass playlist to service
					if (alreadyLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekBar();
					// If the service is paused on this playlist, the elapsed time starts blinking
					// again.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Auto-expand if no current playlist saved
				expandPlaylist();
			}
			else if ("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if audio service is using current playlist
				boolean alreadyLoaded = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					alreadyLoaded = false;
				}

				// Keep shuffle and repeat modes from previous settings
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Switch to newly expanded playlist
				Playlist newPlaylist = Audio40804_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Try to preserve current playback state
					syncServicePlaylist(playlist);

					// Update playlist display
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Pass playlist to service
					if (alreadyLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Hide spinner
				stopRefreshSpinner();
			}
			else if ("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get error code
				String status = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has an effect: it stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
				        case ERROR_EXPANDING:
				        	stopRefreshSpinner();
				        	break;
					}
				}
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" with empty parts skipped, appends the URI when the item
	 * allows sharing, and wraps the result in listening_to. Example: title "News", album "B",
	 * artist "A" gives "News (B, A)". Without a title, the URI or an empty string is wrapped
	 * instead.
	 */
	private String formatNowPlaying(AudioItem item) {
		String trackNumber = "";
		if (item != null) {
			trackNumber = item.title;
			if (trackNumber != null && trackNumber.length() > 0) {
				// Add track details, if any
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Construct track details string
				if (hasAlbum || hasArtist || hasYear) {
					trackNumber += " (";

					if (hasAlbum) {
						trackNumber += album;
						if (hasArtist) {
							trackNumber += ", " + artist;
						}
						if (hasYear) {
							trackNumber += ", " + year;
						}
					} else if (hasArtist) {
						trackNumber += artist;
						if (hasYear) {
							trackNumber += ", " + year;
						}
					} else if (hasYear) {
						trackNumber += year;
					}

					trackNumber += ")"; 
				}

				if (item.shouldShareUri()) {
					if (trackNumber.length() > 0) {
						trackNumber += " ";
					}
					trackNumber += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackNumber = item.uri;
				} else {
					trackNumber = "";
				}
			}
		}

		return getString(R.string.listening_to, trackNumber);
	}

	// Helper methods

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		// Reset shuffle mode without playing alternate track
		if (playlist != null) {
			// The local playlist is reshuffled whenever SHUFFLE is chosen; choosing SEQUENTIAL
			// only changes the mode field.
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
			// The service's playlist is reshuffled only when hasSameOrder reports an order
			// different from the local one, or when there is no local playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored as the enum name under PLAYLIST_MODE, where loadShuffleMode reads it;
				// commit writes synchronously.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		// Show toast
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String toastString) {
		// Reset repeat mode without playing alternate track
		if (audioService != null) {
			// The service receives the mode through its setter, while the local playlist's field
			// is set directly.
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		// Show toast
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	private boolean canWriteSettings() {
		boolean rc = true;

		// From API 23 writing system settings needs a separate user grant, which
		// Settings.System.canWrite reports; earlier versions return true here.
		if (Build.VERSION.SDK_INT >= 23) {
			rc = Settings.System.canWrite(this);
		}

		return rc;
	}

	/**
	 * Creates a dialog asking for user permission.
	 * 
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both OK and Cancel; callers tell them apart by the button id passed
		// to onClick.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

	    builder.setMessage(message)
	    	.setPositiveButton(android.R.string.ok, onClickListener)
	    	.setNegativeButton(android.R.string.cancel, onClickListener)
	    	.setOnCancelListener(onCancelListener)
	        .create()
	        .show();
	}

	/**
	 * Ask permission, then save pending state.
	 * 
	 */
	private void requestSetAsSound(int type, int arg) {
		// Save pending state to use after requesting permissions
		pendingRequestCode = type;
		// The type also serves as the permission request code, so onRequestPermissionsResult gets
		// 1 to 3 back and maps them to sound types.
		pendingRequestArg = arg;

		// Check permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the explanation dialog comes first and the
			// request is sent only after OK; any other choice or a cancel clears the pending
			// state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    // Show an explanation to the user asynchronously; on approval, request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
	    				new DialogInterface.OnClickListener() {
	    					@Override
	        				public void onClick(DialogInterface dialog, int choice) {
	        					switch (choice) {
	        						case DialogInterface.BUTTON_POSITIVE:
	        							// Ask for permission again
	        						    ActivityCompat.requestPermissions(Audio40804.this,
	        								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	        								pendingRequestCode);
	        							break;

	        						default:
	        							// Clear pending state
	        							pendingRequestCode = -1;
	        							pendingRequestArg = -1;
	        							break;
	        					}
				    		}
	    				},
	    				new DialogInterface.OnCancelListener() {
	    					@Override
	        				public void onCancel(DialogInterface dialog) {
	        					// Clear pending state
	        					pendingRequestCode = -1;
	        					pendingRequestArg = -1;
				    		}
	    				}
	    			);
			} else {
			    // No explanation needed; request the permission
			    ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    	type);
			}
		} else {
			// Permission already granted
			switch (type) {
				// Storage permission is already granted, so the sound is set at once; menu type 3
				// becomes sound type 4 for alarms.
				case 1:
		        	// Set ringtone
		        	setItemAsSound(arg, 1);
		        	break;

				case 2:
		        	// Set notification sound
		        	setItemAsSound(arg, 2);
		        	break;

				case 3:
		        	// Set alarm sound
		        	setItemAsSound(arg, 4); // 4 is alarm sound type
		        	break;
			}

			// Clear pending state
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Ask for permission to write system settings, then save pending state.
	 * 
	 */
	private void requestWriteSettingsPermission(int type, int arg) {
		// Save pending state
		pendingRequestCode = type;
		pendingRequestArg = arg;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
    				new DialogInterface.OnClickListener() {
    					@Override
        				public void onClick(DialogInterface dialog, int choice) {
        					switch (choice) {
        						case DialogInterface.BUTTON_POSITIVE:
        							// Ask for permission
        						    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        						    // The package URI opens this app's entry on the write-settings
        						    // screen, and the result arrives in onActivityResult with code
        						    // 50.
        						    intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
        						    startActivityForResult(intent, 50);
        							break;

        						default:
        							pendingRequestCode = -1;
        							pendingRequestArg = -1;
        							break;
        					}
			    		}
    				},
    				new DialogInterface.OnCancelListener() {
    					@Override
        				public void onCancel(DialogInterface dialog) {
        					pendingRequestCode = -1;
        					pendingRequestArg = -1;
			    		}
    				}
    			);
	}

	/**
	 * Displays items from a playlist.
	 * 
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			// Pass tracks to adapter
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio40804));
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Show saved scroll position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
		        int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			boolean sameTracks;

			// Start playing on first load depending on the service's state
			if (initialLoad && playlist != null && audioService != null) {
				sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
					playTrackAt(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Starts playing the track at the specified index.
	 * 
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index is set on the playlist first; the item is then read from the adapter, and
			// without an adapter or item nothing plays.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				// Start playing selected track
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);

    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
   				startService(intent);

   				// Clearing titleView makes the next updateSeekBar take the title from the service.
   				titleView = null;
   				// When not yet bound, the PLAY intent is reused to bind, and onServiceConnected
   				// updates the seek bar; otherwise it is updated now.
   				if (!serviceBound) {
					// Bind to AudioService
					serviceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
   				}
   				else {
   					updateSeekBar();
   				}
			}
		}
	}

	/**
	 * Passes a newly loaded playlist to the audio service, keeping its current track if possible.
	 * 
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Replaces the service's playlist with the new one and tries to keep the service on the
		// track it is already playing.
		if (audioService != null && newPlaylist != null) {
			Playlist oldAudioServicePlaylist = audioService.getPlaylist();

			if (oldAudioServicePlaylist != null) {
				Playlist.prepare();
				// If the service already holds the screen's current playlist, the new one is
				// handed over as it is; if it holds a different playlist altogether, the service
				// is left untouched.
				if (!oldAudioServicePlaylist.isEqualTo(playlist)) {
					if (!oldAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Try to resume at current track
					int currentTrackIndex = oldAudioServicePlaylist.getCurrentIndex();
					// The old index is trusted only when it still points at the item the service
					// is playing; otherwise that item is searched in the new playlist by identity,
					// then by URI. Example: the service plays URI u at old index 3, the new list
					// has u at 5, so the new current index is 5.
					if (currentTrackIndex == -1 || !AudioItem.areSame(oldAudioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					// A missing item (-1) or an out-of-range index leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// The service's playback state is copied so savePlaybackState records it with the
				// new playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void expandPlaylist() {
		// Reload all tracks and update display
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio40804_PlaylistManager.class);
		// A playlist holding only the id, source, modes and owner class is set as the manager's
		// current playlist before the EXPAND intent, which carries the resource array ids and the
		// file name and asks for a save after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio40804/playlist_350193_377069_40804";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio40804_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40804_track_files);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40804_track_titles);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40804_track_descriptions);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40804_track_types);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40804_playlist.json");
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshSpinner();
	}

	/**
	 * Saves the current playlist.
	 * 
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.action.SAVE", null, this, Audio40804_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40804_playlist.json");
		// The manager reads the playlist from its static current slot, so it is set before the
		// SAVE intent is sent.
		Audio40804_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.action.LOAD", null, this, Audio40804_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40804_playlist.json");
		// The age value goes along as a long extra; onCreate passes 0 or 86400000 and onRestart
		// passes 86400000.
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Saves the current state of the playlist for later recovery.
	 * 
	 */
	private void savePlaybackState() {
		// Save scroll position and track, if possible
		if (layoutManager != null) {
			// Get current location
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top of the list is saved instead.
			if (pos == -1) {
				pos = 0;
			}

			// Save scroll position and current track
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", pos);

					// Save current track and playback state
					if (playlist != null) {
						// The playback state is saved by enum name together with the current
						// index, in the same preferences file as listIndex.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}


	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Pending state is cleared at once; the dialog work is posted to handler, which was
		// created with the activity on the main thread.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Hide
					removeDialog(3);

					// Update track tags
		        	if (metadata != null && metadata != StreamMetadata.empty()) {
		        		// Show titles
		        		String nl = System.getProperty("line.separator");
		        		if (metadata.getSongTitle().length() > 0) {
			        		// With a song title the dialog title is the item title, two line
			        		// separators, then the song; for example "Radio" and "S" give "Radio",
			        		// a blank line, then "S".
			        		trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
		        		} else {
			        		trackInfoTitle = item.title;
		        		}
		        		// Status reads online when metadata.status is non-zero, followed by lines
		        		// for current and unique listeners, peak, maximum and bitrate.
		        		trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
	            				+ nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
	            				+ nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
	            				+ nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
	            				+ nl + getString(R.string.metadata_bitrate, metadata.bitrate);
		        	} else {
		        		// Just show file name
		        		trackInfoTitle = item.title;
		        		trackInfoShoutcast = "";
		        	}

		        	// Artist, album and year are always emptied here, so dialog 2 hides those
		        	// sections.
		        	trackInfoArtist = "";
		        	trackInfoAlbum = "";
		        	trackInfoYear = "";

		        	trackInfoDescription = item.description;
		        	trackInfoScrollY = 0;

		        	// Show
	        		showingTrackInfo = true;
		        	showDialog(2);

            		// Reports whether the URL had a failed fetch before, using the same
            		// lastBad7Html test as onPrepareDialog.
            		if (isNewBad7Html(item.uri)) {
		    			Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
            		} else {
		    			Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
            		}
				}});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = ((ImageButton) findViewById(R.id.indicator_shuffle));

		if (button != null) {
			switch (shuffleMode) {
				// SEQUENTIAL and unknown modes reset the icon and use the inactive color; SHUFFLE
				// only recolors the current icon.
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					// Set as sequential play
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatAll = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatAll != null) {
			switch (repeatMode) {
				// OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one
				// icon, and ALL_TRACKS the plain icon in the active color.
				case OFF:
					repeatAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatAll.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatAll.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatAll.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatAll.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					// Set as no repeat
					repeatAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatAll.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private void updatePlayPauseVisibility(boolean buffering) {
    	// Pause is visible only when the flag is true and the service holds this playlist;
    	// otherwise play is visible. Exactly one of the two is shown whenever both buttons exist.
    	boolean playing = buffering && isPlayingPlaylist();

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts blinking the elapsed time display.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stops blinking the elapsed time display and leaves it visible.
	 */
	private void stopBlinking() {
		// Needs the time view to be found already, so the view is made visible again after
		// blinking stops.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// Sets the position to zero without changing the maximum.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void applyThemeColors(int swatch) {
		// Set button and text colors
		if (swatch == -1) {
			int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
			}
		} else {
			activeColor = swatch;
		}
		// The inactive color starts equal to the active one and is then derived from the theme's
		// secondary text color when a theme exists.
		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), activeColor);
		}

		ImageView button = ((ImageView) findViewById(R.id.play));
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = ((ImageView) findViewById(R.id.pause));
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = ((TextView) findViewById(R.id.track_title));
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = ((TextView) findViewById(R.id.time_current));
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
		// recolor them once a mode is known.
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = ((TextView) findViewById(R.id.time_total));
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}
	
	private boolean isPlayingPlaylist() {
		// Central test for whether the service's playlist is this screen's; the receivers,
		// updateSeekBar and the control buttons all depend on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the title view can't be found, so it is still saved in
		// onSaveInstanceState.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private boolean hasTelephony() {
		// Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
		// phone.
		boolean rc = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			rc = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return rc;
	}
	
	private boolean isNewBad7Html(String itemUrl) {
		// A null URL counts as already failed, so no fetch starts for it.
		return itemUrl != null && !itemUrl.equals(lastBad7Html);
	}
	
	private String getSoundTypeName(int soundType) {
		String name = "";

		// Only 1 (ringtone), 2 (notification) and 4 (alarm) are known; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
			case 1:
				name = getString(R.string.ringtone);
				break;

			case 2:
				name = getString(R.string.notification_sound);
				break;

			case 4:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is created and reused, so a new message replaces the text of the previous
			// one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setItemAsSound(int index, int ringtoneType) {
		// Check for SD card
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(index)) {
    				item = playlist.getItem(index);
    			}
    			if (item != null) {
    	            boolean streamingMedia = item.type.isLiveStream();
    	            // Live streams can't become sounds, and a ringtone also needs a phone radio.
    	            if (streamingMedia) {
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	            } else {
    	            	if (!hasTelephony() && ringtoneType == 1) {
                    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    	            	} else {
	    	    			// Set item of index as ringtone
	    	    			Intent intent = new Intent(this, SetRingtoneService.class);
	    	    			// SetRingtoneService receives the item, the playlist's folder and the
	    	    			// sound type as extras and does the work itself.
	    	    			intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);

	    	    			// Pass in the folder
	    	    			intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

	    	    			// Pass in the type
	    	    			intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    	    			startService(intent);
    	            	}
    	            }
    			} else {
    	            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void updateSeekBar() {
		// Show progress
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// The maximum is the track duration; position and duration are formatted by
				// TimeFormatter, and -1 from either shows 0:00.
				if (audioService.hasTrack()) {
					// Get total duration
					int total = audioService.getDuration();
					seekBar.setMax(total);

					// The title is taken from the service only when no title view is held, as
					// after onStop or playTrackAt.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Get current position
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// While playing, progressUpdater is posted to run in 1000 ms and keeps
					// rescheduling itself.
					if (audioService.isPlaying()) {
						// Update while playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User has moved the progress bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update play/pause button visibility
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void startRefreshSpinner() {
		// Without the menu item the request is remembered, and onCreateOptionsMenu starts the
		// spinner once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinnerOn = false;
		} else {
			refreshSpinnerOn = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinnerOn = false;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The preference default is SEQUENTIAL; Enum.valueOf throws on a stored name that
			// isn't a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Get playlist or service shuffle mode
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				// No playlist; default to sequential play
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Default OFF; Enum.valueOf throws on a stored name that isn't a RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Get playlist or service repeat mode
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				// No playlist; default to no repeat
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private SharedPreferences getPrefs() {
		// A named file, so PLAYLIST_MODE and REPEAT_MODE are shared by any code that opens the
		// same name.
		return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		eventName += "_event";
		return eventName;
	}

	// Instance variables

	/**
	 * Station shown when sharing without a track.
	 */
	int stationIndex = -1;

	/**
	 * Handler for posting UI updates.
	 */
	private final Handler handler = new Handler();

	/** Current player mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Pending permission request state.
	 */
	private int pendingRequestCode = -1;
	/**
	 * -1 in both fields means no request is pending; onActivityResult checks both before it
	 * resumes a request.
	 */
	private int pendingRequestArg = -1;

	/**
	 * For Toast messages.
	 */
	private Toast toast = null;

	/** Cache state flags.
	 */
	private boolean cacheBound;

	/**
	 * Flags for orientation change
	 */
	private boolean retainedForConfigChange;
	private boolean initialLoad;

	/**
	 * Colors.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * True if the service has been bound.
	 */
	private boolean serviceBound = false;

	/**
	 * True if the service is being bound.
	 */
	private boolean serviceBinding = false;

	/**
	 * True if ringtone menu item is enabled
	 */
	private boolean ringtoneEnabled = false;

	/**
	 * True if notification sound menu item is enabled
	 */
	private boolean notificationEnabled = false;

	/**
	 * True if alarm sound menu item is enabled
	 */
	private boolean alarmEnabled = false;

	/**
	 * True if share menu item is enabled
	 */
	private boolean shareEnabled = true;

	/**
	 * True if share options menu item is enabled
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Playlist expansion state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the Refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Time display.
	 */
	private boolean blinkVisible = false;
	private TextView titleView;

	/**
	 * Track info tags
	 */
	boolean showingTrackInfo;
	/**
	 * pendingInfoItem is non-null while a track-info fetch is waiting, and infoTask is the running
	 * fetch; both are cleared by showTrackInfo, by cancelling dialog 3 and by onDestroy.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	private View trackInfoView;
	/**
	 * Strings shown by dialog 2, filled by showTrackInfo and saved across recreation;
	 * trackInfoScrollY is the description's scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Holds the URL of the last failed metadata fetch; volatile, so a write from any thread is
	 * visible to later reads on others.
	 */
	volatile String lastBad7Html;

	/*
	 * Tracks changes in screen orientation
	 */
	private int rotation = -1;

	/**
	 * Controls the connection with the media service.
	 * 
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        // The binder must be a ServiceBinder whose serviceReference holds the service; the
	        // cast fails for any other binder.
	        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service already paused makes the elapsed time blink at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reload tracks from service's playlist and update display
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with tracks that are this screen's playlist wins: the screen adopts
				// the service's instance, so both share index and order. A service with no tracks
				// receives this screen's playlist instead; a different non-empty playlist is left
				// in place.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use current audio service playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Use app's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// On a fresh start this plays track 0 under the same rule as refreshTrackList. If
				// the playlist hasn't arrived yet, the branch is skipped and refreshTrackList
				// decides later.
				if (initialLoad) {
					// Start playing first track
					boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}

			// Reflect current playback modes
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
	    }
	};

	/**
	 * Controls the connection with the caching service.
	 * 
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Prime the cache
			audioCacheService.requestCache("Audio40804_cache.dat");
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clears the pending cache state because the connection it waited on is gone.
			pendingCache = null;
	    }
	};

	/**
	 * Pending state for response to caching service.
	 */
	private CacheServiceHolder pendingCache;

	/**
	 * Play and pause buttons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each tick flips blinkVisible and shows or hides the elapsed time; nothing happens until the
	 * time view has been found.
	 */
	private
	BlinkTimer blinkController =
		new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}});

	/**
	 * Used to automatically update the seek bar progress.
	 */
	private Runnable progressUpdater =
    new Runnable() {
    	// Updates position and time once, then posts itself again after 1000 ms only while the
    	// service is playing; it stops when playback stops, onStop sets seekBar to null or the
    	// service reference is null.
    	@Override
        public void run() {    
    		if (audioService != null) {
    			if (seekBar != null) {
    				// Set progress
    				int i = audioService.getCurrentPosition();
    				if (i != -1) {
    					seekBar.setProgress(i);
    					setCurrentTime(TimeFormatter.format(i));
    				} else {
    					seekBar.setProgress(i);
    					setCurrentTime("0:00");
    				}
    	
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressUpdater, 1000);
    				}
    			}
    		}
        }
    };
}
