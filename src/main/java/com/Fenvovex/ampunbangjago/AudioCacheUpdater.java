/*
 * Runs on an IntentService worker thread, under a foreground notification posted in
 * onStartCommand. Changing the registered map in place lets the live cache see the download at
 * once. Without a registered map, it works on a loaded copy or a new empty one, so that only the
 * file changes.
 */
package com.Fenvovex.ampunbangjago;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is not the current one: marks KEY
 * available and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * the one in the file) and writes that file. It broadcasts SAVED, or ERROR, with the extras it
 * was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.Fenvovex.ampunbangjago.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
                map = loadOrCreate(filename);
            // Each setter takes the map's lock on its own, and setState notifies statusListener
            // only when the state changes.
            map.setFilePath(key, intent.getStringExtra("com.Fenvovex.ampunbangjago.extra.PATH"));
            map.setAvailable(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // save takes the class-wide lock, so this write cannot interleave with AudioCacheSaver
            // writing the same file.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The request is the extras source, so KEY, PATH and AUDIO_CACHE_FILENAME all return to
        // the receiver.
        AudioCacheSaver.broadcast(this, "com.Fenvovex.ampunbangjago.AudioCacheUpdater.broadcast." + result, intent);
    }

    private AudioCacheMap loadOrCreate(String filename) throws IOException {
        try {
            return AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
    }
}
