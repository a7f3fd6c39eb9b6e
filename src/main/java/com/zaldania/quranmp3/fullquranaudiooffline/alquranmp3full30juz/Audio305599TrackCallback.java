/*
 * Passes a remote track lookup's outcome back to the Audio305599 instance. A result goes to
 * showTrackInfo together with the item given at construction, and an error can only store its HTML
 * in lastBadHtml.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305599TrackCallback implements RemoteTrackInfoTask.Listener
{
	final Audio305599 audio;
	final AudioItem item;

	Audio305599TrackCallback(Audio305599 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		audio.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String htmlData, int responseCode)
	{
		// Only codes -3 and -1 keep the returned HTML. Other codes are ignored.
		switch (responseCode)
		{
			case -3:
			case -1:
				audio.lastBadHtml = htmlData;
		}
	}
}
