/*
 * Fills the activity's track info fields for one AudioItem and shows dialog 2 after removing
 * dialog 3. Title and description come from the item; artist, album and year come from the
 * metadata, or are empty strings when the metadata is null, and the shoutcast field is always
 * emptied.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio305713 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio305713 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		//Display a dialog box with the song information
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoViews();
		audio.showDialog(2);
	}
	
}
