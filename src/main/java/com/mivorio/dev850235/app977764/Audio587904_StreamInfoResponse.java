/*
 * Routes the outcome of one load back to Audio551710: a result goes through deliverTrackInfo with
 * the stored AudioItem, and an error can only set failedStreamUri.
 */
package com.mivorio.dev850235.app977764;

final class Audio587904_StreamInfoResponse
    implements Response
{

    @Override
    public final void onResult(LoadResult result)
    {
        // The result is passed on as received, with no null check.
        Audio551710.deliverTrackInfo(activity, item, result);
    }

    @Override
    public final void onLoadError(String streamUri, int code)
    {
        switch(code)
        {
        default:
            break;

        // Only codes -3 and -1 keep the URI on the activity; any other code leaves failedStreamUri
        // unchanged.
        case -3: 
        case -1: 
            activity.failedStreamUri = streamUri;
            break;
        }
    }

    Audio587904_StreamInfoResponse(Audio551710 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    final Audio551710 activity;
    final AudioItem item;
}
