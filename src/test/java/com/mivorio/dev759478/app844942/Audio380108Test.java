/*
 * Robolectric tests for the Audio380108 screen, whose list holds two packaged tracks, a remote
 * file, a live stream and a feed's two episodes. The list fills asynchronously, so setup and every
 * reopen wait for all six rows before anything is touched. Rows are scrolled into view before use,
 * and context-menu entries are found by group id: a missing entry comes back as null so tests can
 * show that an action is not offered. The tests act through clicks, options and context menus or
 * direct AudioService and AudioCacheService calls. They then wait with Host.runUntil for the
 * services and views to agree.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio380108 opened from the home screen: two assets, a remote file, a live stream and a feed of two episodes. */
@RunWith(RobolectricTestRunner.class)
public class Audio380108Test {
    /**
     * Same URI the playlist gives row 2; the cache, the player and the metadata lookup are all
     * keyed by it.
     */
    private static final String REMOTE = StandInServer.URL + "track2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio380108 activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = loaded(Host.open(Audio380108.class));
    }

    private Audio380108 loaded(Audio380108 screen) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Six rows means the four tracks plus both feed episodes have loaded; anything earlier
        // would let tests see a partial list.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        return screen;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private int firstRow() {
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /**
     * Scrolling and settling first makes sure the row has a view holder; without it, rows below
     * the screen have no view.
     */
    private View row(int position) throws Exception {
        list().scrollToPosition(position);
        Host.settle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A hidden field reads as an empty string, so the tests can compare absent fields in the same
     * list as shown ones.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The entry of that group in the row's context menu, as a long press builds it; null when there is none. */
    private MenuItem entry(int position, int group) throws Exception {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int group) throws Exception {
        MenuItem item = entry(position, group);
        // Naming the group in the message shows which entry was missing when the assertion fails.
        assertNotNull("no entry " + group, item);
        assertTrue(activity.onContextItemSelected(item));
        // Settling after the selection lets the resulting dialogs, toasts and permission requests
        // appear before the caller checks them.
        Host.settle();
    }

    /**
     * The services are looked up on each call, so a helper never holds one from an earlier screen.
     */
    private static AudioService player() {
        return Host.service(AudioService.class);
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private void runUntilPlaying(String title) throws Exception {
        // Waiting on both the player and the header title ensures the screen has caught up with
        // the service, not just the service.
        Host.runUntil(() -> player().isPlaying() && text(R.id.track_title).equals(title));
    }

    @Test
    public void opensWithTheExpandedFeedAndGoesUpHome() throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Packaged track 1", "Packaged track 2", "Remote track", "Live stream", "Episode 1", "Episode 2"), titles);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsATappedTrackAndTheButtonsWithTheControlsFollowingTheService() throws Exception {
        row(0).performClick();
        runUntilPlaying("Packaged track 1");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));
        // Seeking in the service and settling must move the seek bar and the current-time text to
        // 15000 ms and 0:15.
        player().seekTo(15000);
        Host.settle();
        assertEquals(15000, seekBar.getProgress());
        assertEquals("0:15", text(R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        Host.runUntil(() -> player().isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.play).performClick();
        Host.runUntil(() -> player().isPlaying() && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.next).performClick();
        runUntilPlaying("Packaged track 2");
        activity.findViewById(R.id.prev).performClick();
        runUntilPlaying("Packaged track 1");
        shadowOf(activity).clickMenuItem(R.id.stop);
        // Stop clears the header back to "No track" and the current time to 0:00.
        Host.runUntil(() -> player().isStopped() && text(R.id.track_title).equals("No track"));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() throws Exception {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // These tests read shuffle from the player's playlist rather than from the service.
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        // The first screen is fully destroyed before reopening, so only saved state can carry the
        // modes over.
        Host.screen.pause().stop().destroy();
        activity = loaded(Host.open(Audio380108.class));
        // From the kept ALL_TRACKS, one click turns repeat off, and from the kept SHUFFLE one
        // click turns shuffle off; both toasts hold only if the modes survived.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuPlaysPausesAndStopsTheRow() throws Exception {
        // Pause is not offered for a row that is not playing.
        assertNull(entry(1, 16));
        select(1, 14);
        runUntilPlaying("Packaged track 2");
        select(1, 16);
        Host.runUntil(() -> player().isPaused());
        // Playing the paused row again resumes it.
        select(1, 14);
        runUntilPlaying("Packaged track 2");
        select(1, 17);
        Host.runUntil(() -> player().isStopped());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package through the shadow, which
        // the screen checks before setting a sound.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void runUntilSoundSet(int type) throws Exception {
        // Polls the system default for that sound type until the screen has stored one.
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
    }

    @Test
    public void contextMenuSetsSoundsThroughThePermissionStepsAndRefusesALiveStream() throws Exception {
        select(0, 1);
        runUntilSoundSet(RingtoneManager.TYPE_RINGTONE);

        // Writing settings not allowed yet: asked, sent to the settings page, back with it allowed.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        runUntilSoundSet(RingtoneManager.TYPE_NOTIFICATION);

        // Storage not granted yet: asked for, then granted.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        select(2, 3);
        // The alarm path asks for storage with request code 3, and the grant is delivered by hand
        // because the shadow does not answer.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        runUntilSoundSet(RingtoneManager.TYPE_ALARM);

        // Row 3 is the live stream, so setting it as ringtone is refused with a toast.
        select(3, 1);
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    private Dialog trackInfo(int position) throws Exception {
        select(position, 6);
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundForAnAssetARemoteFileAndALiveStream() throws Exception {
        // Every asset descriptor maps to the key "asset", so one artist entry covers the packaged
        // tracks.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        Dialog dialog = trackInfo(0);
        // The asset has an artist but no album, so the album field is hidden and reads as empty.
        assertEquals(Arrays.asList("Packaged track 1", "Asset artist", "", "A track packaged with the app."), Arrays.asList(
                text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.album_text), text(dialog, R.id.description_text)));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        dialog = trackInfo(2);
        assertEquals(Arrays.asList("Remote track", "", "Remote album"),
                Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.album_text)));
        // Cancel dismisses the dialog as well as OK does before the next one opens.
        dialog.cancel();

        dialog = trackInfo(3);
        // The stream's title view holds the row title, a blank line and the current song text.
        String song = System.lineSeparator() + System.lineSeparator() + "Stand-in stream - stream.wav";
        assertEquals("Live stream" + song, text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Server online"));
    }

    private static File cached(String uri) {
        // Path of the file the cache stored for that URI's item.
        return new File(cache().getCachePath(cache().getItem(uri).fileName));
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsDeletesAndResetsTheResumePosition() throws Exception {
        // Packaged assets offer no download entry.
        assertNull(entry(0, 12));
        select(2, 12);
        Host.runUntil(() -> cache().isCached(REMOTE));
        // A cached file gone behind the cache's back is unmarked when the screen comes back.
        assertTrue(cached(REMOTE).delete());
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // A stop, restart and start cycle makes the screen check its cached files again without
        // recreating it.
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        Host.runUntil(() -> !cache().isCached(REMOTE));

        select(2, 11);
        runUntilPlaying("Remote track");
        File file = cached(REMOTE);
        assertTrue(file.exists());
        // Deleting must remove the entry and the file that playback had cached.
        select(2, 19);
        Host.runUntil(() -> !cache().isCached(REMOTE));
        assertFalse(file.exists());

        // Behind a running download, the row's download waits and is cancelled before it starts.
        String stream = StandInServer.URL + "stream";
        // The episode in row 4 points at track1.wav on the StandInServer.
        String episode = StandInServer.URL + "track1.wav";
        cache().download(stream);
        Host.runUntil(() -> cache().getItem(stream).state == CacheItem.CacheState.DOWNLOADING);
        select(4, 12);
        select(4, 13);
        cache().cancelDownload(stream);
        Host.runUntil(() -> cache().getItem(episode).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isCached(episode));

        // The playing track starts over; another track's saved position goes back to 0.
        player().seekTo(15000);
        cache().setProgress(episode, 5000);
        select(2, 18);
        // Under 1000 ms rather than 0, because playback keeps running after the reset.
        assertTrue(player().getCurrentPosition() < 1000);
        select(4, 18);
        assertEquals(0, cache().getItem(episode).progress);
    }

    @Test
    public void sharesARowOrThePlayingTrackGoesToTheCurrentTrackAndRefreshesTheFeed() throws Exception {
        select(2, 4);
        assertEquals("Listening to Remote track " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        runUntilPlaying("Packaged track 1");
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Packaged track 1", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        // Refresh replaces the adapter's item objects, so the test compares identity to see that a
        // reload happened while the title stays the same.
        Object episode = ((PlaylistAdapter) list().getAdapter()).getItem(4);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.runUntil(() -> ((PlaylistAdapter) list().getAdapter()).getItem(4) != episode);
        assertEquals("Episode 1", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aRotationKeepsTheOpenTrackInfoAndTheListPosition() throws Exception {
        // The dialog is opened before scrolling so that both must survive the same recreate.
        trackInfo(1);
        list().scrollToPosition(5);
        Host.settle();
        int first = firstRow();
        assertTrue(first > 0);

        // The recreated screen reloads its list, so it is waited on again before the position is
        // compared.
        activity = loaded((Audio380108) Host.screen.recreate().get());
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Packaged track 2", text(dialog, R.id.title_text));
        assertEquals(first, firstRow());
    }

    @Test
    public void aLookupCutOffByARotationWhileThePlaylistLoadsShowsTheTracksOwnInfo() throws Exception {
        // No settle here, so the recreate cuts the lookup off before it finishes.
        assertTrue(activity.onContextItemSelected(entry(0, 6)));
        activity = (Audio380108) Host.screen.recreate().get();
        // Android prepares the restored dialog 3 before the playlist manager has loaded the list.
        assertNull(ReflectionHelpers.getField(activity, "playlist"));
        // Showing dialog 3 by hand, as the restore does, must still end in dialog 2 showing row
        // 0's own title once the list has loaded.
        activity.showDialog(3);
        Host.runUntil(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
        assertEquals("Packaged track 1", text(shadowOf(activity).getDialogById(2), R.id.title_text));
    }
}
