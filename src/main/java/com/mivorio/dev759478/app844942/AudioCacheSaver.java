/*
 * For each request, looks up the cache map registered under the request's FILENAME extra, writes
 * it to the app-private file of that name, and reports the outcome by local broadcast. onCreate
 * fetches the broadcast manager and puts the service in the foreground before any intent is
 * handled. onDestroy removes the notification once the queue has drained. The static
 * startInForeground is shared with AudioCacheUpdater, so both services post under the same
 * notification id.
 */
package com.mivorio.dev759478.app844942;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that app-private
 * file and broadcasts SAVED or ERROR with FILENAME. It runs in the foreground, as it is started
 * with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set in onCreate, which runs before onHandleIntent, so it is never null when a result is
     * sent.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static void startInForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        // A service started with startForegroundService must call startForeground promptly, which
        // is why onCreate calls this before any work is queued.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startInForeground(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result stays ERROR unless a registered map exists and its save completes without an
        // IOException.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in SAVED or ERROR. The filename is echoed so that a listener can tell
        // which cache file the result is about.
        Intent resultIntent = new Intent("com.mivorio.dev759478.app844942.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev759478.app844942.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
