/*
 * Runnable that closes dialog 3, clears the pending track-info request and fills outer's
 * track-info fields from the item's title and description, then shows dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

		final class Audio305503ShowTrackInfoRunnable implements Runnable {
			final 	 Audio305503 							outer;
			final 	 AudioItem 								item;
		
			 	 Audio305503ShowTrackInfoRunnable(final Audio305503 param1, final AudioItem param2) {
		outer = param1;
				item = param2;
			}
		
				@Override
				public final void run() {
						outer.removeDialog(3);
						outer.trackInfoTask = null;
						outer.pendingItem = null;
						outer.hideRefreshAction();
						outer.trackInfoTitle = item.title;
						// Blanking these keeps values from an earlier track out of the dialog.
						outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoShoutcast = "";
						outer.trackInfoDescription = item.description;
						outer.trackInfoScrollY = 0;
						outer.showingTrackInfo = true;
						outer.showDialog(2);
					}
		}
