/*
 * Handles a track-info result by clearing the activity's pending request fields, filling the
 * track-info fields from the item and the result, stopping the refresh animation and then showing
 * dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio305456 activity;

	final AudioItem item;

	TrackInfoLoadedListener(final Audio305456 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result gives empty strings for artist, album and year instead of leaving older
		// values in place.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast is always blanked here, whatever the result holds.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The fields must be set before showDialog, or the dialog shows stale
		// values.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Stopped only after the fields are set, just before the dialog opens.
		this.activity.stopRefreshAnimation();
		this.activity.showDialog(2);
	}
}
