/*
 * IntentService worker that restores the map written by AudioCacheSaver, using the FILENAME and
 * AUDIO_CACHE extra keys defined there. IntentService handles requests one at a time on its worker
 * thread, and the outcome is reported only by broadcast.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from the file FILENAME in the app's files folder and broadcasts
 * LOADED with the map in AUDIO_CACHE. A file not written yet gives an empty map; an unreadable
 * one gives ERROR. Both carry FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // The intent starts as ERROR and is replaced only after a full read and parse, so every
        // failure, and a missing FILENAME, broadcasts ERROR.
        Intent result = new Intent(BROADCAST_ERROR);
        if (filename != null) {
            File file = new File(getFilesDir(), filename);
            try {
                AudioCacheMap map = new AudioCacheMap();
                if (file.exists()) {
                    FileInputStream in = new FileInputStream(file);
                    try {
                        ByteArrayOutputStream text = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            text.write(buffer, 0, n);
                        }
                        // All bytes are collected before decoding, so a UTF-8 character split
                        // across two reads still decodes correctly.
                        map = AudioCacheMap.fromJson(text.toString("UTF-8"));
                    } finally {
                        in.close();
                    }
                }
                result = new Intent(BROADCAST_LOADED);
                result.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, map);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed even when null, so a receiver can match a reply to its request.
        result.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
