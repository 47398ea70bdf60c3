/*
 * Turns the TrackInfo for one AudioItem into Audio551710's display fields and swaps dialog 3 for
 * dialog 2. Title and description always come from the item; only artist, album and year come from
 * the TrackInfo.
 */
package com.mivorio.dev850235.app977764;

final class Audio536799_TrackInfoHandler implements TrackInfoCallback {
    final Audio551710 outer;
    final AudioItem item;

    Audio536799_TrackInfoHandler(Audio551710 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * Fills the track-info fields and shows dialog 2. A null trackInfo still shows the dialog,
     * with empty artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio551710.clearTrackInfoLoad(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, so a value left from an earlier track is not shown.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio551710.resetTrackInfoScroll(this.outer);
        // The flag is true before refreshPlayback runs, whereas the ItemInfoFallback runnables
        // refresh before setting it.
        this.outer.showingTrackInfo = true;
        Audio551710.refreshPlayback(this.outer);
        this.outer.showDialog(2);
    }
}
