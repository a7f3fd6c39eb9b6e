/*
 * Fills the Audio305591 track-info fields when a TrackInfo arrives. Title and description come
 * from the item, and artist, album and year come from the result. The callback then refreshes the
 * views, marks the screen as showing track info and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoCallback implements TrackInfoListener
{
    TrackInfoCallback(Audio305591 xref, AudioItem audioItem)
    {
        this.outer = xref;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (ti != null)
        {
            this.outer.trackInfoArtist = ti.artist;
            this.outer.trackInfoAlbum = ti.album;
            this.outer.trackInfoYear = ti.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;

        // The reset happens after the fields are filled and the views refreshed, and before the
        // dialog opens.
        this.outer.resetTrackInfoState();
        this.outer.showDialog(2);
    }

    private final Audio305591 outer;
    private final AudioItem item;
}
