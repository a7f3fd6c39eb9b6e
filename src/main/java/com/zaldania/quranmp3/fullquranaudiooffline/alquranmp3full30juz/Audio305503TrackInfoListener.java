package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

		final class Audio305503TrackInfoListener implements TrackInfoListener {
				final 	 Audio305503 					outer;
			final 	 AudioItem 						item;
		
			 	 Audio305503TrackInfoListener(final Audio305503 param1, final AudioItem item) {
		outer = param1;
				this.item = item;
			}
		
				@Override
				public final void onTrackInfo(final TrackInfo info) {
						// The fields are filled before the scroll position is reset. A null info blanks
						// artist, album and year so that values from the previous track do not
						// show.
						outer.removeDialog(3);
						outer.trackInfoTask = null;
						outer.pendingItem = null;
						outer.trackInfoTitle = this.item.title;
						
						if (info != null) {
							outer.trackInfoArtist = info.artist;
							outer.trackInfoAlbum = info.album;
							outer.trackInfoYear = info.year;
							} else {
								outer.trackInfoArtist =
										outer.trackInfoAlbum =
										outer.trackInfoYear = "";
							}
						
						outer.trackInfoShoutcast = "";
						outer.trackInfoDescription = this.item.description;
						outer.trackInfoScrollY = 0;
						outer.showingTrackInfo = true;
						outer.hideRefreshAction();
						outer.showDialog(2);
					}
		}
