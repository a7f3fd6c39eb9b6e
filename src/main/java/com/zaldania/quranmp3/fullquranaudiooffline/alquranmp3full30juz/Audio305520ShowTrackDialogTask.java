/*
 * Posted as a Runnable to show the track-info dialog using only the item's own title and
 * description, blanking artist, album, year and shoutcast, clearing infoTask and pendingItem, then
 * removing dialog 3 and showing dialog 2.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305520ShowTrackDialogTask implements Runnable
{
	Audio305520ShowTrackDialogTask(Audio305520 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll resets to the top so an earlier item's position is not reused.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio305520 activity;
	final AudioItem item;
}
