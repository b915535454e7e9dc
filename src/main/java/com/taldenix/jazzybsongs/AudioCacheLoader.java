package com.taldenix.jazzybsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's private file FILENAME and broadcasts LOADED with it
 * under AUDIO_CACHE, or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The outcome is appended to this prefix, giving ...broadcast.LOADED or ...broadcast.ERROR.
     */
    private static final String BROADCAST = "com.taldenix.jazzybsongs.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.taldenix.jazzybsongs.extra.FILENAME");
        AudioCacheMap cache = null;
        // A missing or empty file name loads nothing and is reported as ERROR.
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                cache = null;
            }
        }
        Intent reply = new Intent(BROADCAST + (cache != null ? "LOADED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed so that a receiver can match the reply to its request.
        reply.putExtra("com.taldenix.jazzybsongs.extra.FILENAME", fileName);
        if (cache != null) {
            reply.putExtra("com.taldenix.jazzybsongs.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(reply);
    }
}
