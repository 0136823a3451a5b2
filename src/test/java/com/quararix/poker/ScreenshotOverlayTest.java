/*
 * Writes small PNG files into the cache folder and passes their paths to showForegroundScreenshot.
 * Counting the children of the content view shows the overlay being added, replaced and removed.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotOverlayTest extends AppTestBase {
	
	private File screenshot(MainActivity activity) throws IOException {
		File file = File.createTempFile("screenshot", ".png", activity.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 4 x 4 bitmap is enough to give a PNG file that decodes.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
	
	@Test
	public void showAddsOneOverlayAndDeletesTheFileHideRemovesIt() throws IOException {
		MainActivity activity = launch(null).get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		int before = content.getChildCount();
		
		long start = System.nanoTime();
		activity.showForegroundScreenshot(new File(activity.getCacheDir(), "none.png").getPath());
		// A missing file must return within one second and must not add a view.
		assertTrue(System.nanoTime() - start < 1_000_000_000L);
		assertEquals(before, content.getChildCount());
		
		File file = screenshot(activity);
		activity.showForegroundScreenshot(file.getPath());
		// The file is deleted once it has been shown.
		assertFalse(file.exists());
		assertEquals(before + 1, content.getChildCount());
		View first = content.getChildAt(before);
		assertTrue(first instanceof ImageView);
		
		activity.showForegroundScreenshot(screenshot(activity).getPath());
		// A second show replaces the overlay instead of stacking another, so the count stays one
		// above where it started.
		assertEquals(before + 1, content.getChildCount());
		assertNotSame(first, content.getChildAt(before));
		
		activity.hideForegroundScreenshot();
		assertEquals(before, content.getChildCount());
	}
}
