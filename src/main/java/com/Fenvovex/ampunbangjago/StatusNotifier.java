/*
 * Lets a cache hold one listener, told the filename and new CacheState; AudioCacheTest registers a
 * lambda that records each state.
 */
package com.Fenvovex.ampunbangjago;

/**
 * Something whose cache items change state, and that tells one registered listener of each change.
 */
public interface StatusNotifier {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    // Registers the listener told of every state change, or none when it is null
    void setStatusListener(StatusListener listener);
}
