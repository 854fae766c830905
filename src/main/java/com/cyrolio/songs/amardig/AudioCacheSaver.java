package com.cyrolio.songs.amardig;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. CANCELLED
 * means no map was registered, so nothing was written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = cacheMap == null ? "CANCELLED" : write(this, filename, cacheMap) ? "SAVED" : "ERROR";
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cyrolio.songs.amardig.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyrolio.songs.amardig.extra.FILENAME", filename));
    }

    static void goForeground(Service service) {
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.status_downloading))
                .build());
    }

    /** Writes beside the file first, so a failed save leaves the old file whole. */
    static boolean write(Context context, String filename, AudioCacheMap cacheMap) {
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            cacheMap.write(out);
        } catch (IOException e) {
            temp.delete();
            return false;
        }
        return temp.renameTo(file);
    }
}
