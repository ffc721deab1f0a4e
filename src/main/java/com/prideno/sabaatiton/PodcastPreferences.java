package com.prideno.sabaatiton;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player kind chosen under "player_type" (a PlayerType name), STREAM when none is set.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
