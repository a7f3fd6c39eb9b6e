package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * A live stream's status as its server reports it on the status page read by
 * StreamTrackInfoTask. empty() is the shared "no metadata" value and is compared by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the server has a source connected (the stream is online). */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song now playing on the stream, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
