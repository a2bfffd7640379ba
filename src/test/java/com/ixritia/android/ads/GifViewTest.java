/*
 * Checks GifView's playback. A GIF loaded by path or by stream is drawn frame after frame for each
 * frame's delay, a still image that is not a GIF is drawn as one bitmap, and release leaves
 * nothing drawn. NATIVE graphics mode makes the read-back pixels real.
 */
package com.ixritia.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewTest {

	private static final int RED = 0xffff0000;
	private static final int GREEN = 0xff00ff00;
	private static final int BLUE = 0xff0000ff;

	/**
	 * Draws the view on an 8x8 bitmap and returns the top-left pixel; 0 means nothing was drawn.
	 */
	private static int drawn(GifView view) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(0, 0);
	}

	// each colour drawn in turn, and the time it was first drawn, over about two seconds
	private static List<long[]> watch(GifView view) throws InterruptedException {
		List<long[]> seen = new ArrayList<long[]>();
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end) {
			int colour = drawn(view);
			// Records only changes of colour and skips transparent draws.
			if (colour != 0 && (seen.isEmpty() || seen.get(seen.size() - 1)[0] != colour)) {
				seen.add(new long[] { colour, System.currentTimeMillis() });
			}
			// 5 ms polling puts a few milliseconds of error on each recorded time.
			Thread.sleep(5);
		}
		return seen;
	}

	@Test
	public void animatedGifIsDrawnFrameAfterFrameByItsDelays() throws Exception {
		// red 200 ms, green 500 ms, blue 200 ms
		GifView view = new GifView(RuntimeEnvironment.getApplication());
		view.setGif(GifViewTest.class.getResource("/anim.gif").getPath());
		List<long[]> seen = watch(view);
		int g = 0;
		// Starts from the first green, since the red seen first may have been caught partway
		// through.
		while (seen.get(g)[0] != GREEN) {
			g++;
		}
		assertEquals(BLUE, seen.get(g + 1)[0]);
		assertEquals(RED, seen.get(g + 2)[0]);
		assertEquals(GREEN, seen.get(g + 3)[0]);
		// A frame's time is from its first sighting to the next colour's; the 400–800 ms window
		// allows for polling and scheduling slack around 500 ms.
		long green = seen.get(g + 1)[1] - seen.get(g)[1];
		long blue = seen.get(g + 2)[1] - seen.get(g + 1)[1];
		assertTrue("green for " + green + " ms", green >= 400 && green < 800);
		// About 200 ms expected, with the same slack.
		assertTrue("blue for " + blue + " ms", blue >= 100 && blue < 400);

		view = new GifView(RuntimeEnvironment.getApplication());
		view.setGif(GifViewTest.class.getResourceAsStream("/anim.gif"));
		// At least three colour changes within the 2.5 s watch.
		assertTrue(watch(view).size() >= 3);

		// a still image that isn't a GIF is drawn as one bitmap
		view.setGif(GifViewTest.class.getResource("/still.png").getPath());
		seen = watch(view);
		assertEquals(1, seen.size());
		assertEquals(0xff0080ff, seen.get(0)[0]);

		view.release();
		// After release nothing is drawn.
		assertEquals(0, drawn(view));
	}
}
