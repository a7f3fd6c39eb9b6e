/*
 * Listener for one RemoteTrackInfoTask request of Audio305778. onResult hands the metadata and the
 * item captured at construction to showTrackInfo, and onError may record the HTML.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

final class Audio305778TrackCallback implements RemoteTrackInfoTask.Listener {
    final Audio305778 activity;
    final AudioItem item;

    Audio305778TrackCallback(Audio305778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -3:
			case -1: {
                activity.lastBadHtml = html;
                // Nothing follows the switch, so this return acts like a break.
                return;
            }
        }
    }
}
