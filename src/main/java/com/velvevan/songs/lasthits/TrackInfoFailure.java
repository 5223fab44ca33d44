/*
 * Removes the activity's dialog with id 3, then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.velvevan.songs.lasthits;

import android.widget.Toast;

final class TrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoFailure(Audio573403 audio)
    {
        outer = audio;
    }

    final Audio573403 outer;
}
