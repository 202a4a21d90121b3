/*
 * Keeps a map of cached audio downloads, keyed by source URI, for one named cache file at a time,
 * and coordinates the download, load, save and update services through local broadcasts. Requests
 * come in as onStartCommand actions or as calls on the bound service. downloadFile marks a key
 * pending, raises activeDownloads and puts the service in the foreground; the downloader and
 * updater receivers lower the counter on each terminal broadcast for a counted key, and when it
 * reaches zero they save the map and leave the foreground. Maps move between this service and the
 * loader and saver by file name through the static cacheMaps registry. switchFile saves the
 * current map and installs another, while preloadFile's merge-and-delete loads fold an older file
 * into the current map. The fields loadingFilename, savingFilename and lastChangeTime versus
 * lastSaveTime keep the same load or save from starting twice and decide when a save is needed.
 */
package com.mivorio.dev759478.app844942;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Registry from cache file name to map, created on the first putCacheMap. Being static, it is
     * shared by every instance of the service. ConcurrentHashMap rejects null keys and values, so
     * putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the name, so putCacheMap("a", m)
     * followed by putCacheMap("a", null) leaves no entry for "a".
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if((filename == null) || (filename.length() == 0)) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if(cacheMaps == null) {
            return;
        }

        if(cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }
        else {
            cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null for a null or empty name, for a name never registered, and for any name before
     * the first putCacheMap has created the registry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if((filename == null) || (filename.length() == 0) || (cacheMaps == null)) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy; the
     * null checks in both stop a second registration.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the load in flight, or "" when none; loadFile ignores a second request for the same
     * name, and the loader receiver only acts on plain-load broadcasts that match it.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or "" when none; startSaver ignores a repeat save under this
     * name, and the saver receiver only reacts to broadcasts that carry it.
     */
    private String savingFilename;
    /**
     * Number of downloads started by downloadFile that have not yet reached a counted terminal
     * broadcast; it is clamped at 0 whenever a decrement would take it below 1.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra listener that itemListener forwards each status change to when it is set.
     */
    private CacheEventListener.ItemListener listener;

    /**
     * Name of the cache file whose entries are in cacheMap, "" until a file is chosen. It is
     * stamped on downloader intents as AUDIO_CACHE_FILENAME so replies can be matched to this
     * file.
     */
    private String currentFilename = "";
    /**
     * Keys with a download in flight. The set is null rather than empty when nothing is pending,
     * and each removal that empties it sets it back to null.
     */
    private Set<String> pendingDownloads;
    /**
     * isUnsaved compares these two: a status change stamps lastChangeTime, and only a SAVED reply
     * from the saver stamps lastSaveTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * File to load once the running save ends; the saver receiver starts it and clears it after
     * SAVED, CANCELLED or ERROR.
     */
    private String pendingFilename = "";

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. setCurrentFile and the
     * merge path assign it to every map that becomes current, so its deletes report through this
     * service.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(final String key, final String path, boolean success) {
            if(success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                AudioCacheService.this.broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map. onDestroy sets it to null, which is why the public methods check it before
     * use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);

    /**
     * Each status change stamps lastChangeTime, which makes isUnsaved true until the next
     * successful save. The change then goes out as a STATUS_CHANGE broadcast and to the optional
     * listener.
     */
    private CacheEventListener.ItemListener itemListener = new CacheEventListener.ItemListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, state);
            if(AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, state);
            }

        }
    };

    /**
     * Saves only when a change came after the last completed save. It writes under
     * currentFilename, so while that name is "" startSaver returns without doing anything.
     */
    private void saveCache() {
        if(isUnsaved()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Handles the downloader's five broadcasts. A broadcast applies when its AUDIO_CACHE_FILENAME
     * equals currentFilename or the current map holds the URI. Other broadcasts are dropped,
     * except DOWNLOADED, which is passed on to AudioCacheUpdater for its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.AUDIO_CACHE_FILENAME");
            // A broadcast with a missing or different file name can still apply through the
            // cacheMap.contains checks below.
            boolean isCurrentFile = (cacheFilename != null) && cacheFilename.equals(currentFilename);

            // Marks the key DOWNLOADING and adds it to the pending set, so a later terminal
            // broadcast for it counts against activeDownloads.
            if ("com.mivorio.dev759478.app844942.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A URI that is neither tagged with the current file nor in the current map
                    // falls into this empty branch and is ignored.
                    if (!isCurrentFile && !AudioCacheService.this.cacheMap.contains(fromUri)) {

                    } else {
                        String toPath = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev759478.app844942.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean wasCounted = false;

                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.TO_PATH");
                        // The downloaded flag is set first, and then the status moves to
                        // DOWNLOADED.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent travels with the download, from downloadFile
                            // through the downloader and back here; if it has been cancelled, the
                            // failure is dropped.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // wasCounted has to be read before the key is removed from the set below.
                        // Example: with pending {u} and activeDownloads 1, DOWNLOADED for u gives
                        // wasCounted true, the set becomes null, the counter drops to 0, and the
                        // map is saved and the foreground notification removed.
                        wasCounted = isCurrentFile || (pendingDownloads != null) && pendingDownloads.contains(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Only counted downloads lower the counter. The clamp keeps an extra
                        // terminal broadcast for the current file from pushing it below zero: a
                        // second DOWNLOADED leaves 0, not -1.
                        if (wasCounted) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map merely contained the URI under another
                    // file's tag, so such a download updates the current map above and is still
                    // handed to the updater here.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.TO_PATH");
                        if ((cacheFilename != null) && !cacheFilename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
                            // The updater is started with action SET_DOWNLOADED. Its replies come
                            // back as SAVED, CANCELLED or ERROR broadcasts, which
                            // AudioCacheUpdaterReceiver handles.
                            Intent updateIntent = new Intent("com.mivorio.dev759478.app844942.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // The original extras are copied first, so the explicit putExtra
                                // calls below replace any same-named values among them.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.mivorio.dev759478.app844942.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev759478.app844942.extra.PATH", toPath);

                            // startForegroundService is needed because, from Android O on, a
                            // service started from the background must be a foreground service.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Updates the shared download notification with the file's last path segment and byte
            // progress. Example: "/x/cache/ab12.mp3" shows as "ab12.mp3"; a path without '/' is
            // searched for '\\' instead, and one with neither is shown whole.
            if ("com.mivorio.dev759478.app844942.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!isCurrentFile && !AudioCacheService.this.cacheMap.contains(fromUri)) {

                    } else {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev759478.app844942.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev759478.app844942.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.TO_PATH");
                        String pathname = "";
                        if(toPath != null) {
                            pathname = toPath;
                            int pathseparator = pathname.lastIndexOf('/');
                            if (pathseparator < 0) {
                                pathseparator = pathname.lastIndexOf('\\');
                            }
                            if (pathseparator >= 0) {
                                pathname = pathname.substring(pathseparator + 1);
                            }
                        }
                        // Missing byte extras default to 0; both longs are cast to int for the
                        // notification's progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(pathname)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // It uses the same id that startForeground uses in downloadFile, so this
                        // replaces the foreground notification in place instead of adding a second
                        // one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the entry CANCELLED. Unlike DOWNLOADED, the key is removed from the pending
            // set only when the download was counted, and no AudioCache broadcast is sent.
            if ("com.mivorio.dev759478.app844942.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!isCurrentFile && !AudioCacheService.this.cacheMap.contains(fromUri)) {

                    } else {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean wasCounted = isCurrentFile || (pendingDownloads != null) && pendingDownloads.contains(fromUri);
                        if (wasCounted) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the entry ERROR and broadcasts the downloader's message, or an empty error
            // when there is none, before applying the same counted cleanup as CANCELLED.
            if ("com.mivorio.dev759478.app844942.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!isCurrentFile && !AudioCacheService.this.cacheMap.contains(fromUri)) {

                    } else {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE");
                        if((errorMessage != null) && (errorMessage.length() > 0)) {
                            AudioCacheService.this.broadcastError(errorMessage);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean wasCounted = isCurrentFile || (pendingDownloads != null) && pendingDownloads.contains(fromUri);
                        if (wasCounted) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the private preference "notfound_" + filename to true; for "old.cache" the key is
     * "notfound_old.cache". preloadFile reads this flag and skips loading any file that has it. A
     * null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Handles the loader's replies for two kinds of load: merge-and-delete loads started by
     * preloadFile, and plain loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev759478.app844942.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.MERGE_AND_DELETE", false);

                    // A merge load for a file other than the current one replaces the current map
                    // with the loaded one, after the current entries are merged into it. The
                    // result is then registered under currentFilename.
                    if (merge) {
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // The loaded map gets this service's callbacks, so its deletes and
                                // status changes report here once it becomes current.
                                map.deleteCallback = mapDeleteCallback;
                                map.itemListener = itemListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the source file is deleted in the
                                // background; the delete result is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is not used.
                                        }
                                    }).execute(path);

                                }
                                // After the merge, the source file is flagged not found and
                                // dropped from the registry, so preloadFile will not load it
                                // again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if(cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Stamping lastChangeTime marks the merged map unsaved, so the
                                // next saveCache writes it under currentFilename.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A load that finishes after the current file has changed only ends the
                        // load. When it applies, setCurrentFile picks up the loaded map and merges
                        // in the entries gathered while loading.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            // A deferred load waiting for this same file is already satisfied, so
                            // it is cleared.
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            // loadingFilename is cleared only after setCurrentFile. If no map were
                            // registered, the loadFile call inside setCurrentFile would then
                            // return early because the name still matches, instead of starting the
                            // same load again.
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            // A cancelled load is reported only when it is the tracked load, which also clears the
            // tracker.
            if ("com.mivorio.dev759478.app844942.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename) ) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge load, a missing file is flagged so preloadFile stops trying it. For the
            // tracked plain load, an error is broadcast and the tracker is cleared; markNotFound
            // itself ignores a null name.
            if ("com.mivorio.dev759478.app844942.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.MERGE_AND_DELETE", false);
                if(merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(loadingFilename) ) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
            // Errors on merge loads are silent; only the tracked plain load reports an error and
            // clears loadingFilename.
            if ("com.mivorio.dev759478.app844942.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.MERGE_AND_DELETE", false);
                if((!merge) && (filename != null) && filename.equals(loadingFilename) ) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles the replies from the updater started in FileDownloaderReceiver. SAVED always
     * broadcasts DOWNLOADED; the pending set and activeDownloads are touched only when the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev759478.app844942.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", false);
                    // The updater's reply may carry the autoplay extras as well; they are fired
                    // here the same way as on a direct DOWNLOADED.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // For a pending key, the same cleanup as a counted download applies: remove
                    // the key, lower the counter, and at zero save and leave the foreground.
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled or failed update only finishes a pending key's bookkeeping; no
            // AudioCache broadcast is sent for it.
            if ("com.mivorio.dev759478.app844942.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev759478.app844942.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the three replies acts only for the tracked save: it clears savingFilename and then
     * starts any deferred load in pendingFilename. Only SAVED stamps lastSaveTime, so after a
     * cancel or error isUnsaved stays true and the next saveCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev759478.app844942.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename) ) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";
                    if((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev759478.app844942.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename) ) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev759478.app844942.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename) ) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Example: a change at 1000 ms and the last save at 900 ms gives true; a SAVED at 1200 ms
     * makes it false until the next status change.
     */
    private boolean isUnsaved() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Does nothing for a missing name or map, or while a save under the same name is running. The
     * saver intent carries only the file name; the map is put in the registry under that name
     * first.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if((filename == null) || (filename.length() == 0) || (map == null)) {
            return;
        }
        else if(filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * The builder is built once and then reused. PROGRESS changes its text and progress, and
     * downloadFile resets only the text to "", so the last progress stays until the next PROGRESS.
     * The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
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
    /**
     * Always saves the current map, even when the name given belongs to another file.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }
    /**
     * If no map is registered under the name, the current map (with merge on) or an empty one is
     * installed and registered, and a load is started. The loader's LOADED broadcast then calls
     * back here with merge on. When merge is set, entries in the current map are merged into the
     * incoming map before it replaces it.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            // With merge on and no registered map, the current map itself is kept and registered
            // under the new name. With merge off, a fresh empty map is used while the load runs.
            if(!merge || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(mapDeleteCallback);
            }
            cacheMap.itemListener = itemListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            map.deleteCallback = mapDeleteCallback;
            map.itemListener = itemListener;
            // The incoming map receives the current entries only when merge is on and it is a
            // different object.
            if(merge && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // The name is set after the map is installed. The loader's LOADED reply arrives later and
        // is matched against this name.
        currentFilename = filename;
    }
    /**
     * ArraySet ignores duplicates, so a key is pending once however many times it is added; a null
     * set is recreated on demand.
     */
    private void addPending(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Ignores a missing name and a repeat of the running load. Starting a load also clears
     * pendingFilename when it names the same file.
     */
    final void loadFile(String filename) {
        if((filename == null) || (filename.length() == 0) || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if(filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }
    /**
     * False for a null key and whenever the set is null, which it is whenever nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that holds this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The notification channel exists only on Android O and later, so it is created there
        // alone. It is low importance, hidden on the lock screen, and has no badge, lights or
        // vibration.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map is not used as the working map, and is replaced with a new one that
        // reports through this service.
        if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }
        cacheMap.itemListener = itemListener;

        // All four receivers use LocalBroadcastManager, so they only get broadcasts from this
        // process. The file-name trackers are reset as their receivers are registered.
        if(downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.mivorio.dev759478.app844942.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.mivorio.dev759478.app844942.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.mivorio.dev759478.app844942.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.mivorio.dev759478.app844942.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.mivorio.dev759478.app844942.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.mivorio.dev759478.app844942.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.mivorio.dev759478.app844942.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.mivorio.dev759478.app844942.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, savedFilter);
            }
            savingFilename = "";
        }

        if(loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.mivorio.dev759478.app844942.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.mivorio.dev759478.app844942.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.mivorio.dev759478.app844942.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.mivorio.dev759478.app844942.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
            }
            loadingFilename = "";
        }

        if(updaterReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.mivorio.dev759478.app844942.AudioCacheUpdater.broadcast.SAVED");
            savedFilter.addAction("com.mivorio.dev759478.app844942.AudioCacheUpdater.broadcast.CANCELLED");
            savedFilter.addAction("com.mivorio.dev759478.app844942.AudioCacheUpdater.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, savedFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final saveCache, so this instance does not receive
        // the saver's reply to that save.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCache();
        // The map is detached from this service's callbacks and then dropped, so later calls
        // through the binder return their defaults.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true has Android call onRebind, instead of onBind, when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each broadcast helper sends with CATEGORY_DEFAULT through the local broadcast manager, so
     * only receivers in this process see it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * This overload puts the message in the FILE extra, whereas broadcastErrorFor puts the key in
     * FILE and the message in ERROR_MESSAGE.
     */
    final void broadcastError(String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILE", error);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorFor(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver can restore it with
        // CacheState.valueOf.
        intent.putExtra("com.mivorio.dev759478.app844942.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. An unknown action falls
        // through to START_NOT_STICKY, so the system does not restart the service with it.
        String action = intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev759478.app844942.AudioCache.action.START")) {

        }
        else if (action.equals("com.mivorio.dev759478.app844942.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
            // A missing name falls back to the current file. With ONLY_IF_CHANGED set, the save is
            // skipped unless a change came after the last completed save.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean changedOnly = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.ONLY_IF_CHANGED", false);
            if(!changedOnly || isUnsaved()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev759478.app844942.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FILENAME");
            // A missing name falls back to the current file; loadFile ignores the request if that
            // file is already loading.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev759478.app844942.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        }
        else if (action.equals("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev759478.app844942.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public boolean download(String from) {
        return downloadFile(from, false, false, null);
    }

    /**
     * Returns true for a key already pending, without starting a second download, and true when
     * the file is already cached. It returns false for a missing map or key, or when caching is
     * disabled. Example: the first call for u raises activeDownloads to 1 and makes u pending; a
     * second call while u is pending returns true and changes nothing.
     */
    public boolean downloadFile(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(from)) {
            return true;
        }
        if((cacheMap == null) || (from == null) || (from.length() == 0)) {
            return false;
        }

        // With overwrite off, an entry whose file still exists is reported as ALREADY_IN_CACHE and
        // set READY without downloading; the autoplay intent is sent at once.
        if(!overwrite && cacheMap.isCached(from)) {
            String path = cacheMap.getPath(from);
            File file = new File(path);
            if(file.exists()) {
                cacheMap.setStatus(from, CacheItem.CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev759478.app844942.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                if(autoplay && (autoplayIntent != null)) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                    }
                }

                return true;
            }
        }

        // Caching being disabled blocks only new downloads; files already in the cache are still
        // served by the branch above.
        if(!CachePolicy.isCacheEnabled()) {
            return false;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter is raised and the service goes foreground only for a download that starts.
        // The receivers lower it again on the terminal broadcast for a pending key.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // The directory is created if needed, and the result of mkdirs is not checked. A name from
        // generateFilename is stored on the entry before getPath is read, so TO_PATH points at
        // that name.
        cacheMap.setStatus(from, CacheItem.CacheState.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();

        String tmpName = cacheMap.generateFilename(from);
        cacheMap.setFilename(from, tmpName);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.TO_PATH", cacheMap.getPath(from));
        intent.putExtra("com.mivorio.dev759478.app844942.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always gets OVERWRITE false; the caller's flag only decides whether the
        // cache check above is skipped.
        intent.putExtra("com.mivorio.dev759478.app844942.extra.OVERWRITE", false);
        // text/html is listed as an unacceptable response type.
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev759478.app844942.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

        startService(intent);

        // The key becomes pending only after the downloader is started, which also makes later
        // calls for it return early.
        addPending(from);

        return true;
    }

    /**
     * Returns false when caching is disabled, or the key is missing or not cached. It returns true
     * when the deletion is started or not needed; the outcome of the actual delete arrives later
     * as a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(final String key) {
        if((cacheMap == null) || (key == null) || (key.length() == 0) || !CachePolicy.isCacheEnabled()) {
            return false;
        }
        if(!cacheMap.isCached(key)) {
            return false;
        }
        final String path = cacheMap.getPath(key);
        // An entry with no path is left unchanged.
        if((path == null) || (path.length() == 0)) {
            return true;
        }
        File file = new File(path);
        // If the file is already gone, the entry is only reset: not downloaded, and READY.
        if(!file.exists()) {
            cacheMap.setDownloaded(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
            return true;
        }

        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                if(success) {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        deleteTask.execute(path);

        return true;
    }

    /**
     * The same name does nothing. With no current file, the current map is adopted under the new
     * name with merge. Otherwise the current map is registered and saved under the old name, and
     * the new file's map is installed without merge, from the registry or by loading it.
     */
    public void switchFile(String filename) {
        if (filename.length() == 0) {
            return;
        }
        if(cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if((currentFilename == null) || (currentFilename.length() == 0)) {
                setCurrentFile(filename, true);
                return;
            }
            putCacheMap(currentFilename, cacheMap);
            saveFile(currentFilename);
        }
        setCurrentFile(filename, false);
    }

    /**
     * isCached asks the map whether the key is cached, while isAvailable only asks whether the map
     * has an entry for it. Both return false when there is no map.
     */
    public boolean isCached(String from) {
        if(cacheMap != null) {
            return cacheMap.isCached(from);
        }
        return false;
    }

    public boolean isAvailable(String from) {
        if(cacheMap != null) {
            return cacheMap.contains(from);
        }
        return false;
    }

    /**
     * With no map, returns CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Takes a cache entry's bare file name (CacheItem.fileName), not its key.
     */
    public String getCachePath(String fileName) {
        // Joins the current map's directory with the bare file name, for example a directory and
        // "ab12.mp3"; returns "" when there is no map.
        if(cacheMap != null) {
            return new File(cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    public void setProgress(String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    /**
     * Pinning is stored as the entry's downloaded flag, the same flag that DOWNLOADED sets and
     * deleteCachedFile clears.
     */
    public void setPinned(String key, boolean pin) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(key, pin);
        }
    }
    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The downloader is asked to stop, and the
     * counter is lowered when its CANCELLED broadcast for a counted key arrives.
     */
    public void cancelDownload(String key) {
        if((cacheMap == null) || (key == null) || (key.length() == 0)) {
            return;
        }

        CacheItem.CacheState state = cacheMap.getStatus(key);
        if((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)) {
            return;
        }
        Intent intent = new Intent("com.mivorio.dev759478.app844942.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev759478.app844942.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev759478.app844942.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    /**
     * Skips files flagged by markNotFound and the current file. Any other file is loaded with
     * MERGE_AND_DELETE, and the loader receiver then merges it into the current map and deletes
     * it.
     */
    public void preloadFile(String filename) {
        if(filename.length() == 0) {
            return;
        }
        boolean skipLoad = false;
        if(filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                String key = "notfound_" + filename;
                skipLoad = prefs.getBoolean(key, false);
            }
        }
        if(!skipLoad && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev759478.app844942.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev759478.app844942.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
}
