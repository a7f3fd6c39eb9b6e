package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

/** Hides the Loading dialog and displays a Toast with a TrackInfo error message */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio305713 audio;
	
	TrackInfoErrorRunnable(Audio305713 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Must run on the UI thread, because it removes a dialog and creates a Toast.
		audio.removeDialog(3);
		final Toast errorToast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		errorToast.show();
	}
	
}
