/*
 * Drains a queue of compressed tiles that must arrive in row-major order and writes them out. Each
 * tile's bytes go to dataStream, and its record, holding the running data location, goes to
 * recordStream. An end tile or an interruption from the monitor stops the loop with completed
 * false. A tile out of sequence throws, which is caught and logged, so completed also stays false.
 * isCompleted is meant to be read after run has returned.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;
import com.torvibex.tool.image.WriteProgress;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.io.OutputStream;
import java.util.concurrent.BlockingDeque;

/**
 * Thread to write tiles to output files in the proper order
 */
final class SaveWriteThread implements Runnable {
	private FileRecord fileRecord;
	private ImageRecord imageRecord;
	private BlockingDeque<TileRecordData> tileQueue;
	private OutputStream dataStream;
	/**
	 * Advances by each tile's compressed size, so every record points at its own bytes in
	 * dataStream.
	 */
	private long dataOffset;
	private OutputStream recordStream;
	private WriteProgress progress;
	private ProgressMonitor monitor;
	private boolean completed;

	SaveWriteThread(FileRecord fileRecord, ImageRecord imageRecord,
			BlockingDeque<TileRecordData> tileQueue, OutputStream dataStream,
			long dataOffset, OutputStream recordStream, WriteProgress progress,
			ProgressMonitor monitor) {
		this.fileRecord = fileRecord;
		this.imageRecord = imageRecord;
		this.tileQueue = tileQueue;
		this.dataStream = dataStream;
		this.dataOffset = dataOffset;
		this.recordStream = recordStream;
		this.progress = progress;
		this.monitor = monitor;
	}

	final boolean isCompleted() {
		return completed;
	}

	public final void run() {
		try {
			int x, y;
			// The cast makes the product long, so large tile counts do not overflow int.
			long total = imageRecord.getTileCountX() * (long) imageRecord.getTileCountY();
			long count = 0;
			double time;
			double starttime;
			starttime = Times.currentTime();
			long tpixels = 0;
			TileRecordData t;
			// This local shadows the field, which is set only after the loops end, so an exception
			// leaves the field false.
			boolean completed = true;
			for (y = 0; y < imageRecord.getTileCountY(); y++) {
				for (x = 0; x < imageRecord.getTileCountX(); x++) {
					// Get the next tile in proper sequence
					t = tileQueue.takeFirst();
					// An empty TileRecordData is the end marker that a failing thread adds to the
					// queue.
					if (t.isEndTile() == true) {
						completed = false;
						break;
					}
					// Tiles must arrive in exactly the loop order (0,0), (1,0), and so on, because
					// the data offsets are assigned in that order.
					if (t.getTileX() != x || t.getTileY() != y) {
						throw new RuntimeException(
								"SaveWriteThread : Expected tile (" + x + "," + y
										+ ") but found tile (" + t.getTileX() + ","
										+ t.getTileY() + ")");
					}

					// Write the tile data
					t.getRecord().setDataLocation(dataOffset);
					int l = t.getRecord().getDataSize();
					if (l > 0) {
						dataStream.write(t.getRecordData(), 0, l);
					}
					dataOffset += l;

					// Write the tile record
					TileRecord.write(fileRecord, t.getRecord(), recordStream);
					t.clearRecord();
					count += 1;

					// Check the progress
					int np = t.getWidth() * t.getHeight();
					progress.update(np);
					tpixels += np;
					if (Times.currentTime() - starttime > 10) {
						time = starttime;
						starttime = Times.currentTime();
						Message
								.print("SaveWriteThread", "Tile " + count + " / "
										+ total
										+ " ("
										+ Numbers.doubleToString((tpixels)
												/ 1000000.
												/ (starttime - time), 2)
										+ " mpix/sec), remaining: "
										+ WriteProgress.time(progress
												.getTimeToDo()));
						tpixels = 0;
					}

					// Check if the progress monitor has reported interruption
					if (monitor != null && monitor.position(count)) {
						Message
								.printWarning("SaveWriteThread",
										"Tile writing interrupted by the progress monitor");
						completed = false;
						break;
					}
				}
				// The inner break only leaves the current row, so this check stops the outer loop
				// as well.
				if (completed == false) {
					break;
				}
			}
			this.completed = completed;
		} catch (Exception ex) {
			Message.printError("SaveWriteThread", ex,
					"Error while writing target tiles");
		}
	}
}
