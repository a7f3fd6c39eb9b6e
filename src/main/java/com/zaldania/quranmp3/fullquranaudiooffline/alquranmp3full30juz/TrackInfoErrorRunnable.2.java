/*
 * Closes dialog 3 and shows a long toast. Unlike the success paths, it leaves the lookup task,
 * item and refresh animation as they are.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio305546 audioPlayer;
	
	TrackInfoErrorRunnable(Audio305546 audioPlayer) {
		this.audioPlayer = audioPlayer;
	}
	
	@Override
	public final void run() {
		this.audioPlayer.removeDialog(3);
		final Toast toast = Toast.makeText(
				this.audioPlayer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG); 
		toast.show();
	}
}
