/*
 * Passes a metadata result to the activity's showTrackInfo with the item. On error codes -3 and -1
 * it stores the output in lastBad7Html; any other code is ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305699TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305699 activity;
	final AudioItem item;

	Audio305699TrackCallback(Audio305699 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String output, int returnCode) {
		switch (returnCode) {
			case -3:
			case -1:
				activity.lastBad7Html = output;
				return;
			default:
		}
	}
}
