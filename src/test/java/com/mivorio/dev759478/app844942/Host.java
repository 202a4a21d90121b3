package com.mivorio.dev759478.app844942;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for tests that play or set sounds: the stand-in content server, media info for
 * every source the shadow MediaPlayer is given (30 s, prepared at once), mounted external storage
 * and what a user would grant (storage; Settings.System.canWrite is already true under
 * Robolectric). Call it in each test's setup.
 */
public final class Host {
    public static final int DURATION = 30000;

    private Host() {
    }

    public static void setUp() throws Exception {
        StandInServer.ensureRunning();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
