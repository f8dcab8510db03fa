/*
 * Keeps the last playlist handed to each hook in volatile static fields, so any thread reads the
 * newest reference. Nothing here copies, checks or clears it, and null is stored as given.
 */
package com.Fenvovex.ampunbangjago;

/**
 * The hooks through which the playlist managers tell the audio service of a playlist. The service
 * that plays a whole playlist is not part of this app; the hooks record the playlist as handed.
 */
public final class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
