/*
 * Forwards a remote track-info lookup for one AudioItem to its Audio305458 owner. A result goes to
 * showTrackInfo, error codes -3 and -1 keep the returned HTML in lastBadHtml, and other errors are
 * ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305458TrackCallback implements RemoteTrackInfoTask.Listener
{
	final Audio305458 owner;
	final AudioItem item;

	Audio305458TrackCallback(Audio305458 owner, AudioItem item)
	{
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			case -3 :
			case -1 : this.owner.lastBadHtml = html;
			break;
			default :
			break;
		}
	}
}
