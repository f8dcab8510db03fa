/*
 * Runs on the IntentService worker thread, one intent at a time. The map is read and registered
 * before the broadcast goes out, so a receiver of LOADED can fetch it at once by FILENAME.
 */
package com.Fenvovex.ampunbangjago;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name (where
 * AudioCacheService looks for it when LOADED arrives) and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // ERROR stays the result for any IOException other than a missing file, such as a
        // truncated file or one holding a state name that CacheState lacks.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The incoming intent is passed as the extras, so every extra it carried comes back on the
        // broadcast.
        AudioCacheSaver.broadcast(this, "com.Fenvovex.ampunbangjago.AudioCacheLoader.broadcast." + result, intent);
    }
}
