/*
 * Takes the looked-up TrackInfo for one AudioItem and fills the Audio305738 track-info fields,
 * then closes dialog 3 and opens dialog 2. Title and description always come from the item.
 * Artist, album and year come from trackInfo, or are empty when it is null.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class AudioTrackInfoListener implements TrackInfoListener {
	final Audio305738 audio;
	final AudioItem item;

	AudioTrackInfoListener(Audio305738 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Clearing the task and the pending item before showDialog(2) leaves no lookup recorded on
		// the activity.
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
