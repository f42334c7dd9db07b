/*
 * Posted runnable that fills the owner's track-info fields from an AudioItem alone and swaps the
 * DIALOG_GETTING_TRACK_INFO dialog for DIALOG_TRACK_INFO. The title and description come from the
 * item, while artist, album, year and the Shoutcast text become empty strings.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501504_ItemInfoRunnable implements Runnable {
   final Audio501504 owner;
   final AudioItem track;

   Audio501504_ItemInfoRunnable(Audio501504 audio, AudioItem item) {
      this.owner = audio;
      this.track = item;
   }

   @Override
   public final void run() {
      // Used when no track info is available. The fields end in the same state as the null-info
      // path of Audio501504_TrackInfoListener.
      this.owner.removeDialog(Audio501504.DIALOG_GETTING_TRACK_INFO);
      Audio501504.clearPendingTrackInfo(this.owner);
      Audio501504.resetTrackInfoScroll(this.owner);
      this.owner.trackInfoTitle = this.track.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.track.description;
      // The owner's views are refreshed before the flag is set and the dialog is shown.
      Audio501504.refreshTrackInfoViews(this.owner);
      // Set only after every field is filled.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio501504.DIALOG_TRACK_INFO);
   }
}
