/*
 * Runnable that shows dialog 2 for an AudioItem without any TrackInfo, writing every display field
 * of the Audio551710 it was built with.
 */
package com.mivorio.dev850235.app977764;

final class Audio536799_ItemInfoFallback implements Runnable {
    final Audio551710 outer;
    final AudioItem item;

    Audio536799_ItemInfoFallback(Audio551710 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * Shows the track-info dialog with only the item's title and description. Artist, album, year
     * and Shoutcast are set to empty strings.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio551710.clearTrackInfoLoad(this.outer);
        // Playback is refreshed while showingTrackInfo still holds its earlier value; the
        // TrackInfoHandler classes set the flag to true before their refresh.
        Audio551710.refreshPlayback(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio551710.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
