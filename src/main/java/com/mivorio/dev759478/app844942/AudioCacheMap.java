/*
 * Per-file registry mapping a track URI to its CacheItem (file name, state, downloaded flag,
 * progress). Lookups and setters lock the map, and setters notify only after releasing the lock.
 * Setters create a missing entry on first use, so any key written is stored and later saved. load
 * and save convert the whole map to and from the versioned binary file, and setFilename deletes a
 * replaced file in the background.
 */
package com.mivorio.dev759478.app844942;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's URI. Every change of an entry is
 * reported to itemListener; an entry's earlier file, when a new one replaces it, is deleted and
 * reported to deleteCallback. The downloaded files of all maps share one directory.
 *
 * The cache file holds a version, the entry count and per entry: key, file name ("" for none),
 * state name, pinned flag and resume position (DataOutputStream encoding).
 */
public class AudioCacheMap {

    /**
     * Receives each background delete started by setFilename: the entry key, the full old path and
     * whether the delete succeeded.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Shared instance with no delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * load rejects any file whose first int differs from this, and save always writes it.
     */
    private static final int FILE_VERSION = 1;

    DeleteCallback deleteCallback;
    /**
     * Read once into a local before each notification, so the null check and the call use the same
     * listener.
     */
    CacheEventListener.ItemListener itemListener;
    /**
     * Linked, so save writes entries in insertion order; guarded by this object's monitor.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry is marked downloaded and names its file.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // pinned is the flag setDownloaded writes. A file name alone, or the flag without a name,
        // gives false.
        return (item != null) && item.pinned && (item.fileName != null) && (item.fileName.length() > 0);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() and, unlike the setters, adds no entry.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        // The nested call to getItem locks the same object again, which Java's reentrant monitors
        // allow.
        return getItem(key).state;
    }

    /**
     * Each setter changes the entry under the lock but notifies after releasing it, so the
     * listener runs unlocked; getStatus inside changed locks again and may see a later write.
     */
    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        changed(key);
    }

    void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            entry(key).pinned = downloaded;
        }
        changed(key);
    }

    void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        changed(key);
    }

    void setFilename(final String key, String name) {
        String oldName;
        synchronized (this) {
            CacheItem item = entry(key);
            oldName = item.fileName;
            item.fileName = name;
        }
        changed(key);
        // Only a real replacement deletes. A null or empty old name, or the same name written
        // again, keeps the file; e.g. a.mp3 replaced by b.mp3 schedules the deletion of a.mp3.
        if ((oldName != null) && (oldName.length() > 0) && !oldName.equals(name)) {
            final String oldPath = new File(getDirectory(), oldName).getPath();
            // A missing old file gets no delete task and no callback.
            if (new File(oldPath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        // Read when the delete finishes, so a callback set after the call is still
                        // used; maps built by load have none and report nothing.
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleted(key, oldPath, success);
                        }
                    }
                }).execute(oldPath);
            }
        }
    }

    /**
     * A new name on each call: the key's hash, the time and the URL's extension.
     */
    String generateFilename(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Example: a key whose hashCode is 255 at time 4096 ms gives ff_1000, plus .mp3 when the
        // URL ends in .mp3; a negative hash prints as eight hex digits.
        String name = Integer.toHexString(key.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis());
        // Two calls for the same key within the same millisecond give the same name.
        return ((extension != null) && (extension.length() > 0)) ? name + "." + extension : name;
    }

    /**
     * The entry's file in the cache directory, or "" when the entry has no file.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.fileName == null) || (item.fileName.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The app's own cache directory on external storage.
     */
    String getDirectory() {
        // Not synchronized and built fresh on each call; every map resolves the same directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev759478.app844942/cache/audio").getPath();
    }

    /**
     * Takes over the other map's entries; where both hold a key, the other's entry wins.
     */
    void merge(AudioCacheMap other) {
        // Merging a map into itself does nothing.
        if (other == this) {
            return;
        }
        Map<String, CacheItem> entries;
        // The other's entries are copied under its own lock and added under this one, so the two
        // locks are never held together. The same CacheItem objects end up in both maps, so later
        // setter changes through either map show in both.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // No itemListener is notified. A key already present keeps its position but takes the
            // other's item.
            items.putAll(entries);
        }
    }

    /**
     * Writes a temporary file beside the target and renames it over the target.
     */
    synchronized void save(File file) throws IOException {
        // The old file stays intact until the rename, so an interrupted write leaves the previous
        // save readable.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null name is written as "", which load reads back as ""; isCached and getPath
                // treat both alike.
                out.writeUTF((item.fileName != null) ? item.fileName : "");
                // The state is stored by constant name, so renaming a CacheState constant makes
                // older files fail to load.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        // On a failed rename the temp file is removed and the target keeps its previous contents.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    static AudioCacheMap load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file format: " + file);
            }
            // Loaded maps start with no delete callback and no item listener.
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less reads no entries; a file shorter than the count ends in an
            // EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache state in " + file, e);
        } finally {
            // Closes the stream on every path, including the version and state failures.
            in.close();
        }
    }

    /**
     * The caller must hold this object's lock. A missing key gets a new CacheItem with its
     * defaults, stored at once.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called outside the lock. It fires even when the value written equals the old one.
     */
    private void changed(String key) {
        CacheEventListener.ItemListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }
}
