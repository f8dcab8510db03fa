/*
 * An immutable value set once in the constructor. The player lists title, passes file to the track
 * loader and tag reader, and shows description in the info dialog.
 */
package com.Fenvovex.ampunbangjago;

/**
 * One track of a playlist: its file (a URI), title, description and track type.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
