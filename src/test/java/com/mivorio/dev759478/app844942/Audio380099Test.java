/*
 * Robolectric tests that drive the Audio380099 screen through its list, player buttons, options
 * menu and per-row context menu, and check both the views and the AudioService and
 * AudioCacheService state that results. Each test starts from Host.setUp and a freshly opened
 * activity, then acts through clicks or menu items. It waits with Host.runUntil until the services
 * or views reach the expected state, since playback, downloads and lookups finish after the
 * triggering call returns. Context-menu entries are picked by group id, so the tests depend on the
 * ids the activity assigns: 6 track info, 1 to 3 sounds, 4 share, 14/16/17 play, pause and stop,
 * 18 reset, 12/11/13/19 download, download and play, cancel and delete. Track-info dialogs are
 * always read as the latest AlertDialog.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio380099 opened from the home screen: its list, the player controls, shuffle and repeat, the
 * row context menu, the options menu and a recreate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio380099Test {
    /**
     * Key for the remote row (row 2) in the cache, the player's current item and the metadata
     * lookup, so it must equal the URI the playlist gives that row.
     */
    private static final String REMOTE = StandInServer.URL + "track2.wav";

    /**
     * Used for the app-wide ringtone, permission and app-op checks, which are made against the
     * application rather than the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio380099 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = Host.open(Audio380099.class);
        list = activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * findViewByPosition returns only rows that are laid out, so the tests rely on the h640dp
     * height placing every row they touch on screen.
     */
    private View row(int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Fills a fresh ContextMenuBuilder the way a long press on that row would, so the entries
     * match what the user would see.
     */
    private ContextMenuBuilder menu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        return menu;
    }

    /** Selects the row's entry of the group. */
    private void select(int row, int group) {
        ContextMenuBuilder menu = menu(row);
        MenuItem item = null;
        // The last matching entry wins; if no entry has the group, item stays null and is passed
        // on as it is.
        for (int i = 0; i < menu.size(); i++) {
            item = (menu.getItem(i).getGroupId() == group) ? menu.getItem(i) : item;
        }
        // True means the activity handled the entry rather than leaving it to the default
        // handling.
        assertTrue(activity.onContextItemSelected(item));
    }

    private static AlertDialog awaitTrackInfo() throws Exception {
        // The dialog appears only after the track-info lookup has run, so the helper waits for it
        // to show rather than reading it straight after the selection.
        Host.runUntil(() -> (ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The track-info dialog's text for the row, closed with OK afterwards. */
    private String trackInfo(int row, int view) throws Exception {
        select(row, 6);
        AlertDialog dialog = awaitTrackInfo();
        String text = ((TextView) dialog.findViewById(view)).getText().toString();
        // Closing with OK and settling lets the next call wait for a dialog that is showing again,
        // instead of returning the one just read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        return text;
    }

    @Test
    public void listsThePlaylistsTracksAndGoesUpHome() {
        String[] titles = activity.getResources().getStringArray(R.array.Audio380099_track_titles);
        // One row per entry of the title array, in the same order.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText());
        }
        // With nothing played yet, the header shows the "No track" placeholder.
        assertEquals("No track", text(R.id.track_title));

        // Up navigation must start HomeActivity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsTheTappedTrackAndFollowsTheButtonsAndTheService() throws Exception {
        row(1).performClick();
        AudioService player = Host.service(AudioService.class);
        Host.runUntil(player::isPlaying);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Waiting for at least 2000 ms of progress makes the current-time text non-trivial before
        // it is compared with the formatted progress.
        Host.runUntil(() -> seekBar.getProgress() >= 2000);
        assertEquals("Packaged track 2", text(R.id.track_title));
        // The seek bar's maximum is the track duration in milliseconds, and the total-time text is
        // that duration formatted.
        assertEquals(Host.DURATION, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        // Pause swaps the play and pause buttons once the service reports it is paused; play swaps
        // them back.
        activity.findViewById(R.id.pause).performClick();
        Host.runUntil(player::isPaused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        activity.findViewById(R.id.play).performClick();
        Host.runUntil(player::isPlaying);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // From row 1, next goes to row 2, the remote track, and prev comes back, each only after
        // the service is playing again.
        activity.findViewById(R.id.next).performClick();
        Host.runUntil(() -> player.isPlaying() && "Remote track".equals(text(R.id.track_title)));
        activity.findViewById(R.id.prev).performClick();
        Host.runUntil(() -> player.isPlaying() && "Packaged track 2".equals(text(R.id.track_title)));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        AudioService player = Host.service(AudioService.class);
        // Each indicator click cycles its mode and reports the result in a toast; one repeat click
        // from the start gives ONE_TRACK.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, player.getShuffleMode());

        // The menu items set a mode outright rather than cycling it.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, player.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // A second instance must show the last modes, shuffle on and repeat all, checked when its
        // options menu is prepared, so the modes outlive the first screen.
        Audio380099 restarted = Host.open(Audio380099.class);
        Menu menu = new MenuBuilder(restarted);
        restarted.onCreateOptionsMenu(menu);
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void contextMenuPlaysPausesResetsAndStops() throws Exception {
        List<Integer> groups = new ArrayList<>();
        // Row 2 is the remote track, so its menu carries every group, including the cache ones.
        ContextMenuBuilder menu = menu(2);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        // The remote track is cacheable: it has the cache entries too.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 16, 17, 18, 12, 11, 13, 19), groups);

        AudioService player = Host.service(AudioService.class);
        // Waiting for 1000 ms of progress makes the later reset to 0 observable.
        select(0, 14);
        Host.runUntil(() -> player.isPlaying() && (player.getCurrentPosition() >= 1000));
        assertEquals("Packaged track 1", text(R.id.track_title));
        select(0, 16);
        Host.runUntil(player::isPaused);

        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Packaged tracks are keyed in the cache by their asset name; the reset must clear both
        // this saved 5000 ms and the player's position.
        cache.setProgress("track1.wav", 5000);
        select(0, 18);
        Host.settle();
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getItem("track1.wav").progress);

        // Stop leaves the play button visible again.
        select(0, 17);
        Host.runUntil(player::isStopped);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void setsSoundsThroughThePermissionStepsAndRefusesTheLiveStream() throws Exception {
        // The ringtone is set at once because Host.setUp leaves both steps allowed.
        select(0, 1);
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Neither step allowed yet: the system settings screen, then the storage request.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With the write-settings app-op errored and storage denied, asking for the notification
        // sound first shows an explanation dialog whose OK opens the system settings page.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with the app-op allowed moves on to the storage request, which
        // uses request code 2.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow records permission requests without answering them, so the grant is delivered
        // by hand to finish setting the sound.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // Row 3 is the live stream, so the alarm entry is refused with a toast and no alarm sound
        // is stored.
        select(3, 3);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundForAnAssetARemoteFileAndTheLiveStream() throws Exception {
        // Every asset descriptor maps to the key "asset", so one metadata entry covers the
        // packaged tracks; the remote file is keyed by its URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        // First: Robolectric prepares a managed dialog only when it creates it, and the stream's info reuses dialog 2.
        assertTrue(trackInfo(3, R.id.shoutcast_text).startsWith("Server online"));
        String nl = System.lineSeparator();
        // For the stream, the title view holds the row title, a blank line and the stream's
        // current song text.
        assertEquals("Live stream" + nl + nl + "Stand-in stream - stream.wav",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Asset artist", trackInfo(0, R.id.artist_text));
        assertEquals("Remote album", trackInfo(2, R.id.album_text));
    }

    @Test
    public void downloadsDeletesCancelsAndDownloadsAndPlaysTheRemoteTrack() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The download stores a file at the cache path for the item's file name; deleting removes
        // both the entry and the file.
        select(2, 12);
        Host.runUntil(() -> cache.isCached(REMOTE));
        File file = new File(cache.getCachePath(cache.getItem(REMOTE).fileName));
        assertTrue(file.exists());
        select(2, 19);
        Host.runUntil(() -> !cache.isCached(REMOTE));
        assertFalse(file.exists());

        // The live stream's download keeps the downloader busy, so the track's waits queued for the cancel.
        String stream = StandInServer.URL + "stream";
        // The stream download never ends by itself, so the downloader stays busy until it is
        // cancelled.
        cache.download(stream);
        Host.runUntil(() -> cache.getItem(stream).state == CacheItem.CacheState.DOWNLOADING);
        select(2, 12);
        select(2, 13);
        // Cancelling the stream frees the downloader; the queued track must end CANCELLED and
        // uncached instead of starting.
        cache.cancelDownload(stream);
        Host.runUntil(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(REMOTE));

        AudioService player = Host.service(AudioService.class);
        // Download and play must both cache the file and play it, with the remote URI as the
        // current item.
        select(2, 11);
        Host.runUntil(() -> cache.isCached(REMOTE) && player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        Host.runUntil(() -> "Remote track".equals(text(R.id.track_title)));
    }

    @Test
    public void optionsMenuAndContextMenuShareAndTheMenuGoesToTheCurrentTrackAndStops() throws Exception {
        // Sharing a row includes its URI after the title, while sharing the playing packaged track
        // gives the title alone.
        select(2, 4);
        assertEquals("Listening to Remote track " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        AudioService player = Host.service(AudioService.class);
        Host.runUntil(player::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Packaged track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.runUntil(player::isStopped);
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void recreateKeepsTheOpenTrackInfoAndTheListPosition() throws Exception {
        list.scrollToPosition(3);
        Host.settle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        select(3, 6);
        String title = ((TextView) awaitTrackInfo().findViewById(R.id.title_text)).getText().toString();

        // Both the open track-info dialog and the scroll position must come back on the recreated
        // instance.
        Host.screen.recreate();
        Host.settle();
        Audio380099 recreated = (Audio380099) Host.screen.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        RecyclerView recreatedList = recreated.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) recreatedList.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
