package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305452$17 implements TrackInfoListener {

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
	this$0.removeDialog(3);
    Audio305452.access$5100(this$0);
    // Title and URL always come from the item, whether or not track info arrived.
    this$0.trackTitle = item.title;
    // A null result clears artist, album and year, so values from an earlier track are not shown.
    if(trackinfo != null)
    {
        this$0.trackArtist = trackinfo.artist;
        this$0.trackAlbum = trackinfo.album;
        this$0.trackYear = trackinfo.year;
    } else
    {
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
    }
    this$0.trackComment = "";
    this$0.trackUrl = item.url;
    Audio305452.access$4900(this$0);
    // Marked loaded even when trackinfo was null.
    this$0.trackInfoLoaded = true;
    Audio305452.access$5300(this$0);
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
