/*
 * Listener for one AudioItem's load: results go straight to Audio551710.deliverTrackInfo with the
 * item captured at construction, and errors only ever touch failedStreamUri.
 */
package com.mivorio.dev850235.app977764;

/**
 * Forwards the load result to the activity and records the failed URI for error codes -1 and -3.
 */
final class Audio536789_StreamInfoResponse implements Response
{
 final AudioItem audioItem;
 final Audio551710 audio;

 Audio536789_StreamInfoResponse(Audio551710 audio, AudioItem audioItem)
  {
   this.audio = audio;
   this.audioItem = audioItem;
  }

 @Override
 public final void onResult(LoadResult result)
  {
   Audio551710.deliverTrackInfo(audio, audioItem, result);
  }

 @Override
 public final void onLoadError(String uri, int code)
  {
   switch (code)
    {
     // Only these two codes record the URI; all others are ignored.
     case -1 :
     case -3 :
      // A later -1 or -3 error overwrites any URI stored before.
      audio.failedStreamUri = uri;
      break;
    }
  }
}
