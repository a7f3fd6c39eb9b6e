/*
 * Receives a track-info result for one item and fills the activity's track-info fields: the title
 * and description always come from the item, and the artist, album and year come from the result,
 * or are empty strings when it is null. It then clears the pending task, resets the scroll
 * position and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305676TrackInfoListener implements TrackInfoListener {
	final Audio305676 activity;
	final AudioItem item;

	Audio305676TrackInfoListener(Audio305676 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo i) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;

		activity.trackInfoTitle = item.title;
		if (i != null)
		{
			activity.trackInfoArtist = i.artist;
			activity.trackInfoAlbum = i.album;
			activity.trackInfoYear = i.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		// Set before hideRefreshProgress runs.
		activity.showingTrackInfo = true;
		activity.hideRefreshProgress();
		activity.showDialog(2);
	}
}
