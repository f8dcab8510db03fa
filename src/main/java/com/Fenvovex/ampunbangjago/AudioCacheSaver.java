/*
 * An IntentService, so saves run one at a time on a worker thread. The foreground notification is
 * posted in onStartCommand on the main thread, before the intent is queued. The map comes from
 * AudioCacheService's registry by filename. The static helpers below are shared with
 * AudioCacheUpdater and FileDownloader.
 */
package com.Fenvovex.ampunbangjago;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started in the foreground with FILENAME: writes the cache map registered under that name to
 * the app's private file of that name, then broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheLoader reads the file name from this same key.
     */
    static final String EXTRA_FILENAME = "com.Fenvovex.ampunbangjago.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This must come before super, which only queues the intent. Without it, a service started
        // with startForegroundService would miss the deadline.
        startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // With no registered map the result is ERROR, and the file is left untouched.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only FILENAME is echoed here, unlike the loader and updater, which echo the whole
        // request.
        Intent extras = new Intent();
        extras.putExtra(EXTRA_FILENAME, filename);
        broadcast(this, "com.Fenvovex.ampunbangjago.AudioCacheSaver.broadcast." + result, extras);
    }

    // A service started with startForegroundService has to call startForeground at once
    static void startForegroundNotification(Service service) {
        // The saver and updater use the same notification id, so they share one ongoing
        // notification.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(true)
                        .build());
    }

    // A local broadcast with CATEGORY_DEFAULT and the extras of the given intent
    static void broadcast(Context context, String action, Intent extras) {
        Intent intent = new Intent(action);
        // An intent with a category matches only filters that list it, so receivers must include
        // CATEGORY_DEFAULT, as the player's filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        // LocalBroadcastManager delivers only inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
