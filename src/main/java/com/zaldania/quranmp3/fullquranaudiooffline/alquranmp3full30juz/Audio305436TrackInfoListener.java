/*
 * Receives a track-info result and fills the activity's track-info fields: the title and
 * description always come from the item, and the artist, album and year come from the result. It
 * then clears the pending task, stops the refresh animation and shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305436TrackInfoListener implements TrackInfoListener {
			Audio305436TrackInfoListener(Audio305436 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info) {
			this.audio.removeDialog(3);
			this.audio.trackInfoTask = null;
			this.audio.pendingTrackItem = null;
			this.audio.trackInfoTitle = this.item.title;
			
			// A null result gives empty strings rather than nulls for artist, album and year.
			if( info != null ) {
				this.audio.trackInfoArtist = info.artist;
				this.audio.trackInfoAlbum  = info.album;
				this.audio.trackInfoYear   = info.year;
			}
			else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum  = "";
				this.audio.trackInfoYear   = "";
			}
			
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			// Here the animation stops after the fields are set, whereas ShowTrackInfoRunnable
			// stops it before setting them.
			this.audio.stopRefreshAnimation();
			this.audio.showDialog(2);
		}
		
		final Audio305436 audio;
		final AudioItem item;
	}
