package com.galronor.gratatata_offline;

final class Audioplayer_1617348503_a58283aaa9$18 implements Runnable {
	final Audioplayer_1617348503_a58283aaa9 audioplayer;
	final AudioItem item;

	Audioplayer_1617348503_a58283aaa9$18(Audioplayer_1617348503_a58283aaa9 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a track-info reply with no data: only title and path are filled, and the
		// rest are blank.
		audioplayer.removeDialog(3);
		Audioplayer_1617348503_a58283aaa9.removeInfoDialog(audioplayer);
		Audioplayer_1617348503_a58283aaa9.clearErrorMessage(audioplayer);
		audioplayer.infoTitle = this.item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";									
		audioplayer.infoComment = "";
		audioplayer.infoPath = this.item.path;
		Audioplayer_1617348503_a58283aaa9.buildInfoText(audioplayer);
		audioplayer.trackInfoReady = true;
		audioplayer.showDialog(2);
	}
}
