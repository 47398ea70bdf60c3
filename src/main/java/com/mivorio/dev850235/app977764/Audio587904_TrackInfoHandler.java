/*
 * Handles track info arriving for the AudioItem given at construction: dialog 3 goes, the pending
 * load is cleared, Audio551710's display fields are filled and dialog 2 opens.
 */
package com.mivorio.dev850235.app977764;

final class Audio587904_TrackInfoHandler
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio551710.clearTrackInfoLoad(activity);
        activity.trackInfoTitle = item.title;
        // Every field is overwritten, so nothing from an earlier track remains. A null result
        // blanks artist, album and year, while title and description always come from the item.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked regardless of the TrackInfo, since only artist, album and year are
        // read from it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio551710.resetTrackInfoScroll(activity);
        // The flag is set before refreshPlayback, the reverse of the ItemInfoFallback order.
        activity.showingTrackInfo = true;
        Audio551710.refreshPlayback(activity);
        activity.showDialog(2);
    }

    Audio587904_TrackInfoHandler(Audio551710 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    final Audio551710 activity;
    final AudioItem item;
}
