package com.cyrolio.songs.amardig;

public interface AudioCacheApi {

    interface ItemStatusListener {
        void onItemStatusChanged(String key, CacheItem.CacheItemState state);
    }
}
