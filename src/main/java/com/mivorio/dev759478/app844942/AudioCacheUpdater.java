/*
 * Handles SET_DOWNLOADED. It checks the filename, key and path extras, marks the key's entry as
 * downloaded in a cache map, writes the map back and broadcasts the result. The map is the one
 * AudioCacheService has registered for that filename when there is one, so the in-memory copy and
 * the file stay in step. Otherwise the map is read from disk, or started empty. Requests run one
 * at a time on the IntentService worker thread, under AudioCacheSaver's foreground notification.
 */
package com.mivorio.dev759478.app844942;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: in its registered map, else in the map read from the file, which
 * is then written. Broadcasts SAVED or ERROR with every extra of the request echoed.
 */
public class AudioCacheUpdater extends IntentService {

    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.PATH");
        String result = "ERROR";
        // Any other action, a null or empty filename, or a missing key or path skips the update
        // and broadcasts ERROR.
        if ("com.mivorio.dev759478.app844942.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && (filename != null) && (filename.length() > 0) && (key != null) && (path != null)) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A missing file starts a new map rather than failing, so the first finished
                    // download for a cache file creates that file.
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                // Only the bare file name is stored; for example, a path ending in /cache/abc.mp3
                // gives abc.mp3.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // An IOException from load or save leaves the result at ERROR. A registered map
                // may by then already hold the new entry in memory.
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.mivorio.dev759478.app844942.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so listeners get KEY, PATH and the filename back
        // without keeping their own record of what they asked for.
        resultIntent.putExtras(intent);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
