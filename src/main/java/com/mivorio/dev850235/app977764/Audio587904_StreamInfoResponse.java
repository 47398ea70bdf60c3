package com.mivorio.dev850235.app977764;

final class Audio587904_StreamInfoResponse
    implements Response
{

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audio551710.deliverTrackInfo(activity, item, loadresult);
    }

    @Override
    public final void onLoadError(String html, int i)
    {
        switch(i)
        {
        default:
            break;

        // Only codes -3 and -1 keep the html on the activity; any other code leaves lastBadHtml
        // unchanged.
        case -3: 
        case -1: 
            activity.lastBadHtml = html;
            break;
        }
    }

    Audio587904_StreamInfoResponse(Audio551710 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    final Audio551710 activity;
    final AudioItem item;
}
