/*
 * Handles each save request on the IntentService worker thread, one at a time, using
 * AudioCacheMap.write. It answers with a broadcast whose action suffix gives the outcome and which
 * carries the file name back, so a receiver can match it to its request.
 */
package com.taldenix.jazzybsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE map to the app's private file FILENAME and broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.taldenix.jazzybsongs.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.taldenix.jazzybsongs.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing file name or map skips writing and reports ERROR.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.taldenix.jazzybsongs.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
