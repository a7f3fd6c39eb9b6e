/*
 * Removes dialog 3 from the activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class Audio305629TrackInfoFailureRunnable implements Runnable {



final Audio305629 activity;

Audio305629TrackInfoFailureRunnable(Audio305629 audio305629_this) {
this.activity = audio305629_this;
}

@Override
public final void run() { this.activity.removeDialog(3);
Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
