package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305452$17 implements TrackInfoListener {

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
	this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoItem = null;
    // Title and description always come from the item, whether or not track info arrived.
    this$0.trackInfoTitle = item.title;
    // A null result clears artist, album and year, so values from an earlier track are not shown.
    if(trackinfo != null)
    {
        this$0.trackInfoArtist = trackinfo.artist;
        this$0.trackInfoAlbum = trackinfo.album;
        this$0.trackInfoYear = trackinfo.year;
    } else
    {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    // Marked loaded even when trackinfo was null.
    this$0.showingTrackInfo = true;
    this$0.hideRefreshProgress();
    this$0.showDialog(2);
}

final AudioItem item;
// Referenced classes of package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz:
//            Audio305452, TrackInfoListener, TrackInfo, AudioItem
final Audio305452 this$0;

	Audio305452$17(Audio305452 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

}
