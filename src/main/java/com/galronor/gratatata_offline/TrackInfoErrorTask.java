/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the owner as context.
 */
package com.galronor.gratatata_offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audioplayer_1617348505_988f0cf50c owner;

	TrackInfoErrorTask(final Audioplayer_1617348505_988f0cf50c owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
