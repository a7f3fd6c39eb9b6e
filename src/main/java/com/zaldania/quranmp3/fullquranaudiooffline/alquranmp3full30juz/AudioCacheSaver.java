/*
 * IntentService worker that persists a map sent by the cache owner. AudioCacheLoader reads the
 * file back later using the extra keys declared here. Requests run one at a time on the service's
 * worker thread, and the result is only broadcast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map in AUDIO_CACHE to the file FILENAME in the app's files folder and
 * broadcasts SAVED, or ERROR when it cannot, with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_AUDIO_CACHE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map is rebuilt from the Parcel through AudioCacheMap.CREATOR.
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        if (filename != null && map != null) {
            try {
                // FileOutputStream replaces any earlier file content instead of appending.
                FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
                try {
                    out.write(map.toJson().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Reached only if both the write and the close succeed. A failing close throws
                // IOException, so ERROR is broadcast.
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoed even when null, so the sender can match the reply.
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
