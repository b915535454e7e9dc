/*
 * Keeps each track's entry in an insertion-ordered map keyed by address. Setters create the entry
 * on first use through itemFor, while getters answer with defaults for unknown addresses without
 * adding them. State changes go through changeState, which calls the listener only when the state
 * really differs. write and read define one binary layout, used both for the file that
 * AudioCacheSaver writes and AudioCacheLoader reads and for the Parcel form, so the two methods
 * must change together.
 */
package com.taldenix.jazzybsongs;

import android.app.ActivityThread;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from a track's address to its item, kept in a folder under the app's
 * files. The methods are synchronized because the activity's sync task works on the map off the
 * main thread. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /** One shared empty map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The folder name under getFilesDir() that getDirectory, and through it createPath, build on.
     */
    private static final String DIRECTORY = "audio_cache";

    /**
     * LinkedHashMap keeps insertion order, so write emits entries in the order their addresses
     * were first set, and read re-inserts them in that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** The file that a download to path is written to until it is complete. */
    static String tempPathOf(String path) {
        return path + ".part";
    }

    /**
     * A lookup that inserts a fresh empty item when the address is unknown. Every setter goes
     * through it, so setting any field registers the address and makes contains return true.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Comparing first means that setting the same state twice fires no callback. The listener runs
     * while the calling synchronized method holds the map's lock, on whatever thread made the
     * change.
     */
    private void changeState(String uri, CacheItem item, CacheItem.CacheState status) {
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        // For an unknown address a new item is returned without being stored, so changes made to
        // it are not kept in the map.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getFilesDir(), DIRECTORY).getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        CacheItem item = itemFor(uri);
        item.progress = progress;
        changeState(uri, item, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        changeState(uri, itemFor(uri), status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public String getTempPath(String uri) {
        String path = getPath(uri);
        return tempPathOf(path.length() > 0 ? path : createPath(uri));
    }

    @Override
    public String createPath(String uri) {
        return new File(getDirectory(), AudioItem.getFileName(uri)).getPath();
    }

    /** Writes the items in the order that read takes them back. */
    synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow. Each record is key,
        // downloaded flag, state name, path and progress. writeUTF rejects a null path.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /** A map of the items that write wrote; throws IllegalArgumentException for an unknown state. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count yields an empty map. Records go through itemFor, so a repeated
        // key overwrites the earlier record in place.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.itemFor(in.readUTF());
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name that is not in CacheState;
            // AudioCacheLoader catches it and broadcasts ERROR.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the items as write writes them. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Parcel has no DataOutput, so the map is first written to a byte array. An
            // IOException, such as a string longer than writeUTF's 65535-byte limit, is rethrown
            // as IllegalStateException.
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // An unknown state name surfaces from read as IllegalArgumentException, which is
                // not caught here.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
