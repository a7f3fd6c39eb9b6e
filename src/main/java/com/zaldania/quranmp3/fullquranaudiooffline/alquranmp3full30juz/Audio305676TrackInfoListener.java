package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305676TrackInfoListener implements TrackInfoListener {
	final Audio305676 activity;
	final AudioItem item;

	Audio305676TrackInfoListener(Audio305676 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo i) {
		activity.removeDialog(3);
		Audio305676.hideTrackInfoProgress(activity);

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

		Audio305676.refreshTrackInfoViews(activity);

		// Set before updateTrackInfoButtons runs.
		activity.showingTrackInfo = true;
		Audio305676.updateTrackInfoButtons(activity);
		activity.showDialog(2);
	}
}
