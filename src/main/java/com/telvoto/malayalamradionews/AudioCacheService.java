/*
 * Keeps a map from audio URIs to cache entries and runs each entry's lifecycle: download,
 * deletion, and saving or loading the whole map to named files. Requests come in as start intents
 * through onStartCommand or as direct calls through the binder. Work goes out to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and FileDeleteTask, and their results come back as broadcasts
 * to three inner receivers. Those receivers update the map and announce each event again as an
 * AudioCache broadcast. Status changes the map reports are broadcast and passed to one client
 * listener. Switching map files happens in order: the loaded file is saved first, and the
 * requested file is loaded only after that save ends.
 */
package com.telvoto.malayalamradionews;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The service is also an AudioCacheStore itself. Each store method delegates to the current cache
 * field, so callers keep one reference while loads swap the map underneath.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Name of the file an AudioCacheSaver run is writing, or empty when none. Saver results for
     * other names are ignored, and a second save of the same name is skipped.
     */
    private String savingFileName;
    private boolean saving;
    /**
     * Name of the file an AudioCacheLoader run is reading, or empty when none. It is matched
     * against loader results the same way savingFileName is matched against saver results.
     */
    private String loadingFileName;
    private boolean loading;
    /**
     * Name of the file the current map came from. It is set only when a load succeeds, and it is
     * the file written back on a switch and in onDestroy.
     */
    private String loadedFileName = "";
    /**
     * File to load once the save in flight ends, or empty when no switch is waiting.
     */
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The map that all store calls delegate to. A loaded map replaces it wholesale, and onDestroy
     * sets it to null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Client listener. It is not attached to the map but called from the map's own listener, so it
     * keeps working after a load swaps the map.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();
    /** Downloads started and not ended yet; while there are any, the service keeps itself started. */
    private int downloads;


    @Override
    public void onCreate() {

        // Makes sure the service starts with a map of its own rather than none or the static EMPTY
        // instance, so later setListener and setStatus calls have something to act on.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Each status change the map reports is broadcast and passed on to the client listener.
        // The same listener is installed again whenever a load replaces the map.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String path, CacheItem.CacheState status) {
                broadcastStatusChange(path, status);
                if (listener != null) {
                    listener.onStatusChanged(path, status);
                }
            }
        });

        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telvoto.malayalamradionews.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telvoto.malayalamradionews.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(
                        downloaderReceiver,
                        filter
                );
            }
        }

        if (saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.telvoto.malayalamradionews.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.telvoto.malayalamradionews.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver	= new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                registerAppReceiver(
                        saverReceiver,
                        saverFilter
                );

                // A freshly registered saver receiver starts with no save in flight.
                saving = false;
                savingFileName = "";

            }

        }

        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.telvoto.malayalamradionews.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.telvoto.malayalamradionews.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver	= new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                registerAppReceiver(
                        loaderReceiver,
                        loaderFilter
                );

                loading = false;
                loadingFileName = "";

            }

        }

    }


    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * only broadcasts from within the app reach it. Earlier versions take no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so no result broadcast can change the map while it
        // is saved and cleared. Results of saves or loads still running are no longer received.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The save is started before cache is nulled, because saveCache skips when cache is null.
        // savingFileName was just cleared, so the save runs even if one for the same file was in
        // flight.
        saveCache(loadedFileName);

        if (cache != null) {
            // Detaching the listener stops the old map from reaching this destroyed service's
            // broadcasts.
            cache.setListener(null);
        }

        cache = null;

    }


    /**
     * Turns FileDownloader broadcasts into map state and AudioCache broadcasts, and counts
     * finished downloads. Events for URIs that are not in the map change no entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // This test stands apart from the if/else chain below. The actions differ, so at most
            // one branch runs for each intent.
            if ("com.telvoto.malayalamradionews.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // The FileDownloader broadcasts when a download is starting.
                String from = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    // If the from URI is already in our cache, set its status to DOWNLOADING and broadcast a message saying so.

                    if (cache.containsItem(from)) {
                        String to = intent.getStringExtra("com.telvoto.malayalamradionews.extra.TO_PATH");
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(from, to);
                    }

                }

            }

            if ("com.telvoto.malayalamradionews.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    // If the from URI is already in our cache, set its status to DOWNLOADED and broadcast a message saying so.

                    if (cache.containsItem(from)) {

                        String to = intent.getStringExtra("com.telvoto.malayalamradionews.extra.TO_PATH");
                        // Persistence is set before the status, so it is already in place when the
                        // DOWNLOADED change is reported to listeners.
                        cache.setPersistent(from, true);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay flag travels from the download request through
                        // FileDownloader and into the DOWNLOADED broadcast sent again here.
                        boolean autoplay = intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);

                        broadcastDownloaded(from, to, autoplay);

                    }

                }


            } else if ("com.telvoto.malayalamradionews.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // The FileDownloader broadcasts if a download is cancelled. We use this as a signal to set the item's status to CANCELLED

                String from = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    if (cache.containsItem(from)) {
                        cache.setStatus(from, CacheItem.CacheState.CANCELLED);
                    }

                }


            } else if ("com.telvoto.malayalamradionews.FileDownloader.broadcast.ERROR".equals(action)) {

                // The FileDownloader broadcasts if an error occurs during download. We use this to set the item's status to ERROR

                String from = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    if (cache.containsItem(from)) {

                        cache.setStatus(from, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // A message from the downloader is forwarded as given. Without one, a
                            // bare ERROR broadcast is sent.
                            broadcastError(message);
                        } else {
                            broadcastError();
                        }

                    }

                }


            }

            // A download has ended: once none runs, the service stops keeping itself started.
            if (!"com.telvoto.malayalamradionews.FileDownloader.broadcast.DOWNLOADING".equals(action) && --downloads == 0) {
                // Example: two started downloads leave downloads at 2. A DOWNLOADED brings it to
                // 1, and a later ERROR brings it to 0, which ends the started state. Each end
                // action decrements the count, even for a URI not in the map. Bound clients still
                // keep the service alive, and onDestroy saves the map once the service does stop.
                stopSelf();
            }

        }

    }


    /**
     * Hands the whole map to AudioCacheSaver as a parcel, to be written under filename. It skips
     * an empty name, a null map, or a name already being saved. The cast requires the map to be an
     * AudioCacheMap.
     */
    private void saveCache(String filename) {

        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {

            Intent cacheFileIntent	= new Intent(this, AudioCacheSaver.class);

            cacheFileIntent.putExtra("com.telvoto.malayalamradionews.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            cacheFileIntent.putExtra("com.telvoto.malayalamradionews.extra.FILENAME", filename);

            // Recorded before startService, so that the saver's result, matched on this name, is
            // accepted.
            saving = true;
            savingFileName = filename;

            startService(cacheFileIntent);

        }

    }


    /**
     * Handles saver results for the file currently being saved. Whatever the outcome, the save
     * counts as over, and a waiting switch goes ahead by loading pendingFileName, even after an
     * error or a cancel.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String savedFilename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");
                // A result naming any other file is ignored and leaves the current save state
                // untouched.
                if (savedFilename != null && savedFilename.equals(savingFileName)) {
                    broadcastSaved(savedFilename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache already clears pendingFileName when the names match. Clearing
                        // it again here also covers the case where loadCache skipped because that
                        // file was already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.telvoto.malayalamradionews.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String Filename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");
                if (Filename != null && Filename.equals(savingFileName)) {
                    broadcastCancelled(Filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.telvoto.malayalamradionews.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String Filename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");
                if (Filename != null && Filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            }

        }

    }


    /**
     * Starts AudioCacheLoader to read filename. The new map arrives later through
     * AudioCacheLoaderReceiver, and the current map stays in use until then. A repeat request for
     * the file already loading is skipped.
     */
    final void loadCache(final String filename) {

        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {

            Intent cacheFileIntent	= new Intent(this, AudioCacheLoader.class);

            cacheFileIntent.putExtra("com.telvoto.malayalamradionews.extra.FILENAME", filename);

            loading = true;
            loadingFileName = filename;

            startService(cacheFileIntent);

            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }

        }

    }


    /**
     * On a successful load it replaces the map. On any outcome for the file being loaded it clears
     * the loading state. A cancelled or failed load leaves the old map and loadedFileName
     * unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String loadedFilename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.equals(loadingFileName)) {

                    loadedFileName	= loadedFilename;

                    // The received map replaces the old one entirely. The cast requires the extra
                    // to hold an AudioCacheMap.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.telvoto.malayalamradionews.extra.AUDIO_CACHE");

                    if (loadedFilename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The listener is installed on the new map so that status changes keep being
                    // broadcast and forwarded after the switch.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String from, CacheItem.CacheState status) {
                            broadcastStatusChange(from, status);
                            if (listener != null) {
                                listener.onStatusChanged(from, status);
                            }
                        }
                    });

                    broadcastLoaded(loadedFilename);

                    loading = false;
                    loadingFileName = "";

                }

            } else if ("com.telvoto.malayalamradionews.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String Filename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");
                if (Filename != null && Filename.equals(loadingFileName)) {
                    broadcastCancelled(Filename);

                    loading = false;
                    loadingFileName = "";
                }

            } else if ("com.telvoto.malayalamradionews.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String Filename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");
                if (Filename != null && Filename.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }

            }

        }

    }


    /**
     * Dispatches on the intent's action. START only puts the service in the started state.
     * SAVE_CACHE and LOAD_CACHE fall back to a default file name. DOWNLOAD and DELETE pass the URI
     * on. START_NOT_STICKY tells the system not to recreate the service after killing it unless
     * commands are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.telvoto.malayalamradionews.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.telvoto.malayalamradionews.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Example: a SAVE_CACHE intent without FILENAME saves under
                // com.telvoto.malayalamradionews_cache.dat, the same default a LOAD_CACHE intent
                // without FILENAME reads.
                filename = "com.telvoto.malayalamradionews_cache.dat";
            }

            saveCache(filename);

        } else if (action.equals("com.telvoto.malayalamradionews.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                filename = "com.telvoto.malayalamradionews_cache.dat";
            }

            loadCache(filename);

        } else if (action.equals("com.telvoto.malayalamradionews.AudioCache.action.SET_ITEM")) {

            // Not handled.

        } else if (action.equals("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD")) {

            String from = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);

            downloadAudio(from, overwrite, autoplay);

        } else if (action.equals("com.telvoto.malayalamradionews.AudioCache.action.DELETE")) {

            String from = intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI");

            deleteItem(from);

        }

        return Service.START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each binding client gets a ServiceBinder built around this service, through which it can
        // reach the public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }


    /**
     * Switches the map to file from. Example: with a.dat loaded, requestCache("b.dat") sets
     * pendingFileName to b.dat and saves a.dat; the saver result for a.dat then loads b.dat. If
     * a.dat is already being saved, saveCache skips, and b.dat waits for that save to end. With
     * nothing loaded, b.dat loads at once, and asking for the loaded file cancels any waiting
     * switch. from must not be null.
     */
    public final void requestCache(String from) {

        // If the requested file is different than the file already in use,
        // we need to write out the current file, and then read in
        // the new one. But we can only read in a file if we're not currently writing one.
        // So we first try saving the loaded cache, if it isn't currently saving.

        if (from.length() > 0) {

            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(from);
            } else if (!from.equals(loadedFileName)) {
                pendingFileName = from;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }


    }


    /**
     * Deletes the downloaded file for from on a FileDeleteTask, then resets the entry to READY and
     * not persistent. It returns true as soon as the entry counts as downloaded and cache storage
     * is available, before and regardless of the delete's outcome. Otherwise it returns false.
     */
    public final boolean deleteItem(final String from) {


        boolean result = false;

        if (cache != null) {

            if (from != null && from.length() > 0) {

                if (CacheSettings.isCacheAvailable()) {

                    if (cache.isDownloaded(from)) {

                        result = true;

                        final String filePath = cache.getFilePath(from);
                        if (filePath != null && filePath.length() > 0) {

                            File file = new File(filePath);
                            if (file.exists()) {

                                // The callback runs after the task finishes, so it goes through
                                // the service wrappers. These read the cache field as it is then
                                // and do nothing if onDestroy has nulled it.
                                FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {

                                            AudioCacheService.this.setPersistent(from, false);
                                            AudioCacheService.this.setStatus(from, CacheItem.CacheState.READY);
                                            broadcastDeleted(from, filePath);

                                        } else {

                                            broadcastError(from, getString(R.string.unable_to_delete_file, filePath));

                                        }
                                    }
                                };

                                FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                deleteTask.execute(filePath);

                            } else {

                                // If the file is already gone, the entry is reset at once and no
                                // DELETED broadcast is sent.
                                cache.setPersistent(from, false);
                                cache.setStatus(from, CacheItem.CacheState.READY);

                            }

                        }


                    }

                }

            }

        }

        return result;

    }


    /**
     * Error broadcast that names the URI, used when deleting that item's file fails.
     */
    private void broadcastError(String from, String message) {

        Intent error	= new Intent();
        error.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE", message);
        error.putExtra("com.telvoto.malayalamradionews.extra.FILE", from);
        sendBroadcast(error);

    }


    private void broadcastError(String message) {

        Intent error	= new Intent();
        error.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.telvoto.malayalamradionews.extra.FILE", message);
        sendBroadcast(error);

    }


    /**
     * Error broadcast carrying no detail, used for failed saves and loads and for download errors
     * that come without a message.
     */
    final void broadcastError() {

        Intent error	= new Intent();
        error.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.telvoto.malayalamradionews.extra.FILE", "");
        sendBroadcast(error);

    }


    /**
     * Sent after a successful file delete, with the URI and the path that was removed.
     */
    private void broadcastDeleted(String from, String to) {
        Intent deleted	= new Intent();
        deleted.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", from);
        deleted.putExtra("com.telvoto.malayalamradionews.extra.TO_PATH", to);
        sendBroadcast(deleted);
    }


    /**
     * Sent only for the file this service was saving, once AudioCacheSaver reports it written.
     */
    void broadcastSaved(String filename) {
        Intent saved	= new Intent();
        saved.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.telvoto.malayalamradionews.extra.FILENAME", filename);
        sendBroadcast(saved);
    }


    /**
     * Sent after the loaded map has replaced the old one and has its listener installed.
     */
    void broadcastLoaded(String filename) {
        Intent loaded	= new Intent();
        loaded.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.telvoto.malayalamradionews.extra.FILENAME", filename);
        sendBroadcast(loaded);
    }


    /**
     * Shared by saver and loader cancellations; only the file name tells which one it was.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelled	= new Intent();
        cancelled.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.telvoto.malayalamradionews.extra.FILENAME", filename);
        sendBroadcast(cancelled);
    }


    /**
     * Sent when FileDownloader starts writing the URI from to the path to, for URIs already in the
     * map.
     */
    void broadcastDownloading(String from, String to) {
        Intent downloading	= new Intent();
        downloading.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", from);
        downloading.putExtra("com.telvoto.malayalamradionews.extra.TO_PATH", to);
        sendBroadcast(downloading);
    }


    void broadcastDownloaded(String from, String to, boolean autoplay) {
        Intent downloaded	= new Intent();
        downloaded.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", from);
        downloaded.putExtra("com.telvoto.malayalamradionews.extra.TO_PATH", to);
        downloaded.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }


    /**
     * Sent by downloadAudio in place of a download when the file is already on disk. It carries
     * the same extras as DOWNLOADED, so a receiver can handle both the same way.
     */
    void broadcastAlreadyInCache(String from, String to, boolean autoplay) {
        Intent alreadyInCache	= new Intent();
        alreadyInCache.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", from);
        alreadyInCache.putExtra("com.telvoto.malayalamradionews.extra.TO_PATH", to);
        alreadyInCache.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", autoplay);
        sendBroadcast(alreadyInCache);
    }


    /**
     * The status goes out as its enum name, so a receiver gets it back with CacheState.valueOf.
     * status must not be null.
     */
    final void broadcastStatusChange(String from, CacheItem.CacheState status) {
        Intent statusChange	= new Intent();
        statusChange.setAction("com.telvoto.malayalamradionews.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.telvoto.malayalamradionews.extra.STATUS", status.name());
        statusChange.putExtra("com.telvoto.malayalamradionews.extra.FILE", from);
        sendBroadcast(statusChange);
    }


    /**
     * Asks FileDownloader to cancel, but only when the entry is DOWNLOADING; QUEUED and other
     * states get no request. The status is not changed here. It becomes CANCELLED when
     * FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String from) {

        if (cache != null) {

            if (from != null && from.length() > 0) {

                CacheItem.CacheState status	= cache.getStatus(from);

                if (status != CacheItem.CacheState.QUEUED) {

                    if (status == CacheItem.CacheState.DOWNLOADING) {

                        Intent intent = new Intent(
                                "com.telvoto.malayalamradionews.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class
                        );

                        intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", from);
                        startService(intent);

                    }

                }

            }

        }

    }


    /**
     * Starts a download of from into the cache directory, or reports the copy already there. It
     * returns true when the copy is reused or a download is started. It returns false for a null
     * map, an empty URI, or cache storage that is not available.
     */
    public final boolean downloadAudio(final String from, boolean overwrite, boolean autoplay) {

        boolean result = false;

        if (cache != null && from != null && from.length() > 0) {

            // An existing copy is reused only when overwrite is off, the map marks it downloaded,
            // and the file is still on disk. In every other case the code goes on to a new
            // download.
            if (!overwrite && cache.isDownloaded(from)) {

                String to = cache.getFilePath(from);
                File file = new File(to);
                if (file.exists()) {

                    // The entry goes to READY rather than DOWNLOADED, and no download is counted,
                    // so downloads stays as it was.
                    cache.setStatus(from, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from, to, autoplay);

                    return true;

                }

            }

            // Download when not cached yet, when overwriting, or when the cached file is gone
            if (CacheSettings.isCacheAvailable()) {

                cache.setStatus(from, CacheItem.CacheState.QUEUED);

                result = true;

                // Ensure the cache directory exists
                File cacheDir = new File(cache.getCacheDirectory());
                // mkdirs returns false when the directory already exists, and its result is not
                // needed here.
                cacheDir.mkdirs();

                // The target path is built from the URI and stored in the entry before the
                // download starts. That way the DOWNLOADED handler and deleteItem find the file
                // through this entry.
                String fileName = cache.createFilePath(from);
                cache.setFilePath(from, fileName);

                Intent i	= new Intent(this, FileDownloader.class);

                i.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", from);
                i.putExtra("com.telvoto.malayalamradionews.extra.TO_PATH", cache.getFilePath(from));
                i.putExtra("com.telvoto.malayalamradionews.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", autoplay);
                i.putExtra("com.telvoto.malayalamradionews.extra.OVERWRITE", false);

                // FileDownloader is told that a text/html response is not acceptable for this
                // audio download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.telvoto.malayalamradionews.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Started, not only bound, the service outlives its clients' bindings until the
                // download ends, so that its end is still recorded (and saved by onDestroy).
                startService(new Intent("com.telvoto.malayalamradionews.AudioCache.action.START", null, this, AudioCacheService.class));
                // The counter is raised before FileDownloader starts, so each DOWNLOADED,
                // CANCELLED or ERROR broadcast it later sends has a start to take off.
                downloads++;
                startService(i);

            }

        }

        return result;

    }


    /**
     * This store method and those below delegate to the current map. Once onDestroy has nulled it,
     * each returns a default instead: CacheItem.empty(), an empty string, false or NONE, or does
     * nothing.
     */
    @Override
    public final CacheItem getItem(final String uri)
    {
        return (cache != null ? cache.getItem(uri) : CacheItem.empty());
    }


    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }


    @Override
    public final boolean containsItem(final String uri) {

        boolean result = false;

        if (cache != null) {
            result = cache.containsItem(uri);
        }

        return result;

    }


    @Override
    public final boolean isDownloaded(final String uri) {

        boolean result = false;

        if (cache != null) {
            result = cache.isDownloaded(uri);
        }

        return result;

    }


    @Override
    public final CacheItem.CacheState getStatus(final String uri) {

        CacheItem.CacheState result	= CacheItem.CacheState.NONE;

        if (cache != null) {
            result = cache.getStatus(uri);
        }

        return result;

    }


    /**
     * Only stores the client listener. The map's own listener, installed in onCreate and after
     * each load, is what calls it.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }


    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }


    @Override
    public final void setFilePath(String uri, String filePath) {
        if (cache != null) {
            cache.setFilePath(uri, filePath);
        }
    }


    @Override
    public final String getFilePath(String uri) {
        return (cache != null ? cache.getFilePath(uri) : "" );
    }


    @Override
    public final void setPersistent(String uri, boolean persistent) {
        if (cache != null) {
            cache.setPersistent(uri, persistent);
        }
    }


    @Override
    public final String getLocalName(String uri) {
        return (cache != null ? cache.getLocalName(uri) : "" );
    }


    @Override
    public final String createFilePath(String uri) {
        return (cache != null ? cache.createFilePath(uri) : "" );
    }


    @Override
    public final void setStatus(final String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }


    @Override
    public final void setStatusWithProgress(String uri, int progress, CacheItem.CacheState status)  {
        if (cache != null) {
            cache.setStatusWithProgress(uri, progress, status);
        }
    }


}
