package com.galronor.gratatata_offline;

import android.widget.Toast;

final class Audioplayer_1617348503_a58283aaa9$19 implements Runnable {
	final Audioplayer_1617348503_a58283aaa9 audioplayer;

	Audioplayer_1617348503_a58283aaa9$19(Audioplayer_1617348503_a58283aaa9 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast instead of showing dialog 2.
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
