/*
 * Runnable that shows an item's info with no track metadata: it removes dialog 3 and the info
 * dialog, clears the error, blanks artist, album, genre and comment, rebuilds the info text and
 * shows dialog 2.
 */
package com.galronor.gratatata_offline;

final class PlaylistReadyTask implements Runnable {
	
	final Audioplayer_1617348505_988f0cf50c owner;
	final AudioItem item;
	
	PlaylistReadyTask(final Audioplayer_1617348505_988f0cf50c owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		Audioplayer_1617348505_988f0cf50c.removeInfoDialog(owner);
		Audioplayer_1617348505_988f0cf50c.clearErrorMessage(owner);
		
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;

		Audioplayer_1617348505_988f0cf50c.buildInfoText(owner);
		
		owner.showingInfo = true;
        owner.showDialog(2);
	}
	
}
