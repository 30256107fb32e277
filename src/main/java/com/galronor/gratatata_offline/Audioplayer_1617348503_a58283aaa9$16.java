package com.galronor.gratatata_offline;

final class Audioplayer_1617348503_a58283aaa9$16 implements PlaylistRequest.PlaylistCallback {
	final Audioplayer_1617348503_a58283aaa9 audioplayer;
	final AudioItem item;

	Audioplayer_1617348503_a58283aaa9$16(Audioplayer_1617348503_a58283aaa9 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		Audioplayer_1617348503_a58283aaa9.onPlaylistResolved(this.audioplayer, this.item, result);
	}

	@Override
	public final void onError(String error, int command) {
		// Only commands -3 and -1 record the error message. Other codes are ignored.
		if (
				command == -3
				|| command == -1
		) {
			audioplayer.errorMessage = error;
		}
	}
}
