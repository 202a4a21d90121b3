/*
 * Ends a failed track-info lookup on an Audio380089 screen: it closes the progress dialog (id 3)
 * and opens no info dialog.
 */
package com.mivorio.dev759478.app844942;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and shows a long toast.
 */
final class Audio380089ErrorRunnable implements Runnable {
	final Audio380089 owner;

	Audio380089ErrorRunnable(Audio380089 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
