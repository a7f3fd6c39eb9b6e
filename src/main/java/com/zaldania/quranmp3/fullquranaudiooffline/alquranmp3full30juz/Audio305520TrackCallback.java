/*
 * Bridges a remote track-info lookup back to the activity: a result goes with the stored item to
 * showTrackInfo, while an error only records its message on the activity and shows nothing.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305520TrackCallback implements RemoteTrackInfoTask.Listener
{
	Audio305520TrackCallback(Audio305520 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code)
	{
		// only codes -1 and -3 carry a message to keep
		switch (code)
		{
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;

		default:
			break;
		}
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		activity.showTrackInfo(item, trackMetadata);
	}

	final Audio305520 activity;
	final AudioItem item;
}
