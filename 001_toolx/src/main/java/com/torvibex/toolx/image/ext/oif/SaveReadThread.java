package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.util.FloatHistogram;
import com.torvibex.tool.image.util.Watermark;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.util.concurrent.BlockingDeque;

/**
 * Thread to read the tiles from the source image for a level of the image.
 * After reading, each tile is put at the end of the output queue.
 */
final class SaveReadThread implements Runnable {
	private int level;
	private ImageRecord imageRecord;
	private WriteBufferARGB argbBuffer;
	private StandardImage image;
	private LongCounter tileCounter;
	private BlockingDeque<TileRecordData> outputQueue;
	private double[] minMaxValues;
	private BlockingDeque<TileRecordData> failureQueue;
	private boolean stopped;

	SaveReadThread(int level, ImageRecord imageRecord, WriteBufferARGB argbBuffer,
			StandardImage image, LongCounter tileCounter, BlockingDeque<TileRecordData> outputQueue,
			double[] minmax, BlockingDeque<TileRecordData> failureQueue) {
		this.level = level;
		this.imageRecord = imageRecord;
		this.argbBuffer = argbBuffer;
		this.image = image;
		this.tileCounter = tileCounter;
		this.outputQueue = outputQueue;
		this.minMaxValues = minmax;
		this.failureQueue = failureQueue;
		stopped = false;
	}

	final void stop() {
		stopped = true;
	}

	/**
	 * Tiles are claimed by index from tileCounter in row-major order, so threads sharing the
	 * counter read disjoint tiles. With 4 tiles per row, index 9 is tile (1,2).
	 */
	private void readTiles() throws Exception {
		// Process the tiles of the source image until all tiles are
		// processed
		long index;
		int tileX, tileY;
		int x, y;
		int width, height;
		int tileCountX = imageRecord.getTileCountX();
		int tileCountY = imageRecord.getTileCountY();
		while (stopped == false) {
			// Get next tile to process
			index = tileCounter.next();
			tileY = (int) (index / tileCountX);
			tileX = (int) (index - tileY * tileCountX);
			// An index past the last row means every tile has been claimed.
			if (tileY >= tileCountY) {
				break;
			}

			// Compute the tile location
			x = tileX * imageRecord.getTileWidth();
			y = tileY * imageRecord.getTileHeight();

			// Compute the tile size
			width = imageRecord.getTileWidthAtXY(tileX, tileY);
			height = imageRecord.getTileHeightAtXY(tileX, tileY);

			// Grab the tile pixels
			if (image == null) {
				int[] p = new int[width * height];
				argbBuffer.getImage().grabIntARGB(x, y, width, height, p);
				if (level == 0) {
					Watermark.add(x, y, width, height, p);
				}

				// Store the pixels into the buffer
				outputQueue
						.putLast(new TileRecordData(tileX, tileY, width, height, p));
			} else {
				ImageSampleRaster r = image.grab(x, y, width, height);
				// Tiles with no min/max result leave the range unchanged.
				double[] tmp = FloatHistogram.getMinMaxSampleValue(r, 0);
				if (tmp != null) {
					synchronized (minMaxValues) {
						minMaxValues = FloatHistogram.combine(minMaxValues, tmp);
					}
				}

				// Store the pixels into the buffer
				outputQueue.putLast(new TileRecordData(tileX, tileY, width, height,
						r));
			}
		}
	}

	public final void run() {
		try {
			readTiles();
		} catch (Exception ex) {
			Message.printError("SaveReadThread", ex,
					"Error while reading source tiles");

			// End the output queue
			failureQueue.addLast(new TileRecordData());
		}
	}
}
