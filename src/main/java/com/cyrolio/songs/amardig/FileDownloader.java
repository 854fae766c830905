package com.cyrolio.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one intent at a time. Every broadcast carries the
 * request's extras back, so the receiver knows the download's key, path and cache file.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File to = new File(intent.getStringExtra("com.cyrolio.songs.amardig.extra.TO_PATH"));
        // The bytes go to a side file first, so TO_PATH exists only once it is complete.
        File part = new File(to.getPath() + ".part");
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.cyrolio.songs.amardig.extra.FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.cyrolio.songs.amardig.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.cyrolio.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long sent = -1;
            long sentTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // at most four progress broadcasts a second
                    if (System.currentTimeMillis() - sentTime >= 250) {
                        send(progress(intent, done, total));
                        sent = done;
                        sentTime = System.currentTimeMillis();
                    }
                }
            }
            if (sent != done) {
                send(progress(intent, done, total));
            }
            if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            // every request is answered, whatever went wrong
            part.delete();
            send(reply(intent, "ERROR").putExtra("com.cyrolio.songs.amardig.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(Intent request, String event) {
        return new Intent("com.cyrolio.songs.amardig.FileDownloader.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private static Intent progress(Intent request, long done, long total) {
        return reply(request, "PROGRESS")
                .putExtra("com.cyrolio.songs.amardig.extra.PROGRESS_BYTES", done)
                .putExtra("com.cyrolio.songs.amardig.extra.TOTAL_BYTES", total);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
