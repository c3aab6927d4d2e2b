/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast with the default category. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers readStatus, isLoading,
 * isExpanding and isSaving can check progress from any ContextWrapper without binding to the
 * service. The playlist from a load or expand goes into a static field shared by all callers. An
 * expand or save acts on whatever that field holds, so a load or a setCurrentPlaylist call must
 * come first. A CANCEL intent is handled on the main thread in onStartCommand, which flags the
 * running loader or expander while onHandleIntent is still busy with an earlier request.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio40806_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; onLoaded and onExpanded replace it, and the
     * SAVE action writes out whatever it holds when that intent is handled.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value setStatus last wrote to preferences; the error and not-loaded broadcasts
     * copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once a CANCEL arrives, every later LOAD or
     * EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio40806_PlaylistManager() {
        super("Audio40806_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the file is young enough; otherwise it returns null and leaves the reason in status. On
     * cancel or failure the status is not touched, so it stays LOADING when called from
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        Playlist pl = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // file's age.
                long nowMs = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long fileAge = nowMs - fileLoader.timestamp;
                    // A maxAgeMs of zero or less turns the age check off. With the default
                    // 86,400,000 ms and a file saved two hours ago, fileAge is 7,200,000 and the
                    // playlist is FRESH. A timestamp later than nowMs gives a negative age, which
                    // counts as STALE.
                    if (maxAgeMs <= 0L || (fileAge > -1L && fileAge <= maxAgeMs)) {
                        // A stale file is never converted, so pl stays null and onHandleIntent
                        // sends PLAYLIST_NOT_LOADED with STALE.
                        pl = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the status that setStatus persisted, and returns UNKNOWN when none was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences("com.telvoto.malayalamradionews.Audio40806.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // setStatus stores status.name(), and valueOf maps that name back to the same
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty file name skips the save. That case, like an IOException
     * from the loader, ends in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        boolean saved = false;

        if ((pl != null) && (fileName != null) && (! "".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist and replaces any loader left over from a
            // load, so onDestroy sees SAVING and leaves it uncancelled.
            fileLoader = new Playlist.PlaylistLoader(pl);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, fileName);
                    saved = true;
                    // SAVED is stored before the PLAYLIST_SAVED broadcast, so a receiver calling
                    // readStatus already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    onSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            onSaveError(fileName, null);
        }
    }

    /**
     * The field is written first and then persisted. commit() writes synchronously, so readStatus
     * in other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.telvoto.malayalamradionews.Audio40806.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    private void onSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same ERROR action as load and expand errors; receivers tell them apart by the
     * STATUS extra. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void onSaveError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Only a pending or running load is marked
        // CANCELLED, by writing its state directly.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread and picks a branch by action
     * string; a null or unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored before the file name is checked, so readStatus shows activity
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // The default works out to 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);   // default is 1 day

                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    onLoadError(fileName);
                } else {
                    Playlist pl = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading and takes priority over a loaded
                    // playlist, so a playlist read before CANCEL arrived is dropped and never
                    // becomes current.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled() || expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        onLoadError(fileName);
                    } else if (pl != null) {
                        onLoaded(pl, fileName);
                    } else {
                        // A null result here means STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                        // when the loader was cancelled or failed; the broadcast carries that
                        // status.
                        onNotLoaded(fileName);
                    }
                }

            } else if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the shared current playlist, so with no prior load or
                // setCurrentPlaylist the request ends in ERROR_EXPANDING with no id.
                Playlist pl = getCurrentPlaylist();
                if (pl != null) {
                    // Kept before pl is reassigned, so the error broadcasts can still name the
                    // playlist after pl becomes null.
                    final String shortName = pl.id;
                    // Each of the four extras must name a string-array resource; an absent extra
                    // gives id 0.
                    final int seedFilesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int seedTitlesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int seedDescriptionsResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int seedTrackTypesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                    // An empty file name disables the save, but a null one does not: with the flag
                    // set, savePlaylist then receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(fileName) && intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Resources res = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        onExpandError(null, pl.id);
                        pl = null;
                        return;
                    } else if (pl != null && (res = getResources()) != null) {

                        // The expander starts from the current playlist's id and title and copies
                        // its description, category, language and source. The built playlist
                        // therefore keeps that metadata, while its tracks come from the seed
                        // arrays.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (expander != null) {
                            final String[] seedFiles = res.getStringArray(seedFilesResId);
                            final String seedTitles[] = res.getStringArray(seedTitlesResId);
                            final String seedDescriptions[] = res.getStringArray(seedDescriptionsResId);
                            final String seedTrackTypes[] = res.getStringArray(seedTrackTypesResId);
                            expander.description = pl.description;
                            expander.category = pl.category;
                            expander.language = pl.language;
                            expander.source = pl.source;
                            pl = expander.expand(seedFiles, seedTitles, seedDescriptions, seedTrackTypes).build();
                        } else {
                            pl = null;
                        }
                    } else {
                        pl = null;
                    }

                    // A cancel raised during expand takes priority over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        onExpandError(null, shortName);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // onExpanded replaces the current playlist before the optional save, so
                        // savePlaylist writes the expanded version.
                        onExpanded(pl);
                        if (saveAfterExpanding) {
                            savePlaylist(pl, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        onExpandError(null, shortName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    onExpandError(null, null);
                }

            } else if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // Saves whatever is current when this intent reaches the worker thread, not what
                // was current when it was sent.
                savePlaylist(currentPlaylist, fileName);

            } else if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sets the current playlist before broadcasting, so receivers calling getCurrentPlaylist get
     * the new one.
     */
    private void onLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * STATUS carries the reason loadPlaylist left for producing no playlist.
     */
    private void onNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    private void onExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            sendBroadcast(broadcastIntent);
        }
    }

    private void onLoadError(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    private void onExpandError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach the loader or
     * expander while onHandleIntent is still working. The CANCEL intent itself is still queued by
     * super.onStartCommand, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel request stops any work that is currently running
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
