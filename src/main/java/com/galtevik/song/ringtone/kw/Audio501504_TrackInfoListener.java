/*
 * Receives the outcome of a metadata lookup for one AudioItem and turns it into the owner's
 * track-info dialog. The progress dialog goes first. Then the title, artist, album, year,
 * Shoutcast and description fields are filled, the views are refreshed and DIALOG_TRACK_INFO is
 * shown.
 */
package com.galtevik.song.ringtone.kw;

final class Audio501504_TrackInfoListener implements TrackInfoCallback {
   final Audio501504 owner;
   final AudioItem track;

   Audio501504_TrackInfoListener(Audio501504 audio, AudioItem item) {
      this.owner = audio;
      this.track = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // The progress dialog is removed before the details dialog is shown.
      this.owner.removeDialog(Audio501504.DIALOG_GETTING_TRACK_INFO);
      Audio501504.clearPendingTrackInfo(this.owner);
      this.owner.trackInfoTitle = this.track.title;
      // A null TrackInfo gives empty strings, not nulls, for artist, album and year.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.track.description;
      Audio501504.refreshTrackInfoViews(this.owner);
      // Set only after every trackInfo field is filled.
      this.owner.showingTrackInfo = true;
      Audio501504.resetTrackInfoScroll(this.owner);
      this.owner.showDialog(Audio501504.DIALOG_TRACK_INFO);
   }
}
