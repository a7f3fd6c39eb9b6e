/*
 * Listener for a RemoteTrackInfoTask. It passes a result, with its item, to the activity's
 * showTrackInfo. On error code -3 or -1 it keeps the message in lastBadHtml and drops every other
 * error.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305447TrackCallback
		implements RemoteTrackInfoTask.Listener
{
	Audio305447TrackCallback(Audio305447 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		switch(errorCode)
		{
			default:
				break;
			case -3:
			case -1:
				activity.lastBadHtml = message;
				break;
		}
	}

	final Audio305447 activity;
	final AudioItem item;
}
