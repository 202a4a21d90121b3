/*
 * Drives AudioCacheService through start intents and direct calls, and checks its local
 * broadcasts, its items' states and the files on disk. setUp resets the shared host state and
 * registers recorder, which strips the prefix from each heard action and adds it to heard; count()
 * then tallies those actions. Downloads finish only inside await(), which hands every service
 * start the app makes to one instance per class and runs the main looper. So each test starts the
 * service, triggers work, then awaits a condition before asserting. tearDown destroys the cache
 * service and every service that await() created.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; actions are registered with it and recorded without
     * it.
     */
    private static final String P = "com.mivorio.dev759478.app844942.";
    private static final String TRACK = StandInServer.URL + "track1.wav";
    /**
     * Actions recorder listens for, without the prefix; a broadcast not listed here never reaches
     * heard, so count() of it stays 0.
     */
    private static final String[] HEARD = {"AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
            "AudioCacheLoader.broadcast.FILE_NOT_FOUND"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services await() created, keyed by class name, at most one per class; all destroyed in
     * tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Heard actions in arrival order, prefix removed.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example P + "AudioCache.broadcast.SAVED" is stored as
            // "AudioCache.broadcast.SAVED", the form count() is asked for.
            heard.add(intent.getAction().substring(P.length()));
        }
    };
    private ServiceController<AudioCacheService> cache;
    /**
     * Rising start id shared by start() and await(), so no two starts in one test share an id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Must come first: it replaces the LocalBroadcastManager instance, so recorder is
        // registered on the one the services will use.
        Host.setUp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Puts null as the map for audio_cache.dat before any service exists, so no entries held
        // under that name reach the new service.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : HEARD) {
            filter.addAction(P + action);
        }
        // An intent that carries the default category matches only if the filter lists it; intents
        // with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the services' receivers must go with them.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Every test starts the cache service, so cache is set; in the save test it is the second
        // instance, the first having been destroyed there.
        cache.destroy();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }

    @Test
    public void downloadReportsCachesAndPlaysAlsoWhenAlreadyCached() throws Exception {
        AudioCacheService service = startCacheService();
        // Sent as an ordinary broadcast, not a local one, so plays() counts it from the
        // application's broadcasts rather than from heard.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(downloadIntent(TRACK).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // The download only moves on while await() delivers service starts and runs the looper;
        // start() alone returns before it ends.
        await(() -> count("AudioCache.broadcast.DOWNLOADED") == 1);

        assertEquals(1, count("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(1, count("FileDownloader.broadcast.PROGRESS"));
        CacheItem item = service.getItem(TRACK);
        assertTrue(service.isCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The relative path is read from the test's working directory; the cached copy must match
        // the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/content/track1.wav")),
                Files.readAllBytes(Paths.get(service.getCachePath(item.fileName))));
        assertEquals(1, plays());
        // The foreground state the download took has ended by the time it finished.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Cached already: it plays at once, without a download or the foreground notification.
        start(downloadIntent(TRACK).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // No await() here: the play is sent during start() itself, because the item is already
        // cached.
        assertEquals(2, plays());
        assertEquals(CacheItem.CacheState.READY, service.getItem(TRACK).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        // No service start was queued since await() last drained, so nothing was downloaded again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startWithoutActionIsIgnored() {
        startCacheService();
        // Passes if a start with no action throws nothing; no broadcast or state is checked.
        start(new Intent());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = startCacheService();
        start(downloadIntent(TRACK));
        await(() -> service.isCached(TRACK));
        // Path read while the item is still cached, so the file can be checked after the delete.
        File file = new File(service.getCachePath(service.getItem(TRACK).fileName));

        start(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", TRACK));
        await(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.isCached(TRACK));
    }

    @Test
    public void cancelEndsRunningAndQueuedDownloadsCancelledWithoutFiles() throws Exception {
        AudioCacheService service = startCacheService();
        String stream = StandInServer.URL + "stream";
        String queued = StandInServer.URL + "track2.wav";
        service.download(stream);
        // stream must be downloading (a PROGRESS heard) before the second download is asked for;
        // then both are cancelled, the second one first.
        await(() -> count("FileDownloader.broadcast.PROGRESS") > 0);
        service.download(queued);
        service.cancelDownload(queued);
        service.cancelDownload(stream);
        // Both the running download and the one asked for after it must end in the same CANCELLED
        // state.
        await(() -> service.getItem(stream).state == CacheItem.CacheState.CANCELLED
                && service.getItem(queued).state == CacheItem.CacheState.CANCELLED);

        assertEquals(2, count("FileDownloader.broadcast.CANCELLED"));
        // A cancel is never reported as a download error.
        assertEquals(0, count("FileDownloader.broadcast.ERROR"));
        String path = service.getCachePath(service.getItem(stream).fileName);
        assertFalse(new File(path).exists());
        // Neither the final name nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
        assertFalse(new File(service.getCachePath(service.getItem(queued).fileName)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingFileEndsInError() throws Exception {
        AudioCacheService service = startCacheService();
        String missing = StandInServer.URL + "missing.wav";
        service.download(missing);
        await(() -> service.getItem(missing).state == CacheItem.CacheState.ERROR);

        // The failure is reported as exactly one AudioCache ERROR, and the foreground state ends
        // as it does on success.
        assertEquals(1, count("AudioCache.broadcast.ERROR"));
        assertFalse(service.isCached(missing));
        assertFalse(new File(service.getCachePath(service.getItem(missing).fileName)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheAndResumePositionsAreSavedAndLoadedBack() throws Exception {
        AudioCacheService first = startCacheService();
        first.download(TRACK);
        await(() -> first.isCached(TRACK));
        // The entries gathered before the first cache file is chosen go into it.
        first.switchFile("audio_cache.dat");
        // The file doesn't exist yet, so loading it reports FILE_NOT_FOUND, exactly once.
        await(() -> count("AudioCacheLoader.broadcast.FILE_NOT_FOUND") == 1);
        start(new Intent(P + "AudioCache.action.SAVE_CACHE"));
        // This first save is unconditional.
        await(() -> count("AudioCache.broadcast.SAVED") == 1);
        // A resume position alone is a change to save.
        first.setProgress(TRACK, 42000);
        // ONLY_IF_CHANGED is set here, and SAVED still reaches 2 because of the new progress.
        start(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        await(() -> count("AudioCache.broadcast.SAVED") == 2);
        // Ends the first instance before the second is built.
        cache.destroy();

        // Puts null for the file's map again, so what second holds has to come from loading the
        // saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService second = startCacheService();
        second.switchFile("audio_cache.dat");
        // Waits for that load; the resume position, the cached state and the file all come back
        // through it.
        await(() -> second.getItem(TRACK).progress == 42000);
        assertTrue(second.isCached(TRACK));
        assertTrue(new File(second.getCachePath(second.getItem(TRACK).fileName)).exists());
    }

    private AudioCacheService startCacheService() {
        // Only created, not started; cache is what start() and tearDown act on, and a second call
        // replaces it.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        return cache.get();
    }

    private static Intent downloadIntent(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    private void start(Intent intent) {
        // withIntent sets the intent onStartCommand receives; the flags are 0.
        cache.withIntent(intent).startCommand(0, ++startId);
    }

    private int count(String action) {
        int count = 0;
        for (String heardAction : heard) {
            if (heardAction.equals(action)) {
                count++;
            }
        }
        return count;
    }

    private int plays() {
        int plays = 0;
        // Counts every test.PLAY broadcast the application has sent so far, so the second autoplay
        // brings it to 2.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) {
                plays++;
            }
        }
        return plays;
    }

    /**
     * Runs what the services started, as Android would (one instance per service class, each
     * start delivered to it), and the main looper, whose clock it moves on, until done.
     */
    @SuppressWarnings("unchecked")
    private void await(Callable<Boolean> done) throws Exception {
        // Real-time deadline: the loop fails with "timed out" after 20 s of wall clock, however
        // far the looper clock has moved.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!done.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            Intent intent;
            // Drains every queued start, including ones that a start made inside this same loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    // Built with the first intent that starts it and created once; later starts of
                    // that class go to the same instance.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Advances the main looper's clock by 10 ms and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Gives other threads real time between steps; idleFor does not wait for them.
            Thread.sleep(5);
        }
    }
}
