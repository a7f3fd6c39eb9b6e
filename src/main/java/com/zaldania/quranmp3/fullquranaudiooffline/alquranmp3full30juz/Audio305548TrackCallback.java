/*
 * Sends the results of a remote track lookup back to the activity: a result goes to showTrackInfo
 * together with the album item given at construction, and some errors keep their status text.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305548TrackCallback
	implements RemoteTrackInfoTask.Listener
{
	final Audio305548 activity;
	final AudioItem album;

	Audio305548TrackCallback(Audio305548 activity, AudioItem album)
	{
		super();
		this.activity = activity;
		this.album = album;
	}

	/**
	 * Keeps the message for error codes -3 and -1; other codes are ignored.
	 */
	@Override
	public final void onError(final String status, final int errorCode)
	{
		switch	(errorCode)
				{
					case	-3 :
					case	-1 :
						activity.lastBadHtml = status;
						break;
					
					default :
						break;
				}
	}

	@Override
	public final void onResult(final TrackMetadata tli)
	{
		// Pairs the returned metadata with the stored album item.
		activity.showTrackInfo(album, tli);
	}
}
