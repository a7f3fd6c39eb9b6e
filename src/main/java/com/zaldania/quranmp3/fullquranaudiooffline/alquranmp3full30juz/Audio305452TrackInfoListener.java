/*
 * Takes the result of a track-info lookup for one AudioItem and copies it into the activity: it
 * removes dialog 3, clears trackInfoTask and trackInfoItem, fills artist, album and year from the
 * result, then hides the refresh progress and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305452TrackInfoListener implements TrackInfoListener {

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
	activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
    // Title and description always come from the item, whether or not track info arrived.
    activity.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if(trackinfo != null)
    {
        activity.trackInfoArtist = trackinfo.artist;
        activity.trackInfoAlbum = trackinfo.album;
        activity.trackInfoYear = trackinfo.year;
    } else
    {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }
    // The shoutcast field is blank on both paths.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The scroll position goes back to 0 for each new result.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.hideRefreshProgress();
    activity.showDialog(2);
}

final AudioItem item;
// Referenced classes of package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz:
//            Audio305452, TrackInfoListener, TrackInfo, AudioItem
final Audio305452 activity;

	Audio305452TrackInfoListener(Audio305452 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

}
