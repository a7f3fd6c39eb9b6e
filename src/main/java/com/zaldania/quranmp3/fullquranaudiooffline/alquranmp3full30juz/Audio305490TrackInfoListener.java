/*
 * When a track-info lookup completes, removes dialog 3, clears the owner's pending lookup
 * references, copies the item's title and description and the info's artist, album and year into
 * the owner, then shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305490TrackInfoListener implements TrackInfoListener {
    final Audio305490 owner;
    final AudioItem item;

    Audio305490TrackInfoListener(Audio305490 audio305490, AudioItem audioItem) {
        owner = audio305490;
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;

		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;			
		owner.showingTrackInfo = true;
		owner.stopRefreshAnimation();
		owner.showDialog(2);
	}
}
