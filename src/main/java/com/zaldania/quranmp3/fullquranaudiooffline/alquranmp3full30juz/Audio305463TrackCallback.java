/*
 * Passes the result of a RemoteTrackInfoTask for one item to the owner's showTrackInfoDialog.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305463TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305463 owner;
    final AudioItem item;

    Audio305463TrackCallback(Audio305463 audio305463, AudioItem audioItem) {
        this.owner = audio305463;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        this.owner.showTrackInfoDialog(this.item, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is ignored,
        // and no error path shows a dialog.
        switch (errorCode) {
            case (-3):
            case (-1): {
                this.owner.lastBadHtml = html;
                return;
            }
        }
    }
}
