/*
 * Keeps a per-URI record of cached audio files and runs the work around it as an Android service.
 * Lookups and state changes are delegated to an AudioCache instance, which starts as an
 * AudioCacheMap. Commands arrive as intent actions in onStartCommand and lead to startDownload,
 * deleteCache, startSave or startLoad. These start the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services. Their result broadcasts come back to three inner receivers, which
 * update the cache and send this service's own broadcasts. The savingFile, loadingFile and
 * pendingLoad fields coordinate save and load, so that a load of a file still being saved waits
 * until the save finishes.
 */
package com.taldenix.jazzybsongs;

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
 * Each AudioCache method delegates to cache. When cache is null, as it is after onDestroy, the
 * method returns a neutral value instead: an empty item, "", NONE or false.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * The three receivers are registered in onCreate and unregistered in onDestroy; null means the
     * receiver is not currently registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    private boolean loading;
    /**
     * Holds the name of the cache file whose save is in flight, or "" when none is. It filters
     * duplicate saves and is matched against saver broadcasts. It is first set in onCreate.
     */
    private String savingFile;
    /**
     * Holds the name of the cache file whose load is in flight, or "" when none is. Loader
     * broadcasts for any other name are ignored.
     */
    private String loadingFile;
    private final Handler handler = new Handler();
    /**
     * Holds the last file loaded successfully. onDestroy saves the cache back to it; while it is
     * "", startSave ignores that call, so nothing is written.
     */
    String loadedFile = "";
    /**
     * Holds a load deferred because the same file was being saved, or "" when none is pending.
     */
    String pendingLoad = "";
    /**
     * Replaced wholesale when a load completes. startSave and the loader receiver cast it to
     * AudioCacheMap, so it must stay that type.
     */
    AudioCache cache = new AudioCacheMap();
    /**
     * The external listener, called after each STATUS_CHANGE broadcast has been sent.
     */
    private AudioCache.StatusListener listener;

    @Override
    public final CacheItem getItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    @Override
    public final void setListener(AudioCache.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }

    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressStatus(uri, progress, status);
        }

    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }

    }

    @Override
    public final void setPath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setPath(uri, path);
        }

    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }

    }

    /**
     * Returns true in two cases: the entry is cached and its file still exists (status set to
     * READY, ALREADY_IN_CACHE sent), or the downloader service was started. Returns false for a
     * null cache, a null or empty uri, or no network when no cached file was used. Example:
     * overwrite=false, isCached is true but the file was removed from disk, so the code falls
     * through and downloads again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && this.cache.isCached(uri)) {
                String fileName = this.cache.getPath(uri);
                File cacheAudioFile = new File(fileName);
                if (cacheAudioFile.exists()) {
                    // setStatus fires the cache listener, so STATUS_CHANGE is broadcast before
                    // ALREADY_IN_CACHE.
                    this.cache.setStatus(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.taldenix.jazzybsongs.extra.FROM_URI", uri);
                    intent.putExtra("com.taldenix.jazzybsongs.extra.TO_PATH", fileName);
                    intent.putExtra("com.taldenix.jazzybsongs.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkPolicy.isAvailable()) {
                // The status stays QUEUED until the downloader reports DOWNLOADING.
                this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                File cacheDirFile = new File(this.cache.getDirectory());
                // The result of mkdirs is not checked; an existing directory is left as it is.
                cacheDirFile.mkdirs();
                // A fresh path is created for each download and stored first, so the TO_PATH extra
                // below reads this new path.
                String cacheAudioPath = this.cache.createPath(uri);
                this.cache.setPath(uri, cacheAudioPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.taldenix.jazzybsongs.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.taldenix.jazzybsongs.extra.TO_PATH", this.cache.getPath(uri));
                downloaderIntent.putExtra("com.taldenix.jazzybsongs.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.taldenix.jazzybsongs.extra.AUTOPLAY", autoplay);
                // The overwrite argument only governs the cached-file check above; the downloader
                // always receives false here.
                downloaderIntent.putExtra("com.taldenix.jazzybsongs.extra.OVERWRITE", false);
                // Responses with a text/html MIME type are listed as unacceptable to the
                // downloader.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.taldenix.jazzybsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(downloaderIntent);
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a generic ERROR broadcast whose FILE extra is empty and which has no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.jazzybsongs.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers compare it against CacheState names.
     */
    final void broadcastStatus(String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.jazzybsongs.extra.STATUS", status.name());
        intent.putExtra("com.taldenix.jazzybsongs.extra.FILE", uri);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        return this.cache != null && this.cache.contains(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return this.cache != null && this.cache.isCached(uri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return this.cache != null ? this.cache.getPath(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return this.cache != null ? this.cache.getTempPath(uri) : "";
    }

    @Override
    public final String createPath(String uri) {
        return this.cache != null ? this.cache.createPath(uri) : "";
    }

    /**
     * Parcels the whole cache into the AudioCacheSaver intent. It skips a null or empty name, a
     * null cache, or the file already being saved. A different file replaces savingFile, so only
     * the newer save's broadcasts are matched afterwards.
     */
    final void startSave(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra("com.taldenix.jazzybsongs.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            saverIntent.putExtra("com.taldenix.jazzybsongs.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFile = fileName;
            this.startService(saverIntent);
        }
    }

    final void startLoad(String fileName) {
        // Same duplicate guard as startSave. A request for a file already being loaded is ignored.
        // A request for the file being saved waits in pendingLoad until the saver reports back.
        if (fileName != null && fileName.equals(this.savingFile)) {
            // Example: a save of "a.dat" is in flight and startLoad("a.dat") is called, so
            // pendingLoad becomes "a.dat". When the saver reports on "a.dat", the load starts.
            // With no save running, savingFile is "", so an empty name only sets pendingLoad to
            // "".
            this.pendingLoad = fileName;
        } else if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.taldenix.jazzybsongs.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFile = fileName;
            this.startService(loaderIntent);
            // Clears the deferred request when it is the one now starting, as happens when the
            // saver receiver replays it.
            if (fileName.equals(this.pendingLoad)) {
                this.pendingLoad = "";
            }
        }
    }

    /**
     * Returns false unless the cache exists, uri is non-empty, the network is available and the
     * entry is cached. True does not mean the file is gone: with no path nothing changes, and a
     * missing file only resets the flags. A present file is deleted asynchronously, and the
     * outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0 && NetworkPolicy.isAvailable() && this.cache.isCached(uri)) {
            // Declared final so the callback below can capture it.
            final String path = this.cache.getPath(uri);
            if (path == null || path.length() <= 0) {
                return true;
            } else {
                // The file is already absent, so the entry is marked not downloaded and READY
                // without starting a task.
                if (!(new File(path)).exists()) {
                    this.cache.setDownloaded(uri, false);
                    this.cache.setStatus(uri, CacheItem.CacheState.READY);
                    return true;
                } else {
                    // The callback updates through this service's own setters, which check cache
                    // for null before use.
                    CacheDeleteTask deleteTask = new CacheDeleteTask(new CacheDeleteTask.Callback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.setDownloaded(uri, false);
                                AudioCacheService.this.setStatus(uri, CacheItem.CacheState.READY);
                                AudioCacheService.this.setDeleted(uri, path);
                            } else {
                                // The error text is built from a string resource that includes the
                                // path.
                                AudioCacheService.this.setDeleteError(uri,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    });
                    deleteTask.execute(new String[]{path});
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    final void setDeleted(String uri, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.taldenix.jazzybsongs.extra.FROM_URI", uri);
        statusIntent.putExtra("com.taldenix.jazzybsongs.extra.TO_PATH", path);
        this.sendBroadcast(statusIntent);
    }

    /**
     * Unlike broadcastError, this carries the message and the uri of the failed entry.
     */
    final void setDeleteError(String uri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.jazzybsongs.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.taldenix.jazzybsongs.extra.FILE", uri);
        this.sendBroadcast(intent);
    }


    /**
     * FILENAME here is the cache file name of a cancelled save or load, not an audio URI.
     */
    final void broadcastCancelled(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.taldenix.jazzybsongs.extra.FILENAME", fileName);
        this.sendBroadcast(statusIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces a null cache or the shared AudioCacheMap.EMPTY with a fresh map, so the setters
        // below never write into EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Status changes become STATUS_CHANGE broadcasts and then go to the external listener.
        // This listener belongs to the current map only, so the loader receiver installs it again
        // after swapping in a loaded map.
        this.cache.setListener(new AudioCache.StatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
                AudioCacheService.this.broadcastStatus(fileName, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fileName, status);
                }

            }
        });
        // Each null check keeps a receiver from being registered twice. Registration also resets
        // the matching in-flight state.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.jazzybsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.taldenix.jazzybsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.taldenix.jazzybsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.taldenix.jazzybsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.registerAppReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.jazzybsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.taldenix.jazzybsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.taldenix.jazzybsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.registerAppReceiver(this.saverReceiver, filter);
            this.saving = false;
            this.savingFile = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.jazzybsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.taldenix.jazzybsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.taldenix.jazzybsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.registerAppReceiver(this.loaderReceiver, filter);
            this.loading = false;
            this.loadingFile = "";
        }

    }

    /**
     * From API level TIRAMISU on, runtime receivers must state whether they are exported;
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receivers and clears the in-flight names, then saves the last loaded file.
     * Order matters: savingFile is reset first so startSave's duplicate check cannot block the
     * save. startSave runs before cache is nulled because it returns early on a null cache.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // The cache is parcelled into the saver intent here, before the reference is dropped
        // below.
        this.startSave(this.loadedFile);
        if (this.cache != null) {
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
     * started, and unknown actions are ignored. START_NOT_STICKY stops the system from recreating
     * the service after a kill unless intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.taldenix.jazzybsongs.AudioCache.action.START")) {
            String fileName;
            if (action.equals("com.taldenix.jazzybsongs.AudioCache.action.SAVE_CACHE")) {
                fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
                // A missing or empty FILENAME falls back to the default cache file name; the
                // LOAD_CACHE branch does the same.
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.taldenix.jazzybsongs_cache.dat";
                }

                this.startSave(fileName);
            } else if (action.equals("com.taldenix.jazzybsongs.AudioCache.action.LOAD_CACHE")) {
                fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.taldenix.jazzybsongs_cache.dat";
                }

                this.startLoad(fileName);
            } else {
                if (!action.equals("com.taldenix.jazzybsongs.AudioCache.action.SET_ITEM")) {
                    String fromURI;
                    if (action.equals("com.taldenix.jazzybsongs.AudioCache.action.DOWNLOAD")) {
                        fromURI = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FROM_URI");
                        // Both flags default to false when the extra is absent.
                        boolean overwrite = intent.getBooleanExtra("com.taldenix.jazzybsongs.extra.OVERWRITE", false);
                        boolean autoplay = intent.getBooleanExtra("com.taldenix.jazzybsongs.extra.AUTOPLAY", false);
                        this.startDownload(fromURI, overwrite, autoplay);
                    } else if (action.equals("com.taldenix.jazzybsongs.AudioCache.action.DELETE")) {
                        fromURI = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FROM_URI");
                        this.deleteCache(fromURI);
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * Handles LOADED, ERROR and CANCELLED from the loader; any other action is ignored. Each
     * branch drops broadcasts whose FILENAME does not match loadingFile, so results from a
     * superseded or unknown load change nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldenix.jazzybsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFile)) {
                    return;
                }

                AudioCacheService.this.loadedFile = fileName;
                // Swaps in the parcelled map in place of the current one. The old map and its
                // listener are discarded, so the listener is installed again below to keep status
                // broadcasts flowing.
                AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.taldenix.jazzybsongs.extra.AUDIO_CACHE");
                if (fileName.equals(AudioCacheService.this.pendingLoad)) {
                    AudioCacheService.this.pendingLoad = "";
                }

                AudioCacheService.this.cache.setListener(new AudioCache.StatusListener() {
                    @Override
                    public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
                        AudioCacheService.this.broadcastStatus(fileName, status);
                        if (AudioCacheService.this.listener != null) {
                            AudioCacheService.this.listener.onStatusChanged(fileName, status);
                        }

                    }
                });
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.LOADED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.taldenix.jazzybsongs.extra.FILENAME", fileName);
                AudioCacheService.this.sendBroadcast(statusIntent);
                // The in-flight state is cleared only after the LOADED broadcast, so a duplicate
                // startLoad for this file is still ignored until then.
                AudioCacheService.this.loading = false;
                AudioCacheService.this.loadingFile = "";
            } else if (!"com.taldenix.jazzybsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                if ("com.taldenix.jazzybsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
                    if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFile)) {
                        return;
                    }

                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }

            } else {
                String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFile)) {
                    return;
                }

                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.loading = false;
                AudioCacheService.this.loadingFile = "";
            }
        }
    }

    /**
     * On SAVED, ERROR or CANCELLED for the matching file, this clears savingFile before replaying
     * any deferred load. Example: pendingLoad and savingFile are both "a.dat". If savingFile were
     * still "a.dat", startLoad would defer the load again instead of starting it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldenix.jazzybsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }

                Intent statusIntent = new Intent();
                statusIntent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.SAVED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.taldenix.jazzybsongs.extra.FILENAME", fileName);
                AudioCacheService.this.sendBroadcast(statusIntent);
                AudioCacheService.this.saving = false;
                AudioCacheService.this.savingFile = "";
                if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                    AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoad);
                    AudioCacheService.this.pendingLoad = "";
                }
            } else if (!"com.taldenix.jazzybsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if ("com.taldenix.jazzybsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
                    if (fileName == null || !fileName.equals(AudioCacheService.this.savingFile)) {
                        return;
                    }

                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }

            } else {
                String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }

                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.saving = false;
                AudioCacheService.this.savingFile = "";
                if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                    AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoad);
                    AudioCacheService.this.pendingLoad = "";
                }
            }
        }
    }

    /**
     * Maps downloader broadcasts onto cache status changes and AudioCache broadcasts. URIs that
     * are null, empty or not in the cache are ignored. DOWNLOADING is tested by its own if, and
     * the chain that follows does not match that action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            String uri;
            boolean autoplay;
            Intent downloadIntent;
            if ("com.taldenix.jazzybsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String toPath = intent.getStringExtra("com.taldenix.jazzybsongs.extra.TO_PATH");
                    // Moves the entry from QUEUED to DOWNLOADING; the listener sends STATUS_CHANGE
                    // before the DOWNLOADING broadcast.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    downloadIntent = new Intent();
                    downloadIntent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.DOWNLOADING");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra("com.taldenix.jazzybsongs.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.taldenix.jazzybsongs.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadIntent);
                }
            }

            if ("com.taldenix.jazzybsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String toPath = intent.getStringExtra("com.taldenix.jazzybsongs.extra.TO_PATH");
                    // The downloaded flag is set before the status, so listeners reacting to the
                    // DOWNLOADED status already see the flag.
                    AudioCacheService.this.cache.setDownloaded(uri, true);
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    // Carries the autoplay value that startDownload gave the downloader through to
                    // the DOWNLOADED broadcast.
                    autoplay = intent.getBooleanExtra("com.taldenix.jazzybsongs.extra.AUTOPLAY", false);
                    downloadIntent = new Intent();
                    downloadIntent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.DOWNLOADED");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra("com.taldenix.jazzybsongs.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.taldenix.jazzybsongs.extra.TO_PATH", toPath);
                    downloadIntent.putExtra("com.taldenix.jazzybsongs.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(downloadIntent);
                }
            } else if ("com.taldenix.jazzybsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    // A cancelled download only gets a status change; the STATUS_CHANGE broadcast
                    // from the listener is the only notice sent.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.taldenix.jazzybsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.taldenix.jazzybsongs.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded in the FILE extra;
                    // otherwise the generic error with an empty FILE is sent.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.taldenix.jazzybsongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.taldenix.jazzybsongs.extra.FILE", error);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }

        }
    }
}
