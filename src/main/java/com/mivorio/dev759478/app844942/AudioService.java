package com.mivorio.dev759478.app844942;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The playback service. The playlist managers tell it, from their worker threads, when they have
 * loaded or expanded a playlist, so that a running service keeps the playlist it plays up to date.
 */
public class AudioService extends Service {

    private static final String TAG = "AudioService";

    private static volatile AudioService running;

    volatile Playlist playlist;

    /** Starts the LOAD of the playing playlist at its manager (a PLAY intent's PLAYLIST_LOAD_INTENT). */
    volatile PendingIntent playlistLoadIntent;

    /**
     * A manager has loaded this playlist: a running service that plays it takes the loaded copy,
     * keeping its current track.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (service != null) {
            service.takeCopy(loaded);
        }
    }

    /**
     * A manager has expanded this playlist (source is the playlist before expanding; the expanded
     * one is saved). A running service that plays it has its manager load it again, which ends in
     * onPlaylistLoaded with the expanded copy.
     */
    static void onPlaylistExpanded(Playlist source) {
        AudioService service = running;
        if ((service != null) && (service.playlistLoadIntent != null) && source.isSamePlaylist(service.playlist)) {
            try {
                service.playlistLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "cannot reload the playlist " + source.id, e);
            }
        }
    }

    private synchronized void takeCopy(Playlist copy) {
        Playlist current = playlist;
        if ((copy != null) && copy.isSamePlaylist(current)) {
            AudioItem item = current.getCurrentItem();
            if (item != null) {
                copy.setCurrentIndex(copy.indexOfUri(item.uri));
            }
            playlist = copy;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
