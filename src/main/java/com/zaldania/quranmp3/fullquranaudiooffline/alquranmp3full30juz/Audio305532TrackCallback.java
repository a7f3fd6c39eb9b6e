/*
 * Passes a RemoteTrackInfoTask result for one AudioItem back to Audio305532: metadata goes to
 * showTrackInfo, error codes -3 and -1 record the error string as lastBadUrl, and other codes are
 * dropped.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305532TrackCallback
	implements RemoteTrackInfoTask.Listener
{
	Audio305532TrackCallback(Audio305532 audio305532, AudioItem audioitem)
	{
		audio = audio305532;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		audio.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		default:
			break;

		case -3: 
		case -1: 
			audio.lastBadUrl = s;
			break;
		}
	}

	private final Audio305532 audio;
	private final AudioItem item;
}
