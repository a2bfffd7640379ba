/*
 * Parses a GIF stream block by block and paints every image onto one shared screen buffer, saving
 * that buffer as an ARGB bitmap after each image so that each stored frame is whole. read checks
 * the signature, sizes the screen from the logical screen descriptor and loads any global colour
 * table. It then hands graphic control extensions to readControl and image descriptors to
 * readImage. readImage decodes the LZW data, paints it, records the frame and its delay, applies
 * the disposal and clears the control state. Every read goes through readByte, which turns end of
 * stream into EOFException so that read stops and keeps what it has.
 */
package com.ixritia.android.ads;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Decodes a GIF87a/GIF89a stream into its whole, composed frames. */
public class GifDecoder {

	// logical screen; left 0 when the stream isn't a GIF
	public int width;
	public int height;

	private InputStream in;
	/**
	 * Null when the stream has no global table; readImage then falls back to a local table or an
	 * all-zero one.
	 */
	private int[] globalTable;
	/**
	 * Stays 0, which is transparent black, without a global table.
	 */
	private int bgColor;
	/**
	 * Row-major, width*height ARGB; disposal 3 replaces it with a snapshot.
	 */
	private int[] screen;

	/**
	 * Parallel to delays: index i of each list is the same image.
	 */
	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private ArrayList<Integer> delays = new ArrayList<Integer>();

	// graphic control extension of the next image
	private int delay;
	private int dispose;
	private int transIndex;

