package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/** Shows the track info dialog with the item's own title and description */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio305713 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio305713 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		//Display a dialog box with the song information
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.clearTrackInfoViews();
		// Every field is assigned, including blanks, before refreshTrackInfoViews, so only this
		// item's title and description are shown.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
