/*
 * Holds one playlist and moves it between memory and a private file. Playlist keeps an id, a name,
 * a track list and eight optional detail strings, which details and setDetails pass as one array
 * in a fixed order. Expander appends tracks from parallel arrays under a volatile stage, and build
 * copies the result into a plain Playlist. FileStore writes the file in one call, but reading
 * takes two calls in order: readHeader loads the file into memory and checks the mark, then
 * readPlaylist parses the rest of the same stream. A CANCELLED state set from outside survives
 * every later setState.
 */
package com.Fenvovex.ampunbangjago;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the metadata that the playlist managers copy. FileStore writes and
 * reads it as an app's private file, Expander builds it from string arrays; PlaylistLoader and
 * PlaylistExpander are the same two under the names that the other manager uses.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * The same list is filled by Expander.addTracks and by readPlaylist; build copies the
     * AudioItem references into a new list, so later additions do not reach a built playlist.
     */
    public final List<AudioItem> tracks = new ArrayList<>();
    public String dataFolder;
    public String imageFolder;
    public String thumbnailFolder;
    public String extraData;
    public String author;
    public String artwork;
    public String description;
    public String category;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Index order 0 to 7 must match setDetails, and FileStore writes and reads the details in this
     * order, so reordering changes the file layout and misreads files already saved.
     */
    String[] details() {
        return new String[] {dataFolder, imageFolder, thumbnailFolder, extraData, author, artwork, description, category};
    }

    /**
     * Needs an array of at least eight entries, or it throws ArrayIndexOutOfBoundsException;
     * entries past index 7 are ignored.
     */
    void setDetails(String[] details) {
        dataFolder = details[0];
        imageFolder = details[1];
        thumbnailFolder = details[2];
        extraData = details[3];
        author = details[4];
        artwork = details[5];
        description = details[6];
        category = details[7];
    }

    /**
     * A playlist being built: addTracks adds one track for each entry of four parallel arrays,
     * build gives the playlist. cancel stops addTracks between two tracks.
     */
    public static class Expander extends Playlist {
        private enum Stage { PENDING, EXPANDING, DONE, CANCELLED }

        /**
         * Volatile, so a cancel made on another thread is seen by the running addTracks loop at
         * its next check.
         */
        private volatile Stage stage = Stage.PENDING;

        public Expander(String id, String name) {
            super(id, name);
        }

        /**
         * Only PENDING moves to EXPANDING, so a cancelled expander stays cancelled and adds
         * nothing. The count is the shortest array: with 3 files, 2 titles and 4 of the others,
         * two tracks are added. A null array throws NullPointerException, and repeated calls
         * append.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (stage == Stage.PENDING)
                stage = Stage.EXPANDING;
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
            // The stage is read again before every track, so a cancel stops the loop between two
            // tracks and keeps those already added.
            for (int i = 0; i < count && stage != Stage.CANCELLED; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * Only EXPANDING becomes DONE: an expander that never ran stays PENDING and a cancelled
         * one stays CANCELLED, yet build still returns whatever tracks it holds.
         */
        public Playlist build() {
            if (stage == Stage.EXPANDING)
                stage = Stage.DONE;
            Playlist playlist = new Playlist(id, name);
            playlist.setDetails(details());
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            stage = Stage.CANCELLED;
        }

        public boolean isCancelled() {
            return stage == Stage.CANCELLED;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.EXPANDING;
        }
    }

    public static class PlaylistExpander extends Expander {
        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public boolean isPreparing() {
            return isPending();
        }

        public boolean isExpanding() {
            return isRunning();
        }
    }

    /**
     * Made with a playlist, writes it to an app's private file behind a header of a format mark
     * and the time saved. Made empty, reads the header (readHeader), then the playlist.
     */
    public static class FileStore {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Always the first string of a file; readHeader requires an exact match, so changing it
         * makes every earlier file fail to load.
         */
        private static final String MARK = "com.Fenvovex.ampunbangjago.Playlist 1";

        /**
         * Public and volatile so that a manager can set CANCELLED directly from another thread,
         * and that value then holds because setState never overwrites it.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds from System.currentTimeMillis at save; set only when a header's mark
         * matches, so it keeps its earlier value, 0 for a new store, after a failed read.
         */
        public long timestamp;
        /**
         * Null when made with the empty constructor, and write needs a playlist, so only a store
         * made with one may write.
         */
        private final Playlist playlist;
        /**
         * Set by readHeader over the whole file held in memory; readPlaylist continues from where
         * the header ended.
         */
        private DataInputStream in;

        public FileStore() {
            this(null);
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Layout: mark, time, id, name, eight flagged details, track count, then four flagged
         * strings per track. MODE_PRIVATE replaces any earlier file of that name. If a write
         * throws, the exception propagates and DONE is never set.
         */
        public void write(Context context, String filename) throws IOException {
            setState(State.SAVING);
            DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                out.writeUTF(MARK);
                out.writeLong(System.currentTimeMillis());
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                // Details may be null, so they go through writeString's flag; id and name use
                // writeUTF directly and must not be null.
                for (String detail : playlist.details())
                    writeString(out, detail);
                // The count comes first so that readPlaylist knows how many four-string groups
                // follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            } finally {
                // Closing in finally releases the file even when a write throws.
                out.close();
            }
            setState(State.DONE);
        }

        // A missing file throws FileNotFoundException; a header without the mark fails the read
        public void readHeader(Context context, String filename) throws IOException {
            setState(State.LOADING);
            // The whole file is copied into memory in 8 KB reads and closed here, so readPlaylist
            // never needs the file open.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream file = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = file.read(buffer)) != -1; )
                    bytes.write(buffer, 0, count);
            } finally {
                file.close();
            }
            in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            try {
                // A wrong mark or a file too short to hold a header, which ends in an IOException
                // such as EOFException, falls through to FAILED without throwing; callers must
                // check hasFailed before calling readPlaylist. A match leaves the state LOADING.
                if (MARK.equals(in.readUTF())) {
                    timestamp = in.readLong();
                    return;
                }
            } catch (IOException e) {
                // not a playlist file
            }
            setState(State.FAILED);
        }

        /**
         * Must follow a readHeader whose mark matched, because it reads the stream in exactly the
         * order that write used.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // Java evaluates arguments left to right, so the id is read before the name, as write
            // stored them.
            Playlist read = new Playlist(in.readUTF(), in.readUTF());
            // details() serves only to get an array of the right length, eight; each value is
            // overwritten from the file.
            String[] details = read.details();
            for (int i = 0; i < details.length; i++)
                details[i] = readString(in);
            read.setDetails(details);
            // The count comes from the file; zero or a negative count adds no tracks.
            for (int count = in.readInt(); count > 0; count--)
                read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
            setState(State.DONE);
            return read;
        }

        // A cancel set by a manager stays
        private void setState(State next) {
            // So DONE or FAILED set after a cancel leave the state CANCELLED, and isCancelled
            // stays true even when the write completed.
            if (state != State.CANCELLED)
                state = next;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        /**
         * A null becomes a single false byte. "ab" becomes a true byte, a two-byte length of 2,
         * then two bytes, so readString can tell null apart from a string.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }

        /**
         * The exact inverse of writeString: the flag decides whether a UTF string follows.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    public static class PlaylistLoader extends FileStore {
        // The loader's states are the store's; LoaderState names the one that the manager sets
        public interface LoaderState {
            /**
             * The same constant as State.CANCELLED, so a loader compares its state against either
             * name.
             */
            State CANCELLED = State.CANCELLED;
        }

        /**
         * Copied from timestamp by readFrom, so after a failed header it keeps the earlier
         * timestamp value too.
         */
        public long savedAt;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            super(playlist);
        }

        public void readFrom(Context context, String filename) throws IOException {
            readHeader(context, filename);
            savedAt = timestamp;
        }

        public Playlist getPlaylist(Context context) throws IOException {
            return readPlaylist(context);
        }

        public void writeTo(Context context, String filename) throws IOException {
            write(context, filename);
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }
}
