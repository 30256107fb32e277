/*
 * Hands a resolved playlist for one audio item back to the owner, and keeps the error message only
 * for codes -3 and -1.
 */
package com.galronor.gratatata_offline;

final class AudioItemResultListener implements PlaylistRequest.PlaylistCallback {
	
	final Audioplayer_1617348505_988f0cf50c owner;
	final AudioItem item;
	
	AudioItemResultListener(final Audioplayer_1617348505_988f0cf50c owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final PlaylistResult result) {
		Audioplayer_1617348505_988f0cf50c.onPlaylistResolved(owner, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Any other code is ignored and leaves errorMessage unchanged.
		switch(code) {
			case -3:
			case -1:
				owner.errorMessage = message;
				break;
		}
	}
	
}
