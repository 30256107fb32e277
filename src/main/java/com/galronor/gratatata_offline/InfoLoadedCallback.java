/*
 * Once track info for one audio item arrives, it removes dialog 3 and the info dialog, copies the
 * item's title and description plus the info's artist, album and genre into the owner, rebuilds
 * the info text, clears the error and shows dialog 2.
 */
package com.galronor.gratatata_offline;

final class InfoLoadedCallback implements DialogCallback {

	final Audioplayer_1617348505_988f0cf50c owner;
	final AudioItem item;
	
	InfoLoadedCallback(final Audioplayer_1617348505_988f0cf50c owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);

		Audioplayer_1617348505_988f0cf50c.removeInfoDialog(owner);

		owner.infoTitle = item.title;

		// A null trackInfo blanks artist, album and genre instead of keeping values from an
		// earlier item.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		
		owner.infoComment = "";
		owner.infoDescription = item.description;

		Audioplayer_1617348505_988f0cf50c.buildInfoText(owner);
		
		owner.showingInfo = true;
		Audioplayer_1617348505_988f0cf50c.clearErrorMessage(owner);
        owner.showDialog(2);
	}
	
}
