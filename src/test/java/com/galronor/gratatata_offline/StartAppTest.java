/*
 * Launches each player through a MAIN/LAUNCHER intent, and Host.await runs the services it starts
 * until the grid has three tracks. The test then checks the first title, draws the window's decor
 * view into a bitmap, and writes it as a PNG under target/. Native graphics mode lets the draw
 * produce real pixels for the screenshot.
 */
package com.galronor.gratatata_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its user does: each player screen launched from the manifest, the services it
 * starts run, and a screenshot of it saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
	private final Host host = new Host();

	@Test
	public void eachPlayerOpensWithItsShippedTracks() throws Exception {
		// Clears the static current playlists so each screen lists its own tracks rather than one
		// left by another test.
		Audioplayer_1617348503_a58283aaa9_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1617348505_988f0cf50c_PlaylistManager.setCurrentPlaylist(null);
		open(Audioplayer_1617348503_a58283aaa9.class, "Morning");
		open(Audioplayer_1617348505_988f0cf50c.class, "Rain");
	}

	private void open(Class<? extends Activity> player, String firstTitle) throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(Host.app(), player.getName());
		// setup takes the activity through create, start and resume, so the decor view has a size
		// before it is drawn.
		Activity activity = Robolectric.buildActivity(player, launch).setup().get();
		final RecyclerView tracks = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		host.await(() -> tracks.getChildCount() == 3);
		assertEquals(firstTitle, ((TextView) tracks.getChildAt(0)).getText().toString());

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream does not create
		// target/, so that directory must already exist.
		File png = new File("target", player.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
	}
}
