/*
 * Tests the player screen through Host. Tracks are saved as the app's playlist file before the
 * screen starts, taps and long presses go straight through the list's listeners, and host.await
 * waits on the screen's fields (trackInfoReady, loadErrorMessage, mediaPlayer) or on shadow state.
 * Downloads come from Host's local server, while URIs on port 1 are never answered by it, so those
 * tracks are never cached.
 */
package com.Fenvovex.ampunbangjago;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Rule
    public final Host host = new Host();
    private Audioplayer_1602086781_c4d326e2d0 screen;
    private ListView list;

    // Stores the app's playlist with these tracks (URI, title), then starts the screen
    private void launchWith(String... tracks) throws Exception {
        Playlist playlist = new Playlist("tracks", "Tracks");
        // Arguments come in pairs, URI then title; an odd count throws at tracks[i + 1]. For ("u",
        // "Song") one AudioItem gets description "about Song" and type "audio".
        for (int i = 0; i < tracks.length; i += 2)
            playlist.tracks.add(new AudioItem(tracks[i], tracks[i + 1], "about " + tracks[i + 1], "audio"));
        // Same file name the first-start test waits for, so the screen finds this list instead of
        // the placeholder tracks.
        new Playlist.PlaylistLoader(playlist).writeTo(host.app, "tracks.playlist");
        launch();
    }

    private void launch() throws Exception {
        screen = host.launch();
        list = screen.findViewById(R.id.track_list);
        // Returns once the adapter holds any item.
        host.await(() -> list.getCount() > 0);
    }

    private void longPress(int position) throws Exception {
        // The listener is called directly with no view and an id equal to the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Either outcome ends the wait, tags ready or a toast shown, so each test asserts which
        // one happened.
        host.await(() -> screen.trackInfoReady || ShadowToast.shownToastCount() > 0);
    }

    private String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartBuildsSavesAndListsThePlaylist() throws Exception {
        launch();
        assertEquals(2, list.getCount());
        // With no stored playlist the screen lists placeholder tracks.
        assertEquals("Placeholder track 1", list.getItemAtPosition(0));
        // The playlist file is saved asynchronously, hence the wait.
        host.await(() -> host.app.getFileStreamPath("tracks.playlist").exists());
    }

    @Test
    public void tappedTrackPlaysFromTheCacheAndLongPressShowsItsTags() throws Exception {
        String uri = host.serve("/song.mp3", 200, "audio/mpeg", new byte[100]);
        launchWith(uri, "Song");
        assertEquals("Song", list.getItemAtPosition(0));
        // Every data source reports 1000 ms of audio and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        list.performItemClick(null, 0, 0);
        host.await(() -> ReflectionHelpers.getField(screen, "mediaPlayer") != null);
        MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
        String path = host.service(AudioCacheService.class).getFilePath(uri);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The player was given the cached file's path, not the remote URI.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());

        // Tags are keyed by the cached path; album is left unset, so its line in the dialog stays
        // empty.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        longPress(0);
        assertEquals("An artist", screen.trackInfoArtist);
        // Artist, album and year lines, a blank line, then the track's description.
        assertEquals("Artist: An artist\nAlbum: \nYear: 1999\n\nabout Song", dialogText());
    }

    @Test
    public void loadErrorsLeaveTheirMessage() throws Exception {
        launchWith(host.serve("/gone.mp3", 404, "audio/mpeg", new byte[1]), "Gone", "http://127.0.0.1:1/x.mp3", "Offline");
        list.performItemClick(null, 0, 0);
        // The first track's server answers 404, which the message carries.
        host.await(() -> screen.loadErrorMessage != null);
        assertTrue(screen.loadErrorMessage.contains("404"));

        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Waits until ConnectivityChecker has taken the no-connectivity broadcast.
        host.await(() -> !ConnectivityChecker.isAvailable());
        list.performItemClick(null, 1, 1);
        // No wait here: the offline message is already set when the click returns.
        assertEquals(host.app.getString(R.string.no_connection), screen.loadErrorMessage);
    }

    @Test
    public void trackInfoFallsBackWithoutCachedFileAndToastsUnreadableTags() throws Exception {
        String uri = host.serve("/bad.mp3", 200, "audio/mpeg", new byte[10]);
        launchWith("http://127.0.0.1:1/none.mp3", "Not cached", uri, "Bad tags");
        longPress(0);
        // The first track was never downloaded, so the info falls back to its title and
        // description with empty tags.
        assertEquals("Not cached", screen.trackInfoTitle);
        assertEquals("Artist: \nAlbum: \nYear: \n\nabout Not cached", dialogText());

        // Downloads the second track to learn its cached path, then makes the metadata retriever
        // throw for that path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AudioCacheTest.download(host, uri).getPath()),
                new IllegalArgumentException("unreadable"));
        // Cleared so the next long press can end its wait only through the toast.
        screen.trackInfoReady = false;
        longPress(1);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.trackInfoReady);
    }
}
