/*
 * Builds a playlist from Audio380089's resource arrays with index 1 current, binds it through
 * PlaylistAdapter to a RecyclerView, and lays the view out. It then checks row texts, the
 * current-row marker, item identity, and that a click and a long click report their adapter
 * positions to the two listeners.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsTheRowsAndReportsClicksAndContextMenus() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity, R.array.Audio380089_track_files,
                R.array.Audio380089_track_titles, R.array.Audio380089_track_descriptions, R.array.Audio380089_track_types).build();
        // Index 1 becomes current, so only row 1 should show row_current as VISIBLE; row 0 is
        // checked for INVISIBLE.
        playlist.setCurrentIndex(1);
        final List<String> events = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                events.add("click " + position);
            }
        }, new PlaylistAdapter.ItemContextListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                events.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio380089);

        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Measuring exactly 480 by 2000 gives the layout room to create a view for every item, so
        // the child count equals the five tracks.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);

        assertEquals(5, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals("Packaged track 2", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Another track packaged with the app.", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_current).getVisibility());
        // An identity check: the adapter returns the playlist's own item objects.
        assertTrue(playlist.getItem(2) == adapter.getItem(2));

        // Child indexes equal adapter positions here because the list starts at the top. The click
        // must report 2, and the long click must build a context menu that reports 3.
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(3).performLongClick();
        assertEquals(List.of("click 2", "menu 3"), events);
    }
}
