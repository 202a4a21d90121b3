/*
 * Checks the home screen's list: it has nine rows, row 1 shows "Audio 380094", and a tap on row 7
 * asks for the Audio380108 activity.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheNineScreensAndATapStartsTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(9, list.getAdapter().getCount());
        // Lays out the rows so getChildAt returns their views.
        shadowOf(list).populateItems();
        assertEquals("Audio 380094", ((TextView) list.getChildAt(1)).getText().toString());

        shadowOf(list).performItemClick(7);
        // The tap's intent is read back from the shadow; it isn't run.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev759478.app844942.Audio380108", started.getComponent().getClassName());
    }
}
