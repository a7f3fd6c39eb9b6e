package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305629$16 implements RemoteTrackInfoTask.Listener {



final Audio305629 this$0;

final AudioItem val$item;

Audio305629$16(Audio305629 audio305629_this, AudioItem audioitem) {
this.this$0 = audio305629_this;
this.val$item = audioitem;
}

@Override
public final void onResult(TrackMetadata metadata) {
this$0.showTrackInfo(this.val$item, metadata);
}

@Override
public final void onError(String error, int code) {
// Only codes -1 and -3 keep the error text in lastFailedUri; other codes are ignored.
switch (code) {

case -1: 
case -3: 
this.this$0.lastFailedUri = error;
break;
} }
}
