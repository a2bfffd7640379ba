package com.ixritia.android.ads;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

	private static final int RED = 0xffff0000;
	private static final int BLUE = 0xff0000ff;
	private static final int YELLOW = 0xffffff00;
	private static final int GREEN = 0xff00ff00;

	static byte[] bytes(String name) throws IOException {
		// Resources are read from the root of the test classpath.
		return GifDecoderTest.class.getResourceAsStream("/" + name).readAllBytes();
	}

	private static GifDecoder decode(byte[] gif) {
		GifDecoder decoder = new GifDecoder();
		decoder.read(new ByteArrayInputStream(gif));
		return decoder;
	}

	private static int pixel(GifDecoder decoder, int frame, int x, int y) {
		return decoder.getFrame(frame).getPixel(x, y);
	}

	@Test
	public void transparentPixelsShowTheFrameBeneathAndEachDisposalApplies() throws IOException {
		GifDecoder decoder = decode(bytes("dispose.gif"));
		assertEquals(4, decoder.width);
		assertEquals(4, decoder.height);
		assertEquals(5, decoder.getFrameCount());
		// A GIF delay of 10 hundredths gives 100 ms.
		assertEquals(100, decoder.getDelay(1));
		// frame 0 is kept: frame 1's transparent pixel shows it
		assertEquals(BLUE, pixel(decoder, 1, 0, 0));
		assertEquals(RED, pixel(decoder, 1, 1, 1));
		// frame 1 is restored to previous: frame 2 lies over frame 0
		assertEquals(RED, pixel(decoder, 2, 0, 0));
		assertEquals(YELLOW, pixel(decoder, 2, 2, 0));
		assertEquals(RED, pixel(decoder, 2, 3, 1));
		// frame 2, with a transparent colour, is restored to background: cleared
		assertEquals(0, pixel(decoder, 3, 2, 0));
		assertEquals(0, pixel(decoder, 3, 3, 1));
		assertEquals(GREEN, pixel(decoder, 3, 3, 3));
		// frame 3, opaque, is restored to the background colour
		assertEquals(BLUE, pixel(decoder, 4, 3, 3));
		assertEquals(YELLOW, pixel(decoder, 4, 0, 0));
	}

	@Test
	public void imageDataIsDecodedWithItsColourTableInterlaceAndCodeGrowth() throws IOException {
		// a plain frame on the global table, then an interlaced one with a local table
		GifDecoder decoder = decode(bytes("local.gif"));
		assertEquals(2, decoder.getFrameCount());
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 3; x++) {
				// The red channel steps by 10 per column: 0, 10, 20.
				assertEquals(0xff000000 | (10 * (x % 4)) << 16, pixel(decoder, 0, x, y));
				// Green steps by 20 per screen row, so any interlaced row placed in the wrong
				// screen row would fail.
				assertEquals(0xff0000ff | (20 * (y % 4)) << 8, pixel(decoder, 1, x, y));
			}
		}
		// 256 colours over 128x128: codes grow to 12 bits and the table is cleared
		decoder = decode(bytes("lzw.gif"));
		assertEquals(1, decoder.getFrameCount());
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				int i = ((x / (1 + y % 5)) * 37 + y * 11) % 256;
				assertEquals(0xff000000 | i << 16 | (255 - i) << 8 | (i * 7) % 256, pixel(decoder, 0, x, y));
			}
		}
	}

	@Test
	public void truncatedStreamKeepsItsFramesAndOtherImagesAreNoGif() throws IOException {
		byte[] gif = bytes("dispose.gif");
		// The last image's data ends early, so only the four frames before it are kept.
		GifDecoder decoder = decode(Arrays.copyOf(gif, gif.length - 4));
		assertEquals(4, decoder.getFrameCount());
		assertEquals(GREEN, pixel(decoder, 3, 3, 3));

		// The PNG signature is neither GIF87a nor GIF89a.
		decoder = decode(bytes("still.png"));
		assertEquals(0, decoder.width);
		assertEquals(0, decoder.height);
		assertEquals(0, decoder.getFrameCount());
	}
}
