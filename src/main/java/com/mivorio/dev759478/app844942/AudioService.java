/*
 * A bound and started service that owns one MediaPlayer and the playlist it plays through. Screens
 * bind to get the service object and call setPlaylist, then send action intents. Each action ends
 * in play, pause, skip or stop, and every change of state or text goes out as a local broadcast. A
 * static reference to the running instance lets playlist managers push loaded or expanded copies
 * from worker threads. That path and onPlay share the pending-play fields under the instance lock,
 * and the deferred play is posted to the main thread.
 */
package com.mivorio.dev759478.app844942;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * The playback service. It plays its playlist's current track on a MediaPlayer: a packaged asset
 * from the playlist's asset folder, or a file or stream by its uri (a local path or file: uri for a
 * cached file, http(s) for a remote file or live stream). The screens bind it, hand it their
 * playlist, send it the play, pause, stop, next and previous actions and follow its local
 * broadcasts. The playlist managers tell it, from their worker threads, when they have loaded or
 * expanded a playlist, so that a running service keeps the playlist it plays up to date.
 */
public class AudioService extends Service {

    /**
     * Stopped at first and after stop or a failure. Preparing while the player prepares
     * asynchronously, then Playing. Paused is reached only from Playing.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String TAG = "AudioService";
    /**
     * Prefix shared by the action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev759478.app844942.";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * Static callbacks read this from manager threads, hence volatile. onDestroy clears it only if
     * it still points to this instance, so a newer instance is not unregistered by an older one's
     * onDestroy.
     */
    private static volatile AudioService running;

    /** Always 0 in this app; it travels with the state broadcasts. */
    public int playerType;

    /**
     * Replaced from worker threads while the main thread reads it. Callers copy it into a local
     * first, so one call works on one playlist throughout.
     */
    volatile Playlist playlist;

    /** Starts the LOAD of the playing playlist at its manager (a PLAY intent's PLAYLIST_LOAD_INTENT). */
    volatile PendingIntent playlistLoadIntent;

    /** A PLAY for a playlist the service did not hold waits for its load: its id and track. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Read by takeCopy only while autoPlay is true and pendingPlaylistId matches the loaded copy's
     * id.
     */
    private int pendingIndex;

    /**
     * Bound to the main looper, so a play posted from a manager's thread runs on the same thread
     * as onStartCommand.
     */
    private Handler handler;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem loadedItem;
    /** The asset path or uri the player holds. */
    private String loadedSource;
    /**
     * Starts empty rather than null, because setNowPlayingText calls equals on the new text
     * against it.
     */
    private String nowPlayingText = "";

