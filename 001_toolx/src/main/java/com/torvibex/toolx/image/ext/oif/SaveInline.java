/*
 * For one image level, walks the tiles row by row and processes each one to the end before the
 * next. Each tile is grabbed either as ARGB ints from the write buffer (watermarked on level 0) or
 * as a sample raster from the standard image, then compressed. Its compressed bytes are appended
 * to f1 and its tile record to f2. The running data offset is kept across calls to writeTiles.
 * getMinMaxValues returns the range gathered from raster tiles.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteProgress;
import com.torvibex.tool.image.util.FloatHistogram;
import com.torvibex.tool.image.util.Watermark;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.toolx.image.ext.oif.compression.CompressionManager;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.io.OutputStream;

/**
 * Process to read, compress and save the tiles for a level of the image in a
 * single-threaded mode
 */
final class SaveInline {
	/**
	 * Position in the data stream where the next tile's bytes start; it begins at the constructor
	 * value and grows by each tile's compressed size.
	 */
	private long offset = 0;
	/**
	 * Stays null until the first raster tile is grabbed, and remains null when si is null.
	 */
	private double[] minMaxValues;

	SaveInline(long offset) {
		this.offset = offset;
	}

	final boolean writeTiles(int lev, ImageRecord imgr, WriteBufferARGB buffer,
			StandardImage si, CompressionManager cm, Object[] cs, FileRecord fr,
			OutputStream f1, OutputStream f2, WriteProgress wp, ProgressMonitor pm) throws Exception {
		int i, j;
		int x, y;
		int width, height;
		long tpixels;
		double time, starttime;

		starttime = Times.currentTime();
		tpixels = 0;

		// Process all tiles for the level
		int count = 0;
		int total = imgr.getTileCountY() * imgr.getTileCountX();
		for (j = 0; j < imgr.getTileCountY(); j++) {
			for (i = 0; i < imgr.getTileCountX(); i++) {
				// Compute the tile location
				x = i * imgr.getTileWidth();
				// The location uses the uniform tile size, while the size below is asked per tile
				// with getTileWidthAtXY and getTileHeightAtXY.
				y = j * imgr.getTileHeight();

				// Compute the tile size
				width = imgr.getTileWidthAtXY(i, j);
				height = imgr.getTileHeightAtXY(i, j);

				TileRecordData t;
				// A null standard image selects the ARGB path, which reads pixels from the write
				// buffer.
				if (si == null) {
					// Grab the tile pixels
					int[] p = new int[width * height];
					buffer.readRegion(x, y, width, height, p);
					if (lev == 0) {
						Watermark.add(x, y, width, height, p);
					}

					// Process the tile
					t = new TileRecordData(i, j, width, height, p);
				} else {
					// Grab the tile pixels
					ImageSampleRaster raster = si.grab(x, y, width, height);
					minMaxValues = FloatHistogram.combine(minMaxValues,
							FloatHistogram.getMinMaxSampleValue(raster, 0));

					// Process the tile
					t = new TileRecordData(i, j, width, height, raster);
				}
				if (t.isRaster() == false) {
					cm.compress(cs, t);
				} else {
					cm.compressRaster(cs, t);
				}

				// Write the tile data
				t.getRecord().setDataLocation(offset);
				int l = t.getRecord().getDataSize();
				if (l > 0) {
					f1.write(t.getRecordData(), 0, l);
				}
				offset += l;

				// Write the tile record
				TileRecord.write(fr, t.getRecord(), f2);
				t.clearRecord();
				count += 1;

				// Check the progress
				int np = t.getWidth() * t.getHeight();
				wp.update(np);
				tpixels += np;
				// tpixels counts pixels since the last log. For example, 50,000,000 pixels over
				// 12.5 time units prints 4.00 mpix/sec.
				if (Times.currentTime() - starttime > 10) {
					time = starttime;
					starttime = Times.currentTime();
					Message.print("SaveInline", "Tile " + count + " / " + total
							+ " ("
							+ Numbers
									.doubleToString(
											(tpixels)
													/ 1000000.
													/ (starttime - time), 2)
							+ " mpix/sec), remaining: "
							+ WriteProgress.time(wp.getTimeToDo()));
					tpixels = 0;
				}

				// Check if the progress monitor has reported interruption
				if (pm != null && pm.position(count)) {
					Message
							.printWarning("SaveInline",
									"Tile writing interrupted by the progress monitor");
					return false;
				}
			}
		}
		return true;
	}

	final double[] getMinMaxValues() {
		return minMaxValues;
	}
}
