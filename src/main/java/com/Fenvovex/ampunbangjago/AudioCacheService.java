/*
 * Keeps an in-memory map of cached audio items, keyed by source URI, and runs separate downloader,
 * loader, saver and updater services through intents, reacting to their local broadcasts with
 * receivers registered in onCreate and removed in onDestroy. A download request either reports a
 * file already on disk or marks the item QUEUED, records the URI in pendingDownloads, raises a
 * foreground notification and starts FileDownloader. The downloader's broadcasts then move the
 * item to DOWNLOADING and finally DOWNLOADED, CANCELLED or ERROR, and when the last active
 * download ends the service leaves the foreground and saves the map if it changed. Cache maps are
 * also kept in a static registry by filename, filled before a saver starts and when selectCache
 * creates or keeps a map, so switching files can reuse a map already in memory. Every item status
 * change stamps lastModifiedTime and is rebroadcast, and a save counts as done only when a SAVED
 * broadcast names the file in savingFilename.
 */
package com.Fenvovex.ampunbangjago;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * StatusNotifier is met only through setStatusListener; the stored external listener is called
 * after each status broadcast.
 */
public class AudioCacheService extends Service implements StatusNotifier {
    /**
     * Set in onCreate; every receiver and every broadcast of this service goes through it, so
     * these messages stay within the app's own process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts foreground notification starts made by queueDownload; receivers decrement it as
     * downloads end and clamp it at zero, and at zero the service saves the map if it changed and
     * leaves the foreground.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or empty; startSaver will not start a second save of the
     * same name while it is set, and saver broadcasts naming any other file are ignored.
     */
    private String savingFilename;
    private long lastSavedTime;
    /**
     * Wall-clock start of the save now running; it is copied into lastSavedTime only when that
     * save's SAVED broadcast arrives.
     */
    private long saveStartedTime;
    private long lastModifiedTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename the loader was last started for, or empty; startLoader will not start a second load
     * of the same name, and loader CANCELLED, FILE_NOT_FOUND and plain ERROR broadcasts are acted
     * on only when they name it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // This class listens for each file that is deleted and broadcasts a status message
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // A successful delete is reported as a DELETED broadcast with key and path, a failed one
        // as an ERROR broadcast whose message names the path.
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    // This class listens for each file that changes status and broadcasts a status message
    private StatusNotifier.StatusListener statusListener = new StatusNotifier.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            // Record the time of this status change for later auto-saving
            lastModifiedTime = System.currentTimeMillis();
            // Broadcast an event with the status change
            Intent localIntent = new Intent();
            localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers compare it against
            // CacheItem.CacheState names.
            localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.STATUS", status.name());
            localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(localIntent);
            // If another listener is registered too, notify it the same way
            if (externalListener != null)
                externalListener.onStatusChanged(filename, status);
        }
    };

    // The current cache map and its filename
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Empty until selectCache picks a file. While it is empty, SAVE_CACHE and LOAD_CACHE intents
     * without a filename do nothing, and saveIfChanged persists nothing because startSaver rejects
     * an empty name.
     */
    private String currentCacheFilename = "";

    // A file to load, if loading is pending
    private String pendingLoadFilename = "";

    // Source URIs of the downloads started by this service that are not finished yet
    private Set<String> pendingDownloads;

    // The receiver of status changed events from this service, if any
    private StatusNotifier.StatusListener externalListener;

    @Override
    public void setStatusListener(StatusNotifier.StatusListener listener) {
        // Only one external listener is held; a new call replaces the old one and null removes it,
        // since onStatusChanged checks for null.
        externalListener = listener;
    }

    // Cache maps in memory by their filename
    private static Map<String, AudioCacheMap> cacheMapsByName;

    /**
     * Each call adds one to activeDownloads even when the notification is already showing, so each
     * queued download must be matched by one decrement in a receiver; the fixed id means repeated
     * calls replace the same notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Register a cache map under its filename, or remove it if the map is null
    public static void registerCache(String filename, AudioCacheMap map) {
        // Null or empty filenames are ignored. The registry is created lazily as a
        // ConcurrentHashMap, a second put under the same name replaces the earlier map, and a null
        // map removes the entry.
        if (filename != null && filename.length() > 0) {
            if (cacheMapsByName == null)
                cacheMapsByName = new ConcurrentHashMap<>();
            if (cacheMapsByName != null) {
                if (map != null)
                    cacheMapsByName.put(filename, map);
                else
                    cacheMapsByName.remove(filename);
            }
        }
    }

    // Retrieve a cache map by name without creating it.
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before anything has been registered, or when
        // nothing is registered under the name.
        return (filename != null && filename.length() > 0 && cacheMapsByName != null)
                    ? cacheMapsByName.get(filename) : null;
    }

    // Remember cache files that can't be found so they are not looked for again
    private static void markFileNotFound(Context context, String filename) {
        // Stores a flag under the key notfound_ plus the filename in this service's private
        // preferences, the same key mergeCache reads to skip the file; apply writes it
        // asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Start a saver service to persist the cache map to the given file.
    private void startSaver(String filename, AudioCacheMap map) {
        // Skips a null or empty name, a null map, and a name that is already being saved; a
        // different name replaces savingFilename, so only the latest save's broadcasts will be
        // matched.
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is placed in the registry under
            // that name before the saver is started.
            registerCache(filename, map);
            serviceIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FILENAME", filename);
            savingFilename = filename;
            // The start time, not the finish time, later becomes lastSavedTime, so status changes
            // made while the save runs still count as unsaved.
            saveStartedTime = System.currentTimeMillis();
            // On newer platforms this calls startForegroundService, which expects the started
            // service to call startForeground shortly after starting.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    // Make the map registered for the filename the current cache, or create a new one and
    // start a loader to read it if none is in memory.
    private void switchToFile(String filename, boolean deleteIfNotFound) {
        AudioCacheMap existingMap = getCache(filename);
        if (existingMap == null) {
            // No map for this filename in memory, so start with an empty cache and load the file
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            // The loader fills in the file's contents later; until its LOADED broadcast arrives
            // the current cache is this empty map. startLoader does nothing if this name is
            // already loading.
            startLoader(filename);
        } else {
            // A map for this filename already exists in memory. Reassign the listeners to this
            // service and, if requested, merge the current cache into it.
            existingMap.deleteListener = deleteListener;
            existingMap.statusListener = statusListener;
            // Merging needs the flag and two distinct maps, so a map is never merged into itself.
            if (deleteIfNotFound && currentCache != null && existingMap != currentCache) {
                existingMap.merge(currentCache);
            }
            currentCache = existingMap;
        }
        // The loader receiver applies a plain LOADED broadcast only for the name held here, so it
        // must be set for the load just started to take effect.
        currentCacheFilename = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; the id audio_cache must match the one
        // given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already builds a map, so this replaces it only if it was cleared
        // or is the shared EMPTY map; the status listener is attached here because the initializer
        // attaches only the delete listener.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        this.currentCache.statusListener = statusListener;

        // Set up to listen to status changes from FileDownloader
        if (downloaderReceiver == null) {
            // One receiver handles all five downloader broadcasts and tells them apart by action
            // inside onReceive.
            IntentFilter filter = new IntentFilter("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenvovex.ampunbangjago.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Fenvovex.ampunbangjago.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Fenvovex.ampunbangjago.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts as empty, so no saver broadcast matches until startSaver names a file.
                this.savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenvovex.ampunbangjago.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Fenvovex.ampunbangjago.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Fenvovex.ampunbangjago.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Fenvovex.ampunbangjago.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        // The updater reports on downloads that were handed to it because they belonged to a cache
        // file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenvovex.ampunbangjago.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Fenvovex.ampunbangjago.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Fenvovex.ampunbangjago.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save below, so the broadcasts from that save's
        // saver are no longer received by this instance.
        if (downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFilename = "";
        }

        if (loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a saver for the current file if anything changed since the last confirmed save;
        // with no current filename nothing is saved.
        saveIfChanged();

        if (currentCache != null) {
            // Detaching the listeners stops a map that remains in the static registry from calling
            // back into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START, SET_ITEM and unknown actions do nothing beyond
        // keeping the service started.
        String action = intent.getAction();
        if (action.equals("com.Fenvovex.ampunbangjago.AudioCache.action.START")) {
            // Start the service normally
        } else if (action.equals("com.Fenvovex.ampunbangjago.AudioCache.action.SAVE_CACHE")) {
            // Check the flag to see whether the cache needs to be saved if it has changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Fenvovex.ampunbangjago.extra.ONLY_IF_CHANGED", false);
            String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FILENAME");
            // A missing or empty filename falls back to the current cache file; if both are empty,
            // startSaver receives an empty name and nothing is saved.
            if ((filename == null || filename.length() == 0)
                    && currentCacheFilename != null && currentCacheFilename.length() > 0) {
                filename = currentCacheFilename;
            }
            // With ONLY_IF_CHANGED false the save always starts; with it true, only when
            // lastModifiedTime is newer than lastSavedTime.
            if ( ! onlyIfChanged || hasUnsavedChanges()) {
                // Save the cache if requested or if this is a scheduled save check and something
                // has changed
                saveCache(filename);
            }
        } else if (action.equals("com.Fenvovex.ampunbangjago.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentCacheFilename != null && currentCacheFilename.length() > 0) {
                filename = currentCacheFilename;
            }
            // The loaded result is applied only if this name still equals currentCacheFilename
            // when the LOADED broadcast arrives.
            startLoader(filename);
        } else if (action.equals("com.Fenvovex.ampunbangjago.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.Fenvovex.ampunbangjago.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE becomes forceDownload, which skips the check for a file already in the
            // cache.
            queueDownload(intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI"),
                    intent.getBooleanExtra("com.Fenvovex.ampunbangjago.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.Fenvovex.ampunbangjago.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.Fenvovex.ampunbangjago.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.Fenvovex.ampunbangjago.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service to redeliver a null
        // intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * The set is created lazily and set back to null by receivers once it empties; an ArraySet
     * keeps each URI once however often it is added.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(uri);
    }


    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. lastModifiedTime is set on every status change
        // and after each load or merge. When a SAVED broadcast for the file being saved arrives,
        // lastSavedTime is set to the time that save started, so changes made while it ran still
        // count as unsaved. Both start at 0, so nothing counts as unsaved before the first change.
        return this.lastModifiedTime > this.lastSavedTime;
    }

    /**
     * Saves to currentCacheFilename, so changes are persisted only after a cache file has been
     * selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(this.currentCacheFilename);
        }
    }
    /**
     * Always saves the current map, even when filename names another file.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.currentCache);
    }

    // Start the loader to read the data into a cache map
    final void startLoader(String filename) {
        // Skips a null or empty name and a name already loading; the loader is started as a plain
        // service, not in the foreground.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Fenvovex.ampunbangjago.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // Clearing a matching pending name here keeps a saver receiver from starting the same
            // load again after the next save ends.
            if (filename.equals(this.pendingLoadFilename))
                this.pendingLoadFilename = "";
        }
    }

    // Set the priority for an item in the cache.
    public final void setItemPriority(String sourceUri, int priority) {
        // Each of these setters does nothing when there is no current map, as after onDestroy.
        if (this.currentCache != null) {
            this.currentCache.setPriority(sourceUri, priority);
        }
    }

    // Set the priority and status for an item in the cache.
    public final void setItemStateAndPriority(String sourceUri, int priority, CacheItem.CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setPriorityAndState(sourceUri, priority, status);
        }
    }

    // Set the status of an item in the cache.
    public final void setItemState(String sourceUri, CacheItem.CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setState(sourceUri, status);
        }
    }

    /**
     * Pinning is stored through setAvailable, the same flag the download path sets to true and the
     * delete path sets to false.
     */
    public final void setPinned(String sourceUri, boolean pinned) {
        if (this.currentCache != null) {
            this.currentCache.setAvailable(sourceUri, pinned);
        }
    }

    // Load the given cache file in the background, merge it into the current cache and delete it
    public final void mergeCache(String filename) {
        // filename must not be null, since length is called on it first; an empty name, the
        // current file, or a file flagged not found starts nothing.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentCacheFilename)) {
                // MERGE_AND_DELETE makes the loader receiver, on LOADED, fold the current cache
                // into the loaded map, make that map current and delete the file.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Fenvovex.ampunbangjago.extra.FILENAME", filename);
                intent.putExtra("com.Fenvovex.ampunbangjago.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Make the given file the current cache, saving the previous one first
    public final void selectCache(String filename) {
        // The same name returns at once; with no current name yet, switchToFile merges the working
        // cache into the selected file's map if one is registered; otherwise the outgoing map is
        // registered and saved under its own name before switching.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentCacheFilename)) {
                    return;
                }
                if (currentCacheFilename == null || currentCacheFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Registering the outgoing map keeps it in memory, so a later selectCache of that
                // name reuses it through getCache instead of starting a loader.
                registerCache(currentCacheFilename, currentCache);
                saveCache(currentCacheFilename);
            }
            // deleteIfNotFound is false here because the outgoing map was saved under its own name
            // and must not be merged into the new one.
            switchToFile(filename, false);
        }
    }

    /**
     * How many items each cache map holds at most.
     */
    public static int getDefaultCacheSize() {
        return 1024;
    }

    // Returns true if the file is already cached or has been queued for download
    public final boolean queueDownload(String fromUri, boolean forceDownload, boolean autoPlay, PendingIntent andPlayIntent) {
        // A URI already pending returns true without a second request, so repeated calls start
        // only one download.
        boolean queued = false;
        if (isQueued(fromUri))
            return true;

        // With no current map or a null or empty URI nothing happens and false is returned.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Check whether the file is already in the cache
            if (!forceDownload && currentCache.isCached(fromUri)) {
                // return the file from the cache instead of downloading it again
                String path = currentCache.getFilePath(fromUri);
                // A cache entry whose file is gone from disk falls through and is downloaded
                // again.
                if (new File(path).exists()) {
                    // No notification is started on this path, so activeDownloads stays unchanged
                    // and no receiver decrement is expected for it.
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    queued = true;
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // If the cached file is not there or was not current, download it
            if (ConnectivityChecker.isAvailable()) {
                queued = true;
                // Show a notification while this service is downloading
                startForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build()
                );
                // QUEUED is set before the downloader starts; cancelDownload sends a cancel only
                // for items in QUEUED or DOWNLOADING.
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Create the cache directory if it doesn't exist
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                // The path is made, stored in the map and then read back for TO_PATH, so the
                // downloader writes exactly where the map expects the file.
                String path = currentCache.makeFilePath(fromUri);
                currentCache.setFilePath(fromUri, path);
                Intent downloadService = new Intent(this, FileDownloader.class);
                downloadService.putExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI", fromUri);
                downloadService.putExtra("com.Fenvovex.ampunbangjago.extra.TO_PATH", currentCache.getFilePath(fromUri));
                downloadService.putExtra("com.Fenvovex.ampunbangjago.extra.ACCEPT_HEADER", "audio/*");
                downloadService.putExtra("com.Fenvovex.ampunbangjago.extra.AUTOPLAY", autoPlay);
                // The current filename travels with the download and comes back in its broadcasts,
                // letting the receiver tell whether the finished download belongs to the map that
                // is current at that later time.
                downloadService.putExtra("com.Fenvovex.ampunbangjago.extra.AUDIO_CACHE_FILENAME", this.currentCacheFilename);
                downloadService.putExtra("com.Fenvovex.ampunbangjago.extra.TIMESTAMP", System.currentTimeMillis());
                if (andPlayIntent != null) {
                    downloadService.putExtra("com.Fenvovex.ampunbangjago.extra.AUTOPLAY_INTENT", andPlayIntent);
                }
                downloadService.putExtra("com.Fenvovex.ampunbangjago.extra.OVERWRITE", forceDownload);
                // Reject responses served as HTML
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadService.putStringArrayListExtra("com.Fenvovex.ampunbangjago.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadService);
                // Added after the service is started; the DOWNLOADING broadcast adds the same URI
                // again, which the set absorbs.
                addPendingDownload(fromUri);
            }
        }
        return queued;
    }

    // Start file download with default parameters
    public final boolean downloadFile(String fromUri) {
        // Uses no forced overwrite, no autoplay and no autoplay intent.
        return this.queueDownload(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        // Items not in QUEUED or DOWNLOADING get no request; pendingDownloads and activeDownloads
        // are released only later, when the downloader's CANCELLED broadcast arrives.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getState(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.Fenvovex.ampunbangjago.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI", fromUri);
                intent.putExtra("com.Fenvovex.ampunbangjago.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Fenvovex.ampunbangjago.extra.AUDIO_CACHE_FILENAME", currentCacheFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true whenever the URI is cached in the current map, even if the path is empty or
        // the delete later fails; the outcome is reported only by broadcast.
        if (currentCache != null && fromUri != null && fromUri.length()>0
                && currentCache.isCached(fromUri)) {
            final String filePath = currentCache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleter fileDeleter =
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // The entry stays in the map, marked unavailable and
                                        // READY, so it can be downloaded again.
                                        currentCache.setAvailable(fromUri, false);
                                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                        return;
                                    }
                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            });
                    fileDeleter.execute(filePath);
                } else {
                    // A file already missing from disk is treated as deleted, but no DELETED
                    // broadcast is sent for it.
                    currentCache.setAvailable(fromUri, false);
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String sourceUri) {
        // With no current map this returns CacheItem.empty() rather than null.
        return (this.currentCache != null) ? this.currentCache.getItem(sourceUri) : CacheItem.empty();
    }

    // Returns true if the source file URI is in the current cache
    public final boolean hasItem(String fromUri) {
        return (this.currentCache != null) ? this.currentCache.hasItem(fromUri) : false;
    }

    // Returns true if the source file URI is cached
    public final boolean isCached(String fromUri) {
        return (this.currentCache != null) ? this.currentCache.isCached(fromUri) : false;
    }

    /**
     * These lookups return an empty string, not null, when there is no current map.
     */
    public final String getFilePath(String fromUri) {
        return (this.currentCache != null) ? this.currentCache.getFilePath(fromUri) : "";
    }

    public final String getCacheDirectory() {
        return (this.currentCache != null) ? this.currentCache.getDirectory() : "";
    }

    /**
     * Reverse lookup from a file path to its key in the current map.
     */
    public final String getItemKey(String path) {
        return (this.currentCache != null) ? this.currentCache.getKey(path) : "";
    }

    // This keeps track of files being downloaded. A set is used so that 2 requests to download
    // the same file are counted only once.
    final boolean isQueued(String fromUri) {
        // False when the set is null, which receivers make it once the last pending URI is
        // removed.
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Each action has its own block; an event is applied to the current map when its cache
     * filename matches the current one or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.AUDIO_CACHE_FILENAME");
            // This flag helps avoid changing the "current" cache when the event pertains to a
            // different cache map.
            boolean inCurrentMap = ( filename != null && filename.equals(AudioCacheService.this.currentCacheFilename) );
            // DOWNLOADING is just the switch from QUEUED to DOWNLOADING, not the progress itself
            if ("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI");
                // The URI is also recorded as pending here, so a download that reports DOWNLOADING
                // is tracked even if it was not added before.
                if (fromUri != null && fromUri.length() > 0 &&
                        (inCurrentMap || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    String path = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            // Process the current event
            if ("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (inCurrentMap || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    String path = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.TO_PATH");
                    // Record that this file is available
                    AudioCacheService.this.currentCache.setAvailable(fromUri, true);
                    AudioCacheService.this.currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay sends the PendingIntent carried in the broadcast; one that has been
                    // cancelled is ignored.
                    if (intent.getBooleanExtra("com.Fenvovex.ampunbangjago.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Fenvovex.ampunbangjago.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The pending intent was cancelled
                            }
                        }
                    }
                    // Computed before the URI is removed from pendingDownloads below, because
                    // afterwards isQueued would return false for it.
                    boolean doDispose = inCurrentMap || isQueued(fromUri);
                    // Remove the entry from the pending downloads
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    // Only downloads of the current file or still pending release an active count.
                    // Example: two queued downloads make activeDownloads 2; the first DOWNLOADED
                    // leaves 1, the second reaches 0, saves the map if changed and removes the
                    // notification.
                    if (doDispose) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs apart from the block above, so a download for another file whose URI is
                // also in the current map is both applied to the current map and passed to the
                // updater.
                if ( ! inCurrentMap) {
                    // This download belongs to another cache map. Send it to the updater.
                    fromUri = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI");
                    String path = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        // Pass details to the updater service and request that the
                        // file be saved
                        Intent updaterIntent = new Intent(
                                "com.Fenvovex.ampunbangjago.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // All extras of the downloader broadcast, including AUTOPLAY and
                            // AUTOPLAY_INTENT, are copied onto the updater request before the
                            // filename, key and path are set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.Fenvovex.ampunbangjago.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.Fenvovex.ampunbangjago.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.Fenvovex.ampunbangjago.extra.PATH", path);
                        // The updater's result comes back as an AudioCacheUpdater broadcast
                        // handled by AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (inCurrentMap || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.Fenvovex.ampunbangjago.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Fenvovex.ampunbangjago.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.TO_PATH");
                    // Show just the file name, not the full path, in the notification
                    String status = "";
                    if (path != null) {
                        // Forward slashes are checked first, backslashes only if none is found; a
                        // path with neither is shown whole. Example: /data/cache/a.mp3 is shown as
                        // a.mp3.
                        int lastSlash = path.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = path.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            status = path.substring(lastSlash + 1);
                        } else {
                            status = path;
                        }
                    }
                    // The shared builder is changed in place, so the text and progress set here
                    // remain on it for the next notification built from it.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(status)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI");
                // The item is marked CANCELLED, and the pending entry and active count are
                // released under the same rule as for DOWNLOADED.
                if (fromUri != null && fromUri.length() > 0
                        && (inCurrentMap || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    AudioCacheService.this.currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Evaluated before the URI is removed from pendingDownloads, for the same
                    // reason as in the DOWNLOADED branch.
                    boolean doDispose = inCurrentMap || isQueued(fromUri);
                    if (doDispose) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (inCurrentMap || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    // The item is marked ERROR before the error is broadcast, so its status change
                    // goes out through the map's status listener.
                    AudioCacheService.this.currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded with the URI; without one, a generic
                    // error with an empty file extra is sent.
                    if (error != null && error.length() > 0) {
                        broadcastErrorFor(fromUri, error);
                    } else {
                        broadcastError();
                    }
                    boolean doDispose = inCurrentMap || isQueued(fromUri);
                    if (doDispose) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    // Receive notifications from the saver process
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each of the three outcomes counts only when it names savingFilename; it then clears that
         * name so the file can be saved again, and starts any load that was waiting for the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Fenvovex.ampunbangjago.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // The cache has been saved
                String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only SAVED moves lastSavedTime. Example: a save starts at 1000, an item
                    // changes at 1200, SAVED arrives at 1500; lastSavedTime becomes 1000, and
                    // since 1200 > 1000 hasUnsavedChanges stays true.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.saveStartedTime;
                    broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    // If a file is waiting to be loaded, load it now.
                    if (AudioCacheService.this.pendingLoadFilename != null &&
                            AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        // startLoader clears pendingLoadFilename itself when it starts; the
                        // explicit clear also covers a load skipped because that name was already
                        // loading.
                        startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.Fenvovex.ampunbangjago.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FILENAME");
                // After CANCELLED or ERROR, lastSavedTime is unchanged, so the changes still count
                // as unsaved and the next saveIfChanged starts another save.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null &&
                            AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.Fenvovex.ampunbangjago.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null &&
                            AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        startLoader(AudioCacheService.this.pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    // Receive notifications from the loader process
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Loads started by mergeCache carry MERGE_AND_DELETE and are handled apart from plain
         * loads of the current file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Fenvovex.ampunbangjago.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // The cache has been loaded
                String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.Fenvovex.ampunbangjago.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A background filename was loaded. Merge the current cache into it,
                        // make it current and delete its file.
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentCacheFilename)) {
                            // The loaded map is looked up in the registry by filename; if none is
                            // there, nothing is merged and no LOADED status is broadcast.
                            AudioCacheMap bgMap = AudioCacheService.getCache(filename);
                            if (bgMap != null) {
                                // Replace callbacks with the current service's
                                bgMap.deleteListener = deleteListener;
                                bgMap.statusListener = statusListener;
                                // Merge the current cache into it
                                if (bgMap != AudioCacheService.this.currentCache &&
                                        AudioCacheService.this.currentCache != null)
                                    bgMap.merge(AudioCacheService.this.currentCache);
                                // The loaded map becomes current but keeps the current filename,
                                // so later saves write the merged data to the current file.
                                AudioCacheService.this.currentCache = bgMap;
                                // Register the map under the current cache filename
                                AudioCacheService.registerCache(currentCacheFilename, currentCache);
                                // Delete the file from disk
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                // The name is resolved in the app's private files directory by
                                // getFileStreamPath before the asynchronous delete.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // No action on a background file deletion
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }
                                // Flagged as not found so a later mergeCache of this name starts
                                // no loader, and dropped from the registry, so the map stays
                                // registered only under the current filename.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMapsByName != null)
                                    cacheMapsByName.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the modified time makes hasUnsavedChanges true, so the
                            // merged result is saved on the next saveIfChanged.
                            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheFilename)){
                        // switchToFile takes whatever map is registered under the name; if that is
                        // not the map already current, the current map is merged into it so items
                        // changed during the load are kept.
                        switchToFile(filename, true);
                        // If this file was specified as waiting to be loaded, remove that entry
                        if (filename.equals(AudioCacheService.this.pendingLoadFilename))
                            pendingLoadFilename = "";
                        AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFilename lets the same file be loaded again later; a
                        // plain load whose file is no longer current is ignored and leaves it set.
                        loadingFilename = "";
                    }
                }
            } else if ("com.Fenvovex.ampunbangjago.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.Fenvovex.ampunbangjago.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.Fenvovex.ampunbangjago.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only flagged, with no broadcast; a missing current file
                // is reported as an error only if it is the file being loaded.
                if (merge) {
                    // Mark this filename so that future requests for it don't waste time looking
                    // for a file that doesn't exist
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // Treat a file that is not found as an error
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.Fenvovex.ampunbangjago.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.Fenvovex.ampunbangjago.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; plain-load errors count
                // only for the file being loaded.
                if (!merge && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    // Receive notifications from the updater process
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of downloads handed to the updater; only keys still pending here release
         * an active download and can end the foreground state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Fenvovex.ampunbangjago.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.KEY");
                String path = "";
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.PATH");
                    // Autoplay uses the PendingIntent carried in the updater's broadcast; a
                    // cancelled one is ignored.
                    if (intent.getBooleanExtra("com.Fenvovex.ampunbangjago.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Fenvovex.ampunbangjago.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The pending intent was cancelled
                            }
                        }
                    }
                    // Remove the entry from the pending downloads. When all pending downloads
                    // are done, save the current cache.
                    if (isQueued(key)) {
                        // The DOWNLOADED branch of the downloader receiver may already have
                        // removed this key when the URI was also in the current map; in that case
                        // only the DOWNLOADED broadcast below is sent.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Send an event confirming that the background cache was updated
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Fenvovex.ampunbangjago.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.KEY");
                // CANCELLED and ERROR release the pending entry and active count just as SAVED
                // does, but send no status broadcast.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the cache
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.Fenvovex.ampunbangjago.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the cache
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Carries the URI and the path of the file already on disk, the same extras used by the
     * DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String existingPath) {
        // Broadcast a status message
        Intent localIntent = new Intent();
        localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.TO_PATH", existingPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * Sent both for downloads finished in the current map and for downloads the updater saved into
     * another file.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        // Broadcast a status message
        Intent localIntent = new Intent();
        localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    private void broadcastDownloading(final String fromUri, final String path) {
        // Broadcast a status message
        Intent localIntent = new Intent();
        localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * Sent after a plain load of the current file and after a successful merge load, with the
     * loaded filename.
     */
    final void broadcastLoaded(String filename) {
        // Broadcast a status message
        Intent localIntent = new Intent();
        localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    final void broadcastSaved(String filename) {
        // Broadcast a status message
        Intent localIntent = new Intent();
        localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    final void broadcastCancelled(String filename) {
        // Broadcast a status message
        Intent localIntent = new Intent();
        localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    // Broadcasts for a single item where a full error message is supplied
    final void broadcastErrorFor(String fromUri, String error) {
        // Broadcast a status message
        Intent localIntent = new Intent();
        localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in ERROR_MESSAGE and the URI in FILE, the extra the status-change
        // broadcast uses for its filename.
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.ERROR_MESSAGE", error);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    // Broadcast an error with the given text in the file extra
    final void broadcastError(String filename) {
        // Broadcast a status message
        Intent localIntent = new Intent();
        // No ERROR_MESSAGE extra is set, so receivers reading it get null.
        localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    // Broadcast an error without a file
    final void broadcastError() {
        // An empty FILE extra marks an error that is not tied to one item.
        this.broadcastError("");
    }

    final void broadcastDeleted(String fromUri, String path) {
        // Broadcast a status message
        Intent localIntent = new Intent();
        localIntent.setAction("com.Fenvovex.ampunbangjago.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Fenvovex.ampunbangjago.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Built once and reused for every notification, so values set in one call, such as progress,
     * stay for the next; the channel id matches the channel created in onCreate and is ignored on
     * older platforms.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null)
            this.notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return this.notificationBuilder;
    }
}
