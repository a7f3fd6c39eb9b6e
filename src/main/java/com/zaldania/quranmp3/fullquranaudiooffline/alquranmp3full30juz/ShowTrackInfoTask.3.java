/*
 * Runnable that closes dialog 3, fills outer's track-info fields from the item with artist, album,
 * year and shoutcast as empty strings, marks track info as showing, and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class ShowTrackInfoTask implements Runnable {
	final Audio305511 outer;
	final AudioItem item;

	ShowTrackInfoTask(Audio305511 arg, AudioItem arg2) {
		this.outer = arg;
		this.item = arg2;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		// Here refreshTrackInfo runs before the fields are set, while TrackInfoLoadedListener
		// calls it after.
		outer.refreshTrackInfo();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
