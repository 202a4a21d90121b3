/*
 * Drives Audio380094 end to end under Robolectric. setUp opens the screen through Host and waits
 * until the RecyclerView's PlaylistAdapter holds six items. Each test then acts through row
 * clicks, context-menu groups, option items and control buttons, and asserts on the AudioService,
 * the AudioCacheService, toasts, dialogs and started intents. These effects arrive after the
 * action returns, so checks on the service or the screen go through Host.runUntil with a condition
 * instead of asserting straight away. Row views come from row(), which scrolls a position into
 * view first, because the list binds only what is on screen.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio380094 opened from the home screen, with its services and playlist manager running. */
@RunWith(RobolectricTestRunner.class)
public class Audio380094Test {
    /**
     * The share text and the cache lookups below compare against this exact string, so it must
     * equal the uri the list holds for row 2.
     */
    private static final String REMOTE = StandInServer.URL + "track2.wav";

    private Audio380094 activity;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = Host.open(Audio380094.class);
        // The list fills only after the screen opens, so setUp waits for the count. Every test
        // that indexes rows 0 to 5 relies on there being exactly six.
        Host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
        // Looked up once after the list is ready; every test reads playback state through this
        // reference.
        player = Host.service(AudioService.class);
    }

    @Test
    public void opensWithTheFeedExpandedAndUpGoesHome() {
        // Titles are read from the adapter's items rather than the bound rows, so positions 4 and
        // 5 are checked even when they are off screen.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            titles.add(item(i).title);
        }
        assertEquals(Arrays.asList("Packaged track 1", "Packaged track 2", "Remote track", "Live stream", "Episode 1", "Episode 2"), titles);
        // The bound row must show the same title as its adapter item, and the track title reads
        // "No track" because nothing has been played yet.
        assertEquals("Packaged track 2", text(row(1), R.id.row_title));
        assertEquals("No track", shown(R.id.track_title));

        // clickMenuItem delivers android.R.id.home as an options item, and the next started
        // activity must then be HomeActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsTheTappedTrackAndFollowsTheControls() throws Exception {
        // Playback starts asynchronously, so the test waits for isPlaying before it reads the
        // current item, the title label and the total-time label.
        row(1).performClick();
        Host.runUntil(() -> player.isPlaying());
        assertEquals("Packaged track 2", player.getCurrentItem().title);
        assertEquals("Packaged track 2", shown(R.id.track_title));
        assertEquals("0:30", shown(R.id.time_total));
        // Waiting until the progress reaches 2000 shows that the seek bar advances with playback.
        // The current-time label must equal TimeFormat.format of that same progress value.
        Host.runUntil(() -> seekBar().getProgress() >= 2000);
        assertEquals(Host.DURATION, seekBar().getMax());
        assertEquals(TimeFormat.format(seekBar().getProgress()), shown(R.id.time_current));

        // Pause and play swap which of the two buttons is visible, so each wait checks both the
        // service state and the button that is now showing.
        click(R.id.pause);
        Host.runUntil(() -> player.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        click(R.id.play);
        Host.runUntil(() -> player.isPlaying() && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // Next moves from row 1 to row 2 and prev returns to row 1; each wait requires the service
        // to be playing again.
        click(R.id.next);
        Host.runUntil(() -> "Remote track".equals(shown(R.id.track_title)) && player.isPlaying());
        click(R.id.prev);
        Host.runUntil(() -> "Packaged track 2".equals(player.getCurrentItem().title) && player.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        // Each indicator click raises a toast. The first repeat click repeats the current track
        // and the second moves on to ALL_TRACKS, which the assertions check both on the service
        // and on the checked menu items.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertChecked(activity, R.id.shuffle_mode_on, R.id.repeat_mode_all);

        // The menu items set each mode directly: single repeat, shuffle off, then shuffle on
        // again. The restart below must therefore restore shuffle on together with single repeat.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertChecked(activity, R.id.shuffle_mode_off, R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        // The screen goes through pause, stop and destroy before a new Audio380094 is opened, so
        // the checked items must come from state kept outside the destroyed activity.
        Host.screen.pause().stop().destroy();
        activity = Host.open(Audio380094.class);
        assertChecked(activity, R.id.shuffle_mode_on, R.id.repeat_mode_single);
    }

    @Test
    public void contextMenuPlaysPausesStopsAndShares() throws Exception {
        // On row 0, group 14 starts playback, 16 pauses and 17 stops, as the wait after each
        // selection shows.
        select(0, 14);
        Host.runUntil(() -> player.isPlaying() && "Packaged track 1".equals(player.getCurrentItem().title));
        select(0, 16);
        Host.runUntil(() -> player.isPaused());
        select(0, 17);
        Host.runUntil(() -> player.isStopped());

        // Group 4 on the remote row shares it. getNextStartedActivity takes the intent off
        // Robolectric's queue, and its text carries both the title and the remote URL.
        select(2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsSoundsThroughThePermissionStepsAndRefusesTheLiveStream() throws Exception {
        // Group 1 sets the ringtone while all permissions are in place, so the only wait needed is
        // for a non-null default ringtone uri.
        select(0, 1);
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

        // Storage: asked for, then granted by the user.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, 2);
        // The request code 2 read here is handed back to onRequestPermissionsResult below so that
        // the pending notification step can carry on.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        // Draining this started activity leaves the write-settings intent as the next one for the
        // later getNextStartedActivityForResult call.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);

        // Write settings: the dialog, the system page, then the grant.
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With write settings refused in AppOps, group 3 shows a dialog, and OK on that dialog
        // starts the system write-settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant is set before the result is delivered, so the screen's check after RESULT_OK
        // finds write settings allowed and goes on to set the alarm sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);

        // Row 3 is the live stream, so group 1 on it yields a refusal toast instead of a ringtone.
        select(3, 1);
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundForAnAssetARemoteFileAndALiveStream() throws Exception {
        // Every file-descriptor source is mapped to "asset", so metadata added under that key
        // reaches any packaged track the screen opens by descriptor. The remote track's metadata
        // is keyed by its URL instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        // Each dialog shows what the lookup returned: the artist for the asset, the album for the
        // remote file, and a server status text for the live stream. Closing between lookups lets
        // trackInfo wait for the next dialog.
        View dialog = trackInfo(0, "Packaged track 1");
        assertEquals("Asset artist", text(dialog, R.id.artist_text));
        assertEquals("A track packaged with the app.", text(dialog, R.id.description_text));
        closeTrackInfo();
        dialog = trackInfo(2, "Remote track");
        assertEquals("Remote album", text(dialog, R.id.album_text));
        closeTrackInfo();
        dialog = trackInfo(3, "Live stream\n\nStand-in stream - stream.wav");
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Server online"));
    }

    @Test
    public void downloadsCancelsDeletesPlaysWhenDownloadedAndResetsThePosition() throws Exception {
        // Group 12 downloads the remote file and group 19 deletes it. The deletion must clear the
        // cache entry and also remove the file at the cache path.
        AudioCacheService cache = Host.service(AudioCacheService.class);
        select(2, 12);
        Host.runUntil(() -> cache.isCached(REMOTE));
        File file = new File(cache.getCachePath(cache.getItem(REMOTE).fileName));
        assertTrue(file.exists());
        select(2, 19);
        Host.runUntil(() -> !cache.isCached(REMOTE) && !file.exists());

        // The downloader is kept busy, so the episode waits in its queue when it is cancelled.
        String stream = StandInServer.URL + "stream";
        // Group 12 queues episode 4 and group 13 cancels it while the stream is still downloading.
        // After the stream itself is cancelled, the episode must end CANCELLED with nothing
        // cached.
        cache.download(stream);
        Host.runUntil(() -> cache.getItem(stream).state == CacheItem.CacheState.DOWNLOADING);
        String episode = item(4).uri;
        select(4, 12);
        select(4, 13);
        cache.cancelDownload(stream);
        Host.runUntil(() -> cache.getItem(episode).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(episode));

        // Group 11 on Episode 2 downloads the track before playing it, so by the time it plays,
        // the current uri is cached.
        select(5, 11);
        Host.runUntil(() -> player.isPlaying() && "Episode 2".equals(player.getCurrentItem().title));
        assertTrue(cache.isCached(player.getCurrentItem().uri));

        // Group 18 resets the stored position. A stored progress of 5000 reads 0 at once, and for
        // the playing Episode 2 a seek to 9000 is undone until the position falls below 1000.
        cache.setProgress(REMOTE, 5000);
        select(2, 18);
        assertEquals(0, cache.getItem(REMOTE).progress);
        player.seekTo(9000);
        select(5, 18);
        Host.runUntil(() -> player.getCurrentPosition() < 1000);
    }

    @Test
    public void optionsMenuSharesGoesToTheTrackStopsAndRefreshes() throws Exception {
        // Once a track plays, the share text from the options menu names that track.
        row(0).performClick();
        Host.runUntil(() -> player.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Packaged track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        // Stop from the options menu must bring the service to the stopped state.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.runUntil(() -> player.isStopped());

        // The feed is expanded again: the list shows a new copy of its six tracks.
        AudioItem before = item(4);
        // Refresh rebuilds the list items. The wait compares references, so it ends only when
        // position 4 holds a new object, which must still be Episode 1.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.runUntil(() -> item(4) != before);
        assertEquals("Episode 1", item(4).title);
    }

    @Test
    public void recreateKeepsTheOpenTrackInfoAndTheListPosition() throws Exception {
        // Opens the info dialog for row 1 and puts that row at the top of the list before the
        // recreate.
        trackInfo(1, "Packaged track 2");
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(1, 0);
        Host.settle();
        assertEquals(1, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // The new instance comes from Host.screen and reloads its six items. The dialog Android
        // restores must still show the same title, and row 1 must stay the first fully visible
        // row.
        Host.screen.recreate();
        activity = (Audio380094) Host.screen.get();
        Host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Packaged track 2", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(1, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aLookupCutOffByARecreateWhileThePlaylistLoadsShowsTheTracksOwnInfo() throws Exception {
        // Group 6 on row 0 starts a track-info lookup, and the recreate cuts it off. Dialog 3 is
        // then shown while the new instance's playlist field is still null, and the lookup must
        // still end with dialog 2 showing row 0's own title.
        select(0, 6);
        Host.screen.recreate();
        activity = (Audio380094) Host.screen.get();
        // Android prepares the restored dialog 3 before the playlist manager has loaded the list.
        assertNull(ReflectionHelpers.getField(activity, "playlist"));
        activity.showDialog(3);
        Host.runUntil(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
        assertEquals("Packaged track 1", text(shadowOf(activity).getDialogById(2).getWindow().getDecorView(), R.id.title_text));
    }

    /** Opens track info from the row's context menu and waits for dialog 2 with that title. */
    private View trackInfo(int position, String title) throws Exception {
        // The wait checks type, visibility and title together, because the latest dialog may still
        // be an earlier one or may not be showing yet.
        select(position, 6);
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Closes dialog 2 with OK. */
    private void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Builds the row's context menu and selects the item of the group. */
    private void select(int position, int group) {
        // Builds the row's context menu from its view and scans every entry; when several entries
        // share the group, the last one is chosen. onContextItemSelected must report that it
        // handled the item.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                item = menu.getItem(i);
            }
        }
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Inflates a fresh options menu and lets onPrepareOptionsMenu set the checks, so the result
     * reflects the screen's current modes and not a menu shown earlier.
     */
    private static void assertChecked(Activity screen, int shuffleId, int repeatId) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(shuffleId).isChecked());
        assertTrue(menu.findItem(repeatId).isChecked());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /**
     * A row off screen has no view holder. Scrolling to it and idling the main looper lays it out
     * before the second lookup, and the assert message names the position if it is still missing.
     */
    private View row(int position) {
        if (list().findViewHolderForAdapterPosition(position) == null) {
            list().scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Searches the window's decor view, so ids anywhere on the screen are found.
     */
    private String shown(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
