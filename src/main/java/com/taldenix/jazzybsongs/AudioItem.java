package com.taldenix.jazzybsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's resource folder, a local file, or a
 * remote address (a download or a live stream).
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Returned by empty() to every caller, so its fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && uri.matches("(?i)^[a-z][a-z0-9+.-]*://.*") && !isLocalFile();
    }

    public boolean isAsset() {
        // Anything neither remote nor a local file is an asset path relative to the playlist's
        // folder, e.g. "song.mp3".
        return uri != null && !isRemote() && !isLocalFile();
    }

    public boolean isCacheable() {
        return isRemote();
    }

    private boolean isLocalFile() {
        return uri.startsWith("/") || uri.regionMatches(true, 0, "file://", 0, 7);
    }

    /** The asset path of this item under a playlist's resource folder. */
    String getAssetPath(String folder) {
        // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri
        // as it is.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** The file path that a local file's uri names: the uri without its file:// scheme. */
    static String getLocalPath(String uri) {
        return uri.replaceFirst("(?i)^file://", "");
    }

    /** The last path segment of a uri, without its query or fragment. */
    static String getFileName(String uri) {
        String path = uri.replaceAll("[?#].*$", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Whether both name the same track, by uri. */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && ObjectComparator.equal(a.uri, b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectComparator.equal(uri, other.uri) && ObjectComparator.equal(title, other.title)
            && ObjectComparator.equal(description, other.description)
            && ObjectComparator.equal(album, other.album) && ObjectComparator.equal(artist, other.artist)
            && ObjectComparator.equal(year, other.year) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashing by uri alone is consistent with equals, because equal items always share a uri.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them. trackType must not be null
            // when written, since its name is written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
