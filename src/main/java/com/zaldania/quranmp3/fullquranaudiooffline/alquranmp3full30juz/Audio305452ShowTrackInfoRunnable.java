package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305452$18 implements Runnable {

@Override
public final void run() {
  // Same end state as the track-info callback, but every metadata field is blank; only title and
  // description come from the item.
  this$0.removeDialog(3);
  this$0.trackInfoTask = null;
  this$0.trackInfoItem = null;
  this$0.hideRefreshProgress();
  this$0.trackInfoTitle = item.title;
  this$0.trackInfoArtist = "";
  this$0.trackInfoAlbum = "";
  this$0.trackInfoYear = "";
  this$0.trackInfoShoutcast = "";
  this$0.trackInfoDescription = item.description;
  this$0.trackInfoScrollY = 0;
  // Marked loaded although no track info was fetched.
  this$0.showingTrackInfo = true;
  this$0.showDialog(2);
}

final AudioItem item;
// Referenced classes of package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz:
//            Audio305452, AudioItem
final Audio305452 this$0;

	Audio305452$18(Audio305452 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

}
