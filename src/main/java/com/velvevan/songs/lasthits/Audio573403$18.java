package com.velvevan.songs.lasthits;

/**
 * Fallback that fills the track info from the AudioItem alone, leaving the artist, album, year and
 * shoutcast fields empty.
 */
final class Audio573403$18
    implements Runnable
{
        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Audio573403.access$5300(outer);
            // Here access$5500 runs before the fields are assigned and before showingTrackInfo is
            // set, the reverse of the order in Audio573403$17.
            Audio573403.access$5500(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio573403.access$5100(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

    final Audio573403 outer;
    final AudioItem item;
    Audio573403$18(Audio573403 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
