/*
 * Listener for a RemoteTrackInfoTask that passes a result, paired with its AudioItem, to the
 * owner's showTrackInfo, and records failing strings as lastBadUrl.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305534TrackCallback
 implements RemoteTrackInfoTask.Listener
{
	final Audio305534 this_0;

	private final AudioItem audioItem;

	Audio305534TrackCallback(Audio305534 audio305534, AudioItem audioitem)
	{
		this_0 = audio305534;
		audioItem = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		this_0.showTrackInfo(audioItem, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
		// Codes other than -3 and -1 leave lastBadUrl unchanged.
		default:
			return;

		case -3: 
		case -1: 
			this_0.lastBadUrl = s;
			break;
		}
	}
}
