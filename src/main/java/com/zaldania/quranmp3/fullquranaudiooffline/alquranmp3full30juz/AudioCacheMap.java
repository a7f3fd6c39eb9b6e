/*
 * Maps each source key to a CacheItem. The setters create entries on demand through obtain, except
 * setItemSize and setItemComplete, which only update existing entries. Getters fall back to
 * CacheItem.empty(), so a read never adds an entry. Only setItemStatus notifies the listener. JSON
 * and Parcel both carry the same four fields per key.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache entries in memory. It travels between AudioCacheService and the loader and
 * saver services as a Parcelable, and is stored in the cache file as JSON.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    /**
     * One shared instance, holding no entries when created.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * May be null. It is not written to JSON or to a Parcel, so a decoded map has no listener
     * until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean containsItem(String from) {
        return items.containsKey(from);
    }

    @Override
    public CacheItem getCacheItem(String from) {
        CacheItem item = items.get(from);
        // A missing key gives CacheItem.empty() instead of null, so getItemStatus and getFilePath
        // need no null check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheState getItemStatus(String from) {
        return getCacheItem(from).state;
    }

    @Override
    public void setItemStatus(String from, CacheState state) {
        // The entry is created if absent. The listener fires only when the state really changes,
        // so setting the same state twice is silent.
        CacheItem item = obtain(from);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.OnStatusChanged(from, state);
            }
        }
    }

    @Override
    public void setItemPath(String from, String to) {
        obtain(from).path = to;
    }

    @Override
    public void setItemSizeAndStatus(String from, int size, CacheState state) {
        // Size is stored before the status, so a listener called from setItemStatus already sees
        // the new size.
        obtain(from).size = size;
        setItemStatus(from, state);
    }

    @Override
    public void setItemSize(String from, int size) {
        // Unlike setItemSizeAndStatus, an unknown key is ignored here and no entry is created.
        CacheItem item = items.get(from);
        if (item != null) {
            item.size = size;
        }
    }

    @Override
    public boolean hasFile(String from) {
        // Only checks that a path is recorded, not that the file exists on disk.
        return getFilePath(from).length() > 0;
    }

    @Override
    public void setItemComplete(String from, boolean completed) {
        CacheItem item = items.get(from);
        if (item != null) {
            item.complete = completed;
        }
    }

    @Override
    public String getFilePath(String from) {
        String path = getCacheItem(from).path;
        // A null path becomes "". With no path, getTempPath therefore returns just ".part".
        return path != null ? path : "";
    }

    @Override
    public String createFilePath(String from) {
        // Example: "http://host/a/001.mp3" gives "<cache dir>/<hash of the URI>.mp3".
        String name = from.substring(from.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Only a dot within the last five characters counts: "001.mp3" has dot 3 and length 7, and
        // 7 - 3 = 4 gives ".mp3", while "a.backup" gives 8 - 1 = 7 and no extension. A key with no
        // '/' uses the whole key as the name.
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        return getCacheDirPath() + File.separator + Integer.toHexString(from.hashCode()) + extension;
    }

    @Override
    public String getTempPath(String from) {
        return getFilePath(from) + ".part";
    }

    @Override
    public String getCacheDirPath() {
        // Builds the path only. Nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz/cache/audio").getPath();
    }

    /**
     * Inserts a fresh CacheItem for an unknown key. The setters and both decoders rely on this.
     */
    private CacheItem obtain(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    /** The entries as the JSON text of the cache file. */
    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // HashMap order, so the key order in the JSON text is unspecified.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("complete", item.complete)
                    .put("path", item.path)
                    .put("size", item.size));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String from = keys.next();
            JSONObject entry = json.getJSONObject(from);
            CacheItem item = map.obtain(from);
            // An unknown state name throws IllegalArgumentException, and a missing or mistyped
            // field throws JSONException.
            item.state = CacheState.valueOf(entry.getString("state"));
            item.complete = entry.getBoolean("complete");
            item.path = entry.getString("path");
            item.size = entry.getInt("size");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first. createFromParcel reads it and then each entry's fields in exactly
        // this order, so both methods must change together.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.complete ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.size);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtain(in.readString());
                item.state = CacheState.valueOf(in.readString());
                item.complete = in.readInt() != 0;
                item.path = in.readString();
                item.size = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
