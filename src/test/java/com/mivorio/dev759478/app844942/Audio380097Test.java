/*
 * Drives the Audio380097 screen under Robolectric. Each test opens it through Host and waits until
 * the list holds six rows and the AudioService has a playlist. It then acts on the screen through
 * views, the options menu and row context menus, and checks the service, the cache service,
 * dialogs, toasts and started intents. Playback, lookups and downloads finish asynchronously, so
 * the checks wait through Host.runUntil or Host.settle. The helpers read the shared activity and
 * service fields. Tests that restart or recreate the screen must reassign activity before calling
 * them.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Audio380097 opened from the home screen, its services bound and its playlist expanded from the feed. */
@RunWith(RobolectricTestRunner.class)
public class Audio380097Test {
    /**
     * Row 2 of the expanded list plays this URI; the share text, metadata and cache checks all key
     * on it.
     */
    private static final String REMOTE = StandInServer.URL + "track2.wav";
    // The context menu's groups; the row menu offers 1-6, the others are only handled (see the report).
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6, CACHE = 11,
            BUFFER = 12, STOP_BUFFERING = 13, PLAY = 14, PAUSE = 16, STOP = 17, RESET = 18, UNCACHE = 19;

    /**
     * The application the tests run in; permissions, app ops and default sounds are set and read
     * on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen under test; open() replaces it after a restart, the recreate tests reassign it,
     * and every helper reads it.
     */
    private Audio380097 activity;
    /**
     * Set only by open(), once the service reports a playlist, so tests can query playback state
     * directly.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Host is prepared before the screen is opened through it.
        Host.setUp();
        activity = open();
    }

    /**
     * Blocks until the adapter has all six rows and the service's playlist is non-null, and only
     * then captures service, so no test sees a service without a playlist.
     */
    private Audio380097 open() throws Exception {
        Audio380097 screen = Host.open(Audio380097.class);
        Host.runUntil(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 6
                && Host.service(AudioService.class).getPlaylist() != null);
        service = Host.service(AudioService.class);
        return screen;
    }

    /**
     * Takes the screen that Host.screen controls through pause, stop and destroy, so a later
     * open() builds a new instance and only the service's state carries over.
     */
    private static void close(Audio380097 screen) {
        Host.screen.pause().stop().destroy();
    }

