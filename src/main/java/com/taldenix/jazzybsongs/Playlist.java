/*
 * Holds a list's items with a cursor, currentIndex, and moves that cursor through play order
 * according to the shuffle and repeat modes. The order is either plain index order or a stored
 * permutation of indexes, which is redrawn whenever its size no longer matches the items.
 * PlaylistBuilder turns four parallel string arrays into items and can be cancelled from another
 * thread. PlaylistFile saves and restores the settings, cursor, order and items as one JSON
 * document, and the copy constructor takes its state from such a loaded list.
 */
package com.taldenix.jazzybsongs;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The tracks of one audio activity, their play order and the current track. */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistExpansionMode { NONE, AUTOMATIC }

    public enum PlaylistAdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by all playlists and created lazily on the first shuffle.
     */
    private static Random random;

    String id;
    String title;
    String name;
    String className;
    String resourceFolder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistExpansionMode expansionMode = PlaylistExpansionMode.NONE;
    PlaylistBuilder.BuilderSource source = PlaylistBuilder.BuilderSource.NONE;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The source arrays the items were built from. */
    String[] fileIds;
    String[] titleIds;
    String[] descriptionIds;
    String[] typeIds;
    /**
     * -1 means no current track, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * file.playlist must be set, for example by a successful load. The items and shuffleOrder
     * lists are shared rather than copied, so changes through either playlist show in both. source
     * becomes FILE, and playbackState is not taken, so it starts as Stopped.
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist from = file.playlist;
        id = from.id;
        title = from.title;
        name = from.name;
        className = from.className;
        resourceFolder = from.resourceFolder;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        expansionMode = from.expansionMode;
        source = PlaylistBuilder.BuilderSource.FILE;
        items = from.items;
        shuffleOrder = from.shuffleOrder;
        fileIds = from.fileIds;
        titleIds = from.titleIds;
        descriptionIds = from.descriptionIds;
        typeIds = from.typeIds;
        currentIndex = from.currentIndex;
    }

    /**
     * Lazy and unsynchronized; shuffle calls it before each draw.
     */
    static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer is fixed for a given build and
        // configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether both are the same list, whatever their contents now. */
    boolean matches(Playlist other) {
        // Compared by id only, so two lists whose ids are both null also match.
        return other != null && ObjectComparator.equal(id, other.id);
    }

    /** Draws a new random order of all the items. */
    void shuffle() {
        ensureInitialized();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        // For example, three items give a permutation of 0, 1, 2 such as 2, 0, 1, which means play
        // item 2, then item 0, then item 1.
        Collections.shuffle(shuffleOrder, random);
    }

    private List<Integer> playOrder() {
        // An order drawn for a different item count, for example after items changed or after
        // loading an empty order, is redrawn. Play then continues from wherever currentIndex falls
        // in the new order.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() != items.size()) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        // The sequential order is rebuilt on each call as 0 to size minus 1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A track that ends stays current with ONE_TRACK; after
     * the last one, ALL_TRACKS wraps around and OFF stays put. Returns whether there is a track to
     * play.
     */
    boolean next(PlaylistAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a natural end repeats the same track; a MANUAL skip under ONE_TRACK still advances.
        if (reason == PlaylistAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position + 1 is 0 and the first track in
        // order is picked. For example, sequential with three items and current 2: ALL_TRACKS goes
        // to 0, while OFF returns false and keeps 2.
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order; before the first, ALL_TRACKS wraps around. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS || position == -1) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /** Builds a playlist from four parallel string arrays: files, titles, descriptions, types. */
    static class PlaylistBuilder {
        enum BuilderSource { NONE, RESOURCES, RESOURCE, FILE }

        String id;
        String title;
        String playlistPath;
        String className;
        BuilderSource source = BuilderSource.NONE;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        PlaylistExpansionMode expansionMode = PlaylistExpansionMode.NONE;
        String[] fileIds;
        String[] titleIds;
        String[] descriptionIds;
        String[] typeIds;
        /**
         * Volatile so that a cancel from another thread is seen by build's loop.
         */
        private volatile boolean cancelled;

        PlaylistBuilder(Context context) {
            // The title defaults to the activity's title when the context is an activity; id and
            // the arrays stay null until they are set.
            title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "";
        }

        /** A builder that expands the list with this id from the resource arrays. */
        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            source = BuilderSource.RESOURCE;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            fileIds = files;
            titleIds = titles;
            descriptionIds = descriptions;
            typeIds = types;
        }

        /**
         * A chainable form of setTracks.
         */
        PlaylistBuilder setArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            return this;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** The playlist, or null when the build was cancelled. */
        Playlist build() {
            Playlist playlist = new Playlist();
            // Without an id the playlist path serves as the id. The part before the last slash
            // becomes the resource folder used for asset paths, so lists/jazz/main gives folder
            // lists/jazz and name main. An id without a slash gives folder "" and the whole id as
            // the name.
            playlist.id = id != null ? id : playlistPath;
            playlist.title = title;
            int slash = playlist.id != null ? playlist.id.lastIndexOf('/') : -1;
            playlist.resourceFolder = slash >= 0 ? playlist.id.substring(0, slash) : "";
            playlist.name = playlist.id != null ? playlist.id.substring(slash + 1) : null;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expansionMode = expansionMode;
            playlist.fileIds = fileIds;
            playlist.titleIds = titleIds;
            playlist.descriptionIds = descriptionIds;
            playlist.typeIds = typeIds;
            // fileIds alone sets the item count. Shorter title, description or type arrays fill in
            // "" or FILE for missing entries, and any extra entries in them are ignored.
            int count = fileIds != null ? fileIds.length : 0;
            for (int i = 0; i < count; i++) {
                // Checked once per item so a cancel stops a long build early; the part already
                // built is discarded.
                if (cancelled) {
                    return null;
                }
                // valueOf is case-sensitive and throws IllegalArgumentException for any type
                // string other than FILE or LIVE_STREAM, which ends the build.
                playlist.items.add(new AudioItem(fileIds[i], entry(titleIds, i), entry(descriptionIds, i),
                    AudioItem.TrackType.valueOf(typeIds != null && i < typeIds.length ? typeIds[i] : "FILE")));
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Checked again because a cancel can arrive after the last item or during the shuffle.
            return cancelled ? null : playlist;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }
    }

    /** The playlist's manifest: a JSON file with its timestamp, the list's settings and items. */
    static class PlaylistFile {
        enum FileState { NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * Volatile because another thread can set CANCELLED while load runs; load polls it between
         * items.
         */
        volatile FileState state = FileState.NONE;
        long timestamp;
        Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A load that was cancelled before it read the whole file. */
        boolean hasErrors() {
            return state == FileState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // timestamp is written as the time of saving, not as the value held in the
                // timestamp field. org.json drops a key whose value is null, so a null title or
                // name is simply absent and load reads it back as null. A null id leaves no id
                // key, which load requires.
                JSONObject json = new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("name", playlist.name)
                    .put("className", playlist.className)
                    .put("resourceFolder", playlist.resourceFolder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("expansionMode", playlist.expansionMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("shuffleOrder", new JSONArray(playlist.shuffleOrder))
                    .put("fileIds", toJson(playlist.fileIds))
                    .put("titleIds", toJson(playlist.titleIds))
                    .put("descriptionIds", toJson(playlist.descriptionIds))
                    .put("typeIds", toJson(playlist.typeIds));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year)
                        .put("trackType", item.trackType.name()));
                }
                json.put("items", items);
                // There is no length prefix or terminator, because the JSON text is the whole
                // stream and load reads to end of file. Flushing and closing out are left to the
                // caller.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Reads the file; one that cannot be parsed leaves the state ERROR and throws. */
        void load(Context context, String fileName) throws IOException {
            // A missing or unreadable file throws IOException while reading and leaves state at
            // LOADING; only the parse failures below set ERROR.
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // Decoded as UTF-8 to match the bytes that write produces.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.title = json.optString("title", null);
                loaded.name = json.optString("name", null);
                loaded.className = json.optString("className", null);
                loaded.resourceFolder = json.optString("resourceFolder", "");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.expansionMode = PlaylistExpansionMode.valueOf(json.getString("expansionMode"));
                // Taken as saved and not checked against the item count; getCurrentItem returns
                // null for an index out of range.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                loaded.fileIds = fromJson(json.optJSONArray("fileIds"));
                loaded.titleIds = fromJson(json.optJSONArray("titleIds"));
                loaded.descriptionIds = fromJson(json.optJSONArray("descriptionIds"));
                loaded.typeIds = fromJson(json.optJSONArray("typeIds"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel between items returns without assigning playlist or timestamp, so
                    // the values held before stay in place.
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                // playlist and timestamp are assigned only after every item has parsed, so a
                // failed load also leaves the earlier values in place.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = FileState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.ERROR;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }

        private static JSONArray toJson(String[] array) {
            JSONArray json = new JSONArray();
            // A null array is saved as [], which fromJson reads back as an empty array rather than
            // as null.
            if (array != null) {
                for (String s : array) {
                    json.put(s);
                }
            }
            return json;
        }

        private static String[] fromJson(JSONArray json) throws JSONException {
            // An absent key gives null, and optJSONArray also gives null for a value that is not
            // an array.
            if (json == null) {
                return null;
            }
            String[] array = new String[json.length()];
            for (int i = 0; i < array.length; i++) {
                // getString coerces entries that are not strings, such as numbers, to their text.
                array[i] = json.getString(i);
            }
            return array;
        }
    }
}
