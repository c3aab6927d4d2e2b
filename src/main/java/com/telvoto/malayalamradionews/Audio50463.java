/*
 * Runs a playlist screen for an audio player. It loads, or builds from resources, a playlist
 * through the playlist manager service and shows it in a RecyclerView. Play, pause, seek, skip,
 * shuffle and repeat requests go to a bound AudioService as action intents, and the service's
 * broadcasts come back through receivers registered in onStart and unregistered in onStop. Those
 * receivers update the title, seek bar and play/pause buttons only while the service is playing
 * this activity's playlist. A second bound service keeps downloads, and a background task
 * reconciles its per-track records with playback. Context-menu actions set sounds after permission
 * checks, share track text, and fetch track metadata into managed dialogs.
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
 * Implements the button click listener and the adapter's track click and context-menu interfaces,
 * so refreshPlaylistView can hand this activity to the adapter in all three roles.
 */
public class Audio50463
extends AndromoActivity
implements View.OnClickListener,
			PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.TrackContextMenuListener
{	
	private static boolean firstRun = true;
	
	/**
	 * One checker is shared by every instance; isParentReachable passes it this activity and the
	 * string "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * -1 means unset. onCreate replaces it with the default station id, and the share actions use
	 * it to name the station when no track text is available.
	 */
	int themeStyle = -1;
	
	/**
	 * Last swatch colour from onToolbarSwatchReady, painted behind the music controls; a swatch of
	 * -1 leaves it unchanged.
	 */
	private int toolbarColor;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so repeated start/stop cycles never register one twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Cancelled and cleared in onStop; the task's loops check isCancelled before each item.
	 */
	private CacheCleanupTask cacheCleanupTask;
	
	/**
	 * A ringtone request held across the rationale dialog, the runtime permission prompt and the
	 * write-settings screen; -1 in both means nothing is pending. Menu types 1, 2 and 3 are
	 * ringtone, notification and alarm, and the type also serves as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Playlist shown in the list. It is replaced by the manager's loaded or expanded playlist, or
	 * by the service's own instance when both describe the same playlist, so the service's
	 * selection carries over.
	 */
	private Playlist playlist;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; most actions do nothing
	 * while it is null.
	 */
	private AudioService audioService;
	private CacheServiceHolder trackInfoLoader;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Overwritten in onStart from the podcast default play mode preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track resources need expanding by the playlist manager; it enables the JSON
	 * load and save path, the refresh action and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch with no saved state. Whichever of refreshPlaylistView and
	 * onServiceConnected first sees both a playlist and a service may auto-play track 0 and then
	 * clears it, so that happens at most once.
	 */
	private boolean initialLoad;
	/**
	 * Set when a non-configuration instance is retained and reset in onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh action whose action view is swapped for a progress layout during expansion; null
	 * before the menu exists or when the action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the spinner was requested before the menu existed; onCreateOptionsMenu starts
	 * it then, and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	
	/**
	 * One Toast reused by showToast, so quick successive mode changes replace the shown text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * True while the track info dialog (id 2) is up; its OK button and cancel clear it, and it is
	 * saved so the dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; reset to 0 whenever new info is loaded.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the five sections of the info dialog; a null or empty value hides its section in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind the progress dialog (id 3). It is saved as
	 * GettingTrackInfo and cleared when a result arrives, when the fetch is cancelled or when an
	 * asset cannot be opened.
	 */
	AudioItem pendingTrackItem;
	
	/**
	 * Starting colours until applyThemeColors replaces them: the accent tints active controls and
	 * the on state of shuffle and repeat, the icon colour their off state.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	
	/**
	 * Views looked up lazily and cached. titleView and progressSeekBar are nulled in onStop, and
	 * titleView also in playTrackAt, so the next use looks them up again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar progressSeekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * serviceBound is set by the connection callback. serviceBindRequested stops onStart from
	 * binding a second time between a bind request and that callback. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * Decide which context-menu items onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them; the ringtone item also needs phone service.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Pins the share item to the action bar in onCreateOptionsMenu; when false the item is
	 * removed.
	 */
	private boolean shareOnActionBar = true;
	
	/**
	 * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Last text set as the track title, saved across recreation and compared with the no_track
	 * string when playback stops.
	 */
	private String statusText;
	
	/**
	 * Next visibility the blinker gives the current time view; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted from metadata callbacks run
	 * on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Display rotation captured in onCreate.
	 */
	private int screenRotation = -1;
	
	/**
	 * Builds share text for an item: the title, then any non-empty album, artist and year in
	 * brackets, then the URI when shouldShareUri allows it. For title "Song", album "Hits", artist
	 * "Band" and no year the inner text is "Song (Hits, Band)". An item without a title falls back
	 * to its URI alone, with no details, and a null item gives an empty inner text. The inner text
	 * is always passed through the listening_to format.
	 */
	private final String buildNowPlayingText(AudioItem audioItem)
	{
		String result = "";
		if (audioItem != null)
		{
			result = audioItem.title;
			if ((result == null) || (result.length() == 0))
			{
				if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
					result = audioItem.uri;
				else
					result = "";
			}
			else
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// Album, artist and year are joined with ", " in that fixed order, and empty ones
				// are skipped.
				if (hasAlbum || hasArtist || hasYear)
				{
					result += " (";
					if (hasAlbum)
					{
						result += album;
						if (hasArtist)
							result += ", " + artist;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasArtist)
					{
						result += artist;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasYear)
					{
						result += year;
					}
					
					result += ")";
				}
				
				// The URI is appended only on the titled path, since the untitled path already
				// shows it.
				if (audioItem.shouldShareUri())
				{
					if (result.length() > 0)
						result += " ";
					result += audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * Runs once system settings may be written. It checks storage write permission and either sets
	 * the sound at once or asks for that permission, recording the request in the pending fields
	 * so onRequestPermissionsResult can finish it.
	 */
	private final void handleRingtoneRequest(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		// Without storage permission, a rationale dialog appears when the platform suggests one.
		// Its OK button issues the same request, while cancel, dismiss or the negative button drop
		// the pending request.
		if (ContextCompat.checkSelfPermission(Audio50463.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio50463.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why storage access is needed
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the menu ringtone type (1 to 3), which
							// onRequestPermissionsResult maps back to a sound type.
							ActivityCompat.requestPermissions(Audio50463.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, listener, onCancelListener);
			}
			else
			{
				// Request permission
				ActivityCompat.requestPermissions(Audio50463.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else
		{
			// Menu types 1, 2 and 3 map to sound types 1, 2 and 4. An alarm request (3), for
			// example, calls setTrackAsSound with 4, the value getRingtoneTypeLabel expects for
			// alarms.
			switch (ringtoneType)
			{
			case 1:
				setTrackAsSound(trackIndex, 1);
				break;
			case 2:
				setTrackAsSound(trackIndex, 2);
				break;
			case 3:
				setTrackAsSound(trackIndex, 4);
				break;
			default:
				break;
			}
			
			// Cleared here because the request finished synchronously; on the permission path they
			// stay set until the result arrives.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Starts the playlist manager's LOAD action for the saved JSON file with the given maximum age
	 * in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * broadcasts that follow.
	 */
	private final void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent loadPlaylistIntent =
				new Intent("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.action.LOAD",
													null,
													Audio50463.this,
													Audio50463_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
									"Audio50463_playlist.json");
		loadPlaylistIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
									maxAgeMillis);
	    startService(loadPlaylistIntent);
	}
	
	/**
	 * Receives the live-stream status fetch result and posts the dialog work to mainHandler so it
	 * runs on the UI thread whatever thread delivers the result. The fetch bookkeeping is cleared
	 * first so a later cancel or save does not act on it.
	 */
	private final void showTrackInfo(final AudioItem itemFinal,
										final StreamMetadata metadata)
	{
        metadataTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
				@Override
				public final void run()
				{
					Audio50463.this.removeDialog(3);
		            // Metadata equal to StreamMetadata.empty() is treated like null: only the item
		            // title is shown, and the status section stays empty and hidden.
		            if ((metadata != null) &&
		                	(metadata != StreamMetadata.empty()))
		            {
	                	String separator = System.getProperty("line.separator");
	                	// A known song title goes under the station title after a blank line;
	                	// "Radio" and "News" give "Radio", an empty line, then "News".
	                	if (metadata.getSongTitle().length() > 0)
	                		Audio50463.this.trackInfoTitle = itemFinal.title + separator + separator +
	                				metadata.getSongTitle();
	                	else
	                		Audio50463.this.trackInfoTitle = itemFinal.title;
	                	// Status lines, one per line: online or offline (any non-zero status
	                	// counts as online), current and unique listeners, peak, max, then
	                	// bitrate.
	                	Audio50463.this.trackInfoShoutcast =  ((metadata.status != 0) ?
		                									getString(R.string.metadata_status_online) :
		                									getString(R.string.metadata_status_offline)) + separator +
		                getString(R.string.metadata_current_listeners,
		                		metadata.currentListeners, metadata.uniqueListeners) + separator +
		                getString(R.string.metadata_peak_listeners,
		                		metadata.peakListeners) + separator +
		                getString(R.string.metadata_max_listeners,
		                		metadata.maxListeners) + separator +
		                getString(R.string.metadata_bitrate,
		                		metadata.bitrate);
		            }
		            else
		            {
		                Audio50463.this.trackInfoTitle = itemFinal.title;
		                Audio50463.this.trackInfoShoutcast = "";
		            }
		            // Stream info has no artist, album or year, so those sections are cleared and
		            // hidden.
		            Audio50463.this.trackInfoArtist = "";
		            Audio50463.this.trackInfoAlbum = "";
		            Audio50463.this.trackInfoYear = "";
		            Audio50463.this.trackInfoDescription = itemFinal.description;
		            Audio50463.this.trackInfoScrollY = 0;
		            Audio50463.this.showingTrackInfo = true;
		            Audio50463.this.showDialog(2);
		            
		            // The analytics label tells whether this URI is the one remembered in
		            // lastBadHtml; the fetch listener sets that before calling here, so a failed
		            // fetch logs the invalid label.
		            if (Audio50463.this.isNotLastBadHtml(itemFinal.uri))
		            	Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
		            else
		            	Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
				}	
            });
        }
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour; every other mode
	 * resets the drawable and tints it with the icon colour.
	 */
	private final void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to both the activity playlist and the service playlist, which may be
	 * different objects. Then it updates the icon, persists the mode name under PLAYLIST_MODE and
	 * shows the optional toast.
	 */
	private final void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		Playlist activePlaylist = this.playlist;
		if (activePlaylist != null)
		{
			activePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				activePlaylist.shuffle();
		}
		
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled only when hasSameOrder says it differs from the
				// activity playlist's order; with no activity playlist it is always shuffled.
				boolean requiresShuffle;
				if (this.playlist != null)
					requiresShuffle = !servicePlaylist.hasSameOrder(this.playlist);
				else
					requiresShuffle = true;
				if (requiresShuffle)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit stores the value before returning, so the next getShuffleMode call
				// already reads the new mode.
				prefsEditor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0))
			showToast(toast);
	}
	
	/**
	 * OFF shows the plain repeat icon in the icon colour, ONE_TRACK the repeat-one icon in the
	 * accent colour, and ALL_TRACKS the plain icon in the accent colour.
	 */
	private final void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			
		}
	}
	
	/**
	 * Sets the mode on the service and then on the activity playlist, refreshes the icon, persists
	 * it under REPEAT_MODE and shows the optional toast. Unlike shuffle, no reordering is needed.
	 */
	private final void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);
		Playlist playlist = this.playlist;
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0))
			showToast(toast);
	}
	
	/**
	 * Both buttons share one listener, which switches on the button id; back or an outside touch
	 * reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
										DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}
	
	/**
	 * Pause is shown only when the caller reports playing and the service is playing this
	 * activity's playlist. Otherwise play is shown, so another playlist playing in the service
	 * leaves this screen offering play.
	 */
	private final void updatePlayControls(boolean playing)
	{
		boolean show = playing && isPlayingCurrentPlaylist();
		
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (show)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (show)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only with a bound cache service and a non-empty URL whose cache file path exists on
	 * disk.
	 */
	private boolean isCachedFilePresent(String url)
	{
		return (this.cacheService != null) && (url != null) && (url.length() > 0)
				&& new File(this.cacheService.getFilePath(url)).exists();
	}
	
	/**
	 * False for a null URL or for the URL whose stream status last gave no metadata; a false
	 * result makes the info request skip the network fetch.
	 */
	private boolean isNotLastBadHtml(String url)
	{
		return (url != null) && (!url.equals(this.lastBadHtml));
	}
	
	/**
	 * Write-settings access is granted on a system settings screen, not a runtime prompt. After
	 * explaining, OK opens that screen for this package with request code 50, and onActivityResult
	 * resumes the pending request; declining or cancelling drops it.
	 */
	private final void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		// explain first
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            grantIntent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
		            startActivityForResult(grantIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		String txt = getString(R.string.write_settings_permission_request);
		showPermissionDialog(txt, listener, onCancelListener);
	}
	
	/**
	 * Ignores null or empty text; otherwise it reuses the single Toast so a new message replaces
	 * the one showing.
	 */
	private final void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * statusBarColor -1 means no colour was supplied. The accent then comes from the toolbar
	 * theme's primary text colour, or stays unchanged when the theme has no toolbar_theme. The
	 * icon colour is the theme's secondary text colour derived from the accent, else the accent
	 * itself. Play, pause, prev, next, the title and both time texts get the accent; shuffle and
	 * repeat get the icon colour.
	 */
	private void applyThemeColors(int statusBarColor)
	{
		if (statusBarColor == -1)
		{
			int styleResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (styleResId != 0)
			{
				Context c = ThemeUtils.themedContext(this, styleResId);
				this.accentColor = ThemeUtils.primaryTextColor(c);
			}
		}
		else
		{
			this.accentColor = statusBarColor;
		}
		
		this.iconColor = this.accentColor;
		int styleResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (styleResId != 0)
		{
			Context c = ThemeUtils.themedContext(this, styleResId);
			this.iconColor = ThemeUtils.secondaryTextColor(c, this.accentColor);
		}
		
		ImageView b = (ImageView)findViewById(R.id.play);
		if (b != null)
		{
			b.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		b = (ImageView)findViewById(R.id.pause);
		if (b != null)
		{
			b.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null)
		{
			t.setTextColor(this.accentColor);
		}
		
		t = (TextView)findViewById(R.id.time_current);
		if (t != null)
		{
			t.setTextColor(this.accentColor);
		}		
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		t = (TextView)findViewById(R.id.time_total);
		if (t != null)
		{
			t.setTextColor(this.accentColor);
		}
	}
	
	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid index and a non-live
	 * item, showing a long toast for the first that fails. A ringtone (type 1) also needs phone
	 * service, while notification and alarm sounds do not. On success SetRingtoneService gets the
	 * item, the playlist folder and the sound type.
	 */
	private final void setTrackAsSound(int trackIndex, int type)
	{
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
        	if (this.playlist != null)
        	{
        		AudioItem ringtoneItem = this.playlist.isValidIndex(trackIndex) ?
        									this.playlist.getItem(trackIndex) : null;
            	if (ringtoneItem != null)
            	{
            		if (ringtoneItem.type.isLiveStream())
            		{
            			// Can only set ringtone to local file
            			String message =
            					getString(R.string.unable_to_set_live_stream,
            							getRingtoneTypeLabel(type));
            			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            		}
            		else
            		{
            			// Type 1 is the ringtone; the other types pass even on a device without
            			// telephony.
            			if (hasPhoneService() || (type != 1))
            			{
            				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            		        setRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
            		        setRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            		        setRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
        			        startService(setRingtoneIntent);
            			}
            			else
            			{
            				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            						Toast.LENGTH_LONG).show();
            			}
            		}
            	}
            	else
        		{
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
    		}
    		else
    		{
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		}
		else
		{
			String message =
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}			
	}
	
	/**
	 * Looks up time_total lazily; does nothing when the view is absent.
	 */
	private void setTotalTimeText(String s)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(s);	
	}

	/**
	 * Selects index i, hands the playlist to the service and starts it with the play action and
	 * the TRACK_INDEX extra. The adapter item is fetched only to check that the index is valid.
	 * titleView is cleared so bindPlayerControls fills the title from the service. Controls are
	 * synced now when already bound, or after onServiceConnected when this call starts the bind.
	 */
	private final void playTrackAt(int i)
	{
		if (this.playlist != null)
			this.playlist.setCurrentIndex(i);
		
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem playItem = (adapter != null) ? adapter.getItem(i) : null;
		if (playItem != null)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 0;
				this.audioService.setAutoPlay(false);
				
				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Audio50463.this,
    					this.audioService.getClass());
				playIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", i);
				this.startService(playIntent);
				this.titleView = null;
				if (!this.serviceBound)
				{
					this.serviceBindRequested = true;
					this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					this.bindPlayerControls();
				}
			}
		}
	}
	
	private void setCurrentTimeText(String s)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(s);	
	}
	
	/**
	 * Takes a sound type (1, 2 or 4), not a menu type; any other value throws
	 * IllegalArgumentException.
	 */
	private final String getRingtoneTypeLabel(int type)
	{
		String result;

		switch (type)
		{
		case 1:
			result = getString(R.string.ringtone);
			break;
		case 2:
			result = getString(R.string.notification_sound);
			break;
		case 4:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}
	
	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		String result = "Audio".toLowerCase();
		result += "_event";
		return result;
	}

	/**
	 * Records the text in statusText even when the view is missing, so it can be restored after
	 * recreation.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (this.titleView == null)
			this.titleView = (TextView)findViewById(R.id.track_title);
		if (this.titleView != null)
			this.titleView.setText(title);
	}
	
	/**
	 * Builds an empty playlist template with the fixed id, the persisted modes and this class as
	 * owner, and places it in the manager's static current-playlist slot. It then starts the
	 * EXPAND action with the four resource arrays and the JSON file name, asking for a save
	 * afterwards. The spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private final void expandPlaylist()
	{
		Intent expandPlaylistIntent =
				new Intent("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.action.EXPAND",
													null,
													getApplicationContext(),
													Audio50463_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio50463/playlist_350193_377069_50463";
		expander.source =  Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		Audio50463_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandPlaylistIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
									R.array.Audio50463_track_files);
		expandPlaylistIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
									R.array.Audio50463_track_titles);
		expandPlaylistIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									R.array.Audio50463_track_descriptions);
		expandPlaylistIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									R.array.Audio50463_track_types);
		expandPlaylistIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
									"Audio50463_playlist.json");
		expandPlaylistIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									true);
	    startService(expandPlaylistIntent);
	    
	    startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as click and menu listener, and
	 * afterwards only swaps its playlist. Scroll position comes from listIndex in the
	 * activity-private preferences that savePlaybackState writes.
	 */
	private final void refreshPlaylistView()
	{
		if (this.recyclerView != null)
		{
        	if (this.recyclerView.getAdapter() == null)
        	{
        		PlaylistAdapter adapter =
        				new PlaylistAdapter(this, this, this, this.playlist,
        		        		R.layout.audio_list_row_audio50463);
        		this.recyclerView.setAdapter(adapter);
        	}
        	else
        	{
        		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        		if (adapter != null)
        		{
        			adapter.setPlaylist(playlist);
        		}
        	}
        	
            // Restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
    			int index = prefs.getInt("listIndex", 0);
    			if (this.layoutManager != null)
    				layoutManager.scrollToPosition(index);
    		}	
            
            // Fresh-launch autoplay, mirrored in onServiceConnected: track 0 plays when the
            // service is stopped, or paused on another playlist. A playing service, or one paused
            // on this playlist, is left alone.
            if (this.initialLoad && (this.playlist != null) && (this.audioService != null))
            {
            	boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            	if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
            	{
            		playTrackAt(0);
            	}
            	this.initialLoad = false;
            }
		}
	}
	
	/**
	 * A shared named file holding the shuffle and repeat modes; scroll position and player state
	 * go to getPreferences instead.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as default. The chain of playlist, then service, then OFF is used
	 * only when no preferences object is returned. valueOf throws for a stored name that is not a
	 * RepeatMode constant.
	 */
	private final Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		if (result == null)
		{
			if (this.playlist != null)
				result = this.playlist.repeatMode;
			else if (this.audioService != null)
				result = this.audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		
		return result;
	}
	
	/**
	 * Same as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist and service
	 * are consulted only without a preferences object.
	 */
	private final Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		if (result == null)
		{
			if (this.playlist != null)
				result = this.playlist.shuffleMode;
			else if (this.audioService != null)
				result = this.audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}
	
	/**
	 * Stores the first fully visible row as listIndex, using 0 when none is fully visible
	 * (NO_POSITION). It also stores the playlist's playback state name and current index when a
	 * playlist exists. Called from onPause and before a refresh.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			// Save scroll position, player state and current track
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
	            index = 0;
			
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	        	SharedPreferences.Editor editor = prefs.edit();
	        	if (editor != null)
	        	{
	        		editor.putInt("listIndex", index);
	        		if (this.playlist != null)
	        		{
	        			editor.putString("playerState", this.playlist.playbackState.name());
		        		editor.putInt("currentTrack", this.playlist.getCurrentIndex());
	        		}
	        		editor.commit();
	        	}
	        }
		}
	}
	
	/**
	 * The gate for most UI updates: true only when a service exists and isSamePlaylist matches its
	 * playlist with this one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 write-settings access needs no runtime grant, so it is reported as allowed.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Defaults to true when no TelephonyManager is returned; otherwise false only for
	 * PHONE_TYPE_NONE, as on a device without telephony.
	 */
	private final boolean hasPhoneService()
	{
		boolean result = true;
		
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        	result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        
        return result;
	}
	
	/**
	 * Swaps the refresh action for a progress view. When the menu is not built yet,
	 * progressPending defers that to onCreateOptionsMenu.
	 */
	private final void startRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.progressPending = false;
		}
		else
		{
			this.progressPending = true;
		}
	}
	
	/**
	 * Clears the progress view if the item exists and drops any deferred request.
	 */
	private final void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		this.progressPending = false;
	}
	
	/**
	 * Syncs the seek bar, times and title with the service. When the service is not playing this
	 * playlist the bar is only disabled. Otherwise its max is the duration, a position or duration
	 * of -1 shows as 0:00, and a playing service schedules progressUpdater. Called from onStart,
	 * on connection, on Playing broadcasts and after playlist loads.
	 */
	private final void bindPlayerControls()
	{
		progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressSeekBar != null)
		{
			if ((this.audioService != null) && isPlayingCurrentPlaylist())
			{
				progressSeekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
						progressSeekBar.setMax(this.audioService.getDuration());
						if (this.titleView == null)
							setTrackTitle(this.audioService.getNowPlayingText());
						int current = this.audioService.getCurrentPosition();
						if (current != -1)
						{
							progressSeekBar.setProgress(current);
							setCurrentTimeText(TimeFormatter.format(current));
						}
						else
						{
							progressSeekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
	
						int duration = this.audioService.getDuration();
						if (duration != -1)
							setTotalTimeText(TimeFormatter.format(duration));
						else
							setTotalTimeText("0:00");
	
						// Schedules the first tick one second ahead; progressUpdater reposts
						// itself while the service reports playing.
						if (this.audioService.isPlaying())
							progressSeekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					progressSeekBar.setProgress(0);
				}
				
				// Seeks only for user drags and only when this playlist is the one playing, but
				// always updates the time text while dragging.
				progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser)
                    {
                    	if (fromUser && (Audio50463.this.audioService != null))
                    	{
                    		if (isPlayingCurrentPlaylist())
                    			Audio50463.this.audioService.seekTo(progress);
                    		setCurrentTimeText(TimeFormatter.format(progress));
                    	}
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
			    
				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				progressSeekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Like expandPlaylist, puts the playlist in the manager's static slot and then starts the SAVE
	 * action for the JSON file that loadPlaylistIfStale reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.action.SAVE", null, Audio50463.this,
				Audio50463_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio50463_playlist.json");
		Audio50463_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);		
	}
	
	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens without a service or a loaded playlist; without a service playlist, the
		// loaded one is handed over with no selection or state changes.
		if ((this.audioService != null) && (loadedPlaylist != null))
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// A service playlist equal to the activity's skips the selection step. Otherwise,
				// a service playlist that is not the same playlist as the loaded one makes the
				// method return without handing anything over.
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service is playing. Otherwise that item is searched for in the loaded
					// playlist, first as an item and then by URI. If service index 3 holds a
					// different item and the playing item sits at position 5 of the loaded list, 5
					// is selected.
					if ((playingIndex == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(playingIndex), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							playingIndex = loadedPlaylist.indexOf(currentItem);
							if (playingIndex == -1)
								playingIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							playingIndex = -1;
						}
					}
					// An index that stays -1 leaves the loaded playlist's selection as it was.
					if (loadedPlaylist.isValidIndex(playingIndex))
						loadedPlaylist.setCurrentIndex(playingIndex);
				}
				loadedPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Player type 0 goes with every playlist handover from this screen.
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.playerType = 0;
		}
	}
	
	/**
	 * Background pass over the activity playlist that reconciles the cache service's per-URL
	 * records with the download settings and with what the audio service is playing. The activity
	 * field must be set before execute. It returns true when any record changed, so onPostExecute
	 * redraws the list.
	 */
	final class CacheCleanupTask
	extends AsyncTask<Void, Object, Boolean>
	{
		Audio50463 activity;
		
		@Override
		protected final Boolean doInBackground(Void... v)
		{
			boolean result = false;
			
			// Without a playlist or a bound cache service nothing is changed and false is
			// returned.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean keepDownloads = CacheSettings.isCacheAvailable();
				boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item so no row matches it.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							
							if (activity.cacheService.containsItem(url))
							{
								CacheItem item = activity.cacheService.getItem(url);
								// A kept download loses its persistent flag when downloads are no
								// longer kept or its file is missing from disk.
								if (item.persistent)
								{
									if (!keepDownloads || !activity.isCachedFilePresent(url))
									{
										activity.cacheService.setPersistent(url, false);
										result = true;
									}
								}
								CacheItem.CacheState status = item.state;
								// Queued entries resume only with auto-download on and a
								// downloadable non-live item. Playing or streaming marks left on
								// rows other than the service's current item are reset to STOPPED.
								if (resumeQueuedDownloads && (status == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.downloadAudio(audioItem.uri, false, false);
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isCurrentItem))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current item's record then follows the live service state:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// service leaves it unchanged.
							if (isSamePlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the persistent flags are checked; playback
					// marks are left alone.
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.cacheService.containsItem(url))
							{
								CacheItem item = activity.cacheService.getItem(url);
								if (item.persistent)
								{
									if (!keepDownloads || !activity.isCachedFilePresent(url))
									{
										activity.cacheService.setPersistent(url, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(result);
		}
		
		/**
		 * Runs on the UI thread; a cancelled task, a false result or a missing adapter skip the
		 * redraw.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result.booleanValue() && (activity.recyclerView != null))
			{
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
	        	if (a != null)
	        		a.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * Every added entry uses the track index as item id and the action as group id, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
	 * invalid index adds nothing, and a null item gets the generic header and no info entry.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int v_index)
	{
		if ((this.playlist != null) && this.playlist.isValidIndex(v_index))
		{
	   		AudioItem audioItem = this.playlist.getItem(v_index);
	   		if (audioItem != null)
	   		{
		  		menu.setHeaderTitle(audioItem.title);
                menu.add(6, v_index, 0,
                		R.string.audio_context_menu_track_info);
	   		}
	   		else
	   		{
	   			menu.setHeaderTitle(R.string.audio_context_menu_title);
	   		}

	   		if (this.ringtoneAllowed && hasPhoneService())
	   		{
	   			menu.add(1, v_index, 0,
	   					R.string.audio_context_menu_ringtone);
	   		}

	   		if (this.notificationAllowed)
	   		{
	   			menu.add(2, v_index, 0,
	   					R.string.audio_context_menu_notification_sound);
	   		}

	   		if (this.alarmAllowed)
	   		{
	   			menu.add(3, v_index, 0,
	   					R.string.audio_context_menu_alarm_sound);
	   		}

	   		if (this.shareAllowed)
	   		{
	   			menu.add(4, v_index, 0,
	   					R.string.audio_context_menu_share);
	   		}
		}
	}

	/**
	 * Negative indexes are ignored; any other index plays that track and logs a Play event.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio50463");
		}
	}

	/**
	 * Moves the seek bar and time text once. It reposts itself on the seek bar every 1000 ms only
	 * while the service reports playing, so a pause or stop ends the loop. A position of -1 is
	 * written to the bar unchanged while the text shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			AudioService audioService = Audio50463.this.audioService;
			if (audioService != null)
		    {
		    	if (Audio50463.this.progressSeekBar != null)
		    	{   		    		
		    		int current = audioService.getCurrentPosition();
		    		if (current != -1)
		    		{
		    			Audio50463.this.progressSeekBar.setProgress(current);
		    			Audio50463.this.setCurrentTimeText(TimeFormatter.format(current));
		    		}
		    		else
		    		{
		    			Audio50463.this.progressSeekBar.setProgress(current);
		    			Audio50463.this.setCurrentTimeText("0:00");
		    		}
		    		
		    		if (audioService.isPlaying())
		    			Audio50463.this.progressSeekBar.postDelayed(Audio50463.this.progressUpdater, 1000);
		    	}
		    }
		}
	};
	
	// Toggles the current time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick shows the view when blinkVisible is set and hides it otherwise, then flips
			// the flag, so the time alternates while the blinker runs. Code that stops the blinker
			// sets the view visible again.
			if (Audio50463.this.currentTimeView != null)
			{
				if (Audio50463.this.blinkVisible)
					Audio50463.this.currentTimeView.setVisibility(View.VISIBLE);
				else
					Audio50463.this.currentTimeView.setVisibility(View.INVISIBLE);
				Audio50463.this.blinkVisible = !Audio50463.this.blinkVisible;
			}
		}
	});

	/**
	 * URI of the last live stream whose status fetch gave no metadata; later info requests for it
	 * skip the fetch. Written by the fetch result listener and saved as LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Bound from onStart or playTrackAt. On connection the service instance is taken from the
	 * binder's reference and the controls are synced at once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder audioBinder = (ServiceBinder)service;
			Audio50463.this.audioService = (AudioService)audioBinder.serviceReference.get();
      		Audio50463.this.serviceBound = true;
      		Audio50463.this.bindPlayerControls();
      		
      		// A service already paused makes the current time blink, as a Paused broadcast would.
      		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      		{
      			if (blinker != null)
      				blinker.start();
      		}
      		
      		if ((playlist != null) && (audioService != null))
      		{
	      		Playlist servicePlaylist = audioService.getPlaylist();
	      		// An empty service receives this playlist without autoplay. A service already on
	      		// the same playlist keeps its own object, and the activity and adapter adopt it so
	      		// the service's current track stays selected. A service on a different playlist is
	      		// left untouched.
	      		if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
	      		{
	      			audioService.setPlaylist(playlist);
	      			audioService.playerType = 0;
	      			audioService.setAutoPlay(false);
	      		}
	      		else if (playlist.isSamePlaylist(servicePlaylist))
	      		{
	      			// Retain current selection
	      			playlist = servicePlaylist;
	      			
	      			audioService.playerType = 0;
					audioService.setAutoPlay(false);
	      			
	      			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        		if (adapter != null)
	        		{
	        			adapter.setPlaylist(servicePlaylist);
	        		}
	      		}
	      		
	      		// On a fresh launch track 0 is played through playTrackAt when the service is
	      		// stopped, or when it is paused on another playlist.
	      		if (initialLoad)
	      		{
	      			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	      			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
						playTrackAt(0);
					initialLoad = false;
	      		}
      		}
			
			// The icons follow the persisted modes rather than the service's.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Clears only the bound flag; audioService keeps its value.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
            Audio50463.this.serviceBound = false;
		}
	};
	
	/**
	 * The item id carries the track index and the group id the action; an id of -1 goes to the
	 * superclass. Every group listed here counts as handled even when a permission flag or
	 * precondition blocks the action. Groups 1 to 3 check canWriteSettings first and ask for
	 * write-settings access before the storage step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int index = item.getItemId();
		
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			case 1: // ringtone
				if (this.ringtoneAllowed)
				{
					if (canWriteSettings())
						handleRingtoneRequest(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				handled = true;
				break;
			case 2: // notification sound
				if (this.notificationAllowed)
				{
					if (canWriteSettings())
						handleRingtoneRequest(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				handled = true;
				break;
			case 3: // alarm sound
				if (this.alarmAllowed)
				{
					if (canWriteSettings())
						handleRingtoneRequest(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				handled = true;
				break;
			case 4: // share
				if (this.shareAllowed)
				{
					Intent shareIntent = null;
					
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null)
						{
							String s = buildNowPlayingText(audioItem);
							// An empty text falls back to listening to the station named by
							// themeStyle.
							if (s.length() == 0)
								s = getString(R.string.listening_to, StationNames.getStationName(this, this.themeStyle));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, s);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				handled = true;
				break;
			case 6: // track info
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The info request only records the item and shows the progress dialog;
						// onPrepareDialog for id 3 starts the fetch.
						this.pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			// Download and play uses the bound cache service when available, otherwise starts
			// AudioCacheService with DOWNLOAD and AUTOPLAY true. AudioCacheServiceReceiver plays
			// the track when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries that flag.
			case 11: // download and play
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream())
					{
						if (this.cacheService != null)
							this.cacheService.downloadAudio(audioItem.uri, false, true);
						else
						{
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio50463");
					}
				}
				handled = true;
				break;
			// Same as download and play but with autoplay off, so a finished download is not
			// played.
			case 12: // download
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream())
					{
						if (this.cacheService != null)
							this.cacheService.downloadAudio(audioItem.uri, false, false);
						else
						{
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 13: // cancel download
				if ((this.playlist != null) && (this.cacheService != null))
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
						this.cacheService.cancelDownload(audioItem.uri);
				}
				handled = true;
				break;
			// Pause, stop and stop-and-reset act only on the row that is current in the playlist
			// the service is playing; requests for other rows do nothing.
			case 16: // pause
               	if ((this.audioService != null) && (this.playlist != null))
               	{
               		boolean isPlayableInPlaylist =
               				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
               				this.playlist.isCurrentIndex(index);
               		if (isPlayableInPlaylist)
               		{
               			this.audioService.playerType = 0;
               			this.audioService.setAutoPlay(false);
               			startService(new Intent(this.audioService.getPauseAction(), null, Audio50463.this,
    							this.audioService.getClass()));
               		}
               	}
				handled = true;
				break;
			case 17: // stop
               	if ((this.audioService != null) && (this.playlist != null))
               	{
               		boolean isPlayableInPlaylist =
               				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
               				this.playlist.isCurrentIndex(index);
               		if (isPlayableInPlaylist)
               		{
               			this.audioService.playerType = 0;
               			this.audioService.setAutoPlay(false);
               			startService(new Intent(this.audioService.getStopAction(), null, Audio50463.this,
    							this.audioService.getClass()));
               		}
               	}
				handled = true;
				break;
			// Stop and reset rewinds the current track to 0 and clears its saved progress; for any
			// other row only the saved progress is cleared, which needs the cache service. The
			// list redraws only when something changed.
			case 18: // stop and reset
               	if ((this.audioService != null) && (this.playlist != null))
               	{
               		boolean isPlayableInPlaylist =
               				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
               				this.playlist.isCurrentIndex(index);
               		boolean done = false;
               		if (isPlayableInPlaylist)
               		{
               			this.audioService.playerType = 0;
               			this.audioService.setAutoPlay(false);
               			this.audioService.seekTo(0);
               			if (this.cacheService != null)
               				this.cacheService.setProgress(playlist.getUri(index), 0);
               			done = true;
               		}
               		else if (this.cacheService != null)
               		{
               			this.cacheService.setProgress(playlist.getUri(index), 0);
               			done = true;
               		}
               		if (done)
           			{
           				RecyclerView.Adapter a = Audio50463.this.recyclerView.getAdapter();
        	        	if (a != null)
        	        		a.notifyDataSetChanged();
           			}
               	}
				handled = true;
				break;
			// Groups 14 and 15 both play the row like a track click, without the negative-index
			// check.
			case 14: // play
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio50463");
				handled = true;
				break;
			case 15: // play
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio50463");
				handled = true;
				break;
			// Delete removes the cached copy through the bound cache service or, before it binds,
			// through a DELETE intent.
			case 19: // delete
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						if (this.cacheService != null)
							this.cacheService.deleteItem(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				break;
			}
		}
		
		// Unknown groups and id -1 fall through to the superclass.
		if (!handled)
			handled = super.onContextItemSelected(item);

		return handled;
	}
	
    /**
     * Builds the controls and list, restores dialog and status state, and loads or builds the
     * playlist. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setToolbarTitle(R.string.Audio50463_activity_title);

    	{
              // The player controls are inflated into the music_controls stub, which is hidden
              // when inflation yields no view.
              ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
              if (controlsStub != null)
              {
            	  controlsStub.setLayoutResource(R.layout.music_controls);
            	  controlsStub.setInflatedId(View.NO_ID);
                  View v = controlsStub.inflate();
                  if (v == null)
                  	controlsStub.setVisibility(View.GONE);
              }
    	}
    	
    	if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null)
			b.setOnClickListener(this);
		b = (ImageButton)findViewById(R.id.next);
		if (b != null)
			b.setOnClickListener(this);
		
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null)
			b.setOnClickListener(this);
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null)
			b.setOnClickListener(this);
    	
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (this.themeStyle == -1)
        	this.themeStyle = StationNames.getDefaultStationId(this);
        boolean handlePendingItem = false;
        
        // Saved state restores the info dialog text and flags; a pending fetch or an open dialog
        // sets handlePendingItem, which changes the load age below.
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	handlePendingItem = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            	setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        this.initialLoad = (savedInstanceState == null);
        
        // Fetch playlist from JSON file
        if (!Audio50463_PlaylistManager.isLoading(this))
        {
        	// Runs only while the manager is not loading. An expandable playlist is loaded from
        	// its saved JSON, accepting one day of age (1000*60*60*24 = 86,400,000 ms), or 0 while
        	// track info is shown or being fetched. A fixed playlist is built at once from the
        	// four resource arrays and shown.
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio50463_track_types, R.array.Audio50463_track_files);

        	if (playlistExpandable)
        	{
        		this.needRefreshAction = true;
        		
        		long maxAge = (!this.showingTrackInfo && !handlePendingItem) ? 1000*60*60*24 : 0;
                loadPlaylistIfStale(maxAge);
        	}
        	else
        	{
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			    expander.id = "Audio50463/playlist_350193_377069_50463";
			    Playlist.PlaylistExpander resourceExpander =
			    		expander.fromResources(this,
			    							R.array.Audio50463_track_files, R.array.Audio50463_track_titles,
			    							R.array.Audio50463_track_descriptions, R.array.Audio50463_track_types);
			    resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
			    resourceExpander.shuffleMode = getShuffleMode();
			    resourceExpander.repeatMode = getRepeatMode();
			    resourceExpander.ownerClassName = getClass().getName();
			    this.playlist = resourceExpander.build();
			    refreshPlaylistView();
        	}
        }
        else
        {
        	// While the manager is busy, the flags are recomputed only on a fresh launch because
        	// saved state already restored them; a running expansion shows the spinner.
        	if (savedInstanceState == null)
        		this.playlistExpandable = this.needRefreshAction =
        						Playlist.isExpandable(this, R.array.Audio50463_track_types, R.array.Audio50463_track_files);

        	if (Audio50463_PlaylistManager.isExpanding(this))
        	{
        		startRefreshAnimation();
        	}
        }
        	
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // The rotation is read from the default display once per creation.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        {
        	this.screenRotation = d.getRotation();
        }
        
        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }
	
    /**
     * Managed dialogs. Id 2 is the info dialog, created once around trackInfoView and refilled by
     * onPrepareDialog each time it is shown. Id 3 is an indeterminate progress dialog whose cancel
     * stops the fetch. removeDialog(3) is called when a fetch ends, so the next showDialog(3)
     * builds a new one and onPrepareDialog starts a new fetch.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        LayoutInflater factory;

        switch (id)
        {
        case 2: // track info
			factory = LayoutInflater.from(this);
            this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = 
            	new AlertDialog.Builder(this)
	                .setCancelable(true).setView(this.trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                {
	                    @Override
	                    public final void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    	Audio50463.this.showingTrackInfo = false;
	                    }
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener()
	                {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
	                    	Audio50463.this.showingTrackInfo = false;
						}
	                })
	                .create()
	                ;
            break;
        case 3: // fetching track info
        	ProgressDialog progress = new ProgressDialog(this);
        	dialog = progress;
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// With no fetch recorded, cancel does nothing more; otherwise the task is
						// interrupted and the pending item dropped so a recreated activity does
						// not restart it.
						if (Audio50463.this.metadataTask != null)
						{
							Audio50463.this.metadataTask.cancel(true);
							Audio50463.this.metadataTask = null;
							Audio50463.this.pendingTrackItem = null;
							Audio50463.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		if (this.shareOnActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// starts now that the item exists.
		if (this.needRefreshAction)
        {
        	this.refreshMenuItem = menu.findItem(R.id.refresh);
        	
    		if (this.progressPending)
    		{
    			startRefreshAnimation();
    		}
        }
        else
        {
        	this.refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Cancels a running fetch, drops the service reference and stops the blinker; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (metadataTask != null)
        {
        	metadataTask.cancel(true);
        	metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
    }
    
    /**
     * Menu items set handled only when they acted; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        case R.id.refresh:
			// The scroll position is saved before expansion rebuilds the playlist.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Refresh", "Audio50463");
        	Analytics.trackDetailEvent("Audio", "Refresh", null);
        	handled = true;
        	break;
        case R.id.stop:
           	if (this.audioService != null)
           	{
           		startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
           	}
			handled = true;
        	break;
        case R.id.share:
        	String shareText = "";
        	if ((audioService != null) && audioService.hasTrack())
    		{
        		String trackName = audioService.getNowPlayingText();
        		// The service's now-playing text is used unless it is empty or equals no_track;
        		// the item URI is appended when shouldShareUri allows it.
        		if ((trackName != null) && (trackName.length() > 0) &&
        				!trackName.equals(getString(R.string.no_track)))
        		{
        			shareText = getString(R.string.listening_to, trackName);
        		}

        		AudioItem audioItem = this.audioService.getCurrentItem();
        		if ((audioItem != null) && audioItem.shouldShareUri())
        		{
        			if (shareText.length() > 0)
        				shareText += " ";
        			shareText += audioItem.uri;
        		}
        	}
        	else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        	{
        		shareText = buildNowPlayingText(this.playlist.getCurrentItem());
        	}
        	
        	// Final fallback: listening to the station named by themeStyle.
        	if (shareText.length() == 0)
        		shareText = getString(R.string.listening_to, StationNames.getStationName(this, this.themeStyle));

        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
        	shareIntent.setType("text/plain");
        	shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        	startActivity(shareIntent);
        	handled = true;
        	break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        // Repeat choices apply only with a playlist; otherwise handled stays false and the
        // superclass gets the item.
        case R.id.repeat_mode_off:
        	if (this.playlist != null)
			{
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	handled = true;
			}
        	break;
        case R.id.repeat_mode_single:
        	if (this.playlist != null)
			{
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	handled = true;
			}
        	break;
        case R.id.repeat_mode_all:
        	if (this.playlist != null)
			{
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	handled = true;
			}
        	break;
        }
        
        if (!handled)
        	handled = super.onOptionsItemSelected(item);
        
        return handled;
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        savePlaybackState();
        
        retainingInstance = false;
    }
	
    /**
     * Fills the info dialog (id 2) from the trackInfo fields or starts the metadata fetch behind
     * the progress dialog (id 3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2)
    	{
    		// Each section's heading, divider and text are shown only for a non-empty value, so
    		// stream info shows title and status while file info shows whichever of artist, album
    		// and year were found.
    		if (this.showingTrackInfo && (this.trackInfoView != null))
    		{
	            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
	            if (textView != null)
	            {
	            	if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
	            		textView.setText(this.trackInfoTitle);
	            	else
			            	textView.setText(getString(R.string.track_has_no_title));
	            }
	
	            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
	            View line = this.trackInfoView.findViewById(R.id.artist_line);
	            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
	            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
	            	if (text != null)
	            	{
	            		text.setText(trackInfoArtist);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (text != null)
	            		text.setVisibility(View.GONE);
	            }
	
	            heading = this.trackInfoView.findViewById(R.id.album_heading);
	            line = this.trackInfoView.findViewById(R.id.album_line);
	            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
	            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
	            	if (text != null)
	            	{
	            		text.setText(trackInfoAlbum);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (text != null)
	            		text.setVisibility(View.GONE);
	            }
	            
	            heading = this.trackInfoView.findViewById(R.id.year_heading);
	            line = this.trackInfoView.findViewById(R.id.year_line);
	            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
	            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
	            	if (text != null)
	            	{
	            		text.setText(trackInfoYear);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (text != null)
	            		text.setVisibility(View.GONE);
	            }
	
	            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
	            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
	            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
	            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
	            	if (text != null)
	            	{
	            		text.setText(trackInfoShoutcast);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (text != null)
	            		text.setVisibility(View.GONE);
	            }
	
	            heading = this.trackInfoView.findViewById(R.id.description_heading);
	            line = this.trackInfoView.findViewById(R.id.description_line);
	            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
	            	if (text != null)
	            	{
	            		text.setText(trackInfoDescription);
	            		text.setVisibility(View.VISIBLE);
	            		// The saved offset is applied in a posted runnable so it runs after the
	            		// dialog lays out the description.
	            		final ScrollView scrollView = ((ScrollView)this.trackInfoView.findViewById(R.id.scrollview));
	            		if (scrollView != null)
	            		{
	            			scrollView.post(new Runnable()
	            			{
	            				@Override
	                            public final void run()
	                            {
	                                scrollView.scrollTo(0, Audio50463.this.trackInfoScrollY);
	                            }
	            			});
	            		}
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (text != null)
	            		text.setVisibility(View.GONE);
	            }
    		}	
    	}
    	else if (id == 3)
    	{
    		// Starts the fetch for pendingTrackItem, choosing the task by item kind.
    		final AudioItem itemFinal = this.pendingTrackItem;
    		if (itemFinal != null)
    		{
            	// Live streams fetch status from the stream URL unless it is the one that last
            	// failed; then the dialog opens at once with empty metadata.
            	if (itemFinal.type.isLiveStream())
            	{
            		if (this.isNotLastBadHtml(itemFinal.uri))
            		{
	    				this.pendingTrackItem = itemFinal;
	    		        
	    				MetadataFetchTask.ResultListener runnable = new MetadataFetchTask.ResultListener()
	    		        {
	    		        	@Override
	    					public final void onResult(StreamMetadata metadata)
	    		        	{
	    		        		// Remember a stream whose 7.html could not be read
	    		        		if ((metadata == null) || (metadata == StreamMetadata.empty()))
	    		        			lastBadHtml = itemFinal.uri;
	    		        		showTrackInfo(itemFinal, metadata);
	    		        	}
	    		        };
	    		        MetadataFetchTask task = new MetadataFetchTask(runnable);
	    		        metadataTask = task;
	    		        task.execute(new String[] { itemFinal.uri });
            		}
            		else
            		{
            			showTrackInfo(itemFinal, StreamMetadata.empty());
            		}
            	}
            	else
            	{
    				this.pendingTrackItem = itemFinal;
    		        
            		// The file and asset tasks report here; the listener clears the fetch state
            		// and posts the switch from the progress dialog to the info dialog onto the UI
            		// thread.
            		TrackInfoListener runnable = new TrackInfoListener()
    		        {
            			@Override
    		            public final void onTrackInfo(final TrackMetadata metadata)
    				    {
    	            	 	metadataTask = null;
    	            	 	pendingTrackItem = null;
    				        
				            // Need to show dialog on UI thread
				            if (mainHandler != null)
				            {
				                mainHandler.post(new Runnable()
				                {
				                	@Override
				                    public final void run()
				                    {
				                    	Audio50463.this.removeDialog(3);
				                        
										Audio50463.this.trackInfoTitle = itemFinal.title;
				                        if (metadata != null)
				                        {
				                            Audio50463.this.trackInfoArtist = metadata.getArtist();
				                            Audio50463.this.trackInfoAlbum = metadata.getAlbum();
				                            Audio50463.this.trackInfoYear = metadata.getYear();
				                        }
				                        else
				                        {
				                            Audio50463.this.trackInfoArtist = "";
				                            Audio50463.this.trackInfoAlbum = "";
				                            Audio50463.this.trackInfoYear = "";
				                        }
				                        Audio50463.this.trackInfoShoutcast = "";
				                        Audio50463.this.trackInfoDescription = itemFinal.description;
				                        Audio50463.this.trackInfoScrollY = 0;
				                        Audio50463.this.showingTrackInfo = true;
				                        Audio50463.this.showDialog(2);
				                    }
				                });
				            }
    				    }
    		        };
    		        
            		// Assets are opened relative to the playlist folder: folder "audio" and URI
            		// "a.mp3" give "audio/a.mp3", and a null or empty folder uses the URI alone.
            		if (itemFinal.isAsset())
            		{
	            		AssetMetadataTask task = new AssetMetadataTask(runnable);
		                this.metadataTask = task;
		                try
		                {
		                	String assetName = itemFinal.uri;
		                	String folder = (this.playlist != null) ? this.playlist.folder : null;
		                	if ((folder != null) && !"".equals(folder))
		                		assetName = folder + "/" + assetName;
		                	AssetFileDescriptor afd = getAssets().openFd(assetName);
		                	task.execute(new AssetFileDescriptor[] { afd });
		                }
		                catch (IOException ioe)
		                {
		                	// If the asset cannot be opened, the fetch state is cleared and the
		                	// progress dialog removed; no info dialog appears.
		                	ioe.printStackTrace();
		                	this.metadataTask = null;
            	        	this.pendingTrackItem = null;
		                	if (this.mainHandler != null)
		                	{
		                		this.mainHandler.post(
		                			new Runnable()
                                    {
                                    	@Override
                                        public final void run()
                                        {
                                        	Audio50463.this.removeDialog(3);
                                        }
                                    });
		                	}
		                }
            		}
            		else
            		{
		                FileMetadataTask task = new FileMetadataTask(runnable);
		                metadataTask = task;
		                task.execute(new String[] { itemFinal.uri });
            		}	
            	}	
    		}
    		else
    		{
	            // With no pending item the progress dialog is removed at once and an error event
	            // is logged.
	            if (mainHandler != null)
	            {
	                mainHandler.post(new Runnable()
	                {
	                	@Override
	                    public final void run()
	                    {
	                        removeDialog(3);
	                    }
	                });
	            }
		        Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    		}
    	}
    }
    
    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = false;
        
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
	        SubMenu subMenu = item.getSubMenu();
	        if (subMenu != null)
	        {
	        	Playlist.ShuffleMode shuffle = getShuffleMode();
	                	item = subMenu.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL) ?
	        							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (item != null)
        			item.setChecked(true);
	        }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
	        SubMenu subMenu = item.getSubMenu();
	        if (subMenu != null)
	        {
	            Playlist.RepeatMode repeat = getRepeatMode();
	            int resId;
	            switch (repeat)
	            {
	            case OFF:
	            	resId = R.id.repeat_mode_off;
	            	break;
	            case ONE_TRACK:
	            	resId = R.id.repeat_mode_single;
	            	break;
	            case ALL_TRACKS:
	            	resId = R.id.repeat_mode_all;
	            	break;
	            default:
	            	resId = R.id.repeat_mode_off;
	            	break;
	            }
	            item = subMenu.findItem(resId);
	            if (item != null)
	            	item.setChecked(true);
	        }
        }
        
        result = super.onPrepareOptionsMenu(menu);
        
        return result;
    }
    
    /**
     * Request codes 1 to 3 are the menu types from handleRingtoneRequest, mapped to sound types 1,
     * 2 and 4. An empty grant array means the prompt was cancelled, so nothing is set. The pending
     * request is cleared afterwards in every case.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
        {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
            	setTrackAsSound(this.pendingTrackIndex, 1);
            }
        }
			break;
		case 2:
		{
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
            	setTrackAsSound(this.pendingTrackIndex, 2);
            }
        }
			break;
		case 3:
		{
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
            	setTrackAsSound(this.pendingTrackIndex, 4);
            }
        }
			break;
		default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, refreshes ads and rereads the manager status: EXPANDED starts a
	 * new expansion, SAVED a reload when the saved copy is more than a day old.
	 */
	@Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (this.playlistExpandable)
        {
        	AdManager.refresh();

            PlaylistStatus playStatus = Audio50463_PlaylistManager.readStatus(this);
            if (playStatus == PlaylistStatus.EXPANDED)
        		expandPlaylist();
        	else if (playStatus == PlaylistStatus.SAVED)
        		loadPlaylistIfStale(1000*60*60*24);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Marks that a non-configuration instance is retained; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keys here match those onCreate reads. The scroll offset is read from the live view only
     * while the info dialog shows; otherwise TrackInfoScrollY is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {  
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        	outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", this.lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (this.trackInfoView != null))
        {
	        View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null)
	        {
	        	this.trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	        }
        }
        
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once per start with the START action and player type 0, binds the
     * cache service, registers four receivers and syncs the controls. If no service has connected
     * yet, bindPlayerControls only disables the seek bar, and the connection callback syncs again.
     */
    @Override
    protected void onStart()
    {
		super.onStart();
		
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!this.serviceBound && !this.serviceBindRequested)
		{
			this.serviceBindRequested = true;
			
    		Intent startIntent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null,
    				Audio50463.this, AudioService.class);
    		startIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
    		bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start; onStop unbinds it only if its connection
		// callback has run.
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
	        filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
	        filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
	        filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.audioServiceReceiver = new AudioServiceReceiver();
	        if (this.audioServiceReceiver != null)
	        	registerReceiver(this.audioServiceReceiver, filter);
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.ringtoneReceiver = new SetRingtoneReceiver();
	        if (this.ringtoneReceiver != null)
	        	registerReceiver(this.ringtoneReceiver, filter);
		}
        
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.playlistReceiver = new PlaylistManagerReceiver();
	        if (this.playlistReceiver != null)
	        	registerReceiver(this.playlistReceiver, filter);
		}

		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (this.audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null)
				registerReceiver(this.audioCacheServiceReceiver, filter);
		}
		
		bindPlayerControls();
    }
    
    /**
     * Saves an expandable playlist unless a save is already running, cancels the cleanup task,
     * unbinds whichever services connected, unregisters every receiver and forgets cached views so
     * the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (this.playlistExpandable && !Audio50463_PlaylistManager.isSaving(this))
        	savePlaylist();
        
        if (this.cacheCleanupTask != null)
        {
        	this.cacheCleanupTask.cancel(true);
        	this.cacheCleanupTask = null;
        }
        
        if (serviceBound)
        {
        	this.unbindService(this.playerConnection);
        	this.serviceBound = false;
        	this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound)
        {
        	this.unbindService(this.cacheConnection);
        	this.cacheServiceBound = false;
        }
        
        if (this.audioServiceReceiver != null)
        {
        	unregisterReceiver(this.audioServiceReceiver);
        	this.audioServiceReceiver = null;
        }
        
        if (this.ringtoneReceiver != null)
        {
        	unregisterReceiver(this.ringtoneReceiver);
        	this.ringtoneReceiver = null;
        }
        
        if (this.playlistReceiver != null)
        {
        	unregisterReceiver(this.playlistReceiver);
        	this.playlistReceiver = null;
        }
        
        if (this.audioCacheServiceReceiver != null)
        {
        	unregisterReceiver(this.audioCacheServiceReceiver);
        	this.audioCacheServiceReceiver = null;
        }

        this.titleView = null;
        this.progressSeekBar = null;
      	this.stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the controls' background alone; the contrast colour, or -1,
     * then retints every control.
     */
    @Override
	protected void onToolbarSwatchReady(int color, int contrastColor)
    {
    	if (color != -1)
    	{
	    	this.toolbarColor = color;
	    	LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
        	if (controls != null)
        	{
        		controls.setBackgroundColor(this.toolbarColor);
        	}
    	}
        
        applyThemeColors(contrastColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Request 50 returns from the write-settings screen. Access is rechecked instead of trusting
     * resultCode; when granted, the pending request resumes through handleRingtoneRequest, which
     * may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
	        {
	        	if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
	                	handleRingtoneRequest(pendingRingtoneType, pendingTrackIndex);
	        }
	        else
	        {
	            this.pendingRingtoneType = -1;
	            this.pendingTrackIndex = -1;
	        }
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    /**
     * Routes the control buttons to the service as intents, or to the local playlist when the
     * service is playing something else.
     */
    @Override
	public void onClick(final View v)
	{
    	if (v != null)
    	{
	    	int id =  v.getId();
    		if (id == R.id.play)
    		{
    			if (this.audioService != null)
				{
    				this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 0;
    				Intent startIntent = new Intent(this.audioService.getPlayAction(), null, Audio50463.this,
        					this.audioService.getClass());
    				// The play intent carries the playlist's current index, or 0 without a
    				// playlist.
    				startIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", (this.playlist != null) ?
    									this.playlist.getCurrentIndex() : 0);
    				startIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					this.startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio50463");
    			}
    		}
    		else if (id == R.id.pause)
	  		{
    			if (this.audioService != null)
				{
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Audio50463.this,
        					this.audioService.getClass());
					this.startService(pauseIntent);
				}
    		}
    		else if (id == R.id.stop)
    		{
    			if (this.audioService != null)
				{
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio50463.this,
	       					this.audioService.getClass());
					this.startService(stopIntent);
				}
    		}
    		else if (id == R.id.prev)
    		{
    			// Prev and next go to the service only when it plays this playlist; otherwise only
    			// the local selection moves and the list redraws, without starting playback.
    			if (isPlayingCurrentPlaylist())
    			{
    				Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, Audio50463.this,
	       					this.audioService.getClass());
					this.startService(prevIntent);
    			}
    			else if (this.playlist != null)
	    		{
    				this.playlist.previous();
    				RecyclerView.Adapter a = Audio50463.this.recyclerView.getAdapter();
    	        	if (a != null)
    	        		a.notifyDataSetChanged();
	    		}
    			else
    			{
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.next)
    		{
    			if (isPlayingCurrentPlaylist())
    			{
    				Intent nextIntent = new Intent(this.audioService.getNextAction(), null, Audio50463.this,
	       					this.audioService.getClass());
					this.startService(nextIntent);
    			}
    			else if (this.playlist != null)
	    		{
    				this.playlist.next(Playlist.AdvanceReason.MANUAL);
	    			RecyclerView.Adapter a = Audio50463.this.recyclerView.getAdapter();
    	        	if (a != null)
    	        		a.notifyDataSetChanged();
	    		}
    			else
    			{
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.indicator_shuffle)
    		{
    			// Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, announcing
    			// the new state in a toast.
    			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        		{
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
    						getString(R.string.audio_shuffle_is_on));
        		}
    			else
    			{
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
    						getString(R.string.audio_shuffle_is_off));
    			}
    		}
    		else if (id == R.id.indicator_repeat)
    		{
    			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a
    			// toast.
    			Playlist.RepeatMode mode = getRepeatMode();
    			switch (mode)
    			{
    			case OFF:
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
    						getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
    						getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
    				setRepeatMode(Playlist.RepeatMode.OFF,
    						getString(R.string.repeat_is_off));
    				break;
    			default:
    				break;
    			}
    		}
    	}
	}
    
    /**
     * On connection the cache service is asked for the Audio50463_cache.dat cache; on disconnect
     * the bound flag and trackInfoLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			Audio50463.this.cacheService = (AudioCacheService)binder.serviceReference.get();
      		Audio50463.this.cacheServiceBound = true;
      		Audio50463.this.cacheService.requestCache("Audio50463_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio50463.this.cacheServiceBound = false;
			Audio50463.this.trackInfoLoader = null;
		}
	};
    
    /**
     * Acts on DOWNLOADED and ALREADY_IN_CACHE only when AUTOPLAY is true; a URI not in this
     * playlist gives index -1 and is ignored.
     */
    public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track of this playlist that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && (Audio50463.this.playlist != null))
			{
				int index = Audio50463.this.playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0)
				{
					playTrackAt(index);
				}
			}
		}
	}
    
    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
							
					// valueOf requires the STATE extra to name a PlaybackState constant; a null or
					// unknown name throws.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState)
					{
					// Preparing takes the title from the service, shows pause, stops the blink
					// with the time visible, and resets the bar and time to zero.
					case Preparing:
						if (Audio50463.this.audioService != null)
						{
							setTrackTitle(Audio50463.this.audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if ((Audio50463.this.blinker != null) && (Audio50463.this.currentTimeView != null))
						{
							Audio50463.this.blinker.stop();
							Audio50463.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Audio50463.this.progressSeekBar != null)
				   			Audio50463.this.progressSeekBar.setProgress(0);
				   		setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and time, shows play, stops the blink and clears the
					// title unless it already shows no_track.
					case Stopped:
						if (Audio50463.this.progressSeekBar == null)
							Audio50463.this.progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
						if (Audio50463.this.progressSeekBar != null)
							Audio50463.this.progressSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayControls(false);
						if ((Audio50463.this.blinker != null) && (Audio50463.this.currentTimeView != null))
						{
							Audio50463.this.blinker.stop();
							Audio50463.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						
				        if (statusText != null)
				        {
				            if (!statusText.equals(getString(R.string.no_track)))
				            	setTrackTitle("");
				        }
						break;
					case Playing:
						bindPlayerControls();
						updatePlayControls(true);
						if ((Audio50463.this.blinker != null) && (Audio50463.this.currentTimeView != null))
						{
							Audio50463.this.blinker.stop();
							Audio50463.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and starts blinking the current time.
					case Paused:
						updatePlayControls(false);
						if (blinker != null)
							Audio50463.this.blinker.start();
						break;
					default:
						break;
					}
			        
			        // Refresh track display
			        RecyclerView.Adapter a = Audio50463.this.recyclerView.getAdapter();
		        	if (a != null)
		        		a.notifyDataSetChanged();
				}
				else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
				{
					if (Audio50463.this.progressSeekBar != null)
					{
						int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						Audio50463.this.progressSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						// A non-empty text arriving while stopped is blanked unless the title
						// shows no_track, matching the Stopped handling.
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
						{
							if (statusText != null)
							{
					            if (!statusText.equals(getString(R.string.no_track)))
					            	nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}
    
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
    
    /**
     * Applies the playlist manager's load, expand and error results to the activity playlist, the
     * service and the spinner.
     */
    public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// snapCurrentTrack is computed before playlist is replaced, so it compares the
				// service's playlist with the previous one. When they match, or the service has
				// none, the service receives the new playlist.
				boolean snapCurrentTrack =
						(audioService != null) && ((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// The persisted modes override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio50463_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
			        refreshPlaylistView();
			        updateShuffleIcon(getShuffleMode());
			        updateRepeatIcon(getRepeatMode());
			        // The loaded playlist is written back to its JSON file right away.
			        Audio50463.this.savePlaylist();
			        
			        if (snapCurrentTrack)
			        {
		        		audioService.setPlaylist(playlist);
		      			audioService.playerType = 0;
			        }

		        	bindPlayerControls();

		        	if ((audioService != null) && isPlayingCurrentPlaylist())
	      			{
		        		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
		        		{
		        			if (blinker != null)
		        				blinker.start();
		        		}
	      			}
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
	        	// No usable saved playlist, so it is rebuilt from the resource arrays.
	        	expandPlaylist();
			}
			else if ("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
	        	// Handled like PLAYLIST_LOADED but without an explicit save, since the EXPAND
	        	// request asked for SAVE_AFTER_EXPANDING; the spinner stops even when no playlist
	        	// is available.
	        	boolean snapCurrentTrack =
	        			(audioService != null) && ((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();

	        	Playlist loadedPlaylist = Audio50463_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null)
	            {
	            	playlist = loadedPlaylist;
	            	playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

			        if (snapCurrentTrack)
                	{
		        		audioService.setPlaylist(playlist);
		      			audioService.playerType = 0;
                	}
	            }
	            
	            Audio50463.this.stopRefreshAnimation();
			}
			else if ("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR_EXPANDING status stops the spinner; other statuses leave it
				// running.
				String s = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
	        	if (s != null)
	        	{
	        		PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
			        {
					case ERROR_EXPANDING:
						Audio50463.this.stopRefreshAnimation();
						break;
					default:
						break;
			        }
	        	}
			}
		}
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with this activity and "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio50463_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
}