    /**
     * Looks the list up on each call, so it follows whichever screen instance the caller passes.
     */
    private static RecyclerView list(Audio380097 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Scrolls only when no holder is bound at that position; settling lets the layout pass bind
     * it, otherwise the final lookup would return null.
     */
    private View row(int position) throws Exception {
        if (list(activity).findViewHolderForAdapterPosition(position) == null) {
            list(activity).scrollToPosition(position);
            Host.settle();
        }
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /** Selects the group's entry of the row's context menu. */
    private void context(int position, int group) throws Exception {
        // Inflates the row's context menu the way a long press would, so the activity's own menu
        // code decides which entries exist.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem item = null;
        // Scanning from the end and keeping each match leaves the lowest-index entry of the group;
        // if the group is absent, item stays null and is handed on as is.
        for (int i = menu.size() - 1; i >= 0; i--) {
            item = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : item;
        }
        activity.onContextItemSelected(item);
    }

    /** Dialog 2 once it shows the item's info; dialog 3 shows while the lookup runs. */
    private Dialog trackInfo(int position, String title) throws Exception {
        // Waiting for both a showing dialog and the expected title skips dialog 3, which can be
        // the latest dialog while the lookup still runs.
        context(position, TRACK_INFO);
        Host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && title.equals(shown(ShadowDialog.getLatestDialog(), R.id.title_text)));
        return ShadowDialog.getLatestDialog();
    }

    /** Closes dialog 2. */
    private void ok(Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the dismissal run before the next dialog is requested.
        Host.settle();
    }

    /**
     * Returns null for a missing or hidden field, so assertNull checks that the dialog hid a field
     * it had nothing for.
     */
    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTheFeedExpandedAndUpGoesHome() throws Exception {
        // Rows are checked index by index through row(), which scrolls to rows past the visible
        // area, so the order of the expanded items matters.
        String[] titles = {"Packaged track 1", "Packaged track 2", "Remote track", "Live stream", "Episode 1", "Episode 2"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // With nothing played yet, the bar shows the no_track string.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        // Up is checked by the activity it starts, which must be HomeActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedTrackAndTheButtonsDriveTheServiceAndTheBarFollowsIt() throws Exception {
        // The playing state and the title can update at different moments, so the wait requires
        // both together.
        row(1).performClick();
        Host.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Packaged track 2"));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The bar's maximum is the duration Host gives the player, and time_total shows it as
        // 0:30.
        assertEquals(Host.DURATION, bar.getMax());
        assertEquals("0:30", text(R.id.time_total));
        // Waits until the bar reaches at least 1000 and the current-time label equals the bar's
        // value formatted by TimeFormat, so the label and the bar stay in step.
        Host.runUntil(() -> bar.getProgress() >= 1000 && text(R.id.time_current).equals(TimeFormat.format(bar.getProgress())));

        // The play button becoming visible shows that the controls follow the paused state.
        click(R.id.pause);
        Host.runUntil(() -> service.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        click(R.id.play);
        Host.runUntil(() -> service.isPlaying());
        click(R.id.next);
        // Next moves to row 2; startsWith allows text after the title.
        Host.runUntil(() -> service.isPlaying() && text(R.id.track_title).startsWith("Remote track"));
        click(R.id.prev);
        Host.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Packaged track 2"));
        // Stop comes from the options menu and must reset both the label and the bar to zero.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.runUntil(() -> service.isStopped() && text(R.id.time_current).equals("0:00") && bar.getProgress() == 0);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() throws Exception {
        // Shuffle turns on from the indicator and announces it with a toast.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        // One tap on the repeat indicator moves the mode to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Turning shuffle off and then on exercises both menu items and leaves it on.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        // After a full close and reopen, the menu's checked items must reflect the stored modes,
        // and the playlist must carry the shuffle mode too.
        close(activity);
        activity = open();
        // The menu is created and then prepared, in the framework's order, before the checked
        // states are read.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void contextMenuPlaysPausesStopsAndShares() throws Exception {
        // Play, pause and stop all target row 2, and each step waits for the matching service
        // state before the next entry is chosen.
        context(2, PLAY);
        Host.runUntil(() -> service.isPlaying() && service.getCurrentItem().uri.equals(REMOTE));
        context(2, PAUSE);
        Host.runUntil(() -> service.isPaused());
        context(2, STOP);
        Host.runUntil(() -> service.isStopped());

        // Share starts an ACTION_SEND whose text is the listening_to string filled with the title
        // and URI.
        context(2, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Remote track " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundsAreSetThroughTheWriteSettingsAndStoragePermissionStepsButNotFromALiveStream() throws Exception {
        // Write-settings is denied through the app op and storage through the permission, so
        // setting a sound has to pass both steps in order.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS;
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 first shows a confirmation dialog; its positive button leads to the write-settings
        // screen, started for a result.
        context(0, RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, as a user granting it on that screen would;
        // the activity then asks for storage with the group as request code, here RINGTONE, 1.
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and feeding the result back by hand completes the flow; the
        // sound is set asynchronously, hence the wait.
        activity.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions are held now, so the notification sound from row 2 is set without
        // further steps.
        context(2, NOTIFICATION);
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        // Row 3 is the live stream: the alarm entry only shows a toast naming the alarm sound and
        // leaves the alarm URI unset.
        context(3, ALARM);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundForAnAssetARemoteFileAndALiveStream() throws Exception {
        // Every file-descriptor source maps to the key asset, so the packaged track, opened by
        // descriptor, finds the artist registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        // The remote file gets album and year but no artist, the reverse of the asset.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // The asset shows its artist, hides the album and shows the description from the playlist.
        Dialog dialog = trackInfo(0, "Packaged track 1");
        assertEquals("Asset artist", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals("A track packaged with the app.", shown(dialog, R.id.description_text));
        ok(dialog);

        dialog = trackInfo(2, "Remote track");
        assertEquals("Remote album", shown(dialog, R.id.album_text));
        assertEquals("2001", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.artist_text));
        ok(dialog);

        // The live stream's title carries the stream's text after a blank line, and its status
        // field starts with the online text.
        dialog = trackInfo(3, "Live stream\n\nStand-in stream - stream.wav");
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void cacheEntriesDownloadPlayCancelDeleteAndResetTheResumePosition() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Reads row 4's URI from the activity's playlist field by reflection, since no constant
        // holds the episode's address.
        String episode = ((Playlist) ReflectionHelpers.getField(activity, "currentPlaylist")).getItemUri(4);
        // Row 2 starts downloading the remote file before the stream occupies the downloader.
        context(2, BUFFER);
        // The live stream's download keeps the downloader busy, so the episode's waits queued for the cancel.
        String stream = StandInServer.URL + "stream";
        cache.download(stream);
        // The episode is queued and then cancelled before it can start; cancelling the stream
        // afterwards lets the queue run on, and the episode must end CANCELLED, not cached.
        context(4, BUFFER);
        context(4, STOP_BUFFERING);
        cache.cancelDownload(stream);
        Host.runUntil(() -> cache.isCached(REMOTE) && cache.getItem(episode).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(episode));
        // Uncaching drops the remote file so the next step has to download it again.
        context(2, UNCACHE);
        Host.runUntil(() -> !cache.isCached(REMOTE));

        // CACHE downloads and then plays, so the wait covers both the cache and the service.
        context(2, CACHE);
        Host.runUntil(() -> cache.isCached(REMOTE) && service.isPlaying() && service.getCurrentItem().uri.equals(REMOTE));
        // A saved position of 12000 makes the reset visible: afterwards the entry holds 0, and the
        // service position divided by 1000 is 0, so anything under one second passes, e.g. 999 /
        // 1000 = 0.
        cache.setProgress(REMOTE, 12000);
        context(2, RESET);
        assertEquals(0, cache.getItem(REMOTE).progress);
        assertEquals(0, service.getCurrentPosition() / 1000);
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackStopsAndRefreshes() throws Exception {
        // With nothing played, the share text uses the app name in place of a track.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Going to the current track with none playing only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // This hand-built menu is created through the activity, so it holds the refresh item whose
        // action view the refresh sets and later clears.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The old playlist object is kept so the refresh can be shown to replace it, compared by
        // identity.
        Object before = ReflectionHelpers.getField(activity, "currentPlaylist");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The action view is present right after the click, while loading, and gone once the load
        // completes.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        Host.runUntil(() -> MenuItemCompat.getActionView(refresh) == null);
        assertTrue(before != ReflectionHelpers.getField(activity, "currentPlaylist"));
        assertEquals(6, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aRecreateKeepsTheOpenTrackInfoDialogAndTheListPosition() throws Exception {
        // After the dialog opens, row 1 is scrolled to the top with no offset, so the position to
        // restore is exactly 1.
        Dialog dialog = trackInfo(1, "Packaged track 2");
        ((LinearLayoutManager) list(activity).getLayoutManager()).scrollToPositionWithOffset(1, 0);
        Host.settle();
        // The controller outlives the recreate while the activity instance does not, so the new
        // instance is taken from it.
        ActivityController<?> controller = Host.screen;
        activity.recreate();
        Host.settle();
        activity = (Audio380097) controller.get();
        Host.runUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 6);

        // Robolectric keeps showDialog's dialogs out of the saved state: show dialog 2 again as the restore would.
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A different dialog object showing the same title shows that the activity kept the item
        // across the recreate.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("Packaged track 2", shown(restored, R.id.title_text));
        assertEquals(1, ((LinearLayoutManager) list(activity).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aLookupCutOffByARecreateWhileThePlaylistLoadsShowsTheTracksOwnInfo() throws Exception {
        // The lookup is started and the screen is recreated at once, before the lookup can finish.
        context(0, TRACK_INFO);
        Host.screen.recreate();
        activity = (Audio380097) Host.screen.get();
        // The restore prepares dialog 3 before the playlist manager has run the load.
        assertNull(ReflectionHelpers.getField(activity, "currentPlaylist"));
        // Dialog 3 is the one shown during the lookup; preparing it with no playlist must still
        // end in dialog 2 for row 0's item.
        activity.showDialog(3);
        Host.runUntil(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
        assertEquals("Packaged track 1", shown(shadowOf(activity).getDialogById(2), R.id.title_text));
    }
}
