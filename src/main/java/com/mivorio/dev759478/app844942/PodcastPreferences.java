/*
 * Reads the user's podcast settings from the default shared preferences.
 */
package com.mivorio.dev759478.app844942;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast preferences, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    static final String AUDIO_TYPE = "audio_type";

    private PodcastPreferences() {
    }

    /**
     * How remote audio is to be played; STREAM unless set.
     */
    public static AudioType getAudioType(Context context) {
        // The default is used only when the key is absent; a stored string that is not an
        // AudioType name makes valueOf throw IllegalArgumentException.
        return AudioType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AUDIO_TYPE, AudioType.STREAM.name()));
    }
}
