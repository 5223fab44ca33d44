/*
 * Fills the owning screen's track-info fields once a lookup for one item completes, then removes
 * dialog 3 and shows dialog 2.
 */
package com.velvevan.songs.lasthits;

final class TrackInfoCallback implements PlaylistCallback
{

    @Override
    public final void onTrackInfo(AudioItem trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; the title and description always come from
        // the item, not the result.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // gettingTrackInfo is cleared only after every field is set and showingTrackInfo is true.
        outer.gettingTrackInfo = null;
        outer.showDialog(2);
    }

    TrackInfoCallback(Audio573403 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    final Audio573403 outer;
    final AudioItem item;
}
