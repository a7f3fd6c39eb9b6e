/*
 * Listener for a remote track-info lookup. Each result goes, with the item given at construction,
 * to the owner's onTrackInfoLoaded(), and failing URLs are kept for some error codes.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305490TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305490 owner;
    final AudioItem item;

    Audio305490TrackCallback(Audio305490 audio305490, AudioItem audioItem) {
        owner = audio305490;
        item = audioItem;
    }

	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.onTrackInfoLoaded(item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Only errors -3 and -1 record the URL in lastFailedUrl; other codes are ignored.
		switch ( error ) {
		case -3:
		case -1:
			owner.lastFailedUrl = url;
			break;
		default:
			break;
		}
	}
}
