/*
 * IntentService that loads a named cache file and reports the outcome through a local broadcast;
 * intents are handled one at a time on the service's worker thread. The loaded map is stored with
 * AudioCacheService.putCacheMap before LOADED is sent, so receivers of that broadcast can fetch
 * it.
 */
package com.mivorio.dev759478.app844942;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, an app-private file) into an AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set in onCreate, which runs before any onHandleIntent, so broadcast always has a manager.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.MERGE_AND_DELETE", false);
        // A null or empty name sends ERROR without touching storage, and the null or empty name is
        // echoed in FILENAME.
        if ((filename == null) || (filename.length() == 0)) {
            broadcast("ERROR", filename, merge);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", filename, merge);
            return;
        }
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
            broadcast("LOADED", filename, merge);
        } catch (IOException e) {
            // An unreadable or truncated file, a wrong version or an unknown state ends here:
            // nothing is stored and ERROR is sent.
            e.printStackTrace();
            broadcast("ERROR", filename, merge);
        }
    }

    private void broadcast(String result, String filename, boolean merge) {
        // The result word completes the action, e.g. LOADED gives an action ending in
        // broadcast.LOADED, so receivers tell outcomes apart by action.
        Intent intent = new Intent("com.mivorio.dev759478.app844942.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.MERGE_AND_DELETE", merge);
        broadcastManager.sendBroadcast(intent);
    }
}
