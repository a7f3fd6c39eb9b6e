package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Tags read from an audio file by AssetTrackInfoTask or RemoteTrackInfoTask. A missing tag is "".
 */
public class TrackInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    public TrackInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
