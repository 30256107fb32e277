package com.galronor.gratatata_offline;

/**
 * Called on the UI thread with a track's info, or null when none could be read.
 */
interface DialogCallback {
	void onInfoLoaded(TrackInfo trackInfo);
}
