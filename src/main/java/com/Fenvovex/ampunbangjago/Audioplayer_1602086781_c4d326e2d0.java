/*
 * Starts by registering for the playlist manager's broadcasts and then asking it to load the
 * stored playlist. NOT_LOADED makes it request an expansion, and LOADED or EXPANDED refill tracks
 * and the adapter in step. A tap goes to TrackLoader with a per-item callback that hands the data
 * to play. A long press cancels any earlier tag read, starts one on a single worker thread with
 * its own MediaMetadataRetriever, and posts the outcome to the main thread. There it fills the
 * trackInfo fields that onCreateDialog reads for dialog 2.
 */
package com.Fenvovex.ampunbangjago;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The player screen, the app's launcher activity. It loads its playlist through its playlist
 * manager (a first start has the manager build it from the app's track arrays and save it) and
 * lists the tracks. A tap loads a track through the audio cache and plays it; a long press shows
 * the tags of the track's cached file (dialog 3 while they are read, then dialog 2).
 */
public class Audioplayer_1602086781_c4d326e2d0 extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Set only by TrackLoadCallback.onError, for codes -3 and -1.
     */
    String loadErrorMessage;
    /**
     * These fields are written on the main thread by the info callbacks and read once by
     * onCreateDialog when dialog 2 is built.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoComment = "";
    String trackInfoDescription = "";
    boolean trackInfoReady;

    /**
     * Kept parallel to the adapter, so a list position is also an index into this list.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Bound to the main looper, so results from the tag-reading thread are posted back to where
     * dialogs and fields may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so tag reads run one at a time in submission order.
     */
    private final ExecutorService trackInfoExecutor = Executors.newSingleThreadExecutor();
    private ArrayAdapter<String> adapter;
    private TrackLoader trackLoader;
    private MediaPlayer mediaPlayer;
    private Future<?> trackInfoRead;
    // Lives from the start of a tag read until the screen has taken its result
    private MediaMetadataRetriever retriever;

    /**
     * LocalBroadcastManager delivers on the main thread, so this may touch the adapter directly.
     * LOADED and EXPANDED both just show the current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1602086781_c4d326e2d0_PlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandNewPlaylist();
            else
                showTracks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        ListView list = (ListView) findViewById(R.id.track_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        IntentFilter filter = new IntentFilter(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.PLAYLIST_EXPANDED);
        // Broadcasts sent through AudioCacheSaver.broadcast carry CATEGORY_DEFAULT and would not
        // match a filter without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is requested, so the manager's answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        trackLoader = new TrackLoader(this);
        startService(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no playlist broadcast reaches the activity while it is being torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        trackLoader.close();
        // The read is cancelled before the retriever is released, and shutdownNow interrupts any
        // task still running on the worker.
        stopTrackInfoRead();
        releaseRetriever();
        trackInfoExecutor.shutdownNow();
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }

    // No playlist is stored yet: make a new one and have the manager fill it from the track arrays
    private void expandNewPlaylist() {
        // A new empty playlist becomes current first, since showTracks later reads the current
        // playlist rather than anything in the broadcast.
        Audioplayer_1602086781_c4d326e2d0_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
        startService(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.createExpandIntent(this,
                R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types,
                getString(R.string.playlist_file), true));
    }

    private void showTracks() {
        // Both lists are cleared together to keep them aligned. A null playlist leaves the list
        // empty.
        tracks.clear();
        adapter.clear();
        Playlist playlist = Audioplayer_1602086781_c4d326e2d0_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            for (AudioItem track : playlist.tracks) {
                tracks.add(track);
                adapter.add(track.title);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // Each tap gets a new callback bound to its own item, so results for different taps do not
        // share state.
        trackLoader.load(item, new TrackLoadCallback(this, item));
    }

    private void play(TrackData data) {
        // Releasing the previous player stops it and frees its native resources, so only one track
        // plays at a time.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(data.path);
            // prepare is synchronous and runs on the main thread. On IOException the new player
            // stays unreleased until the next play or onDestroy.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Toast.makeText(this, R.string.unable_to_play, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showTrackInfo(tracks.get(position));
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    // Reads the tags of the track's cached file off the main thread
    private void showTrackInfo(AudioItem item) {
        // The progress dialog is shown first on both paths. The no-tag path posts its work, so it
        // runs after this call returns.
        showDialog(3);
        String path = trackLoader.getCachedPath(item.file);
        // An empty path gives no file to read, so dialog 2 shows only the title and description.
        if (path.length() == 0) {
            handler.post(new ShowTrackInfoWithoutTags(this, item));
            return;
        }
        // The earlier read and retriever are dropped first, so at most one retriever is alive at a
        // time.
        stopTrackInfoRead();
        releaseRetriever();
        // The lambda captures the local tags, because the retriever field can be replaced by a
        // later long press before this task runs.
        MediaMetadataRetriever tags = retriever = new MediaMetadataRetriever();
        TrackInfoListener listener = new TrackInfoCallback(this, item);
        trackInfoRead = trackInfoExecutor.submit(() -> {
            try {
                tags.setDataSource(path);
                TrackInfo info = new TrackInfo(tag(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(tags, MediaMetadataRetriever.METADATA_KEY_YEAR));
                // Posted to the main thread, because the listener touches dialogs and activity
                // fields.
                handler.post(() -> listener.onTrackInfo(info));
            } catch (RuntimeException e) {
                handler.post(new ShowTrackInfoFailure(this));
            }
        });
    }

    private static String tag(MediaMetadataRetriever tags, int key) {
        String value = tags.extractMetadata(key);
        // extractMetadata returns null for a missing tag. Empty strings keep the dialog text free
        // of "null".
        return value != null ? value : "";
    }

    // Dialog 2 is built again, with the new fields, when it is shown next
    private void dropTrackInfoDialog() {
        // The Activity caches each managed dialog by id, so without this an older dialog 2 would
        // reappear with stale text.
        removeDialog(2);
    }

    private void stopTrackInfoRead() {
        if (trackInfoRead != null) {
            // cancel(true) interrupts a running read, and a read not yet started never runs.
            // Nulling the field makes a second call a no-op.
            trackInfoRead.cancel(true);
            trackInfoRead = null;
        }
    }

    private void releaseRetriever() {
        if (retriever != null) {
            try {
                // The field is cleared even when release throws, so the retriever is never
                // released twice.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
            retriever = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            // The builder reads the fields only now, at creation time. Later field changes show
            // only after dropTrackInfoDialog.
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(getString(R.string.track_info, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                            trackInfoComment, trackInfoDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // For any other id, super returns no dialog.
        return super.onCreateDialog(id);
    }

    private static final class TrackLoadCallback
            implements TrackLoader.Callback
    {
        TrackLoadCallback(Audioplayer_1602086781_c4d326e2d0 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        final Audioplayer_1602086781_c4d326e2d0 owner;
        final AudioItem item;

        /**
         * Has the owner play the loaded data.
         */
        @Override
        public final void onLoaded(TrackData data)
        {
            // play releases the previous player and starts this data, reporting failure with a
            // toast.
            owner.play(data);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -3 and -1 record the message on the owner. Any other code is ignored.
            if ((code == -3) || (code == -1)) {
                owner.loadErrorMessage = message;
            }
        }
    }

    private static final class TrackInfoCallback
            implements TrackInfoListener
    {
        TrackInfoCallback(Audioplayer_1602086781_c4d326e2d0 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        final Audioplayer_1602086781_c4d326e2d0 owner;
        final AudioItem item;

        /**
         * Closes dialog 3, then fills every trackInfo field before setting trackInfoReady and showing
         * dialog 2.
         */
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // The progress dialog is removed before dialog 2 appears. stopTrackInfoRead only
            // clears the finished future here.
            owner.removeDialog(3);
            owner.stopTrackInfoRead();
            owner.trackInfoTitle = item.title;
            // With null info, the three tag fields become empty rather than keeping the previous
            // track's values.
            if (info != null)
            {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // The comment is always cleared, whether or not info is present.
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            // The old dialog 2 is dropped before showDialog, so it is rebuilt from the fields just
            // set.
            owner.dropTrackInfoDialog();
            owner.trackInfoReady = true;
            // The retriever is released only now, after its values have been copied into
            // TrackInfo.
            owner.releaseRetriever();
            owner.showDialog(2);
        }
    }

    private static final class ShowTrackInfoWithoutTags
            implements Runnable
    {
        ShowTrackInfoWithoutTags(Audioplayer_1602086781_c4d326e2d0 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        final Audioplayer_1602086781_c4d326e2d0 owner;
        final AudioItem item;

        /**
         * Same result as a track-info callback with null info. Title and description come from the
         * item; every tag field is empty.
         */
        @Override
        public final void run()
        {
            // This also clears any read or retriever left from an earlier long press.
            owner.removeDialog(3);
            owner.stopTrackInfoRead();
            owner.releaseRetriever();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            owner.dropTrackInfoDialog();
            // trackInfoReady is set only after all fields are filled, and before dialog 2 is shown.
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    }

    private static final class ShowTrackInfoFailure
            implements Runnable
    {
        ShowTrackInfoFailure(Audioplayer_1602086781_c4d326e2d0 owner)
        {
            this.owner = owner;
        }

        final Audioplayer_1602086781_c4d326e2d0 owner;

        @Override
        public final void run()
        {
            // Closes dialog 3 and shows a toast instead of dialog 2.
            owner.removeDialog(3);
            // Dialog 2 is not shown, and the trackInfo fields keep the values from the last
            // successful read.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
