package com.velvevan.songs.lasthits;

/**
 * Fallback that fills the track info from the AudioItem alone, leaving the artist, album, year and
 * shoutcast fields empty.
 */
final class TrackInfoFallback
    implements Runnable
{
        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            // Here gettingTrackInfo is cleared before the fields are assigned and before
            // showingTrackInfo is set, the reverse of the order in TrackInfoCallback.
            outer.gettingTrackInfo = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

    final Audio573403 outer;
    final AudioItem item;
    TrackInfoFallback(Audio573403 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
