/*
 * A Runnable that removes dialog 3, resets the Audio305591 track-info state, fills the title and
 * description from the item with the other fields blank, refreshes the views, marks the screen as
 * showing track info, and then shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoTask implements Runnable
{
    ShowTrackInfoTask(Audio305591 xref, AudioItem audioItem)
    {
      this.outer = xref;
      this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();

        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    private final Audio305591 outer;
    private final AudioItem item;
}
