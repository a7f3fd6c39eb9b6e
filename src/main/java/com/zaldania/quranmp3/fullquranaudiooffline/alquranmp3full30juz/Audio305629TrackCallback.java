package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305629TrackCallback implements RemoteTrackInfoTask.Listener {



final Audio305629 activity;

final AudioItem item;

Audio305629TrackCallback(Audio305629 audio305629_this, AudioItem audioitem) {
this.activity = audio305629_this;
this.item = audioitem;
}

@Override
public final void onResult(TrackMetadata metadata) {
activity.showTrackInfo(this.item, metadata);
}

@Override
public final void onError(String error, int code) {
// Only codes -1 and -3 keep the error text in lastFailedUri; other codes are ignored.
switch (code) {

case -1: 
case -3: 
this.activity.lastFailedUri = error;
break;
} }
}
