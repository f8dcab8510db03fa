/*
 * Robolectric tests of the cache service's files: saving and reloading in a new service, switching
 * between cache files, merging one file into the current one, and a download that finishes after
 * another file is selected. The Host rule binds services, restarts them, serves HTTP, collects
 * local broadcasts by action and polls with await. Each test starts listening before the action
 * that broadcasts, so no broadcast is missed.
 */
package com.Fenvovex.ampunbangjago;

import static com.Fenvovex.ampunbangjago.AudioCacheTest.BROADCAST;
import static com.Fenvovex.ampunbangjago.AudioCacheTest.EXTRA;
import static com.Fenvovex.ampunbangjago.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    @Rule
    public final Host host = new Host();
    private AudioCacheService cache;
    private List<Intent> errors;
    private List<Intent> saved;

    @Before
    public void bind() {
        cache = host.service(AudioCacheService.class);
        errors = host.listen(BROADCAST + "ERROR");
        saved = host.listen(BROADCAST + "SAVED");
    }

    // Selects a cache file that is not stored yet: the loader finds no file, an error
    private void selectNew(String filename) throws Exception {
        // The count is taken before the call, so the wait is for a new ERROR and not for one from
        // an earlier selection.
        int before = errors.size();
        cache.selectCache(filename);
        host.await(() -> errors.size() > before);
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        selectNew("saved.cache");
        // Priority 3 and the pin are set here so that the reloaded item can be checked against
        // them.
        cache.setItemStateAndPriority("http://a/1.mp3", 3, DOWNLOADED);
        cache.setPinned("http://a/1.mp3", true);
        // Saving goes through a started SAVE_CACHE intent rather than a bound call; the SAVED
        // broadcast names the file in FILENAME.
        host.start(new Intent("com.Fenvovex.ampunbangjago.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.await(() -> saved.size() == 1);
        assertEquals("saved.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));

        // A restarted service has no in-memory items, so anything found later must come from
        // saved.cache.
        cache = host.restart(AudioCacheService.class);
        AudioCacheService.registerCache("saved.cache", null);
        List<Intent> loaded = host.listen(BROADCAST + "LOADED");
        cache.selectCache("saved.cache");
        // Two LOADED broadcasts are expected, one from selectCache and one from the LOAD_CACHE
        // intent; waiting for the first keeps the count of the second unambiguous.
        host.await(() -> loaded.size() == 1);
        host.start(new Intent("com.Fenvovex.ampunbangjago.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.await(() -> loaded.size() == 2);

        CacheItem item = cache.getCacheItem("http://a/1.mp3");
        assertEquals(DOWNLOADED, item.state);
        assertEquals(3, item.priority);
        // The reloaded item must keep its state and priority and be marked available.
        assertTrue(item.available);
    }

    @Test
    public void selectingAnotherFileAndBackKeepsBothMaps() throws Exception {
        selectNew("a.cache");
        cache.setItemState("ua", DOWNLOADED);
        selectNew("b.cache");
        // The service tracks one save at a time: a.cache's SAVED must come before b.cache's save starts
        host.await(() -> saved.size() == 1);
        // After switching files, the map in use no longer holds a.cache's item.
        assertFalse(cache.hasItem("ua"));
        cache.setItemState("ub", QUEUED);

        // a.cache now exists on disk, so this switch is not followed by an error wait and its
        // items are there at once.
        cache.selectCache("a.cache");
        assertTrue(cache.hasItem("ua"));
        assertFalse(cache.hasItem("ub"));
        host.await(() -> saved.size() == 2);
        // AudioCacheMap.load reads each file directly, proving both maps reached disk and not only
        // memory.
        assertTrue(AudioCacheMap.load(host.app, "a.cache").hasItem("ua"));
        assertTrue(AudioCacheMap.load(host.app, "b.cache").hasItem("ub"));
    }

    @Test
    public void mergeFoldsTheOtherFileInAndDeletesIt() throws Exception {
        // An independent map with limit 10 and no listener, saved as a file for the service to
        // merge.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("uo", DOWNLOADED);
        // "both" is in both maps; after the merge the current QUEUED state must win over the
        // file's ERROR.
        other.setState("both", ERROR);
        other.save(host.app, "other.cache");
        cache.setItemState("um", QUEUED);
        cache.setItemState("both", QUEUED);
        List<Intent> loaded = host.listen(BROADCAST + "LOADED");

        cache.mergeCache("other.cache");
        // The merge is complete only when LOADED arrives and the merged file has been deleted.
        host.await(() -> !loaded.isEmpty() && !host.app.getFileStreamPath("other.cache").exists());
        assertTrue(cache.hasItem("uo") && cache.hasItem("um"));
        assertEquals(QUEUED, cache.getCacheItem("both").state);

        // A missing file starts no service and is recorded under the shared preference key
        // notfound_absent.cache.
        cache.mergeCache("absent.cache");
        host.await(() -> shadowOf(host.app).peekNextStartedService() == null);
        host.await(() -> host.app.getSharedPreferences("AudioCacheService", 0).contains("notfound_absent.cache"));
        // Neither a merged-and-deleted file nor a file recorded as not found starts a service when
        // merged again.
        for (String gone : new String[] {"other.cache", "absent.cache"}) {
            cache.mergeCache(gone);
            assertNull(shadowOf(host.app).peekNextStartedService());
        }
        // No merge, including the missing file, broadcasts ERROR.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        String uri = host.serve("/other.mp3", 200, "audio/mpeg", new byte[10]);
        List<Intent> downloaded = host.listen(BROADCAST + "DOWNLOADED");
        selectNew("first.cache");
        assertTrue(cache.downloadFile(uri));
        // The selection moves to second.cache while the download for first.cache is still running.
        selectNew("second.cache");

        host.await(() -> !downloaded.isEmpty());
        // The finished download is recorded in first.cache, with its file on disk, and not in the
        // map now selected.
        AudioCacheMap first = AudioCacheMap.load(host.app, "first.cache");
        assertTrue(first.isCached(uri));
        assertEquals(DOWNLOADED, first.getState(uri));
        assertTrue(new File(first.getFilePath(uri)).exists());
        assertFalse(cache.hasItem(uri));
    }
}
