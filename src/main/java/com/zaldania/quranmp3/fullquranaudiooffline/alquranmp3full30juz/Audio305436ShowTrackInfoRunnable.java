/*
 * Shows track info for an item from the item's own data only: it removes dialog 3, clears the
 * pending task and item, stops the refresh animation, sets the title and description from the
 * item, blanks the artist, album, year and shoutcast fields, resets the scroll and then shows
 * dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305436ShowTrackInfoRunnable implements Runnable {
		Audio305436ShowTrackInfoRunnable(Audio305436 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			this.audio.removeDialog(3);
			this.audio.trackInfoTask = null;
			this.audio.pendingTrackItem = null;
			this.audio.stopRefreshAnimation();
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			// Every field is assigned before this call.
			this.audio.showDialog(2);
		}
		
		final Audio305436 audio;
		final AudioItem item;
	}
