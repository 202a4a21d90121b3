package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** Audio380096 and Audio380110, each opened from the home screen on its playlist of the stand-in server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreensTest {

    /**
     * The name pattern puts the screen class into each test's name, so a failure shows which of
     * the two screens broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {Audio380096.class}, new Object[] {Audio380110.class});
    }

    private final Class<? extends MivorioActivity> screen;
    /**
     * Replaced in the recreation test, so helpers read this field on every call rather than
     * keeping their own copy.
     */
    private MivorioActivity activity;

    public TrackInfoScreensTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        Host.setUp();
        activity = Host.open(screen);
        // Six rows is the full expanded playlist, and no test indexes past row 5.
        Host.runUntil(() -> list().getItemCount() == 6);
    }

    private PlaylistAdapter list() {
        // Looks the adapter up afresh on each call, so it follows a refresh or a recreated screen.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void selectTrackInfo(int position) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(position);
        // Settling after the scroll gives the row a bound view holder; without it
        // findViewHolderForAdapterPosition could return null.
        Host.settle();
        // Builds the menu the row's view would show on a long press and selects its first item,
        // which the tests expect to start the track info lookup.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
    }

    /** The track info dialog once it shows for the row; closed again by its OK button. */
    private String[] trackInfo(int position, int... ids) throws Exception {
        selectTrackInfo(position);
        // The lookup finishes after the menu choice, so this waits until the newest dialog is a
        // showing AlertDialog.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            View view = dialog.findViewById(ids[i]);
            // A hidden field gives null, so callers can assert which fields the dialog hides for a
            // given track.
            texts[i] = view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
        }
        // Closing with OK matters for the next call: the old dialog would otherwise still be the
        // latest and showing, and the next wait would pass at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return texts;
    }

    @Test
    public void showsTheExpandedPlaylistAndUpGoesHome() throws Exception {
        assertEquals("Packaged track 1", list().getItem(0).title);
        assertEquals("Episode 2", list().getItem(5).title);
        assertEquals(StandInServer.URL + "track2.wav", list().getItem(5).uri);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The Up item starts HomeActivity and finishes this screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playsATappedTrackAndPausesStopsAndSkips() throws Exception {
        // Only the controls the screen serves show: no shuffle, repeat or seek.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        AudioService service = Host.service(AudioService.class);
        Host.settle();
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Waits on both the service and the button, since the screen swaps play for pause only
        // after it sees playback.
        Host.runUntil(() -> service.isPlaying() && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Packaged track 2", text(R.id.track_title));
        activity.findViewById(R.id.pause).performClick();
        Host.runUntil(() -> service.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.play).performClick();
        Host.runUntil(() -> service.isPlaying() && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // Next moves from row 1 to row 2, "Remote track", and prev below moves back to row 1.
        activity.findViewById(R.id.next).performClick();
        Host.runUntil(() -> service.isPlaying() && "Remote track".equals(text(R.id.track_title)));
        activity.findViewById(R.id.prev).performClick();
        Host.runUntil(() -> service.isPlaying() && "Packaged track 2".equals(text(R.id.track_title)));
        // An identity check: the service plays the very item object the adapter holds.
        assertTrue(list().getItem(1) == service.getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.stop);
        // After stop the play button shows again and the title falls back to "No track".
        Host.runUntil(() -> service.isStopped() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // Kept by reference so the wait below can tell when row 4 holds a newly built item.
        AudioItem episode = list().getItem(4);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // A different object at row 4 shows the playlist was rebuilt; the asserts then check it
        // expanded to the same six rows.
        Host.runUntil(() -> list().getItem(4) != episode);
        assertEquals("Episode 1", list().getItem(4).title);
        assertEquals(6, list().getItemCount());
    }

    @Test
    public void trackInfoShowsAnAssetsAndARemoteFilesTagsAndAStreamsStatus() throws Exception {
        // Every file descriptor, as for a packaged asset, maps to the data source key "asset", so
        // metadata added under that key reaches row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        // Remote files are keyed by their URL, so row 2 gets only an album tag while row 0 gets
        // only an artist.
        ShadowMediaMetadataRetriever.addMetadata(StandInServer.URL + "track2.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        assertEquals(Arrays.asList("Packaged track 1", "Asset artist", null, "A track packaged with the app."),
                Arrays.asList(trackInfo(0, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.description_text)));
        assertEquals(Arrays.asList("Remote track", null, "Remote album"),
                Arrays.asList(trackInfo(2, R.id.title_text, R.id.artist_text, R.id.album_text)));
        // Row 3 is the live stream: its title joins the track name with the server's song title,
        // and its artist field stays hidden.
        String[] stream = trackInfo(3, R.id.title_text, R.id.shoutcast_text, R.id.artist_text);
        assertEquals("Live stream\n\nStand-in stream - stream.wav", stream[0]);
        assertTrue(stream[1], stream[1].startsWith("Server online\n") && stream[1].endsWith("\n128 kbit/s"));
        assertEquals(null, stream[2]);
    }

    @Test
    public void aLookupCutOffByARecreationShowsTheMessage() throws Exception {
        // The recreate comes straight after choosing track info for row 2, before any wait, so it
        // cuts that lookup off.
        selectTrackInfo(2);
        Host.screen.recreate();
        activity = (MivorioActivity) Host.screen.get();
        // Android restores the progress dialog of a recreated screen; Robolectric does not, so it is shown as that restore does.
        activity.showDialog(3);
        Host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog 3 is removed (Robolectric's removeDialog does not dismiss it) and dialog 2 never made.
        assertEquals(null, shadowOf(activity).getDialogById(3));
        assertEquals(null, shadowOf(activity).getDialogById(2));
    }
}
