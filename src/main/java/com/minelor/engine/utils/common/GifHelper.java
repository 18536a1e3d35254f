/*
 * read loads the whole stream into buf, then walks its blocks with one cursor, pos. A graphic
 * control extension sets dispose, transparency, transIndex and delay for the next image only. Each
 * image descriptor goes to readImage, which decodes the LZW data, applies the previous image's
 * disposal to the shared canvas, paints the new pixels and snapshots the canvas as a frame. The
 * last* fields carry one image's disposal to the next, so frames build on each other in file
 * order.
 */
package com.minelor.engine.utils.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes every frame of a GIF into a full-size ARGB bitmap (LZW, global and local color tables,
 * transparency, disposal methods 1-3, interlacing). read returns STATUS_OK (0) when at least one
 * frame was decoded, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR otherwise.
 */
public class GifHelper {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	/**
	 * GIF codes are at most 12 bits wide, so the LZW tables hold 4096 entries.
	 */
	private static final int MAX_CODES = 4096;

	public static class GifFrame {
		public Bitmap image;
		/** display time in milliseconds */
		public int delay;

		public GifFrame(Bitmap image, int delay) {
			this.image = image;
			this.delay = delay;
		}
	}

	private byte[] buf;
	private int pos;
	private int width;
	private int height;
	private int[] gct;
	private int bgIndex;
	private int[] canvas;
	private int[] restore;
	// graphic control of the next image
	private int dispose;
	private boolean transparency;
	private int transIndex;
	private int delay;
	// previous image, for its disposal
	private int lastDispose;
	private int lastX, lastY, lastW, lastH;
	private int lastBg;
	private ArrayList<GifFrame> frames = new ArrayList<GifFrame>();

	/**
	 * Consumes the four bytes it checks, so a later read on the same stream starts after them.
	 */
	public boolean isGif(InputStream is) {
		if (is == null) {
			return false;
		}
		try {
			byte[] head = new byte[4];
			int n = 0;
			while (n < 4) {
				int r = is.read(head, n, 4 - n);
				if (r < 0) {
					return false;
				}
				n += r;
			}
			return head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
		} catch (IOException e) {
			return false;
		}
	}

	public GifFrame[] getFrames() {
		return frames.toArray(new GifFrame[frames.size()]);
	}

