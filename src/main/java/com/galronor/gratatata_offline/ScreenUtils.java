package com.galronor.gratatata_offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {

	/**
	 * Grids adapt their column count to their width, except on small screens.
	 */
	static boolean hasAdaptiveColumns(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size != Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	/**
	 * The width, in pixels, that a grid's minimum column count is laid out for: the screen's
	 * portrait width.
	 */
	static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
