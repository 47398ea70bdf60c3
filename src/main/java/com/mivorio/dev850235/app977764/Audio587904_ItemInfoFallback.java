/*
 * Runnable that clears dialog 3 and the pending track-info load on Audio551710, then opens dialog
 * 2 with only the AudioItem's title and description filled in.
 */
package com.mivorio.dev850235.app977764;

final class Audio587904_ItemInfoFallback
    implements Runnable
{

    /**
     * Fills the same fields as a null track info result, but calls refreshPlayback before filling them
     * rather than after.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio551710.clearTrackInfoLoad(activity);
        Audio551710.refreshPlayback(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio551710.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio587904_ItemInfoFallback(Audio551710 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    /**
     * Both references are fixed at construction and used in run without null checks, so neither
     * may be null.
     */
    final Audio551710 activity;
    final AudioItem item;
}
