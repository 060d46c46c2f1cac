package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.message.Message;

/**
 * Compression statistics
 */
public final class Statistics {

    /** Statistics */
    private Object lock = new Object();
    /**
     * All counters are read and written only while holding lock, so add, reset and print see
     * consistent values.
     */
    private long tileCount;
    private long pixelCount;
    private long byteCount;

    /**
     * Create a Statistics object
     */
    public Statistics() {

	reset();
    }

    /**
     * Reset compression statistics
     */
    public final void reset() {

	synchronized (lock) {

	    tileCount = 0;
	    pixelCount = 0;
	    byteCount = 0;
	}
    }

    /**
     * Add statistics data
     *
     * @param   nPixels    Number of pixels in the tile
     * @param   nBytes     Number of bytes in the tile
     */
    public final void add(long nPixels, long nBytes) {

	synchronized (lock) {

	    tileCount++;
	    pixelCount += nPixels;
	    byteCount += nBytes;
	}
    }

    /**
     * Print the statistics
     *
     * @param   nBitsPerPixel The pixel size in bits per pixel
     */
    public final void print(int nBitsPerPixel) {

	synchronized (lock) {

	    Message.print("Statistics", "Number of tiles  : " + tileCount);
	    Message.print("Statistics", "Number of pixels : " + pixelCount);
	    Message.print("Statistics", "Number of bytes  : " + byteCount);

	    // This guard avoids dividing by zero when nothing has been added.
	    if (byteCount > 0) {
		// Example: 1000 pixels at 24 bits is 24000 bits, or 3000 bytes uncompressed. With 600
		// bytes stored the ratio is 5. Integer division truncates, so output larger than its input
		// prints 0.
		long n = pixelCount * nBitsPerPixel;

		long nUncompBytes = 1 + (n - 1) / 8;

		int ratio = (int) (nUncompBytes / byteCount);
		Message.print("Statistics", "Compression is   : " + ratio + "/1");
	    }
	}
    }
}
