/*
 * Runnable that removes the owner's dialog 3, then shows a long toast reporting that track info
 * could not be obtained.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	/**
	 * Owner whose dialog is removed and which also serves as the toast's Context.
	 */
	final Audio305669 owner;

	/**
	 * Constructor.
	 *
	 * @param owner  The owner of this Runnable.
	 */
	TrackInfoErrorRunnable(final Audio305669 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
