/*
 * Hands the outcome of a remote track info request to its Audio305661 owner: a result opens the
 * track info dialog for the stored item, while status codes -3 and -1 keep the returned HTML in
 * lastBadHtml and any other code is ignored.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305661TrackCallback implements RemoteTrackInfoTask.Listener {
	final Audio305661		 owner;
	final AudioItem item;
	
	
	Audio305661TrackCallback (final Audio305661 _owner, final AudioItem _item)
	{
		super();
		owner = _owner;
		item = _item;
	}
	
	
	@Override
	public final void onResult (final TrackMetadata trackMetadata)
	{
		owner.showTrackInfoDialog(item, trackMetadata);
	}


	@Override
	public final void onError (final String html, final int statusCode)
	{
		switch (statusCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
