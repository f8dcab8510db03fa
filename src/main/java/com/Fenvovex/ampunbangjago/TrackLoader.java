/*
 * Tracks waiting loads in a map from track URI to callback. load queues a download at once when
 * the service is bound; otherwise onServiceConnected queues every waiting URI. A local broadcast
 * receiver removes the entry and calls back on DOWNLOADED or ALREADY_IN_CACHE, while one ERROR
 * broadcast can fail every waiting URI whose cache item is in ERROR. The constructor registers the
 * receiver and binds, so each loader needs exactly one close.
 */
package com.Fenvovex.ampunbangjago;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads tracks through the audio cache: binds AudioCacheService, queues the download of a track's
 * file and calls back once the cache has it (DOWNLOADED or ALREADY_IN_CACHE), or with code -3 when
 * the cache refuses the download and -1 when it broadcasts an error for it.
 */
public class TrackLoader implements ServiceConnection {
    public interface Callback {
        void onLoaded(TrackData data);

        void onError(String message, int code);
    }

    private static final String BROADCAST_PREFIX = "com.Fenvovex.ampunbangjago.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.Fenvovex.ampunbangjago.extra.";

    private final Context context;
    // Callbacks by the URI of the track they wait for
    private final Map<String, Callback> pending = new LinkedHashMap<>();
    /**
     * Null until the asynchronous bind completes and after a disconnect or close; every use of it
     * checks for null or runs only when bound.
     */
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST_PREFIX + "ERROR").equals(intent.getAction())) {
                onCacheError(intent);
                return;
            }
            // Removing before calling makes each callback fire once; a broadcast for a URI with no
            // entry, such as a download started elsewhere, is ignored.
            Callback callback = pending.remove(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
            if (callback != null)
                callback.onLoaded(new TrackData(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH")));
        }
    };

    public TrackLoader(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "ERROR");
        // An intent matches only when the filter holds all of the intent's categories, so this
        // lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // bindService returns before the service is connected, so loads made right after
        // construction wait in pending until onServiceConnected.
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void load(AudioItem item, Callback callback) {
        // A second load for the same URI replaces the earlier callback, and only the latest is
        // called. The map keeps insertion order, so onServiceConnected queues in load order.
        pending.put(item.file, callback);
        if (service != null)
            queue(item.file);
    }

    // The local path of the track's cached file, or "" when it has none
    public String getCachedPath(String uri) {
        // Checks both that the cache lists the URI and that its file is still on disk, so a file
        // deleted behind the cache's back gives "".
        if (service == null || !service.isCached(uri))
            return "";
        String path = service.getFilePath(uri);
        return new File(path).exists() ? path : "";
    }

    public void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(this);
        // After close, load only records callbacks and getCachedPath returns "".
        service = null;
    }

    private void queue(String uri) {
        // queue runs only for URIs in pending, so remove returns the callback just stored; a
        // refused download removes it and reports code -3.
        if (!service.queueDownload(uri, false, false, null))
            pending.remove(uri).onError(context.getString(R.string.no_connection), -3);
    }

    // The error names no URI: it is for the waiting tracks whose items the cache set to ERROR
    private void onCacheError(Intent intent) {
        // Message fallback order: ERROR_MESSAGE, then the FILE extra, which AudioCacheTest shows
        // holds the failing URI, then the download_failed string.
        String message = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
        if (message == null)
            message = intent.getStringExtra(EXTRA_PREFIX + "FILE");
        if (message == null || message.length() == 0)
            message = context.getString(R.string.download_failed);
        // Iterates a copy of the keys so that removing entries inside the loop cannot throw
        // ConcurrentModificationException.
        for (String uri : new ArrayList<>(pending.keySet())) {
            // While unbound no callback fires, and every URI stays pending for a later broadcast.
            if (service != null && service.getCacheItem(uri).state == CacheItem.CacheState.ERROR)
                pending.remove(uri).onError(message, -1);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only when the service returns a ServiceBinder in this process.
        service = ((ServiceBinder<AudioCacheService>) binder).getService();
        // A copy, because queue removes the URIs that the cache refuses.
        for (String uri : new ArrayList<>(pending.keySet()))
            queue(uri);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Pending callbacks are kept; a reconnect runs onServiceConnected again and queues them
        // all.
        service = null;
    }
}
