/*
 * A single-method callback, so a lambda can implement it.
 */
package com.Fenvovex.ampunbangjago;

/**
 * Told, on the main thread, of the tags read from a track's file.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
