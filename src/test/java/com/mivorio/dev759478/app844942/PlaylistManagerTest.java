/*
 * Drives the nine Audio380<nnn>_PlaylistManager services by calling onHandleIntent directly with
 * LOAD, EXPAND, SAVE and CANCEL intents. Their local broadcasts are collected as short strings.
 * Each test registers the receiver for one manager's broadcast actions, seeds the manager's static
 * current playlist through reflection or its setter, and then compares the broadcast sequence and
 * the resulting playlist. Every intent uses the same private file name, so a save by one step is
 * what a later LOAD reads.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers, driven with the screens' LOAD, EXPAND, SAVE and CANCEL intents over
 * Audio380089's data; the feed is the stand-in server's.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix used to build class names, actions and extra keys.
     */
    private static final String P = "com.mivorio.dev759478.app844942.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * File in the app's private storage that SAVE writes and LOAD reads.
     */
    private static final String FILE = "Audio380089_playlist.json";
    /**
     * Suffixes that name the nine managers, e.g. "094" gives Audio380094_PlaylistManager.
     */
    private static final String[] NINE = {"089", "094", "095", "096", "097", "098", "099", "108", "110"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the action's last segment plus the STATUS extra if one is present. For
            // example, a ...broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Audio380089 with its feed on a port where nothing listens. */
    public static class UnreachableFeedManager extends Audio380089_PlaylistManager {
        @Override
        public Resources getResources() {
            // Wraps the real resources so every lookup except the track files array is passed
            // through unchanged.
            final Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = base.getStringArray(id);
                    if (id == R.array.Audio380089_track_files) {
                        // Index 4 of the track files array is replaced with a URL on port 1, so
                        // the expansion's fetch there is expected to fail.
                        array[4] = "http://localhost:1/feed.xml";
                    }
                    return array;
                }
            };
        }
    }

    private Class<? extends IntentService> manager(String nnn) throws Exception {
        return Class.forName(P + "Audio380" + nnn + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private IntentService start(Class<? extends IntentService> type, String nnn) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "Audio380" + nnn + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first lets one test call start several times without delivering each
        // broadcast twice. The filter covers only the given manager's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate only, so no intent is queued; handle() feeds the intents in by
        // hand.
        return Robolectric.buildService(type).create().get();
    }

    private static Intent intent(String nnn, String action) {
        Intent intent = new Intent(P + "Audio380" + nnn + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /**
     * Every manager is expanded from Audio380089's arrays. SAVE_AFTER_EXPANDING makes a successful
     * expand broadcast PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
     */
    private static Intent expand(String nnn) {
        return intent(nnn, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio380089_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio380089_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio380089_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio380089_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intents on the service as its worker thread would and returns the broadcasts. */
    private List<String> handle(IntentService service, Intent... intents) throws Exception {
        received.clear();
        // onHandleIntent is protected, so it is called through reflection. Each intent is handled
        // synchronously on the test thread, in order.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        for (Intent intent : intents) {
            onHandleIntent.invoke(service, intent);
        }
        // Idling the main looper is what delivers the local broadcasts. A copy is returned because
        // the next call clears the shared list.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    /** The manager's static playlist slot, whatever it calls its getter and setter. */
    private static Playlist slot(Class<?> type, Playlist set) throws Exception {
        // Uses the first static method found that either takes one Playlist (setter) or takes
        // nothing and returns Playlist (getter). A null set means read, and any other value means
        // write; a void setter yields null.
        for (Method method : type.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            boolean setter = method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class;
            boolean getter = method.getParameterCount() == 0 && method.getReturnType() == Playlist.class;
            if ((set != null) ? setter : getter) {
                method.setAccessible(true);
                return (Playlist) ((set != null) ? method.invoke(null, set) : method.invoke(null));
            }
        }
        throw new AssertionError(type + " has no playlist slot");
    }

    private static Playlist screenPlaylist(String nnn) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // Fills in the fields a screen would set: asset path, repeat mode and owner class.
        builder.path = "Audio380" + nnn + "/playlist_844942_759478_380" + nnn;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = P + "Audio380" + nnn;
        return builder.build();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsAndRejectsABrokenFile() throws Exception {
        for (String nnn : NINE) {
            Class<? extends IntentService> type = manager(nnn);
            IntentService service = start(type, nnn);
            slot(type, screenPlaylist(nnn));

            // The expansion must produce six items: packaged tracks first, a live stream at index
            // 3, and feed episodes whose URIs point at the server on port 8089.
            assertEquals(nnn, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service, expand(nnn)));
            Playlist expanded = slot(type, null);
            assertEquals(nnn, 6, expanded.size());
            assertEquals("track1.wav", expanded.getItem(0).uri);
            assertTrue(expanded.getItem(3).type.isLiveStream());
            AudioItem episode = expanded.getItem(5);
            assertEquals("Episode 2", episode.title);
            assertEquals("The second episode.", episode.description);
            assertEquals("http://localhost:8089/track2.wav", episode.uri);
            assertTrue(episode.isCacheable());
            assertEquals(nnn, Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            assertEquals(nnn, P + "Audio380" + nnn, expanded.ownerClassName);
            // The asset folder is expected to be the path's first segment, "Audio380<nnn>".
            assertEquals("Audio380" + nnn, expanded.assetFolder);

            assertEquals(nnn, List.of("PLAYLIST_LOADED"), handle(service, intent(nnn, "LOAD")));
            Playlist loaded = slot(type, null);
            // LOAD must install a new Playlist object that has the same items in the same order
            // and the same owner.
            assertNotSame(expanded, loaded);
            assertTrue(nnn, loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
            assertEquals(nnn, P + "Audio380" + nnn, loaded.ownerClassName);

            // Overwrites the saved file with text that is not a playlist. The load must then
            // report ERROR_LOADING, not STALE, even with a zero age limit.
            try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes());
            }
            assertEquals(nnn, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                    handle(service, intent(nnn, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        }
    }

    @Test
    public void loadAnswersNotFoundAndStaleAndTheExpansionTimeSurvivesASave() throws Exception {
        IntentService service = start(Audio380089_PlaylistManager.class, "089");
        // Nothing has been saved yet, so the first LOAD reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(service, intent("089", "LOAD")));

        Audio380089_PlaylistManager.setCurrentPlaylist(screenPlaylist("089"));
        handle(service, expand("089"));
        // The 30 ms wait makes the file older than the 20 ms limit used below. Because a re-save
        // keeps the expansion time, the SAVE in between does not reset that age.
        Thread.sleep(30);
        // Loaded (24 h default) and saved again: the file keeps the time of the expansion.
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), handle(service, intent("089", "LOAD"), intent("089", "SAVE")));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
                handle(service, intent("089", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 20L)));
    }

    @Test
    public void errorsAreReported() throws Exception {
        IntentService service = start(Audio380089_PlaylistManager.class, "089");
        Audio380089_PlaylistManager.setCurrentPlaylist(null);
        // A null current playlist and an empty file name make each action fail on its own. Each
        // failure arrives as ERROR with that action's status.
        assertEquals(List.of("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"),
                handle(service, intent("089", "LOAD").putExtra(EXTRA + "FILENAME", ""), intent("089", "SAVE"), expand("089")));

        IntentService unreachable = start(UnreachableFeedManager.class, "089");
        Audio380089_PlaylistManager.setCurrentPlaylist(screenPlaylist("089"));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(unreachable, expand("089")));

        // CANCEL goes through onStartCommand rather than the worker path. The expand and load
        // handled after it are both expected to report a cancellation.
        unreachable.onStartCommand(intent("089", "CANCEL"), 0, 1);
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(unreachable, expand("089")));
        assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(unreachable, intent("089", "LOAD")));
    }

    @Test
    public void eachManagerReportsAnExpandAfterACancelOnce() throws Exception {
        for (String nnn : NINE) {
            Class<? extends IntentService> type = manager(nnn);
            IntentService service = start(type, nnn);
            slot(type, screenPlaylist(nnn));
            // Repeated for every manager: a cancel before the expand turns it into
            // CANCELLED_EXPANDING.
            service.onStartCommand(intent(nnn, "CANCEL"), 0, 1);
            assertEquals(nnn, List.of("ERROR CANCELLED_EXPANDING"), handle(service, expand(nnn)));
        }
    }

    @Test
    public void aRunningAudioServiceTakesTheReloadedExpansionKeepingItsTrack() throws Exception {
        IntentService service = start(Audio380089_PlaylistManager.class, "089");
        Audio380089_PlaylistManager.setCurrentPlaylist(screenPlaylist("089"));
        handle(service, expand("089"));
        Playlist playing = Audio380089_PlaylistManager.getCurrentPlaylist();
        playing.shuffle();
        // After the shuffle the track's index is looked up by URI, so the playing track is known
        // regardless of the new order.
        int track = playing.indexOfUri("http://localhost:8089/track2.wav");
        playing.setCurrentIndex(track);

        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService audioService = controller.get();
        audioService.playlist = playing;
        // A PendingIntent for the manager's load intent is handed to the running AudioService,
        // which starts it when a new expansion arrives.
        audioService.playlistLoadIntent = PendingIntent.getService(app, 0,
                Audio380089_PlaylistManager.createLoadIntent(app, FILE), PendingIntent.FLAG_IMMUTABLE);

        // The screen's refresh: the service has the manager load the saved expansion.
        Audio380089_PlaylistManager.setCurrentPlaylist(screenPlaylist("089"));
        handle(service, expand("089"));
        // The expansion leaves a recorded service start on the application. Handling that intent
        // loads the saved file and broadcasts PLAYLIST_LOADED.
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals(List.of("PLAYLIST_LOADED"), handle(service, reload));

        // The service must swap in the freshly loaded playlist while keeping the same current
        // track, even though the old one was shuffled.
        assertNotSame(playing, audioService.playlist);
        assertEquals(Audio380089_PlaylistManager.getCurrentPlaylist(), audioService.playlist);
        assertEquals("http://localhost:8089/track2.wav", audioService.playlist.getCurrentItem().uri);
        controller.destroy();
    }
}
