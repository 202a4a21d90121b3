/*
 * Drives Audio380095 under Robolectric with four rows: two packaged tracks, a remote file and a
 * live stream. Tests act through row clicks, context-menu groups named by the constants below,
 * option items and buttons. click and select settle Host after each action, so state read right
 * afterwards is current, while slower effects still go through Host.runUntil. tearDown resets
 * DataSource so that the descriptor transform set by one test does not reach the next.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


/** Audio380095 opened from the home screen: two packaged tracks, a remote file and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio380095Test {
    /**
     * Share text and cache keys are compared against this string, and it must equal the uri the
     * list holds for row 2.
     */
    private static final String REMOTE = StandInServer.URL + "track2.wav";
    // The screen's context menu groups.
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6, DOWNLOAD_AND_PLAY = 11,
            DOWNLOAD = 12, CANCEL = 13, PLAY = 14, PAUSE = 16, STOP = 17, RESET = 18, DELETE = 19;

    private Audio380095 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = Host.open(Audio380095.class);
        service = Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // The descriptor transform is static state in Robolectric's DataSource, so it is cleared
        // after every test.
        DataSource.reset();
    }

    @Test
    public void opensWithTheTracksAndUpGoesHome() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Exactly four items are expected, and each row is scrolled into view before its bound
        // title is compared.
        assertEquals(4, list.getAdapter().getItemCount());
        String[] titles = {"Packaged track 1", "Packaged track 2", "Remote track", "Live stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertEquals("No track", text(R.id.track_title));

        // clickMenuItem delivers android.R.id.home as an options item, and the next started
        // activity must be HomeActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsATappedTrackAndTheControlsFollowTheService() throws Exception {
        // The wait includes the title label, so the screen has caught up with the service. The
        // seek bar's maximum then equals Host.DURATION, shown as 0:30.
        row(0).performClick();
        Host.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Packaged track 1"));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));
        // A progress of at least 1000 together with a current time past 0:00 shows that both the
        // bar and the label follow playback.
        Host.runUntil(() -> seekBar.getProgress() >= 1000 && !text(R.id.time_current).equals("0:00"));

        // Pausing shows play and sets pause to GONE, and playing swaps them back.
        click(R.id.pause);
        Host.runUntil(service::isPaused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        Host.runUntil(service::isPlaying);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Next moves from row 0 to row 1 and prev returns to row 0; each wait requires both
        // playing and the matching title.
        click(R.id.next);
        Host.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Packaged track 2"));
        click(R.id.prev);
        Host.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Packaged track 1"));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        // A single repeat click is enough for ONE_TRACK here, and the shuffle click sets SHUFFLE
        // on the service's playlist.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // The menu items set modes directly: shuffle off gives SEQUENTIAL, then shuffle on and
        // repeat all are chosen.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A second Audio380095 builds its own menu through onCreateOptionsMenu and then
        // onPrepareOptionsMenu, and its checks must match the modes set through the first screen.
        Audio380095 again = Host.open(Audio380095.class);
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void contextMenuPlaysPausesStopsAndShares() throws Exception {
        // The header names the row's track, and row 0 offers 13 entries.
        ContextMenuBuilder menu = menu(0);
        assertEquals("Packaged track 1", menu.getHeaderTitle().toString());
        assertEquals(13, menu.size());

        // PAUSE on row 0 while row 1 plays leaves playback running, so pause takes effect only on
        // the row that is current. STOP then resets the title to "No track".
        select(1, PLAY);
        Host.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Packaged track 2"));
        select(0, PAUSE);
        assertTrue(service.isPlaying());
        select(1, PAUSE);
        Host.runUntil(service::isPaused);
        select(1, STOP);
        Host.runUntil(() -> service.isStopped() && text(R.id.track_title).equals("No track"));

        // The share intent's text carries both the title and the remote URL.
        select(2, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsSoundsThroughThePermissionStepsAndRefusesALiveStream() throws Exception {
        // With permissions in place, the ringtone is set without any prompt.
        select(0, RINGTONE);
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

        // With write settings and storage both refused, NOTIFICATION first shows a dialog, and OK
        // starts the write-settings page. After RESULT_OK with write settings allowed, the screen
        // asks for storage, and the granted result completes the notification sound.
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, NOTIFICATION);
        confirm();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);

        // ALARM on the live stream gives a refusal toast and leaves the alarm uri null.
        select(3, ALARM);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundForAnAssetARemoteFileAndALiveStream() throws Exception {
        // The screen opens the asset's descriptor itself; every descriptor stands for it here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Metadata is keyed by "asset" for the packaged track and by the URL for the remote file,
        // so each lookup finds only its own fields.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        // Each lookup is opened from its row, read after the title matches, and closed before the
        // next lookup, so the latest dialog always belongs to the current row.
        select(0, TRACK_INFO);
        assertEquals("Asset artist", trackInfo("Packaged track 1", R.id.artist_text));
        closeTrackInfo();
        select(2, TRACK_INFO);
        assertEquals("Remote album", trackInfo("Remote track", R.id.album_text));
        closeTrackInfo();
        select(3, TRACK_INFO);
        assertTrue(trackInfo("Live stream\n\nStand-in stream - stream.wav", R.id.shoutcast_text).startsWith("Server online\n"));
    }

    @Test
    public void downloadsPlaysCancelsDeletesAndResetsTheResumePosition() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The live stream's download keeps the downloader busy, so the track's waits queued for the cancel.
        String stream = StandInServer.URL + "stream";
        cache.download(stream);
        Host.runUntil(() -> cache.getItem(stream).state == CacheItem.CacheState.DOWNLOADING);
        // DOWNLOAD and then CANCEL on row 2 while the stream occupies the downloader. After the
        // stream is cancelled, REMOTE must end CANCELLED and not cached.
        select(2, DOWNLOAD);
        select(2, CANCEL);
        cache.cancelDownload(stream);
        Host.runUntil(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(REMOTE));

        // A second DOWNLOAD completes this time, and DELETE must then clear the cache entry.
        select(2, DOWNLOAD);
        Host.runUntil(() -> cache.isCached(REMOTE));
        select(2, DELETE);
        Host.runUntil(() -> !cache.isCached(REMOTE));

        // DOWNLOAD_AND_PLAY waits until the file is cached and Remote track is playing, then waits
        // until the position reaches 1000.
        select(2, DOWNLOAD_AND_PLAY);
        Host.runUntil(() -> cache.isCached(REMOTE) && service.isPlaying() && text(R.id.track_title).equals("Remote track"));
        Host.runUntil(() -> service.getCurrentPosition() >= 1000);
        // With a stored progress of 5000, RESET must bring the playing position below 1000 and the
        // stored progress to 0, both right after the settle.
        cache.setProgress(REMOTE, 5000);
        select(2, RESET);
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(REMOTE).progress);
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        // With nothing playing, the share text names no track, and go to current track only raises
        // a toast.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Mivorio Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        // While row 2 plays, the share text adds its title and URL. Stop clears the title and
        // returns the current time to 0:00.
        row(2).performClick();
        Host.runUntil(service::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote track " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.runUntil(() -> service.isStopped() && text(R.id.track_title).equals("No track") && text(R.id.time_current).equals("0:00"));
    }

    /**
     * Runs in landscape. Row 1 is scrolled to the top before its info dialog opens, and after the
     * recreate the restored dialog must still show that track's description while row 1 stays
     * first fully visible.
     */
    @Test
    @Config(qualifiers = "land")
    public void aRecreateKeepsTheOpenTrackInfoDialogAndTheListPosition() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        Host.settle();
        select(1, TRACK_INFO);
        trackInfo("Packaged track 2", R.id.title_text);

        Host.screen.recreate();
        Audio380095 again = (Audio380095) Host.screen.get();
        Host.settle();
        assertEquals("Another track packaged with the app.", trackInfo("Packaged track 2", R.id.description_text));
        list = again.findViewById(R.id.recycler);
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    /** The row, scrolled into view. */
    private View row(int position) throws Exception {
        // Scrolls and settles every time before reading the view holder at that position.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        Host.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private ContextMenuBuilder menu(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The row's entry of that group. */
    private MenuItem item(int position, int group) throws Exception {
        // Returns the first entry of the group; if the row offers none, the AssertionError names
        // the group.
        ContextMenuBuilder menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("group " + group + " not offered");
    }

    /**
     * The return value of onContextItemSelected is not checked. The settle afterwards lets the
     * selection's effects be read at once.
     */
    private void select(int position, int group) throws Exception {
        activity.onContextItemSelected(item(position, group));
        Host.settle();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for dialog 2 to show the title, then gives the text of the view with that id. */
    private static String trackInfo(String title, int id) throws Exception {
        // The wait checks type, visibility and title together, so an earlier dialog or one not yet
        // showing is never read.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && dialogText(R.id.title_text).equals(title));
        return dialogText(id);
    }

    private static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /** OK on the latest dialog. */
    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after OK lets effects of the click, such as a started settings page, be read
        // immediately.
        Host.settle();
    }

    /** OK on dialog 2. */
    private void closeTrackInfo() throws Exception {
        confirm();
    }
}
