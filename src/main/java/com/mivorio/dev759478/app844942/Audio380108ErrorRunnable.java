/*
 * Holds the Audio380108 it reports to in owner and, when run, acts only on that activity's dialog
 * and a toast; it sets no track fields.
 */
package com.mivorio.dev759478.app844942;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of track info.
 */
final class Audio380108ErrorRunnable implements Runnable {
    final Audio380108 owner;

    Audio380108ErrorRunnable(final Audio380108 owner) {
        this.owner = owner;
    }

    @Override
	@SuppressWarnings("deprecation")
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
