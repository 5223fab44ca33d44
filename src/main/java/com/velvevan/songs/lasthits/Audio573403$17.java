package com.velvevan.songs.lasthits;

final class Audio573403$17 implements PlaylistCallback
{

    @Override
    public final void onTrackInfo(AudioItem trackinfo)
    {
        outer.removeDialog(3);
        Audio573403.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // When trackinfo is null, the artist, album and year fields are set to empty strings so no
        // earlier track's values remain.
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
        Audio573403.access$5100(outer);
        // Every trackInfo field is assigned before showDialog(2) is called.
        outer.showingTrackInfo = true;
        Audio573403.access$5500(outer);
        outer.showDialog(2);
    }

    Audio573403$17(Audio573403 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    final Audio573403 outer;
    final AudioItem item;
}
