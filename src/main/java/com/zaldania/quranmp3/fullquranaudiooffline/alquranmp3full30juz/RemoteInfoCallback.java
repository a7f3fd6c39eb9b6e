package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Handle remote track metadata.
final class RemoteInfoCallback implements RemoteTrackInfoTask.Listener {
    private final AudioItem audioItem;

    RemoteInfoCallback(final Audio305668 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    // We have remote track metadata!
    @Override
    public final void onResult(final TrackMetadata metadata) {
        this.activity.showTrackInfoDialog(audioItem, metadata);
    }

    // Remember the returned page for some failure codes.
    @Override
    public final void onError(final String html, final int responseCode) {
        // Only codes -3 and -1 keep the returned page. Any other code leaves the previous
        // lastBadHtml untouched.
        switch (responseCode) {
        case -3:
        case -1:
            this.activity.lastBadHtml = html;
        }
    }

    final Audio305668 activity;
}
