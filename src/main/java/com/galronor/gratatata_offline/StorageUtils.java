package com.galronor.gratatata_offline;

import android.os.Environment;

final class StorageUtils {

	/**
	 * True when the external storage, where downloads go, is mounted for writing.
	 */
	static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
