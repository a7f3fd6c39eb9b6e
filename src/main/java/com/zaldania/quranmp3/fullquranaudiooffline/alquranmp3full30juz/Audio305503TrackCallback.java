/*
 * Relays the outcome of a remote track-info fetch back to the Audio305503 activity for the one
 * AudioItem captured at construction. A result opens the info display through showTrackInfo, and
 * an error shows nothing.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

		/**
		 * Only statuses -3 and -1 keep the returned HTML in lastBad7Html. Results go to
		 * showTrackInfo.
		 */
		final class Audio305503TrackCallback implements RemoteTrackInfoTask.Listener {
			final 	 Audio305503 															outer;
			final 	 AudioItem 																item;
		
			 	 Audio305503TrackCallback(final Audio305503 outer, final AudioItem item) {
		this.outer = outer;
				this.item = item;
			}
		
				@Override
				public final void onResult(final TrackMetadata meta) {
						outer.showTrackInfo(item, meta);
					}
		
				@Override
				public final void onError(final String html, final int status) {
					switch (status) {
					case -3:
					case -1:
						outer.lastBad7Html = html;
						break;
					// Any other status leaves lastBad7Html holding whatever it held before.
					default:
						break;
					}
				}
			}
