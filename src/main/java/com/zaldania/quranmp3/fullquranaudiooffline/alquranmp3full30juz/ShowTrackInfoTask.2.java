/*
 * Shows the info dialog for an item using only the item's own title and description. It dismisses
 * dialog 3, restores orientation, enters multi-select mode and clears the other info fields. The
 * fields are filled before updateTrackInfoDialogFields runs, and then dialog 2 is shown.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoTask implements Runnable {
	
	ShowTrackInfoTask(Audio305477 audio305477, AudioItem audioItem) {
		super();
		this.activity = audio305477;
		this.trackInfoTask = audioItem;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(3);
		activity.restoreOrientation();
		activity.goInMultiSelectMode();
		activity.trackInfoTitle = trackInfoTask.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = trackInfoTask.description;
		activity.updateTrackInfoDialogFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio305477 activity;
	final AudioItem trackInfoTask;
}
