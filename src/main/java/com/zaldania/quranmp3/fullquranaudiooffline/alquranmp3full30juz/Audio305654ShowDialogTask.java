package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305654ShowDialogTask implements Runnable {
	final Audio305654 audio;
	final AudioItem item;
	
	Audio305654ShowDialogTask(Audio305654 au, AudioItem itm) {
		audio = au;
		item = itm;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissLoadingDialog();
		audio.refreshPlayerState();
		audio.trackTitle = item.title;
		audio.infoName = "";
		audio.infoDetails = "";
		audio.infoNotes = "";
		audio.infoExtra = "";
		audio.trackDescription = item.description;
		
		audio.setFullText();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