	/** Reads the whole stream; a truncated stream keeps the frames read so far. */
	public void read(InputStream is) {
		// Nothing is read, so width, height and the frame count stay 0.
		if (is == null) {
			return;
		}
		in = new BufferedInputStream(is);
		try {
			String id = "";
			for (int i = 0; i < 6; i++) {
				id += (char) readByte();
			}
			if (!id.equals("GIF87a") && !id.equals("GIF89a")) {
				return;
			}
			// logical screen descriptor
			int w = readShort();
			int h = readShort();
			int packed = readByte();
			int bgIndex = readByte();
			readByte(); // pixel aspect ratio
			// Bit 7 flags a global table, and the low three bits n give 2 << n entries, e.g. n = 7
			// gives 256.
			if ((packed & 0x80) != 0) {
				globalTable = readColorTable(2 << (packed & 7));
				bgColor = globalTable[bgIndex];
			}
			// Set only after the signature and descriptor are read, so a non-GIF leaves both at 0.
			width = w;
			height = h;
			screen = new int[w * h];
			// The field's default transIndex of 0 would make index 0 transparent in an image
			// without a control block; -1 matches no index.
			resetControl();

			// 0x2C starts an image and 0x21 an extension; any other byte, the 0x3B trailer
			// included, ends the loop.
			while (true) {
				int block = readByte();
				if (block == 0x2C) { // image
					readImage();
				} else if (block == 0x21) { // extension
					// Only the graphic control label 0xF9 is parsed; other extensions are skipped
					// by consuming their sub-blocks.
					if (readByte() == 0xF9) {
						readControl();
					} else {
						readData();
					}
				} else { // trailer, or nothing readable
					break;
				}
			}
		} catch (IOException e) {
			// truncated: keep the frames read so far
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public int getFrameCount() {
		return frames.size();
	}

	/** The whole frame n, composed over the frames before it; null when there is none. */
	public Bitmap getFrame(int n) {
		return n >= 0 && n < frames.size() ? frames.get(n) : null;
	}

	/** Delay of frame n in milliseconds. */
	public int getDelay(int n) {
		return n >= 0 && n < delays.size() ? delays.get(n) : 0;
	}

	private void resetControl() {
		delay = 0;
		dispose = 0;
		transIndex = -1;
	}

	private void readControl() throws IOException {
		readByte(); // block size
		int packed = readByte();
		dispose = (packed >> 2) & 7;
		// Hundredths of a second to milliseconds, e.g. 10 gives 100.
		delay = readShort() * 10;
		transIndex = readByte();
		// Bit 0 is the transparency flag; without it no index is transparent.
		if ((packed & 1) == 0) {
			transIndex = -1;
		}
		// Consumes the block terminator.
		readData();
	}

	private void readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		int[] table = globalTable;
		// A local table applies to this image only; globalTable is left unchanged.
		if ((packed & 0x80) != 0) {
			table = readColorTable(2 << (packed & 7));
		}
		if (table == null) {
			table = new int[256];
		}
		boolean interlace = (packed & 0x40) != 0;
		int minCodeSize = readByte();
		// decodeLzw returns exactly iw*ih bytes, zeros where data ran short.
		byte[] pixels = decodeLzw(minCodeSize, readData(), iw * ih);

		// Snapshot taken before painting, so disposal 3 restores the screen as it was before this
		// image.
		int[] previous = dispose == 3 ? screen.clone() : null;
		for (int row = 0; row < ih; row++) {
			int y = iy + (interlace ? interlacedRow(row, ih) : row);
			if (y >= height) {
				continue;
			}
			for (int col = 0; col < iw && ix + col < width; col++) {
				int index = pixels[row * iw + col] & 0xff;
				// A transparent pixel leaves what is under it, so earlier frames show through.
				if (index != transIndex) {
					screen[y * width + ix + col] = table[index];
				}
			}
		}
		// createBitmap copies the colours, so later painting on screen leaves this frame
		// unchanged.
		frames.add(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
		delays.add(delay);

		// disposal, before the next image is drawn
		if (dispose == 2) {
			int color = transIndex >= 0 ? 0 : bgColor;
			for (int y = iy; y < iy + ih && y < height; y++) {
				for (int x = ix; x < ix + iw && x < width; x++) {
					screen[y * width + x] = color;
				}
			}
		} else if (dispose == 3) {
			screen = previous;
		}
		resetControl();
	}

	// the screen row of the n-th row stored in an interlaced image
	private static int interlacedRow(int n, int h) {
		int[] start = { 0, 4, 2, 1 };
		int[] step = { 8, 8, 4, 2 };
		for (int pass = 0; pass < 4; pass++) {
			// Rows in this pass are ceil((h - start) / step); for h = 10 the passes hold 2, 1, 2
			// and 5 rows, so stored row 3 becomes screen row 2.
			int rows = (h - start[pass] + step[pass] - 1) / step[pass];
			if (n < rows) {
				return start[pass] + n * step[pass];
			}
			n -= rows;
		}
		return h;
	}

	/**
	 * Codes are read least significant bit first, with widths growing from minCodeSize + 1 up to
	 * 12 bits.
	 */
	private byte[] decodeLzw(int minCodeSize, byte[] data, int count) {
		byte[] pixels = new byte[count];
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		// One slot more than the table, for the extra first byte of the code-being-defined case.
		byte[] stack = new byte[4097];
		// For example, minCodeSize 2 gives clear 4, end 5, first free code 6 and 3-bit codes.
		int clear = 1 << minCodeSize;
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		int old = -1;
		byte first = 0;
		int bits = 0;
		int datum = 0;
		int pos = 0;
		int n = 0;
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		while (n < count) {
			while (bits < codeSize) {
				// The data ends short, so the remaining pixels stay 0.
				if (pos >= data.length) {
					return pixels;
				}
				datum |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;

			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1) { // end of information
				break;
			}
			if (old == -1) {
				first = suffix[code];
				pixels[n++] = first;
				old = code;
				continue;
			}
			int top = 0;
			int in = code;
			if (code >= next) { // the code being defined: old string + its first
				stack[top++] = first;
				code = old;
			}
			// Walks the prefix chain and pushes suffixes last to first; the pop loop below
			// reverses them.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[top++] = first;
			// Once 4096 entries exist, codes are still decoded but no entry is added.
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = first;
				next++;
				// For example, at 3 bits next reaching 8 makes the following codes 4 bits wide.
				if (next == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			// The code as read; code itself was rewritten by the walk.
			old = in;
			while (top > 0 && n < count) {
				pixels[n++] = stack[--top];
			}
		}
		return pixels;
	}

	private int[] readColorTable(int size) throws IOException {
		// Always 256 entries, so any byte index is in range; entries past size stay 0 and entries
		// that are read are opaque.
		int[] table = new int[256];
		for (int i = 0; i < size; i++) {
			int r = readByte();
			int g = readByte();
			int b = readByte();
			table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	// data sub-blocks, up to the empty one
	private byte[] readData() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int size;
		while ((size = readByte()) > 0) {
			for (int i = 0; i < size; i++) {
				data.write(readByte());
			}
		}
		return data.toByteArray();
	}

	private int readShort() throws IOException {
		// Little-endian.
		return readByte() | (readByte() << 8);
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

}
