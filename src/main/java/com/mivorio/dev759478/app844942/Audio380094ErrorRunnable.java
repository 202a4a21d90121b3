/*
 * Ends a failed track-info lookup on an Audio380094 screen by closing its
 * DIALOG_GETTING_TRACK_INFO. No track-info dialog is opened; only the toast appears.
 */
package com.mivorio.dev759478.app844942;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and shows a toast; the duration 1 is Toast.LENGTH_LONG.
 */
final class Audio380094ErrorRunnable implements Runnable {
	final Audio380094 owner;

	Audio380094ErrorRunnable(Audio380094 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio380094.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
