package com.velvevan.songs.lasthits;

import android.widget.Toast;

final class Audio573403$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio573403$19(Audio573403 audio)
    {
        outer = audio;
    }

    final Audio573403 outer;
}
