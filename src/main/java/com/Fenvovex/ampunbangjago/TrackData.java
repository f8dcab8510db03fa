/*
 * Immutable holder; TrackLoader builds it from the TO_PATH extra of a cache broadcast.
 */
package com.Fenvovex.ampunbangjago;

/**
 * A loaded track: the local path of its file.
 */
public class TrackData {
    public final String path;

    public TrackData(String path) {
        this.path = path;
    }
}
