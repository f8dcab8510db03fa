/*
 * Robolectric tests of AudioCacheService through its started actions and bound methods: download
 * with progress notification, cache hits, HTTP and content-type errors, offline refusal, cancel,
 * delete, state and priority changes, and AudioCacheMap eviction. Host serves byte bodies over
 * local HTTP, counts hits, can delay replies and collects broadcasts. states records, in order,
 * each state the listener hears. BROADCAST, EXTRA, command and download are shared with
 * AudioCacheFilesTest.
 */
package com.Fenvovex.ampunbangjago;

import static com.Fenvovex.ampunbangjago.CacheItem.CacheState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The same prefixes that TrackLoader builds its filter and extras from.
     */
    static final String BROADCAST = "com.Fenvovex.ampunbangjago.AudioCache.broadcast.";
    static final String EXTRA = "com.Fenvovex.ampunbangjago.extra.";

    @Rule
    public final Host host = new Host();
    private AudioCacheService cache;
    private final List<CacheItem.CacheState> states = new ArrayList<>();

    @Before
    public void bind() {
        cache = host.service(AudioCacheService.class);
        // The listener gets the URI and new state for each change; tests compare the whole
        // recorded list.
        cache.setStatusListener((uri, state) -> states.add(state));
    }

    /**
     * Builds an explicit intent for the service with the action prefix and the URI in FROM_URI.
     */
    static Intent command(Host host, String action, String uri) {
        return new Intent("com.Fenvovex.ampunbangjago.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    // Downloads the URI through the DOWNLOAD action and gives its cached file
    static File download(Host host, String uri) throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.start(command(host, "DOWNLOAD", uri));
        // Waits on the item state, not on a broadcast, so callers that need the broadcast wait for
        // it separately.
        host.await(() -> cache.getCacheItem(uri).state == DOWNLOADED);
        return new File(cache.getFilePath(uri));
    }

    @Test
    public void downloadCachesTheFileAndShowsProgress() throws Exception {
        // 40000 bytes so the download reports progress in several steps, the last of which must
        // equal the body size.
        String uri = host.serve("/track.mp3", 200, "audio/mpeg", new byte[40000]);
        List<Intent> downloaded = host.listen(BROADCAST + "DOWNLOADED");
        List<Integer> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter("com.Fenvovex.ampunbangjago.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification's EXTRA_PROGRESS at each progress broadcast, so the last
                // entry is what the notification showed at the final one.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);

        File file = download(host, uri);
        host.await(() -> !downloaded.isEmpty());

        // The exact sequence, with no repeated or skipped state.
        assertEquals(asList(QUEUED, DOWNLOADING, DOWNLOADED), states);
        assertTrue(cache.isCached(uri));
        assertEquals(40000, file.length());
        // The cached file keeps the .mp3 extension from the URI.
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The final progress equals the byte count, so progress is counted in bytes, not percent.
        assertEquals(40000, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessItIsGone() throws Exception {
        String uri = host.serve("/again.mp3", 200, "audio/mpeg", new byte[10]);
        File file = download(host, uri);
        List<Intent> inCache = host.listen(BROADCAST + "ALREADY_IN_CACHE");

        // A second request still returns true but is answered with ALREADY_IN_CACHE; the server
        // hit count stays 1 and the foreground state has stopped.
        assertTrue(cache.downloadFile(uri));
        host.await(() -> !inCache.isEmpty());
        assertEquals(file.getPath(), inCache.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, host.hits);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Once the file is gone from disk, a download fetches it again, so hits reaches 2 and the
        // file is back.
        assertTrue(file.delete());
        download(host, uri);
        assertEquals(2, host.hits);
        assertTrue(file.exists());
    }

    @Test
    public void httpErrorAndRefusedTypeEndInError() throws Exception {
        String missing = host.serve("/missing.mp3", 404, "audio/mpeg", new byte[1]);
        // A 200 response whose type is text/html must still end in ERROR.
        String page = host.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        List<Intent> errors = host.listen(BROADCAST + "ERROR");

        for (String uri : asList(missing, page)) {
            host.start(command(host, "DOWNLOAD", uri));
            host.await(() -> cache.getCacheItem(uri).state == ERROR);
            assertFalse(cache.isCached(uri));
            // A failed download leaves no file at the path the cache gives.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        host.await(() -> errors.size() == 2);
        // The message names the HTTP status or the refused type, and FILE carries the URI, the
        // fallback that TrackLoader uses.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(missing, errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void nothingIsQueuedWithoutConnection() throws Exception {
        // Marks the device offline through a connectivity broadcast and waits until
        // ConnectivityChecker reports it.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.await(() -> !ConnectivityChecker.isAvailable());

        // Offline, downloadFile returns false, adds no item, starts no service and shows no
        // foreground notification.
        assertFalse(cache.downloadFile("http://127.0.0.1:1/none.mp3"));
        assertFalse(cache.hasItem("http://127.0.0.1:1/none.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri = host.serve("/slow.mp3", 200, "audio/mpeg", new byte[1000]);
        // A delay of 300 ms gives cancelDownload time to act before the body arrives.
        host.delayMillis = 300;
        assertTrue(cache.downloadFile(uri));
        cache.cancelDownload(uri);

        host.await(() -> cache.getCacheItem(uri).state == CANCELLED);
        assertFalse(cache.isCached(uri));
        // The cache directory is empty afterwards, so a partly written file is removed too.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = host.serve("/delete.mp3", 200, "audio/mpeg", new byte[10]);
        File file = download(host, uri);
        List<Intent> deleted = host.listen(BROADCAST + "DELETED");
        // A local file goes while the device is offline too
        new ConnectivityChecker().onReceive(host.app, new Intent().putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));

        host.start(command(host, "DELETE", uri));
        host.await(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // DELETED carries the removed file's path in TO_PATH.
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void boundCallsChangeItemsAndTellOfEachStateChange() throws Exception {
        List<Intent> changes = host.listen(BROADCAST + "STATUS_CHANGE");
        cache.setItemStateAndPriority("u", 5, QUEUED);
        cache.setItemState("u", ERROR);
        cache.setItemPriority("u", 7);
        cache.setPinned("u", true);

        // Only setItemStateAndPriority and setItemState notify; priority and pin changes add
        // nothing to states or to the broadcasts.
        assertEquals(asList(QUEUED, ERROR), states);
        host.await(() -> changes.size() == 2);
        // STATUS holds the state's name and FILE the URI.
        assertEquals("ERROR", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("u", changes.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(7, cache.getCacheItem("u").priority);
        // The test expects a pinned item to count as cached although it was never downloaded and
        // is in ERROR.
        assertTrue(cache.isCached("u"));
        // An unknown URI gives an empty path and no item.
        assertEquals("", cache.getFilePath("unknown"));
        assertFalse(cache.hasItem("unknown"));
    }

    @Test
    public void mapPastItsLimitDropsTheLowestPriorityAndDeletesItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // Limit 2; the listener gets the key and a success flag for each dropped entry.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> told.add(key + " " + success));
        File dir = host.app.getCacheDir();
        for (String uri : asList("high", "low", "older", "new")) {
            File file = new File(dir, uri);
            assertTrue(file.createNewFile());
            map.setFilePath(uri, file.getPath());
            // "high" gets priority 2 and the rest 1.
            map.setPriority(uri, uri.equals("high") ? 2 : 1);
        }
        // With four entries and a limit of 2, the priority-1 entries added earliest, low and then
        // older, are dropped in that order, leaving high and the newest entry.
        assertEquals(asList("low true", "older true"), told);
        assertFalse(new File(dir, "low").exists());
        assertTrue(map.hasItem("high") && map.hasItem("new"));
        // getKey maps a file path back to its URI.
        assertEquals("new", map.getKey(new File(dir, "new").getPath()));
        // URIs that differ only in the query string get different file paths.
        assertNotEquals(map.makeFilePath("http://a/x.mp3?1"), map.makeFilePath("http://a/x.mp3?2"));
    }
}