	public int read(InputStream is) {
		frames.clear();
		if (is == null) {
			return STATUS_OPEN_ERROR;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] tmp = new byte[8192];
			int n;
			while ((n = is.read(tmp)) > 0) {
				out.write(tmp, 0, n);
			}
			is.close();
			buf = out.toByteArray();
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		}
		pos = 0;
		try {
			// Only the GIF signature is checked; pos += 3 then skips the version.
			if (u8() != 'G' || u8() != 'I' || u8() != 'F') {
				return STATUS_FORMAT_ERROR;
			}
			pos += 3;
			width = u16();
			height = u16();
			int packed = u8();
			bgIndex = u8();
			u8();
			// The low three bits give the table size as 2 << n entries: n = 0 gives 2 colors, n =
			// 7 gives 256.
			gct = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;
			canvas = new int[width * height];
			// 0x2C starts an image, 0x21 an extension and 0x3B ends the file. Zero bytes are
			// skipped, and any other byte ends the read with whatever frames exist.
			while (true) {
				int code = u8();
				if (code == 0x2C) {
					if (!readImage()) {
						return STATUS_FORMAT_ERROR;
					}
				} else if (code == 0x21) {
					int label = u8();
					if (label == 0xF9) {
						u8();
						packed = u8();
						// Bits 2-4 hold the disposal method and bit 0 the transparency flag. The
						// delay is stored in hundredths of a second, so 5 becomes 50 ms.
						dispose = (packed & 0x1C) >> 2;
						transparency = (packed & 1) != 0;
						delay = u16() * 10;
						transIndex = u8();
						u8();
					} else {
						skipBlocks();
					}
				} else if (code == 0x3B) {
					break;
				} else if (code != 0) {
					return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// truncated file: keep the frames decoded so far
		}
		return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	private int u8() {
		// Reading past the end throws ArrayIndexOutOfBoundsException, which read treats as a
		// truncated file.
		return buf[pos++] & 0xFF;
	}

	private int u16() {
		// Little-endian: the bytes 0x40 0x01 give 320.
		return u8() | (u8() << 8);
	}

	private int[] colorTable(int count) {
		// Always 256 entries, so any 8-bit pixel index stays in range. Entries past count stay 0,
		// which paints nothing.
		int[] table = new int[256];
		for (int i = 0; i < count; i++) {
			table[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
		}
		return table;
	}

	private void skipBlocks() {
		int size;
		while ((size = u8()) > 0) {
			pos += size;
		}
	}

	private boolean readImage() {
		int ix = u16();
		int iy = u16();
		int iw = u16();
		int ih = u16();
		int packed = u8();
		boolean interlace = (packed & 0x40) != 0;
		// A local table replaces the global one for this image only; with neither, the image is a
		// format error.
		int[] act = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : gct;
		if (act == null) {
			return false;
		}
		// Cloned so that clearing the transparent entry leaves the global table untouched.
		act = act.clone();
		if (transparency) {
			act[transIndex] = 0;
		}
		byte[] pixels = decodeLzw(iw * ih);

		// dispose of the previous image
		if (lastDispose == 2) {
			// Disposal 2 fills the previous image's rectangle with lastBg, clipped to the canvas.
			for (int y = lastY; y < lastY + lastH && y < height; y++) {
				for (int x = lastX; x < lastX + lastW && x < width; x++) {
					canvas[y * width + x] = lastBg;
				}
			}
		} else if (lastDispose == 3 && restore != null) {
			System.arraycopy(restore, 0, canvas, 0, canvas.length);
		}
		if (dispose == 3) {
			// Saved before this image is painted, so the next image can return to it.
			restore = canvas.clone();
		}

		// Interlaced rows arrive in four passes. For ih = 8 the row order is 0, 4, 2, 6, 1, 3, 5,
		// 7; the while loop skips passes that have no rows.
		int pass = 0, step = 8, line = 0;
		for (int i = 0; i < ih; i++) {
			int row = i;
			if (interlace) {
				while (line >= ih) {
					pass++;
					line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
					step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
				}
				row = line;
				line += step;
			}
			int y = iy + row;
			if (y >= height) {
				continue;
			}
			for (int j = 0; j < iw; j++) {
				int x = ix + j;
				if (x >= width) {
					break;
				}
				int c = act[pixels[i * iw + j] & 0xFF];
				// A 0 color leaves the canvas pixel unchanged, so earlier frames show through.
				if (c != 0) {
					canvas[y * width + x] = c;
				}
			}
		}
		frames.add(new GifFrame(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888), delay));

		lastDispose = dispose;
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		// This is the background for disposal 2 on the next image. It is transparent when this
		// image used transparency or there is no global table.
		lastBg = transparency || gct == null ? 0 : gct[bgIndex];
		dispose = 0;
		transparency = false;
		delay = 0;
		return true;
	}

	private byte[] decodeLzw(int npix) {
		int minCodeSize = u8();
		// gather the data sub-blocks
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		while ((size = u8()) > 0) {
			out.write(buf, pos, Math.min(size, buf.length - pos));
			pos += size;
		}
		byte[] data = out.toByteArray();

		byte[] pixels = new byte[npix];
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		// With minCodeSize 8: clear is 256, end is 257, the first free code is 258, and codes
		// start 9 bits wide.
		int clear = 1 << minCodeSize;
		int eoi = clear + 1;
		int available = clear + 2;
		int codeSize = minCodeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int oldCode = -1;
		for (int code = 0; code < clear && code < MAX_CODES; code++) {
			suffix[code] = (byte) code;
		}
		int datum = 0, bits = 0, first = 0, top = 0, pi = 0, bi = 0;
		while (pi < npix) {
			if (top == 0) {
				if (bits < codeSize) {
					if (bi >= data.length) {
						break;
					}
					// Bits are packed least-significant first; bytes are added until a whole code
					// is available.
					datum |= (data[bi++] & 0xFF) << bits;
					bits += 8;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				// A code beyond the next free one, or the end code, stops decoding; any remaining
				// pixels stay index 0.
				if (code > available || code == eoi) {
					break;
				}
				if (code == clear) {
					codeSize = minCodeSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				if (oldCode == -1) {
					stack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				// The code being defined right now stands for the previous string plus that
				// string's own first byte.
				if (code == available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				// Walks the prefix chain back to a root code, pushing suffixes, so the stack holds
				// the string reversed and pops it in order.
				while (code > clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xFF;
				stack[top++] = (byte) first;
				if (available < MAX_CODES) {
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					// Width grows once the next code no longer fits. After code 511 is made,
					// available is 512, the mask becomes 511 + 512 = 1023, and codes are 10 bits.
					if ((available & codeMask) == 0 && available < MAX_CODES) {
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
			}
			// One pixel per loop; a longer string is emitted over the following loops before the
			// next code is read.
			pixels[pi++] = stack[--top];
		}
		return pixels;
	}
}
