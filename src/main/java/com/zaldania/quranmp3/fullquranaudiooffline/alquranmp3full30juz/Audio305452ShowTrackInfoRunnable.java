package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305452ShowTrackInfoRunnable implements Runnable {

@Override
public final void run() {
  // Same end state as the track-info callback, but every metadata field is blank; only title and
  // description come from the item.
  activity.removeDialog(3);
  activity.trackInfoTask = null;
  activity.trackInfoItem = null;
  activity.hideRefreshProgress();
  activity.trackInfoTitle = item.title;
  activity.trackInfoArtist = "";
  activity.trackInfoAlbum = "";
  activity.trackInfoYear = "";
  activity.trackInfoShoutcast = "";
  activity.trackInfoDescription = item.description;
  activity.trackInfoScrollY = 0;
  // Marked loaded although no track info was fetched.
  activity.showingTrackInfo = true;
  activity.showDialog(2);
}

final AudioItem item;
// Referenced classes of package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz:
//            Audio305452, AudioItem
final Audio305452 activity;

	Audio305452ShowTrackInfoRunnable(Audio305452 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

}
