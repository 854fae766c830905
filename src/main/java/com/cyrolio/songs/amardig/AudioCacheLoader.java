package com.cyrolio.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fills the map registered under FILENAME from the app's private file of that name, registering
 * a map when there is none, and passes MERGE_AND_DELETE back as given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
            AudioCacheMap cacheMap = registered != null ? registered : new AudioCacheMap(null);
            read(this, filename, cacheMap);
            if (registered == null) {
                AudioCacheService.registerCacheMap(filename, cacheMap);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cyrolio.songs.amardig.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyrolio.songs.amardig.extra.FILENAME", filename)
                .putExtra("com.cyrolio.songs.amardig.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.cyrolio.songs.amardig.extra.MERGE_AND_DELETE", false)));
    }

    static void read(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            cacheMap.read(in);
        }
    }
}
