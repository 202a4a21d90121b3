/*
 * setUp records each broadcast as its action's last segment followed by the values of certain
 * extras, so a test compares a whole sequence of events as strings. bind() creates AudioService,
 * takes the instance out of its binder and hands it a playlist built from the Audio380089 resource
 * arrays. send() then delivers one action, runs the main looper and returns only the broadcasts
 * that followed, while idle() moves the looper clock on so tracks can play out. Host.setUp makes
 * the shadow MediaPlayer report every source as Host.DURATION long, so idling that long ends a
 * track. SetRingtoneService is driven by calling onHandleIntent directly and is checked through
 * the media store row and the copied bytes.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AudioService played through its intents and binder over Audio380089's tracks, and
 * SetRingtoneService; both as the screens start them, their broadcasts as the screens receive them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev759478.app844942.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    /**
     * Every MediaPlayer created, in creation order, so a test can count them and read each one's
     * source.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Fills players as the shadow creates each MediaPlayer.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // Intents carrying the default category match only with it listed; intents with no
        // category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For example P + "broadcast.STATE_CHANGED" becomes "STATE_CHANGED", and P +
                // "SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
                String text = action.substring(action.lastIndexOf('.') + 1);
                // Extras that are present are appended in this fixed order, each after one space:
                // STATE Paused with PLAYER_TYPE 0 gives "STATE_CHANGED Paused 0", and an empty
                // NOW_PLAYING_TEXT leaves the trailing space of "NOW_PLAYING_TEXT_CHANGED ".
                for (String extra : new String[] {"STATE", "PLAYER_TYPE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + extra)) {
                        // The value is joined through its string form, so SEEK_POSITION 12000
                        // gives "POSITION_CHANGED 12000".
                        text += " " + intent.getExtras().get(P + "extra." + extra);
                    }
                }
                received.add(text);
            }
        }, filter);
    }

    /**
     * Builds the playlist from four parallel resource arrays, one entry per track: files, titles,
     * descriptions and types.
     */
    private static Playlist playlist(Playlist.PlaylistShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = "Audio380089/playlist_844942_759478_380089";
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio380089_track_files,
                R.array.Audio380089_track_titles, R.array.Audio380089_track_descriptions, R.array.Audio380089_track_types).build();
    }

    /** Binds as a screen's onStart does and hands over the playlist. */
    private void bind(Playlist playlist) {
        // The same START action and PLAYER_TYPE the screens use; the service is created with this
        // intent, then bound with it.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder holds a reference to the service, which is read back so the test can call the
        // service directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        // Player type 0 matches the extra that send() puts on every action given a track.
        service.playerType = 0;
        service.setAutoPlay(false);
    }

    /**
     * A trackIndex of -1 sends the action with no track or player extras, as for pause, next or
     * stop.
     */
    private List<String> send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        // Cleared first, so the list returned holds only what this action caused.
        received.clear();
        // Runs onStartCommand synchronously; the idle that follows runs whatever it posted.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, because the next send() or idle() clears received.
        return new ArrayList<>(received);
    }

    private List<String> idle(Duration duration) {
        received.clear();
        // Duration.ZERO runs only what is due now; Host.DURATION moves the clock past the end of a
        // track that has just started.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return new ArrayList<>(received);
    }

    @Test
    public void playsPausesResumesSeeksStopsAndReportsAnError() {
        Playlist playlist = playlist(Playlist.PlaylistShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        bind(playlist);
        // Playing track 0 sends these four broadcasts in this order, with the track's title as the
        // now-playing text.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Packaged track 1", "STATE_CHANGED Preparing 0", "STATE_CHANGED Playing 0"),
                send(service.getPlayAction(), 0));
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        // 30000 ms, from the media info Host.setUp gives every source.
        assertEquals(Host.DURATION, service.getDuration());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        assertEquals(List.of("STATE_CHANGED Paused 0"), send(service.getPauseAction(), -1));
        service.seekTo(12000);
        // The seek's POSITION_CHANGED is delivered only when the looper runs.
        assertEquals(List.of("POSITION_CHANGED 12000"), idle(Duration.ZERO));
        // Play on the paused track resumes it where it was.
        assertEquals(List.of("STATE_CHANGED Playing 0"), send(service.getPlayAction(), 0));
        assertEquals(12000, service.getCurrentPosition());
        // Pause and resume used the same MediaPlayer; no new one was made.
        assertEquals(1, players.size());

        // Stop clears the now-playing text before it reports Stopped.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped 0"), send(service.getStopAction(), -1));
        assertTrue(service.isStopped() && !service.hasTrack());
        // With no track, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        // The service writes its state onto the playlist it plays.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);

        // The remote file streams from its uri; one the player can't open stops with an error.
        send(service.getPlayAction(), 2);
        // A second MediaPlayer was made for track 2 and was given the http uri rather than an
        // asset.
        assertEquals(Uri.parse("http://localhost:8089/track2.wav"), shadowOf(players.get(1)).getSourceUri());
        assertTrue(service.isPlaying() && service.isStreaming());
        // From here on, the shadow player throws an IOException for that data source, so preparing
        // track 3 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("http://localhost:8089/stream")), new IOException("gone"));
        // The failure stops playback (text cleared, then Stopped), and the ERROR message names the
        // track's title, not the exception's text.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Live stream", "STATE_CHANGED Preparing 0",
                "NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped 0", "ERROR Unable to play Live stream"), send(service.getPlayAction(), 3));
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrderAndTheEndOfATrackTheRepeatMode() {
        // Shuffle with repeat off, over five tracks at indices 0 to 4.
        Playlist playlist = playlist(Playlist.PlaylistShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        bind(playlist);
        send(service.getPlayAction(), 0);
        // Next plays every track once in the shuffle order, then goes round; previous goes back.
        Set<AudioItem> played = new HashSet<>();
        // Four nexts after the first play visit all five tracks, none of them twice.
        for (int i = 0; i < 4; i++) {
            played.add(service.getCurrentItem());
            send(service.getNextAction(), -1);
        }
        played.add(service.getCurrentItem());
        assertEquals(5, played.size());
        AudioItem last = service.getCurrentItem();
        send(service.getNextAction(), -1);
        // One more next goes round to where the shuffle started, track 0.
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        // Previous from there steps back to the last track in the shuffle order.
        assertSame(last, service.getCurrentItem());
        assertTrue(service.isPlaying());

        // At the last track's end: OFF stops, ALL_TRACKS goes round to the first, ONE_TRACK plays it again.
        playlist.shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        send(service.getPlayAction(), 4);
        // When track 4 ends with repeat OFF, the second broadcast is Stopped.
        assertEquals("STATE_CHANGED Stopped 0", idle(Duration.ofMillis(Host.DURATION)).get(1));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 4);
        idle(Duration.ofMillis(Host.DURATION));
        // With ALL_TRACKS, the end of track 4 moves on to track 0.
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 0 starts it again, and the list holds no now-playing
        // text change.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing 0", "STATE_CHANGED Playing 0"), idle(Duration.ofMillis(Host.DURATION)));
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(Duration.ofMillis(Host.DURATION));
        // OFF stops only at the last track: the end of track 0 moves on to track 1, which plays.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theCacheServicesPlayLoadsItsPlaylistFirstUnlessAScreenTakesOver() {
        // No playlist is handed over.
        bind(null);
        Playlist playlist = playlist(Playlist.PlaylistShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Intent load = Audio380089_PlaylistManager.createLoadIntent(app, "Audio380089_playlist.json");
        // Carries track 1, the playlist's id and manager prefix, a title to show, and a
        // PendingIntent that starts the playlist load.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0).putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio380089_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Packaged track 2")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        received.clear();
        // Started without running the looper, so received holds only what onStartCommand sent by
        // itself.
        controller.withIntent(play).startCommand(0, 1);
        // Until the playlist arrives, only the title from the intent is shown.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Packaged track 2"), received);
        // The load intent was started as a service, through the PendingIntent.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Hands the loaded playlist to the service; once the looper runs, the service is playing
        // its track 1.
        AudioService.onPlaylistLoaded(playlist);
        idle(Duration.ZERO);
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // A screen that hands over its playlist turns auto-play off: a later load changes nothing.
        controller.withIntent(play.putExtra(P + "extra.PLAYLIST_ID", "another")).startCommand(0, 2);
        service.setAutoPlay(false);
        Playlist.PlaylistBuilder another = new Playlist.PlaylistBuilder(app);
        another.path = "another";
        // A playlist loaded now leaves the current playlist and its playback untouched.
        AudioService.onPlaylistLoaded(another.build());
        idle(Duration.ZERO);
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
    }

    @Test
    public void setsEachKindOfSoundAndAnswersAMissingTrackWithAnError() throws Exception {
        Playlist playlist = playlist(Playlist.PlaylistShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Created only; its work is done by calling onHandleIntent on this thread, so each set is
        // finished when the call returns.
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        // Columns read back: the three type flags, the pending flag and the folder the copy sits
        // in.
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.RELATIVE_PATH};
        String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // The last one is the remote file, fetched from the stand-in server.
            AudioItem item = playlist.getItem(i);
            // Track i goes to sound type i, with the playlist's asset folder to copy from.
            ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder)
                    .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", types[i]));
            // Each set sends exactly one RINGTONE_SET and no error.
            assertEquals(List.of("RINGTONE_SET"), idle(Duration.ZERO));

            // The default sound for the type now points at the copy.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                // Only the flag of the type just set is 1, the copy is no longer pending, and it
                // sits in that type's folder.
                assertEquals(List.of(i == 0, i == 1, i == 2, false, folders[i]), List.of(row.getInt(0) == 1, row.getInt(1) == 1,
                        row.getInt(2) == 1, row.getInt(3) == 1, row.getString(4)));
            }
            try (InputStream copy = app.getContentResolver().openInputStream(sound);
                    InputStream asset = app.getAssets().open("Audio380089/" + (i == 0 ? "track1.wav" : "track2.wav"))) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
        // A type is given, but no audio item.
        ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.RINGTONE_TYPE", 1));
        // The ERROR message is the exception as a string, class name included.
        assertEquals(List.of("ERROR java.io.IOException: no track given"), idle(Duration.ZERO));
    }
}
