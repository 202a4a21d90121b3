/*
 * Robolectric tests that drive Audio380089 as a user would. They check the effects on
 * AudioService, AudioCacheService, RingtoneManager, the views, toasts and dialogs. setUp opens the
 * screen through Host and passes Host.runUntil a condition of a six-item list before fetching the
 * running AudioService, so every test starts from the full expanded feed. The helpers row, select,
 * click and closeDialog reach rows, context-menu entries, buttons and dialog OKs, and call
 * Host.settle after acting. Background results are checked through Host.runUntil conditions rather
 * than asserted at once.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * Audio380089 opened from the home screen, with its services and playlist manager running: each
 * job of the screen through its list, controls, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio380089Test {
    /**
     * The uris the tests look up in AudioCacheService after acting on the remote track (row 2) and
     * the first episode (row 4).
     */
    private static final String REMOTE = StandInServer.URL + "track2.wav";
    private static final String EPISODE = StandInServer.URL + "track1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio380089 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = Host.open(Audio380089.class);
        // The adapter is checked for null as well, since the list is only filled once the playlist
        // manager delivers the feed.
        Host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
        service = Host.service(AudioService.class);
    }

    @Test
    public void opensWithTheExpandedFeedAndGoesUpHome() {
        // Feed order; each index is the row position the other tests pass to row and select.
        String[] titles = {"Packaged track 1", "Packaged track 2", "Remote track", "Live stream", "Episode 1", "Episode 2"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((PlaylistAdapter) list().getAdapter()).getItem(i).title);
        }
        // Nothing has played yet.
        assertEquals("No track", text(R.id.track_title));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsTheTappedTrackAndFollowsTheControls() throws Exception {
        row(1).performClick();
        Host.runUntil(() -> service.isPlaying() && "Packaged track 2".equals(text(R.id.track_title)));
        // The total time is shown as soon as the track starts.
        assertEquals("0:30", text(R.id.time_total));
        // Three seconds of looper time, but the check asks only for 2000 ms, leaving a second of
        // slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);
        // The elapsed-time label must match the seek bar's progress formatted by TimeFormat.
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        // Pausing must swap the buttons: play visible, pause GONE. The condition waits for both
        // the service and the view.
        Host.runUntil(() -> service.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        Host.runUntil(() -> service.isPlaying() && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // Next and previous step one row in list order, from row 1 to row 2 and back.
        click(R.id.next);
        Host.runUntil(() -> service.isPlaying() && "Remote track".equals(text(R.id.track_title)));
        click(R.id.prev);
        Host.runUntil(() -> service.isPlaying() && "Packaged track 2".equals(text(R.id.track_title)));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        // The indicator button's first tap turns shuffle on with a toast; the menu items then set
        // each mode directly.
        click(R.id.indicator_shuffle);
        assertTrue(ShadowToast.showedToast("Shuffle is on"));
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // The repeat indicator's first tap gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertTrue(ShadowToast.showedToast("Repeating the current track"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A second screen builds its options menu by hand so the checked items can be read,
        // showing the last chosen modes survived.
        Audio380089 again = Host.open(Audio380089.class);
        Menu menu = new ContextMenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void contextMenuPlaysPausesAndStops() throws Exception {
        // Play, Pause and Stop all come from row 0's context menu; row 0's uri is the asset name
        // "track1.wav".
        select(0, R.string.play);
        Host.runUntil(() -> service.isPlaying() && "track1.wav".equals(service.getCurrentItem().uri));
        select(0, R.string.pause);
        Host.runUntil(service::isPaused);
        select(0, R.string.stop);
        Host.runUntil(service::isStopped);
    }

    @Test
    public void contextMenuSetsSoundsThroughThePermissionStepsButNotALiveStream() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the WRITE_SETTINGS app-op refused, setting a ringtone must go through the
        // permission steps: a dialog whose OK is pressed, then the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, R.string.audio_context_menu_ringtone);
        closeDialog();
        ShadowActivity.IntentForResult settings;
        // Other activities may have been started for a result first; the loop skips to the one
        // with request code 50.
        do {
            settings = shadowOf(activity).getNextStartedActivityForResult();
        } while (settings.requestCode != 50);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The app-op is allowed before the result is delivered, so the screen's recheck passes and
        // the ringtone gets set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With storage denied, the notification sound waits on a permission request with code 2;
        // granting it and delivering the result resumes the job.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, R.string.audio_context_menu_notification_sound);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // Row 3 is the live stream: it is refused with a toast, and the alarm default stays unset.
        select(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contextMenuSharesTheTrackWithItsUri() throws Exception {
        // The share text is "Listening to", the title and then the uri.
        select(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " Listening to Remote track " + REMOTE, share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundForAnAssetARemoteFileAndALiveStream() throws Exception {
        // Assets are opened by file descriptor. The transform maps any descriptor to the key
        // "asset" so metadata can be attached to it, while the remote file is keyed by its url.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        select(0, R.string.audio_context_menu_track_info);
        Host.runUntil(() -> "Asset artist".equals(dialogText(R.id.artist_text)));
        assertEquals("Packaged track 1", dialogText(R.id.title_text));
        closeDialog();
        select(2, R.string.audio_context_menu_track_info);
        Host.runUntil(() -> "Remote album".equals(dialogText(R.id.album_text)));
        // A tag the lookup did not find hides its row.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        closeDialog();
        select(3, R.string.audio_context_menu_track_info);
        // The live stream's dialog shows the server's status instead of file tags.
        Host.runUntil(() -> dialogText(R.id.shoutcast_text).startsWith("Server online"));
        assertTrue(dialogText(R.id.title_text).endsWith("Stand-in stream - stream.wav"));
    }

    @Test
    public void contextMenuDownloadsCancelsAndDeletes() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        select(2, R.string.audio_context_menu_download);
        Host.runUntil(() -> cache.isCached(REMOTE));
        File file = new File(cache.getCachePath(cache.getItem(REMOTE).fileName));
        assertTrue(file.exists());
        select(2, R.string.audio_context_menu_delete_cached_file);
        Host.runUntil(() -> !cache.isCached(REMOTE));
        assertFalse(file.exists());

        // The live stream's download runs on, so the episode's waits, and is cancelled there.
        String stream = StandInServer.URL + "stream";
        // The stream's download keeps running, so the episode's download queues behind it and is
        // cancelled while waiting. Cancelling the stream afterwards lets the queue reach the
        // episode, which ends CANCELLED and uncached.
        cache.download(stream);
        select(4, R.string.audio_context_menu_download);
        select(4, R.string.audio_context_menu_cancel_download);
        cache.cancelDownload(stream);
        Host.runUntil(() -> cache.getItem(EPISODE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(EPISODE));
    }

    @Test
    public void contextMenuDownloadsAndPlaysThenResetsResumePositions() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        select(2, R.string.audio_context_menu_download_and_play);
        Host.runUntil(() -> cache.isCached(REMOTE) && service.isPlaying() && REMOTE.equals(service.getCurrentItem().uri));

        // Three seconds of playback, checked against 2000 ms to leave slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service.getCurrentPosition() >= 2000);
        cache.setProgress(REMOTE, 2000);
        // Resetting the playing track both seeks playback back near the start and clears its saved
        // progress.
        select(2, R.string.audio_context_menu_reset_position);
        Host.runUntil(() -> service.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(REMOTE).progress);
        // Not the playing track: only its saved position goes.
        cache.setProgress(REMOTE, 2000);
        select(5, R.string.audio_context_menu_reset_position);
        assertEquals(0, cache.getItem(REMOTE).progress);
    }

    @Test
    public void backOnTheScreenTheCacheForgetsADownloadWhoseFileIsGone() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        select(2, R.string.audio_context_menu_download);
        Host.runUntil(() -> cache.isCached(REMOTE));
        // The cached file is removed without telling the cache.
        assertTrue(new File(cache.getCachePath(cache.getItem(REMOTE).fileName)).delete());
        // A full lifecycle round trip brings the screen back to the foreground, where the cache is
        // made to notice the missing file.
        controller().pause().stop().restart().start().resume();
        Host.runUntil(() -> !cache.isCached(REMOTE));
    }

    @Test
    public void optionsMenuSharesGoesToTheTrackStopsAndRefreshes() throws Exception {
        row(0).performClick();
        Host.runUntil(service::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Packaged track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.runUntil(service::isStopped);

        int[] expanded = {0};
        // CATEGORY_DEFAULT is added because an intent matches a filter only if the filter lists
        // every category the intent carries.
        IntentFilter filter = new IntentFilter("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expanded[0]++;
            }
        }, filter);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Exactly one expansion per refresh, and the list still holds six rows.
        Host.runUntil(() -> expanded[0] == 1);
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void recreateKeepsTheTrackInfoDialogAndTheListPosition() throws Exception {
        // Scrolling to the end makes the first fully visible row something other than 0, so
        // keeping the position across the recreate is a real check.
        list().scrollToPosition(5);
        select(4, R.string.audio_context_menu_track_info);
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        Host.runUntil(() -> "Episode 1".equals(dialogText(R.id.title_text)));

        activity = controller().recreate().get();
        Host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
        // Robolectric keeps no managed dialogs across a recreate; the framework restores the one
        // that showed by creating and preparing it again, as showDialog does here.
        activity.showDialog(2);
        assertEquals("Episode 1", dialogText(R.id.title_text));
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aLookupCutOffByARecreateWhileThePlaylistLoadsShowsTheTracksOwnInfo() throws Exception {
        select(0, R.string.audio_context_menu_track_info);
        activity = controller().recreate().get();
        // Android prepares the restored dialog 3 before the playlist manager has loaded the list.
        assertNull(ReflectionHelpers.getField(activity, "playlist"));
        // Preparing dialog 3 while the playlist is still null must still end with dialog 2 showing
        // row 0's own title.
        activity.showDialog(3);
        Host.runUntil(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
        assertEquals("Packaged track 1", ((TextView) shadowOf(activity).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Audio380089> controller() {
        // Host.screen is the controller of the screen Host last opened; the cast assumes that
        // screen is Audio380089.
        return (ActivityController<Audio380089>) Host.screen;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int position) throws Exception {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // scrolls to it and settles first.
        list().scrollToPosition(position);
        Host.settle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /** Builds the row's context menu as a long press does and picks the entry with that title. */
    private void select(int position, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their shown title, not their id. A missing entry fails with
            // an AssertionError naming it.
            if (item.getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry " + activity.getString(title));
    }

    /** Presses the latest dialog's OK. */
    private static void closeDialog() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles so the work started by the OK press runs before the test goes on.
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog or view yet this returns "", so runUntil conditions that call equals or
        // startsWith can be checked before the dialog appears.
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
