/*
 * Keeps the audio cache map for the open cache file in memory, runs downloads, loads, saves and
 * deletes through separate worker services, and reports each change as a local broadcast. Requests
 * arrive as onStartCommand actions or as calls through the bound AudioCacheApi methods. The
 * workers answer with local broadcasts that four inner receivers handle; the receivers are
 * registered in onCreate and removed in onDestroy. A static table of maps keyed by filename
 * carries maps between the service and those workers. activeDownloads keeps the service in the
 * foreground while downloads run, and lastChangeTime against lastSaveTime decides whether a save
 * is needed.
 */
package com.cyrolio.songs.amardig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyrolio.songs.amardig.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Stores the map under the filename in the process-wide static table, or removes the entry
     * when the map is null. An empty or null filename is ignored. The ConcurrentHashMap is created
     * on first use. save() registers the current map here before it passes only the filename to
     * AudioCacheSaver.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Reads the "notfound_" + filename flag from private preferences named after this class's
     * simple name. It returns false for an empty name or a name never marked. The filename must be
     * non-null because length() is called on it directly.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if(filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Writes the same preference flag that isMarkedNotFound reads. apply() commits in memory at
     * once and writes to disk in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Static, so registered maps outlive any single service instance. It stays null until the
     * first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Builds the two listeners once; onCreate and every map switch reattach them to whichever map
     * becomes current. The delete listener turns results into DELETED or ERROR broadcasts. Both
     * listeners use broadcastManager, which is only set in onCreate, so neither may fire earlier.
     */
    public AudioCacheService() {
        this.currentFilename = "";
        this.queuedLoadFilename = "";
        this.activeDownloads = 0;
        this.statusListener = null;
        this.fileDeleteListener = new AudioCacheMap.FileDeleteListener(){
            @Override
            public void onFileDeleteResult(String key, String path, boolean deleted) {
                if(deleted) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        this.cacheMap = new AudioCacheMap(fileDeleteListener);
        this.itemStatusListener = new AudioCacheApi.ItemStatusListener() {
            @Override
            public void onItemStatusChanged(String key, CacheItemState status) {
                // Stamping the change time is what makes hasUnsavedChanges true, so the next
                // saveIfChanged writes this change.
                lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastStatusChange(key, status);
                if (statusListener != null) {
                    statusListener.onItemStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * lastSaveTime moves only when the saver's SAVED reply arrives. Example: a change at 1000
     * followed by a confirmed save at 1200 gives 1000 > 1200, false, so nothing is saved; a later
     * change at 1500 makes it true again.
     */
    private void saveIfChanged(){
        if (hasUnsavedChanges()) {
            save(currentFilename, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void save(String filename, AudioCacheMap cacheMap) {
        // The call is skipped for an empty name or a null map, or when a save for this same
        // filename is still in flight. This way repeated calls during a save start no second
        // saver. savingFilename is set here so that AudioCacheSaverReceiver can match the reply.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.FILENAME", filename);
            savingFilename = filename;
            // startForegroundService is needed because the call may run while the app is in the
            // background. On Android O and later, the started service must then call
            // startForeground.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    private void removePendingDownload(String key) {
        // Resets the set to null once it is empty. Both isPendingDownload and addPendingDownload
        // treat null as an empty set.
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // leaves the foreground state once the last running download has finished
    private void onDownloadFinished() {
        activeDownloads--;
        // Clamping at zero keeps extra finish events from pushing the counter negative, so the
        // next downloadFile counts from 1. stopForeground(true) also removes the progress
        // notification.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused, so each progress event only changes its text and
        // bar. Its channel id matches the channel that onCreate creates on Android O and later.
        // setOnlyAlertOnce stops repeated updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        // The set is created lazily. Adding a key that is already present changes nothing.
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Delivered only inside this process through LocalBroadcastManager. It carries the same extras
     * as broadcastDeleted: the key as FROM_URI and the local file as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastStatusChange(String key, CacheItemState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string, so receivers must turn it back with
        // CacheItemState.valueOf.
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error tied to one item, with a readable message. broadcastError below sends the same action
     * with no message and an empty FILE extra.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both a cancelled load and a cancelled save, with the cache filename as the only
     * extra.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final boolean isPendingDownload(String key) {
        // Returns false for a null key and whenever no download is pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder from this instance, and clients call the
        // AudioCacheApi methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter;
        // Must be assigned before anything broadcasts or registers a receiver, which includes the
        // map listeners.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one has low importance, is hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the EMPTY one, then attaches the status listener, which the
        // constructor's map did not get.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(fileDeleteListener);
        }
        this.cacheMap.itemStatusListener = itemStatusListener;

        if(this.downloaderReceiver == null) {
            filter = new IntentFilter("com.cyrolio.songs.amardig.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyrolio.songs.amardig.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyrolio.songs.amardig.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyrolio.songs.amardig.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyrolio.songs.amardig.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            filter = new IntentFilter("com.cyrolio.songs.amardig.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyrolio.songs.amardig.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyrolio.songs.amardig.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, filter);
                // An empty name means no save is in flight, which is the state that save() and the
                // saver receiver compare against.
                this.savingFilename = "";
            }
        }

        if(this.loaderReceiver == null) {
            filter = new IntentFilter("com.cyrolio.songs.amardig.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyrolio.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyrolio.songs.amardig.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyrolio.songs.amardig.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // An empty name means no load is in flight. loadCacheFile and the loader receiver
                // both compare against it.
                this.loadingFilename = "";
            }
        }

        if(this.updaterReceiver == null) {
            filter = new IntentFilter("com.cyrolio.songs.amardig.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyrolio.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyrolio.songs.amardig.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first, then pending changes are saved. Because the saver receiver is
     * already gone, this instance never sees that save's reply. Afterwards the map's listeners are
     * cleared and cacheMap becomes null, so the getters return their defaults. Maps in the static
     * table stay registered.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();


        if (cacheMap != null) {
            cacheMap.itemStatusListener = null;
            cacheMap.fileDeleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cyrolio.songs.amardig.AudioCache.action.START")) {
            //starting service
        } else if(action.equals("com.cyrolio.songs.amardig.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
            // An empty FILENAME extra falls back to the current file. If both are empty, save()
            // ignores the request.
            if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED false, or not given, the save runs even when nothing changed.
            // With it true, the save runs only when a change is newer than the last confirmed
            // save.
            if(!intent.getBooleanExtra("com.cyrolio.songs.amardig.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.cyrolio.songs.amardig.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
            if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // loadCacheFile ignores an empty name and a name that is already loading.
            loadCacheFile(filename);
        } else if(action.equals("com.cyrolio.songs.amardig.AudioCache.action.SET_ITEM")) {
            // no action needed
        } else if(action.equals("com.cyrolio.songs.amardig.AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra counts as false, and AUTOPLAY_INTENT may be
            // null.
            downloadFile(intent.getStringExtra("com.cyrolio.songs.amardig.extra.FROM_URI"), intent.getBooleanExtra("com.cyrolio.songs.amardig.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cyrolio.songs.amardig.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cyrolio.songs.amardig.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.cyrolio.songs.amardig.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.cyrolio.songs.amardig.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cyrolio.songs.amardig.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyrolio.songs.amardig.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyrolio.songs.amardig.extra.PATH");
                    // The autoplay intent is fired before the DOWNLOADED broadcast. If it has
                    // already been cancelled, it is skipped silently.
                    if(intent.getBooleanExtra("com.cyrolio.songs.amardig.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrolio.songs.amardig.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //nevermind
                            }
                        }
                    }
                    // The downloader's DOWNLOADED branch removes the key from pendingDownloads
                    // before it starts the updater, so usually only the broadcast runs here. The
                    // counter drops only while the key is still pending.
                    if(isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cyrolio.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrolio.songs.amardig.extra.KEY");
                // Cancel and error replies only release a pending download. Neither broadcasts
                // anything.
                if(key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            } else if ("com.cyrolio.songs.amardig.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyrolio.songs.amardig.extra.KEY");
                if(key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied when the download was started for the
     * open cache file, or when the current map tracks the key. Finished downloads for other files
     * are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.AUDIO_CACHE_FILENAME");
            // downloadFile stamps AUDIO_CACHE_FILENAME with the file that was current when the
            // download began. If the open file has changed since then, this is false.
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

            String key;
            String path;
            String errorMessage;

            if ("com.cyrolio.songs.amardig.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FROM_URI");
                // Marks the item as downloading and records it as pending, then re-announces the
                // event under the AudioCache action. It does not touch activeDownloads, which
                // downloadFile has already raised.
                if(key != null && key.length() > 0 && (isCurrentFile || cacheMap.hasItem(key))) {
                    path = intent.getStringExtra("com.cyrolio.songs.amardig.extra.TO_PATH");
                    cacheMap.setItemStatus(key, CacheItemState.DOWNLOADING);
                    addPendingDownload(key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.cyrolio.songs.amardig.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentFile || cacheMap.hasItem(key)) {
                        path = intent.getStringExtra("com.cyrolio.songs.amardig.extra.TO_PATH");
                        // Sets the downloaded flag first, then the status. The status change
                        // stamps lastChangeTime, so the flag is saved as well.
                        cacheMap.setItemDownloaded(key, true);
                        cacheMap.setItemStatus(key, CacheItemState.DOWNLOADED);
                        // A download for another cache file is announced and autoplayed once, by
                        // the updater's SAVED reply below.
                        boolean announce = (isCurrentFile || filename == null || filename.isEmpty());
                        if(announce && intent.getBooleanExtra("com.cyrolio.songs.amardig.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrolio.songs.amardig.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //nevermind
                                }
                            }
                        }
                        // Must be computed before the key is removed below; after removal,
                        // isPendingDownload would return false.
                        boolean clearNotification = (isCurrentFile || isPendingDownload(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if(announce) {
                            broadcastDownloaded(key, path);
                        }

                        if (clearNotification) {
                            // Same release step as onDownloadFinished: at zero, pending changes
                            // are saved and the foreground notification is dropped.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map does not track the key. It needs a non-empty
                    // filename, key and path. Otherwise no updater starts, and a download for a
                    // null or empty filename has already been announced above.
                    if(!isCurrentFile) {
                        path = intent.getStringExtra("com.cyrolio.songs.amardig.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.cyrolio.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // included, then overrides the three names the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.cyrolio.songs.amardig.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.cyrolio.songs.amardig.extra.KEY", key);
                            updaterIntent.putExtra("com.cyrolio.songs.amardig.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.cyrolio.songs.amardig.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress goes into the shared notification under the same id that
                // startForeground used, so the foreground notification updates in place.
                key = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || cacheMap.hasItem(key))) {
                    long progress = intent.getLongExtra("com.cyrolio.songs.amardig.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.cyrolio.songs.amardig.extra.TOTAL_BYTES", 0);
                    path = intent.getStringExtra("com.cyrolio.songs.amardig.extra.TO_PATH");
                    String displayName = "";
                    if(path != null) {
                        displayName = path;
                        // The display name is the part after the last '/', or after the last '\\'
                        // when there is no '/'. Example: "/data/cache/a1.mp3" gives "a1.mp3", and
                        // a path with neither separator shows as it is.
                        int separatorPosition = displayName.lastIndexOf('/');
                        if(separatorPosition < 0) {
                            separatorPosition = displayName.lastIndexOf('\\');
                        }
                        if(separatorPosition >= 0) {
                            displayName = displayName.substring(separatorPosition + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cyrolio.songs.amardig.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || cacheMap.hasItem(key))) {
                    // The status changes for any tracked key. The counter is released only for
                    // current-file or still-pending downloads.
                    cacheMap.setItemStatus(key, CacheItemState.CANCELLED);
                    if(isCurrentFile || isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyrolio.songs.amardig.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || cacheMap.hasItem(key))) {
                    cacheMap.setItemStatus(key, CacheItemState.ERROR);
                    errorMessage = intent.getStringExtra("com.cyrolio.songs.amardig.extra.ERROR_MESSAGE");
                    // If the downloader gave no message, the generic error is sent instead, with
                    // an empty FILE extra.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if(isCurrentFile || isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain load is accepted only for the current file. A load
     * with MERGE_AND_DELETE folds another file's map into the current one and then removes that
     * other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String filename;

            if ("com.cyrolio.songs.amardig.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.cyrolio.songs.amardig.extra.MERGE_AND_DELETE", false)) {
                        // For a merge, the loader must have registered the loaded map under its
                        // filename. Without a registered map, nothing happens and nothing is
                        // broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.fileDeleteListener = fileDeleteListener;
                                    cacheMap.itemStatusListener = itemStatusListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        // Entries from the map that was current are merged into
                                        // the newly loaded map, which then becomes current.
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    // Registered under the current filename, so a later save
                                    // writes the merged map to the current file.
                                    registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath points into the app's private files directory.
                                // The result of the delete is not checked.
                                final File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteChecked(boolean deleted) {

                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // Re-reads the same extra, then drops the merged file's own
                                // registration so that only the current filename holds the merged
                                // map.
                                filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
                                if(filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping the change time makes the next saveIfChanged write the
                                // merged result.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load for a file that is no longer current is dropped. loadingFilename
                        // is cleared only after switchCacheFile, so if no map is registered, its
                        // call to loadCacheFile sees the same name and starts no second load.
                        if (filename.equals(currentFilename)) {
                            AudioCacheService.this.switchCacheFile(filename, true);

                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cyrolio.songs.amardig.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
                // Only the load in flight is reported as cancelled. Replies for other names are
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cyrolio.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
                // A missing file during a merge is only recorded. It leaves loadingFilename alone
                // and broadcasts nothing.
                if(intent.getBooleanExtra("com.cyrolio.songs.amardig.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.cyrolio.songs.amardig.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
                // Errors during a merge are ignored. Only the load in flight is reported as
                // failed.
                if(!intent.getBooleanExtra("com.cyrolio.songs.amardig.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Matches each saver reply against savingFilename, so stale replies for other names are
     * ignored. Each of the three outcomes clears savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String filename;

            if ("com.cyrolio.songs.amardig.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Stamped when the reply arrives, so any change stamped before this moment
                    // counts as saved, including one made while the save was running.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if(queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // loadCacheFile clears the queue itself when it starts the load. The next
                        // line still clears it when loadCacheFile skipped the load because that
                        // name was already loading.
                        loadCacheFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.cyrolio.songs.amardig.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCacheFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.cyrolio.songs.amardig.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.cyrolio.songs.amardig.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCacheFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * If a map is registered for the filename, it gets this service's listeners and, when
     * startLoad is set, the previous current map merged into it. Otherwise a new empty map is
     * registered and a load is started, and the previous map's entries are not carried over.
     * currentFilename changes only after either path.
     */
    final void switchCacheFile(String filename, boolean startLoad) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if(cacheMap == null) {
            this.cacheMap = new AudioCacheMap(fileDeleteListener);
            this.cacheMap.itemStatusListener = itemStatusListener;
            registerCacheMap(filename, this.cacheMap);
            loadCacheFile(filename);
        } else {
            cacheMap.fileDeleteListener = fileDeleteListener;
            cacheMap.itemStatusListener = itemStatusListener;
            if (startLoad && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFilename = filename;
    }

    final void saveCache(String filename) {
        // Saves the current map under whatever name is given, with the same skip rules as save().
        save(filename, this.cacheMap);
    }

    final void loadCacheFile(String filename) {
        // loadingFilename is set before the loader starts, so the loader receiver can match its
        // replies. A name that is already loading is not started twice.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(serviceIntent);
            if(filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Returns true when the key is already pending, the file is already on disk, or a download has
     * started. Returns false for a null map, an empty key or no connection. A pending key returns
     * before the counter rises, so duplicate requests are not counted.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPendingDownload(key)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter rises and the service enters the foreground before the cache and
        // connectivity checks. A request that starts no download releases both again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if(cacheMap != null && key != null && key.length() > 0) {
            // A cache hit needs the item flagged as cached and its file to exist. Example: if a
            // cached file was deleted outside the app, the code falls through and downloads it
            // again.
            if(!overwrite && cacheMap.isItemCached(key)) {
                String path = cacheMap.getItemPath(key);
                if(new File(path).exists()) {
                    cacheMap.setItemStatus(key, CacheItemState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cyrolio.songs.amardig.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.cyrolio.songs.amardig.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    onDownloadFinished();
                    return true;
                }
            }
            // When offline, the code falls through to onDownloadFinished and returns false. The
            // item's status stays unchanged.
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setItemStatus(key, CacheItemState.QUEUED);
                // mkdirs returns false when the directory already exists, and that result is not
                // checked.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                // A new path is made and stored for every download, and the path sent to the
                // downloader is read back from the map.
                String path = cacheMap.createItemPath(key);
                cacheMap.setItemPath(key, path);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.FROM_URI", key);
                serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.TO_PATH", cacheMap.getItemPath(key));
                serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver later compares this name with currentFilename to tell
                // whether the file was switched during the download.
                serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only bypasses the cache-hit check above; the downloader
                // always receives false.
                serviceIntent.putExtra("com.cyrolio.songs.amardig.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.cyrolio.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(serviceIntent);
                // The DOWNLOADING event adds the same key again, and the set ignores the
                // duplicate.
                addPendingDownload(key);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    public final boolean download(String key) {
        // A plain download with no overwrite and no autoplay.
        return downloadFile(key, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        // Returns false when there is no map, the key is empty, the device is offline, or the item
        // is not cached. Returns true when a delete has started, when the file was already gone,
        // or when the stored path is empty; an empty path changes nothing.
        if(cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.isItemCached(key)) {
                    final String path = cacheMap.getItemPath(key);
                    if(path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // FileDeleter reports back later. The callback uses whichever map is
                            // current when it runs, not necessarily the one checked here.
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteChecked(boolean deleted) {
                                    // After a successful delete the item stays tracked but is
                                    // marked as not downloaded.
                                    if (deleted) {
                                        cacheMap.setItemDownloaded(key, false);
                                        cacheMap.setItemStatus(key, CacheItemState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                            return true;
                        } else {
                            // The file is already gone, so the item is marked not downloaded at
                            // once, without a DELETED broadcast.
                            cacheMap.setItemDownloaded(key, false);
                            cacheMap.setItemStatus(key, CacheItemState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        // With no map, for example after onDestroy, it returns CacheItem.empty() instead of null.
        if(this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemTracked(String key) {
        if(this.cacheMap != null) {
            return this.cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if(this.cacheMap != null) {
            return this.cacheMap.isItemCached(key);
        }
        return false;
    }

    /**
     * Availability is stored as the map's downloaded flag.
     */
    public final void setItemAvailable(String key, boolean available) {
        if(this.cacheMap != null) {
            this.cacheMap.setItemDownloaded(key, available);
        }
    }

    public final void setItemStatus(String key, CacheItemState status) {
        if(this.cacheMap != null) {
            this.cacheMap.setItemStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if(this.cacheMap != null) {
            this.cacheMap.setItemProgress(key, progress);
        }
    }

    public final String getItemPath(String key) {
        if(this.cacheMap != null) {
            return this.cacheMap.getItemPath(key);
        }
        // An empty path means there is no map.
        return "";
    }

    /**
     * Created once in the constructor and reattached to every map that becomes current.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener;
    private ItemStatusListener statusListener;
    private ItemStatusListener itemStatusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The name of the cache file whose map is in cacheMap. Until switchCacheFile sets it, it is
     * empty.
     */
    String currentFilename;
    private String loadingFilename;
    private String savingFilename;
    private String queuedLoadFilename;
    /**
     * Keys of downloads not yet finished. Null stands for an empty set.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges. Both start at 0, so no save is needed
     * before the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Never below zero. The service stays in the foreground while it is above zero.
     */
    private int activeDownloads;

    /**
     * Replaced by switchCacheFile and by merges, and null after onDestroy.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
}
