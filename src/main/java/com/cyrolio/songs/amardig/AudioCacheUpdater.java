package com.cyrolio.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which need
 * not be the service's current one, and saves that file. Its replies carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrolio.songs.amardig.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    AudioCacheLoader.read(this, filename, cacheMap);
                } catch (FileNotFoundException e) {
                    // the file is new
                }
                AudioCacheService.registerCacheMap(filename, cacheMap);
            }
            cacheMap.setItemPath(key, intent.getStringExtra("com.cyrolio.songs.amardig.extra.PATH"));
            cacheMap.setItemDownloaded(key, true);
            cacheMap.setItemStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            if (AudioCacheSaver.write(this, filename, cacheMap)) {
                result = "SAVED";
            }
        } catch (IOException e) {
            // a broken cache file is left as it is
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cyrolio.songs.amardig.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
