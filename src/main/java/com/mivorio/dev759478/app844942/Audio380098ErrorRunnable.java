/*
 * Failure counterpart to Audio380098ShowTrackInfoRunnable and Audio380098TrackInfoListener, bound
 * to one activity through outer and run with no item.
 */
package com.mivorio.dev759478.app844942;

import android.widget.Toast;

final class Audio380098ErrorRunnable implements Runnable {
	final Audio380098 outer;

	Audio380098ErrorRunnable(Audio380098 audio380098) {
		outer = audio380098;
	}

	@Override
	public final void run() {
		// Sets no track-info fields and opens no dialog; it only removes the dialog and shows a
		// long toast.
		outer.removeDialog(Audio380098.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
};
