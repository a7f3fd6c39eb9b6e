/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

		final class Audio305503TrackInfoFailureRunnable implements Runnable {
				final 	 Audio305503 					outer;
		
			 	 Audio305503TrackInfoFailureRunnable(final Audio305503 param1) {
		outer = param1;
			}
		
				@Override
				public final void run() {
						outer.removeDialog(3);
						Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
		}
