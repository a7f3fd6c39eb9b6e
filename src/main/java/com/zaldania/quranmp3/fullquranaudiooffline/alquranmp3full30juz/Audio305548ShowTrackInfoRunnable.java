/*
 * Fills the activity's track-info fields from the item's own title and description, leaves artist,
 * album, year and shoutcast empty, then replaces dialog 3 with dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305548ShowTrackInfoRunnable
	implements Runnable
{
	final Audio305548 activity;
	final AudioItem item;

	Audio305548ShowTrackInfoRunnable(Audio305548 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);

		// Clearing the task and the pending item marks the lookup as finished, so it is not
		// treated as still running.
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
			
		activity.stopRefreshAnimation();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
