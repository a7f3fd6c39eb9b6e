/*
 * Receives track info for one item and shows it in the owner's dialog 2. It removes dialog 3,
 * clears the owner's pending task and item, and copies the item's title and description. Artist,
 * album and year come from the info when it is present and are set to empty strings when it is
 * null. The scroll position is reset before the dialog opens.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305553TrackInfoListener implements TrackInfoListener {

	final Audio305553 owner;
	final AudioItem item;

	Audio305553TrackInfoListener(Audio305553 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackTitle = this.item.title;

		if (info != null) {
			this.owner.trackArtist = info.artist;
			this.owner.trackAlbum = info.album;
			this.owner.trackYear = info.year;
		} else {
			this.owner.trackArtist = "";
		    this.owner.trackAlbum = "";
		    this.owner.trackYear = "";
		}

		this.owner.trackShoutcast = "";
	    this.owner.trackDescription = this.item.description;
	    this.owner.trackInfoScrollY = 0;

		this.owner.showingTrackInfo = true;
		this.owner.stopRefreshAnimation();
		this.owner.showDialog(2);
	}

}
