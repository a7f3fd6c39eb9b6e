package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305654InfoListener implements TrackInfoListener {
	final Audio305654 audio;
	final AudioItem item;
	
	Audio305654InfoListener(Audio305654 au, AudioItem itm) {
		audio = au;
		item = itm;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissLoadingDialog();
		audio.trackTitle = item.title;
		
		// Null info clears the fields to empty strings rather than keeping the previous track's
		// values.
		if(trackInfo != null) {
			audio.infoName = trackInfo.name;
			audio.infoDetails = trackInfo.details;
			audio.infoNotes = trackInfo.notes;
			
		} else {
			audio.infoName = "";
			audio.infoDetails = "";
			audio.infoNotes = "";
		}
		
		audio.infoExtra = "";
		audio.trackDescription = item.description;
		
		audio.setFullText();
		audio.trackInfoShown = true;
		audio.refreshPlayerState();
		// Called after every field is assigned and the player state is refreshed.
		audio.showDialog(2);
	}
}
