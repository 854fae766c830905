package com.cyrolio.songs.amardig;

import com.cyrolio.songs.amardig.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, by key (a track's URL). Loaders and savers use it on worker
 * threads, so the items live in a concurrent map.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheApi.ItemStatusListener itemStatusListener;
    volatile FileDeleteListener fileDeleteListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isItemCached(String key) {
        return getItem(key).downloaded;
    }

    /** An untracked key gives CacheItem.empty(). */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    public void setItemPath(String key, String path) {
        item(key).path = path;
    }

    public void setItemDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setItemStatus(String key, CacheItemState status) {
        item(key).status = status;
        AudioCacheApi.ItemStatusListener listener = itemStatusListener;
        if (listener != null) {
            listener.onItemStatusChanged(key, status);
        }
    }

    /**
     * The app's cache directory: Android points java.io.tmpdir there when it starts the app, so
     * no Context is needed.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A file name unique to the key, ending in the URL's own file name, e.g. "<uuid>-song.mp3". */
    public String createItemPath(String key) {
        String name = key.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        String unique = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), name.isEmpty() ? unique : unique + "-" + name).getPath();
    }

    /** Takes all of the other map's items; where both hold a key, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    void write(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().downloaded);
        }
    }

    /**
     * Adds the items that write stored, all READY. Keys already in the map keep their item, so
     * changes made while a load runs survive it. Nothing is added when the data is broken.
     */
    void read(DataInputStream in) throws IOException {
        Map<String, CacheItem> read = new HashMap<>();
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            read.put(key, item);
        }
        for (Map.Entry<String, CacheItem> entry : read.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    private CacheItem item(String key) {
        CacheItem created = new CacheItem();
        CacheItem item = items.putIfAbsent(key, created);
        return item != null ? item : created;
    }
}
