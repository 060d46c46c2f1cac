package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.compression.CompressionManager;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.util.concurrent.BlockingDeque;

/**
 * Thread that extracts tiles from the queue, compresses them and hands them
 * to the tile sequencer
 */
final class SaveCompressThread implements Runnable {
	private BlockingDeque<TileRecordData> inputQueue;
	private CompressionManager compressionManager;
	private Object[] compressionState;
	private SaveTileSequencer tileSequencer;
	private BlockingDeque<TileRecordData> outputQueue;

	SaveCompressThread(BlockingDeque<TileRecordData> inputQueue,
			CompressionManager compressionManager, Object[] compressionState,
			SaveTileSequencer tileSequencer, BlockingDeque<TileRecordData> outputQueue) {
		this.inputQueue = inputQueue;
		this.compressionManager = compressionManager;
		this.compressionState = compressionState;
		this.tileSequencer = tileSequencer;
		this.outputQueue = outputQueue;
	}

	public final void run() {
		TileRecordData t = null;
		try {
			for (;;) {
				// Get next tile to compress
				t = inputQueue.takeFirst();
				if (t.isEndTile()) {
					break;
				}

				// Compress the tile
				if (t.isRaster() == false) {
					compressionManager.compress(compressionState, t);
				} else {
					compressionManager.compressRaster(compressionState, t);
				}

				// Put the tile into the proper place in the output queue
				tileSequencer.submit(t);
			}
		} catch (Exception ex1) {
			// This also catches an interrupt during takeFirst. The end tile added next lets the
			// write thread stop instead of waiting forever.
			Message.printError("SaveCompressThread", ex1,
					"Error while compressing tiles");

			// End the output queue
			outputQueue.addLast(new TileRecordData());
		}
	}
}
