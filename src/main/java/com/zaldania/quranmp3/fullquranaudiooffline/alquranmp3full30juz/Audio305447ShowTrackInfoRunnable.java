/*
 * Shows an item's track info using only its own title and description. It closes dialog 3 and
 * clears the activity's pending loader task and item. It then blanks the artist, album, year and
 * shoutcast fields, resets the scroll and opens dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305447ShowTrackInfoRunnable
		implements Runnable
{
	final Audio305447 activity;

	Audio305447ShowTrackInfoRunnable(Audio305447 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		activity.trackInfoLoaderTask = null;
		activity.trackInfoItem = null;
		
		activity.stopRefreshSpinner();				
		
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

	final AudioItem item;
}
