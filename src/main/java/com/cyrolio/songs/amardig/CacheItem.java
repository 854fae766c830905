package com.cyrolio.songs.amardig;

/**
 * One track in an audio cache: where its file is, whether that file is complete, and what is
 * happening to it. Fields are volatile because savers read them on worker threads.
 */
public class CacheItem {

    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public volatile String path = "";
    public volatile boolean downloaded;
    public volatile CacheItemState status = CacheItemState.READY;
    public volatile int progress;

    /** A fresh item: no path, not downloaded, READY. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
