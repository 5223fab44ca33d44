package com.velvevan.songs.lasthits;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type saved under "player_type"; STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());

        return PlayerType.valueOf(saved);
    }
}
