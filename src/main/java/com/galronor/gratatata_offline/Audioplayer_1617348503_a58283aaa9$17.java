package com.galronor.gratatata_offline;

final class Audioplayer_1617348503_a58283aaa9$17 implements DialogCallback {
	final Audioplayer_1617348503_a58283aaa9 audioplayer;
	final AudioItem item;

	Audioplayer_1617348503_a58283aaa9$17(Audioplayer_1617348503_a58283aaa9 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is dismissed first. All info fields and trackInfoReady are set before dialog 2
		// is shown.
		audioplayer.removeDialog(3);
		Audioplayer_1617348503_a58283aaa9.removeInfoDialog(audioplayer);
		audioplayer.infoTitle = this.item.title;
		if (info != null) {
			audioplayer.infoArtist = info.artist;
			audioplayer.infoAlbum = info.album;
			audioplayer.infoGenre = info.genre;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";									
		}
		// Comment and path never come from the track info.
		audioplayer.infoComment = "";
		audioplayer.infoPath = this.item.path;
		Audioplayer_1617348503_a58283aaa9.buildInfoText(audioplayer);
		audioplayer.trackInfoReady = true;
		Audioplayer_1617348503_a58283aaa9.clearErrorMessage(audioplayer);
		audioplayer.showDialog(2);
	}
}
