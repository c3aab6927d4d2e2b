/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * picking the work from the intent's action string. Each step records its progress as a
 * PlaylistStatus, kept in a field and also committed to private SharedPreferences under "STATUS",
 * so the static readStatus, isLoading, isExpanding and isSaving helpers can query it from an
 * activity. Results go out as broadcasts: loaded, not loaded, expanded, saved or error. The
 * playlist itself is passed through the static currentPlaylist, which EXPAND and SAVE read, so a
 * successful LOAD or a setCurrentPlaylist call has to come first. A CANCEL intent is acted on in
 * onStartCommand before it reaches the queue.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio149741_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy and
     * onStartCommand run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on a CANCEL intent. onHandleIntent checks it after a load
     * finishes and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last loader created by loadPlaylist or savePlaylist, so that onDestroy and
     * onStartCommand can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Shared with the activity through the static accessors below
    private static Playlist currentPlaylist;

    public Audio149741_PlaylistManager() {
	super("Audio149741_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    // Loads the playlist file; it is rejected as stale when older than
    // max_allowed_age (a non-positive value means no limit)
    private Playlist loadPlaylist(String filename, long max_allowed_age) {
	Playlist playlist=null;
	playlistLoader=new Playlist.PlaylistLoader();
	if (playlistLoader!=null) {
	    try {
		// now is read before load runs, so the time spent reading the file is not counted in the
		// age.
		long now=System.currentTimeMillis();
		playlistLoader.load(this, filename);
		// A cancelled or failed load returns null without changing status, so it stays at LOADING
		// as set by onHandleIntent.
		if (playlistLoader.isCancelled()||playlistLoader.hasFailed())
		    return playlist;
		// Example: with the default max age of 86,400,000 ms, a file stamped 3,600,000 ms before
		// now has age 3,600,000 and is FRESH. A timestamp later than now gives a negative age and
		// is treated as STALE.
		long age=now-playlistLoader.timestamp;
		if (max_allowed_age<=0|| (age>=0&&age<=max_allowed_age)) {
		    // Only the fresh branch builds a Playlist. A STALE file returns null, which
		    // onHandleIntent reports as PLAYLIST_NOT_LOADED with the status extra.
		    playlist=playlistLoader.toPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		} else {
		    setStatus(PlaylistStatus.STALE);
		}
	    } catch(FileNotFoundException fnf) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch(IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }

    
    /** A couple of static (non-intent-service) methods to support
     *  querying the status of the request in the original activity.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	// Returns UNKNOWN when STATUS has never been written. The preferences name must match the one
	// setStatus writes to.
	PlaylistStatus status=PlaylistStatus.UNKNOWN;
	SharedPreferences prefs=
            context.getSharedPreferences("com.telvoto.malayalamradionews.Audio149741.PlaylistManager", Context.MODE_PRIVATE);
	if (null==prefs) {
	    return status;
        }
	if (prefs.contains("STATUS")) { 
	    status=
		PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
	return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist=playlist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist, then broadcasts PLAYLIST_SAVED with
     * the filename. A null playlist, a null or empty filename, or an IOException instead ends in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if (null==playlist||filename==null||"".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
	}
	setStatus(PlaylistStatus.SAVING);
        // This replaces playlistLoader while status is SAVING, so onDestroy leaves this write
        // running instead of cancelling it.
        playlistLoader = new Playlist.PlaylistLoader(playlist); 
	if (null==playlistLoader) {
            return; 
        }
	try {
            playlistLoader.save(this,filename);
	    setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(
                    "com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
            return;
	} catch(IOException e) {
	    e.printStackTrace();
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
	return;
    }

    /**
     * Updates the field first, then commits synchronously, so a readStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus new_status) {
	status=new_status;
	SharedPreferences prefs = getSharedPreferences("com.telvoto.malayalamradionews.Audio149741.PlaylistManager", Context.MODE_PRIVATE); 
	if (null==prefs) {
	    return;
        }
	SharedPreferences.Editor prefsEditor = prefs.edit();
	if (null==prefsEditor) {
	    return;
        }
	prefsEditor.putString("STATUS", new_status.name());
	prefsEditor.commit();
    }

    /**
     * Sends the current status name as the reason, so callers set the status before calling. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
	Intent i = new Intent();
	i.setAction("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.ERROR");
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
	if(null!=filename) {
            i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
        }
    	if(null!=playlist_id) {
            i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
	sendBroadcast(i);
    }
    
    static boolean isExpanding(ContextWrapper context) {
	return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so this is true while either a LOAD or an EXPAND is in
     * progress.
     */
    static boolean isLoading(ContextWrapper context) {
	PlaylistStatus status=readStatus(context);
	return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here, which matches EXPAND requests that can end by calling
     * savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
	PlaylistStatus status=readStatus(context);
	return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /** IntentService method overrides start below
     */
    @Override
    public void onCreate() {
	super.onCreate();
    }

    @Override
    public void onDestroy() {
	// A loader that is pending or running is marked CANCELLED unless a save is under way. An
	// expander that is pending or running is cancelled whatever the status.
	if (status!=PlaylistStatus.SAVING 
            && null!=playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	    playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	    playlistExpander.cancel();
        }
	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent==null) {
	    return;
        }
	final String action = intent.getAction();
	if ("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.action.LOAD".equals(action)) {
	    // LOADING is committed before the filename is checked, so a bad filename moves straight
	    // from LOADING to ERROR_LOADING.
	    setStatus(PlaylistStatus.LOADING);
	    final String filename =
		intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
	    final long max_allowed_age =
		intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",24*60*60*1000);
	    if(null==filename||"".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
		return;
	    }
	    Playlist playlist=loadPlaylist(filename,max_allowed_age);
	    // Cancellation is checked before the null test, so a cancelled load is reported as
	    // CANCELLED_LOADING through ERROR and not as PLAYLIST_NOT_LOADED.
	    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())||(playlistExpander!= null && playlistExpander.isCancelled())) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
		return;
	    }
	    // A null result here covers stale, missing, failed and unreadable files; the status extra
	    // tells the receiver which one.
	    if (null==playlist) {
            	Intent i = new Intent();
            	i.setAction("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            	i.addCategory(Intent.CATEGORY_DEFAULT);
            	i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        	i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
            	sendBroadcast(i);
	        return;
	    }
	    if (playlist != null) {
		Intent i = new Intent();
		i.setAction(
			"com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored in the static field before the broadcast goes out, so a receiver
		// can fetch it with getCurrentPlaylist.
		setCurrentPlaylist(playlist);
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(i);
	    }
	} else if("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.action.EXPAND".equals(action)) {
	    Playlist playlist=null;
	    setStatus(PlaylistStatus.EXPANDING);
	    String playlist_id;
	    // EXPAND works on the playlist already held in currentPlaylist. If there is none, it fails
	    // before reading any extras.
	    Playlist old_playlist=getCurrentPlaylist();
	    if (old_playlist==null) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	    } else {
		playlist_id = old_playlist.id;
	    }
	    // Each id names a string array resource. The four arrays are passed to expand in this
	    // order: files, titles, descriptions, track types.
	    final int files_res_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
	    final int titles_res_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
	    final int descriptions_res_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    final int track_types_res_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    final String save_filename =
		intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
	    // A null filename passes the empty-string test, so this can be true with no name.
	    // savePlaylist then rejects it with ERROR_SAVING.
	    final boolean save_after_expanding =
		!"".equals(save_filename)&&intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

	    if (cancelled) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlist_id);
		return;
	    } else if (null!=old_playlist) {
		Resources resources=getResources();
		if (null!=resources) {
		    playlistExpander=new Playlist.PlaylistExpander(old_playlist.id,old_playlist.title);
		    if (null!=playlistExpander) {
			String[] files=resources.getStringArray(files_res_id);
			String[] titles=resources.getStringArray(titles_res_id);
			String[] descriptions=resources.getStringArray(descriptions_res_id);
			String[] track_types=resources.getStringArray(track_types_res_id);
			// Copies the old playlist's creator, annotation, info and image onto the expander; the
			// id and title were already given to the constructor.
			playlistExpander.creator=old_playlist.creator;
			playlistExpander.annotation=old_playlist.annotation;
			playlistExpander.info=old_playlist.info;
			playlistExpander.image=old_playlist.image;
			playlist=playlistExpander.expand(files,titles,descriptions,track_types).build();
		    }
		}
	    }
	    // A CANCEL that arrives during expand is caught here through the expander, because the
	    // cancelled flag was checked only before expanding.
	    if (null!=playlistExpander&&playlistExpander.isCancelled()) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlist_id);
		return;
	    }

	    if (null==playlist) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlist_id);
		return;
	    }

	    // EXPANDED is set and broadcast before any save. When a save follows, the status then
	    // moves on to SAVING, and then to SAVED or ERROR_SAVING.
	    setStatus(PlaylistStatus.EXPANDED);
	    if (playlist != null) {
		Intent i = new Intent();
		i.setAction(
			"com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		// This broadcast carries the new playlist's id, not a filename.
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		sendBroadcast(i);
	    }
	    if (save_after_expanding) {
		savePlaylist(playlist, save_filename);
	    }
	} else if("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.action.SAVE".equals(action)) {
	    // Saves whatever currentPlaylist holds at this moment. savePlaylist sets SAVING again and
	    // handles a null playlist or filename.
	    setStatus(PlaylistStatus.SAVING);
	    final String filename=intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
	    savePlaylist(getCurrentPlaylist(),filename);
	} else if("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.action.CANCEL".equals(action)) {
	    // Cancellation is handled in onStartCommand
	}
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
     * expander that onHandleIntent is still working on. The intent is still passed to super, so it
     * is queued and later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (null != intent
        && "com.telvoto.malayalamradionews.Audio149741.PlaylistManager.action.CANCEL"
		.equals(intent.getAction())) {
	    cancelled=true;
	    if (null != playlistLoader) {
		playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
	    if (null != playlistExpander) {
		playlistExpander.cancel();
            }
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }
}