    /**
     * A manager has loaded this playlist: a running service that plays it takes the loaded copy,
     * keeping its current track; one that waits for it (a PLAY from the cache service) plays it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Read once into a local, since onDestroy on another thread may clear the field between
        // the check and the call.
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
        // Acts only when this service plays the same playlist and holds a way to reload it.
        // Otherwise the expanded copy is ignored until the next load.
        if ((service != null) && (service.playlistLoadIntent != null) && source.isSamePlaylist(service.playlist)) {
            try {
                service.playlistLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "cannot reload the playlist " + source.id, e);
            }
        }
    }

    /**
     * Synchronized with onPlay's pending fields and setAutoPlay, so a load that arrives while a
     * PLAY is being recorded sees autoPlay, id and index together.
     */
    private synchronized void takeCopy(Playlist copy) {
        Playlist current = playlist;
        // A waiting PLAY takes priority: a copy whose id matches replaces whatever the service
        // holds. The index is copied into a final local before posting, since another PLAY may
        // change pendingIndex before the Runnable runs.
        if ((copy != null) && autoPlay && (copy.id != null) && copy.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            playlist = copy;
            final int index = pendingIndex;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    play(index);
                }
            });
        } else if ((copy != null) && copy.isSamePlaylist(current)) {
            // A refreshed copy of the same playlist keeps the current track, found by uri because
            // the copy's order may differ. For example, a track at 2 may sit at 5 after a feed is
            // expanded.
            AudioItem item = current.getCurrentItem();
            if (item != null) {
                copy.setCurrentIndex(copy.indexOfUri(item.uri));
            }
            // A copy of any other playlist, while nothing waits for it, is dropped.
            playlist = copy;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        release();
        // Tells the screens playback ended when the service is destroyed mid-track, and sends
        // nothing when it is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    /** START (from the screens' onStart) and PLAY (from playTrackAt) both bind. */
    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the current value when the binding intent carries no PLAYER_TYPE.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A null intent or an unknown action does nothing.
            skip(false);
        }
        // If the process is killed, the service is not recreated until another intent starts it.
        return START_NOT_STICKY;
    }

    /**
     * A screen's PLAY names a track of the playlist it has handed over. The cache service's PLAY
     * also names the playlist; when the service holds another one, it has the playlist's manager
     * load it and plays the track once onPlaylistLoaded brings it.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A PLAY without a load intent keeps the earlier one, so onPlaylistExpanded can still
        // reload the playing playlist.
        if (loadIntent != null) {
            playlistLoadIntent = loadIntent;
        }
        Playlist current = playlist;
        // No playlist id means a screen's PLAY for the playlist it already handed over. A matching
        // id also plays at once.
        if ((playlistId == null) || ((current != null) && playlistId.equals(current.id))) {
            play(index);
            return;
        }
        // Otherwise the wanted track is recorded, and takeCopy plays it when the manager's load
        // arrives.
        synchronized (this) {
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The given title is shown while the playlist loads, before any track is prepared.
        setNowPlayingText(title == null ? "" : title);
        // Without a load intent nothing here asks for the playlist. The PLAY then stays pending
        // until a matching load arrives or setAutoPlay(false) clears it.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "cannot load the playlist " + playlistId, e);
            }
        }
    }

    /** Resumes the paused track when it is the one asked for, otherwise prepares and plays it. */
    private void play(int index) {
        Playlist list = playlist;
        AudioItem item = (list == null) ? null : list.getItem(index);
        if (item == null) {
            return;
        }
        // Set before preparing, so next, previous and getCurrentItem work from this track even if
        // preparing fails.
        list.setCurrentIndex(index);
        // Assets are opened by their path under the playlist's asset folder. For example, folder
        // sounds and uri rain.mp3 give sounds/rain.mp3; an empty folder uses the uri as it is.
        // Other types play from the uri directly.
        String source = item.isAsset() && (list.assetFolder.length() > 0) ? list.assetFolder + "/" + item.uri : item.uri;
        // The same source while not stopped is left running: Playing and Preparing continue
        // untouched and Paused resumes, so a second PLAY does not restart the track.
        if (source.equals(loadedSource) && (state != PlaybackState.Stopped)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        release();
        loadedItem = item;
        loadedSource = source;
        // TRACK_CHANGED goes out before Preparing, so listeners learn the new track first.
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        setNowPlayingText((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        // Keeps the CPU awake while the player runs with the screen off.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Events from a player that has since been released and replaced fail this check
                // and are ignored.
                if (mp == player) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackEnd();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail("player error " + what + "/" + extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and start the next track.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(source);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns, so it is closed
                    // even if that call throws.
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(source));
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    /** The end of a track: the same one again, the next one, round to the first, or stop. */
    private void onTrackEnd() {
        Playlist list = playlist;
        int index = (list == null) ? -1 : list.getCurrentIndex();
        Playlist.RepeatMode mode = getRepeatMode();
        // With ONE_TRACK the index is left as it is, so the same track plays again.
        if ((list != null) && (mode != Playlist.RepeatMode.ONE_TRACK)) {
            // The next in the playlist's (possibly shuffled) order; past the last, OFF stops there.
            int last = index;
            // A false result from advance is taken as a wrap past the end. Under OFF the current
            // index is put back on the last track and playback stops. Any other mode keeps the
            // wrapped index and goes on.
            boolean round = !list.advance(Playlist.AdvanceMode.MANUAL);
            index = list.getCurrentIndex();
            if (round && (mode == Playlist.RepeatMode.OFF)) {
                list.setCurrentIndex(last);
                index = -1;
            }
        }
        // -1 means there is no playlist, or OFF has reached the end.
        if (index == -1) {
            stop();
            return;
        }
        // Release first, so play does not see the finished source as loaded. Otherwise, with
        // ONE_TRACK, the same source and the Playing state would make play return without
        // restarting.
        release();
        play(index);
    }

    /** The user's next or previous, in the playlist's (possibly shuffled) order, round at the ends. */
    private void skip(boolean forward) {
        Playlist list = playlist;
        if ((list == null) || (list.size() == 0)) {
            return;
        }
        if (forward) {
            list.advance(Playlist.AdvanceMode.MANUAL);
        } else {
            list.previous();
        }
        // If the move lands on the track already loaded, play resumes or continues it rather than
        // restarting it.
        play(list.getCurrentIndex());
    }

    private void pause() {
        // Ignored while Preparing, so a pause during preparing is lost and onPrepared still starts
        // playback.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state only; the service stays alive while screens remain bound
        // to it.
        stopSelf();
    }

    /** Stops and tells the screens why, after the Stopped broadcast so that the message stays shown. */
    private void fail(String why) {
        Log.w(TAG, "cannot play " + loadedSource + ": " + why);
        // Read before stop clears the text, so the error message can name the track.
        String text = nowPlayingText;
        stop();
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, text)));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        loadedItem = null;
        // Both are cleared with the player, so play never treats a released player's source as
        // loaded.
        loadedSource = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        // Unchanged text sends no broadcast. The text must not be null.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", text));
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    /** False stops an auto-play that waits for a playlist to load. */
    public synchronized void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that play, next and previous work on; the track playing plays on. */
    public synchronized void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void seekTo(int position) {
        // Seeking and the position and duration getters need a prepared player, so they are
        // skipped while Preparing or Stopped.
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    /** In ms, -1 without a track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes over the network rather than from the app or a cached file. */
    public boolean isStreaming() {
        // A cached file is played from a local path, so only a non-asset item with an http(s) uri
        // counts as streaming.
        return (loadedItem != null) && !loadedItem.isAsset() && loadedItem.hasWebUri();
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /** The track the player holds, or when stopped the playlist's current track. */
    public AudioItem getCurrentItem() {
        Playlist list = playlist;
        return (loadedItem != null) ? loadedItem : (list == null ? null : list.getCurrentItem());
    }

    /** The track's title (or uri), empty when none plays. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // With no playlist the defaults are OFF here and SEQUENTIAL for shuffle.
        return (list == null) ? Playlist.RepeatMode.OFF : list.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return (list == null) ? Playlist.PlaylistShuffleMode.SEQUENTIAL : list.shuffleMode;
    }
}
