/*
 * Removes dialog 3 from the activity and shows a long toast saying track information could not be
 * obtained.
 */
package com.mivorio.dev759478.app844942;

import android.widget.Toast;

final class Audio380110ErrorRunnable implements Runnable {
    final Audio380110 audio;

    Audio380110ErrorRunnable(Audio380110 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
