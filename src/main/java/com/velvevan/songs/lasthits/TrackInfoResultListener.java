/*
 * Passes a metadata result for one item to the owner's showTrackInfo.
 */
package com.velvevan.songs.lasthits;

final class TrackInfoResultListener implements MetadataRetriever.ResultListener
{
    @Override
    public final void onResult(TrackMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onFailure(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML; any other failure records nothing.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = html;
        }
    }
    
    TrackInfoResultListener(Audio573403 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
    
    final Audio573403 outer;
    final AudioItem item;
}
