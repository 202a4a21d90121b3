/*
 * Holds the Audio380095 screen it reports to in outer. The runnable carries no track, since a
 * failed lookup shows nothing about one.
 */
package com.mivorio.dev759478.app844942;

import android.widget.Toast;

final class Audio380095ErrorRunnable implements Runnable {
    
    final Audio380095 outer;
    
    Audio380095ErrorRunnable(final Audio380095 owner) {
        outer = owner;
    }
    /**
     * Removes the progress dialog and shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio380095.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(
            outer, 
            R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG
        ).show();
    }
}
