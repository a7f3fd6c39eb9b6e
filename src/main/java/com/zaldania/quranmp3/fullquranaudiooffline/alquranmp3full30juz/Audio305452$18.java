package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305452$18 implements Runnable {

@Override
public final void run() {
  // Same end state as the track-info callback, but every metadata field is blank; only title and
  // URL come from the item.
  this$0.removeDialog(3);
  Audio305452.access$5100(this$0);
  Audio305452.access$5300(this$0);
  this$0.trackTitle = item.title;
  this$0.trackArtist = "";
  this$0.trackAlbum = "";
  this$0.trackYear = "";
  this$0.trackComment = "";
  this$0.trackUrl = item.url;
  Audio305452.access$4900(this$0);
  // Marked loaded although no track info was fetched.
  this$0.trackInfoLoaded = true;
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
