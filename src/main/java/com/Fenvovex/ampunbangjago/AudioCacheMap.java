/*
 * Keeps each URI's entry in one insertion-ordered map guarded by the instance lock. Every setter
 * creates a missing entry, which can evict another entry, delete its file and tell deleteListener.
 * save and load share a lock on the class, so this process never writes and reads the private file
 * at the same time. merge and save first copy items under a map's own lock and then work on the
 * copies. Status changes reach statusListener outside the lock.
 */
package com.Fenvovex.ampunbangjago;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cache items by source URI, at most maxItems of them. Past that the item with the lowest priority
 * (the oldest among equals) is dropped and its file deleted. The map is read and written as the
 * app's private file that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With maxItems 0, any entry a setter creates on EMPTY displaces the one before it, because
     * evict spares only the entry just added. So EMPTY holds at most one entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and read once into a local before use, so a listener swapped
     * from another thread is never called half-set.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusNotifier.StatusListener statusListener;

    private final int maxItems;
    // Insertion order, so that the oldest item comes first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.available;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * An unknown URI yields the state of a fresh CacheItem, which is READY, and no entry is
     * created.
     */
    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * An unknown URI yields "", the default path of CacheItem.empty().
     */
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    // The URI whose file is at the path, or ""
    public synchronized String getKey(String path) {
        // This is a linear scan in insertion order, and the first match wins. An empty path
        // matches the oldest entry that has no file yet.
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(path))
                return item.sourceUri;
        }
        return "";
    }

    /**
     * This and the next two setters create the entry when it is missing, so a call for a new URI
     * can evict another entry.
     */
    public synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    public synchronized void setAvailable(String uri, boolean available) {
        item(uri).available = available;
    }

    public synchronized void setPriority(String uri, int priority) {
        item(uri).priority = priority;
    }

    /**
     * The two setters take the lock one after the other, so another thread can see the new
     * priority before the new state.
     */
    public void setPriorityAndState(String uri, int priority, CacheItem.CacheState state) {
        setPriority(uri, priority);
        setState(uri, state);
    }

    public void setState(String uri, CacheItem.CacheState state) {
        // The change is detected under the lock, but the listener is called after the lock is
        // released. It is called only when the state really differs, so setting DOWNLOADED twice
        // notifies once.
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = item.state != state;
            item.state = state;
        }
        StatusNotifier.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(uri, state);
    }

    // No caller hands the map a folder, so its files lie in one fixed folder that Android names
    // without a Context: under the external storage directory.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Fenvovex.ampunbangjago/audio_cache").getPath();
    }

    // A file named by the SHA-256 of the whole URI, with the URI's extension
    public String makeFilePath(String uri) {
        String name;
        try {
            // The whole URI, query included, is hashed as UTF-8. Two URIs that differ only in
            // their query therefore get different files.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(uri.getBytes(Charset.forName("UTF-8")));
            // BigInteger drops leading zero bytes, so %064x pads the digest back to 64 hex digits.
            // Signum 1 keeps a digest with its top bit set positive.
            name = String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch only rethrows what cannot
            // normally happen.
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // A URI with no extension gets a bare 64-digit name. One ending in song.mp3 gets the same
        // digits plus .mp3.
        if (extension != null && extension.length() > 0)
            name += "." + extension;
        return new File(getDirectory(), name).getPath();
    }

    // The other map's items join this one; where both hold a URI, the other's item wins
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock before this lock is taken, so the two locks
        // are never held together. Later changes to the other map do not reach these copies.
        List<CacheItem> others = other.copyItems();
        synchronized (this) {
            // Replacing an existing key keeps that key's old position, because LinkedHashMap
            // insertion order ignores re-insertion.
            for (CacheItem item : others)
                items.put(item.sourceUri, item);
            // Nothing is spared here, so a merged entry with the lowest priority can be evicted at
            // once.
            evict(null);
        }
    }

    // Writes every item to the app's private file of that name. One lock keeps the writes of the
    // saver and of the updater apart.
    public void save(Context context, String filename) throws IOException {
        // Items are copied under the instance lock, and the file is then written without holding
        // it, so readers of the map do not wait on I/O.
        List<CacheItem> copy = copyItems();
        synchronized (AudioCacheMap.class) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                // The layout is a count followed by five fields per item. load must read them back
                // in exactly this order.
                out.writeInt(copy.size());
                for (CacheItem item : copy) {
                    out.writeUTF(item.sourceUri);
                    out.writeUTF(item.filePath);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.priority);
                    out.writeBoolean(item.available);
                }
            } finally {
                // close flushes the buffer. Without it the tail of the file would be lost. The
                // finally also releases the file handle when a write throws.
                out.close();
            }
        }
    }

    // Reads a map written by save; a missing file throws FileNotFoundException
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // The capacity comes from AudioCacheService, not from the file. A file with more entries
        // than that is trimmed as it is read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        synchronized (AudioCacheMap.class) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // A count of zero or below gives an empty map. A file that ends early throws
                // EOFException, which is an IOException.
                for (int count = in.readInt(); count > 0; count--) {
                    CacheItem item = new CacheItem(in.readUTF());
                    item.filePath = in.readUTF();
                    // valueOf throws IllegalArgumentException for a name that is not a CacheState.
                    // It is rethrown below as an IOException.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.priority = in.readInt();
                    item.available = in.readBoolean();
                    map.items.put(item.sourceUri, item);
                    // The listener is still null, so entries evicted while loading delete their
                    // files without any report.
                    map.evict(null);
                }
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
        }
        return map;
    }

    /**
     * Returns detached copies, so callers can read or write them without holding the lock.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copy = new ArrayList<>();
        for (CacheItem item : items.values()) {
            CacheItem c = new CacheItem(item.sourceUri);
            c.filePath = item.filePath;
            c.state = item.state;
            c.priority = item.priority;
            c.available = item.available;
            copy.add(c);
        }
        return copy;
    }

    // The item for the URI, created when it is missing
    private CacheItem item(String uri) {
        // Callers must hold the instance lock. Every caller is a synchronized setter.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
            // The new entry starts at priority 0, so it is passed in to keep the eviction from
            // removing it straight away.
            evict(item);
        }
        return item;
    }

    // Drops the lowest-priority items, oldest first, but never the one just added
    private void evict(CacheItem added) {
        // For example, with maxItems 2, A at priority 1, B at 0 and new C at 0, size 3 exceeds 2.
        // B is the lowest entry other than C, so B goes and the loop stops at size 2.
        while (items.size() > maxItems) {
            CacheItem lowest = null;
            for (CacheItem item : items.values()) {
                // A strict less-than keeps the first entry found among equals, which is the oldest
                // by insertion order.
                if (item != added && (lowest == null || item.priority < lowest.priority))
                    lowest = item;
            }
            // Only the spared entry is left and the map is still over its limit, which happens
            // only with maxItems 0, so the loop stops.
            if (lowest == null)
                return;
            items.remove(lowest.sourceUri);
            File file = new File(lowest.filePath);
            // An empty path means no file was ever assigned. The entry is then dropped silently,
            // with no delete and no callback.
            if (lowest.filePath.length() > 0 && file.exists()) {
                // The listener runs while the instance lock is held, because every caller of evict
                // holds it.
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(lowest.sourceUri, lowest.filePath, deleted);
            }
        }
    }
}
