/*
 * A mutable record that AudioCacheMap creates, copies, saves and evicts. Its defaults describe a
 * URI that is known but has no file, priority 0 and is not available.
 */
package com.Fenvovex.ampunbangjago;

/**
 * One entry of an AudioCacheMap: a source URI, the local file it is downloaded to, its state,
 * its priority and whether the file is available (cached).
 */
public class CacheItem {
    /**
     * save and load write and read these by name, so renaming a constant makes older files fail to
     * load.
     */
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String sourceUri;
    /**
     * Never null by default. Eviction treats "" as no file to delete, and getKey compares against
     * it.
     */
    public String filePath = "";
    public CacheState state = CacheState.READY;
    /**
     * Eviction drops the lowest value first, so a new item at 0 is among the first to go.
     */
    public int priority;
    public boolean available;

    public CacheItem(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    // An item that names nothing, for URIs that are not in a map
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
