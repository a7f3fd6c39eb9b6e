package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name inside the playlist's asset folder for ASSET items,
 * and a full URL otherwise. album, artist and year are filled in from the track's tags when known.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track type arrays hold these names (case is ignored); an
     * empty or unknown entry counts as REMOTE for an http(s) file and as ASSET otherwise.
     */
    public enum AudioItemSource {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static AudioItemSource parse(String type, String file, AudioItemSource defaultType) {
            if (type != null && type.trim().length() > 0) {
                try {
                    return valueOf(type.trim().toUpperCase(java.util.Locale.US));
                } catch (IllegalArgumentException e) {
                    // falls through to the default below
                }
            }
            if (defaultType != null) {
                return defaultType;
            }
            return isWebUri(file) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioItemSource.ASSET);

    public String uri;
    public String title;
    public String description;
    public AudioItemSource type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, AudioItemSource type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for "no track". It matches no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe form of isSameAs: two nulls are not the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /**
     * Same track: same non-empty uri and same title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isAsset() {
        return type == AudioItemSource.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return type == AudioItemSource.REMOTE && isWebUri(uri);
    }

    /**
     * True when uri is a web address that can be shared with others.
     */
    public boolean hasUrl() {
        return !isAsset() && isWebUri(uri);
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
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
        out.writeString(type != null ? type.name() : null);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description,
                    type != null ? AudioItemSource.valueOf(type) : null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
