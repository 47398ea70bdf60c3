/*
 * Response for one load request, bound to the Audio551710 and AudioItem passed to its constructor.
 */
package com.mivorio.dev850235.app977764;

/**
 * Hands a loaded track back to the activity. On error, only response codes -3 and -1 store the
 * stream URI.
 */
final class Audio536799_StreamInfoResponse implements Response {
    final Audio551710 outer;
    final AudioItem item;

    Audio536799_StreamInfoResponse(Audio551710 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result is paired with the constructor's item rather than looked up again, and it is
        // forwarded without a null check.
        Audio551710.deliverTrackInfo(this.outer, this.item, result);
    }

    @Override
    public final void onLoadError(String streamUri, int responseCode) {
        // Other codes leave failedStreamUri unchanged, so it keeps any earlier value.
        if (responseCode == -3 || responseCode == -1) {
            this.outer.failedStreamUri = streamUri;
        }
    }
}
