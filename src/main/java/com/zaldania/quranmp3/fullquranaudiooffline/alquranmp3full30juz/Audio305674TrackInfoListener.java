/*
 * TrackInfoListener for one item that closes dialog 3, clears the pending info request, fills the
 * track-info fields and opens dialog 2. Title and description always come from the item, and
 * shoutcast is always cleared.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305674TrackInfoListener implements TrackInfoListener
{
	final Audio305674 audio;

	final AudioItem item;

	Audio305674TrackInfoListener(Audio305674 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
			// Remove dialog 3 before displaying retrieved info
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingInfoItem = null;

		audio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if (info != null) {
			// Display retrieved info
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			// No data could be retrieved
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.stopRefreshProgress();
		audio.showDialog(2);
	}
}
