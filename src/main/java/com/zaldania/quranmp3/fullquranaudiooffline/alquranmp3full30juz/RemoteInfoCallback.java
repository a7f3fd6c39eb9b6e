package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

// Handle remote track metadata.
final class RemoteInfoCallback implements RemoteTrackInfoTask.Listener {
    private final AudioItem audioItem;

    RemoteInfoCallback(final Audio305668 this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    // We have remote track metadata!
    @Override
    public final void onResult(final TrackMetadata metadata) {
        this.this$0.showTrackInfoDialog(audioItem, metadata);
    }

    // Remember the returned page for some failure codes.
    @Override
    public final void onError(final String html, final int responseCode) {
        // Only codes -3 and -1 keep the returned page. Any other code leaves the previous
        // lastBadHtml untouched.
        switch (responseCode) {
        case -3:
        case -1:
            this.this$0.lastBadHtml = html;
        }
    }

    final Audio305668 this$0;
}
