/*
 * Tests the two PlaylistManager services, each with its own action and broadcast prefix but both
 * using the extra keys under EXTRA. Intents go in through Host.start and results are read from the
 * local broadcasts Host.listen records. Each wait on a list's size orders the steps: the next
 * intent is sent only once the previous operation's broadcasts have arrived. The first test checks
 * that a file saved by either manager loads in the other; the others check the status each failed
 * load or expand reports.
 */
package com.Fenvovex.ampunbangjago;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes for both actions ("action.X") and broadcasts ("broadcast.X").
     */
    static final String M777 = "com.Fenvovex.ampunbangjago.Audioplayer_1602086777_be42d358b7.PlaylistManager.";
    static final String M781 = "com.Fenvovex.ampunbangjago.Audioplayer_1602086781_c4d326e2d0.PlaylistManager.";
    static final String EXTRA = "com.Fenvovex.ampunbangjago.PlaylistManager.extra.";

    @Rule
    public final Host host = new Host();

    /**
     * Every broadcast of one manager goes into a single list in order of arrival.
     */
    private List<Intent> listen(String manager) {
        return host.listen(manager + "broadcast.PLAYLIST_LOADED", manager + "broadcast.PLAYLIST_NOT_LOADED",
                manager + "broadcast.PLAYLIST_EXPANDED", manager + "broadcast.PLAYLIST_SAVED", manager + "broadcast.ERROR");
    }

    // The broadcast's name and the status it carries
    private static String last(List<Intent> got) {
        Intent intent = got.get(got.size() - 1);
        // An action ending ".PLAYLIST_NOT_LOADED" with STATUS "STALE" gives "PLAYLIST_NOT_LOADED
        // STALE"; no status gives "null"; an empty list throws.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    private Intent intent(String action, String filename) {
        // Any action not under M777 goes to the 781 manager.
        Class<?> manager = action.startsWith(M777) ? Audioplayer_1602086777_be42d358b7_PlaylistManager.class
                : Audioplayer_1602086781_c4d326e2d0_PlaylistManager.class;
        // Explicit component, which Host.start needs to find the service class.
        return new Intent(action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private static void assertTracks(Playlist playlist) {
        assertEquals("Placeholder track 2", playlist.tracks.get(1).title);
        assertEquals("https://example.org/audio/placeholder-1.mp3", playlist.tracks.get(0).file);
        assertEquals(2, playlist.tracks.size());
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsWhatTheOtherSaved() throws Exception {
        List<Intent> got777 = listen(M777);
        List<Intent> got781 = listen(M781);
        Playlist seven = new Playlist("seven", "Seven");
        // Set here to check it survives a save by one manager and a load by the other.
        seven.dataFolder = "data";
        Audioplayer_1602086777_be42d358b7_PlaylistManager.setCurrentPlaylist(seven);
        host.start(intent(M777 + "action.EXPAND", "seven.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Expanding with save-after-expanding sends two broadcasts: expanded, then saved.
        host.await(() -> got777.size() == 2);
        assertEquals("PLAYLIST_EXPANDED null", last(got777.subList(0, 1)));
        assertEquals("PLAYLIST_SAVED null", last(got777));
        assertTracks(Audioplayer_1602086777_be42d358b7_PlaylistManager.getCurrentPlaylist());
        // The expanded list is also kept in AudioService.expandedPlaylist.
        assertTracks(AudioService.expandedPlaylist);
        host.start(intent(M777 + "action.SAVE", "copy.playlist"));
        host.await(() -> got777.size() == 3);
        assertEquals("PLAYLIST_SAVED null", last(got777));
        // The 777 manager reports status through getStatus, the 781 manager through readStatus.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1602086777_be42d358b7_PlaylistManager.getStatus(host.app));
        assertFalse(Audioplayer_1602086777_be42d358b7_PlaylistManager.isSavingOrExpanding(host.app));

        host.start(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.createLoadIntent(host.app, "copy.playlist"));
        host.await(() -> got781.size() == 1);
        assertEquals("PLAYLIST_LOADED null", last(got781));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602086781_c4d326e2d0_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audioplayer_1602086781_c4d326e2d0_PlaylistManager.getCurrentPlaylist();
        assertTracks(loaded);
        assertEquals("data", loaded.dataFolder);

        Audioplayer_1602086781_c4d326e2d0_PlaylistManager.setCurrentPlaylist(new Playlist("eight", "Eight"));
        host.start(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.createExpandIntent(host.app, R.array.track_files,
                R.array.track_titles, R.array.track_descriptions, R.array.track_types, "eight.playlist", true));
        // Three counts the earlier load plus this expand's expanded and saved broadcasts.
        host.await(() -> got781.size() == 3);
        assertEquals("PLAYLIST_SAVED null", last(got781));
        assertEquals("eight", AudioService.expandedPlaylist.id);
        assertTracks(AudioService.expandedPlaylist);

        host.start(Audioplayer_1602086777_be42d358b7_PlaylistManager.createLoadIntent(host.app, "eight.playlist"));
        // Four counts the three earlier broadcasts plus this load.
        host.await(() -> got777.size() == 4);
        assertEquals("PLAYLIST_LOADED null", last(got777));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602086777_be42d358b7_PlaylistManager.getStatus(host.app));
        assertEquals("eight", Audioplayer_1602086777_be42d358b7_PlaylistManager.getCurrentPlaylist().id);
        assertTracks(AudioService.loadedPlaylist);
    }

    @Test
    public void loadTellsStaleMissingUnnamedAndForeignFiles() throws Exception {
        List<Intent> got = listen(M781);
        new Playlist.PlaylistLoader(new Playlist("old", "Old")).writeTo(host.app, "old.playlist");
        // Sleeping first makes the file older than the 1 ms maximum age below, so it is reported
        // STALE.
        Thread.sleep(5);
        host.start(intent(M781 + "action.LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        host.await(() -> got.size() == 1);
        assertEquals("PLAYLIST_NOT_LOADED STALE", last(got));

        host.start(intent(M781 + "action.LOAD", "none.playlist"));
        host.await(() -> got.size() == 2);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last(got));

        // An empty file name ends in ERROR with ERROR_LOADING, not NOT_FOUND.
        host.start(intent(M781 + "action.LOAD", ""));
        host.await(() -> got.size() == 3);
        assertEquals("ERROR ERROR_LOADING", last(got));

        try (OutputStream out = host.app.openFileOutput("foreign.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist at all".getBytes());
        }
        Playlist.FileStore store = new Playlist.FileStore();
        // Confirms the header check rejects the file before the service is asked to load it.
        store.readHeader(host.app, "foreign.playlist");
        assertTrue(store.hasFailed());
        host.start(intent(M781 + "action.LOAD", "foreign.playlist"));
        host.await(() -> got.size() == 4);
        assertEquals("PLAYLIST_NOT_LOADED LOADING", last(got));
    }

    @Test
    public void expandWithoutPlaylistAndAfterCancelEndsInError() throws Exception {
        List<Intent> got = listen(M781);
        // No current playlist, so expanding ends in ERROR_EXPANDING.
        Audioplayer_1602086781_c4d326e2d0_PlaylistManager.setCurrentPlaylist(null);
        host.start(intent(M781 + "action.EXPAND", "x.playlist"));
        host.await(() -> got.size() == 1);
        assertEquals("ERROR ERROR_EXPANDING", last(got));

        Audioplayer_1602086781_c4d326e2d0_PlaylistManager.setCurrentPlaylist(new Playlist("c", "C"));
        // Cancel goes in before the expand, with a null file name.
        host.start(intent(M781 + "action.CANCEL", null));
        host.start(Audioplayer_1602086781_c4d326e2d0_PlaylistManager.createExpandIntent(host.app, R.array.track_files,
                R.array.track_titles, R.array.track_descriptions, R.array.track_types, "c.playlist", true));
        // Broadcasts may follow the second one; only the second is checked.
        host.await(() -> got.size() >= 2);
        assertEquals("ERROR CANCELLED_EXPANDING", last(got.subList(0, 2)));
        // The cancelled expansion leaves no saved file.
        assertFalse(host.app.getFileStreamPath("c.playlist").exists());
    }
}
