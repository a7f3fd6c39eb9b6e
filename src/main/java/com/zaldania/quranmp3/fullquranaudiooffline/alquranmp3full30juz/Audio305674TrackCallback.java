/*
 * Listener given to a RemoteTrackInfoTask for one item. A result is passed to audio.showTrackInfo
 * together with that item. On error, only codes -1 and -3 keep the returned text in lastInfoHtml;
 * all other codes are ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305674TrackCallback implements RemoteTrackInfoTask.Listener
{
	final Audio305674 audio;

	final AudioItem item;

	Audio305674TrackCallback(Audio305674 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata meta)
	{
		audio.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String text, int error)
	{
		switch (error) {
		case -1:
		case -3:
			// Keep the returned text for these error codes
			audio.lastInfoHtml = text;
			break;
		}
	}
}
