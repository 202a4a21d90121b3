/*
 * Every helper goes through one static map of service controllers keyed by class name, so
 * service(), bindable() and step() always reach the same instance of a class. setUp() destroys and
 * clears those instances between tests. open() first registers a binder for each service intent
 * the screens bind, then taps the home row and builds the activity from the intent that tap
 * queued. runUntil() and settle() both repeat step(), which hands queued service starts to those
 * instances and moves the main looper on by 10 ms.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part, as the device would do it: the stand-in content server, media info for every
 * source the shadow MediaPlayer is given (30 s, prepared at once), mounted external storage and
 * what a user would grant (storage; Settings.System.canWrite is already true under Robolectric).
 * For the screens it also opens a screen from the home screen, binds the services the screens
 * bind, and runs what the app starts: each started service's start goes to one instance per
 * class, and the main looper runs. Call setUp() in each test's setup.
 */
public final class Host {
    /**
     * Length in ms the shadow MediaPlayer reports for every source; tests idle this long to reach
     * a track's end.
     */
    public static final int DURATION = 30000;
    private static final String P = "com.mivorio.dev759478.app844942.";

    /** The controller of the screen open() last opened (for a recreate). */
    public static ActivityController<? extends Activity> screen;

    /**
     * Static, so it outlives a test; setUp destroys what it holds.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across tests.
     */
    private static int startId;

    private Host() {
    }

    public static void setUp() throws Exception {
        // The services, LocalBroadcastManager (a support-library singleton) and the cache maps
        // outlive a test: the last test's services end, and this one starts afresh.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // With mInstance null, the next getInstance builds a fresh manager, and receivers
        // registered by earlier tests hear nothing more.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        StandInServer.ensureRunning();
        // Every source is DURATION long and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens the screen as a user would: taps its row on the home screen, then starts the activity
     * that tap asked for, with the services it binds ready, and runs until it has settled.
     */
    public static <T extends Activity> T open(Class<T> screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The START and PLAY intents both resolve to the one AudioService instance, and each is
        // registered for binding.
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The row is where the screen's class name sits in home_screen_classes.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(screen.getName());
        shadowOf(list).performItemClick(row);
        // setup() takes the activity through create, start and resume with the intent the tap
        // queued.
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        Host.screen = controller;
        // Lets the starts and binds the screen made run.
        settle();
        return controller.get();
    }

    /** The running instance of a service class, created as Android would on first start or bind. */
    @SuppressWarnings("unchecked")
    public static <S extends Service> S service(Class<S> type) {
        // The intent matters only when the service is created here.
        return (S) controller(type.getName(), new Intent(RuntimeEnvironment.getApplication(), type)).get();
    }

    /** Runs the app until done holds; fails after 20 s. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!done.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            step();
        }
    }

    /** Runs the app for a short while, for what it does at once. */
    public static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty steps: 200 ms of looper time and at least 100 ms of real sleep.
            step();
        }
    }

    private static void step() throws Exception {
        Intent intent;
        // Also drains the starts queued during this loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(5);
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(String name, Intent intent) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // Created but not started: a start follows in step(), and a bind never brings one.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        return controller;
    }

    private static void bindable(Intent intent) {
        // onBind runs once, here; every later bindService with this intent receives that same
        // binder.
        Service service = controller(intent.getComponent().getClassName(), intent).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }
}
