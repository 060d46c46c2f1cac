package com.torvibex.toolx.image.ext.oif;

import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.util.ArrayList;
import java.util.concurrent.BlockingDeque;

/**
 * Sequence the compressed tiles in proper tile (X,Y) order
 */
final class SaveTileSequencer {
	private BlockingDeque<TileRecordData> outputQueue;
	private int tilesPerRow;
	private int nextTileX;
	private int nextTileY;
	private ArrayList<TileRecordData> pendingTiles;

	SaveTileSequencer(BlockingDeque<TileRecordData> outputQueue, int tilesPerRow) {
		this.outputQueue = outputQueue;
		this.tilesPerRow = tilesPerRow;

		nextTileX = 0;
		nextTileY = 0;
		pendingTiles = new ArrayList<TileRecordData>();
	}

	/**
	 * Called concurrently by compress threads in any order. Tiles are forwarded only in row-major
	 * order. With 3 tiles per row, (1,0) is held until (0,0) arrives, and then both are released.
	 * A late tile makes the pending list grow, and a tile submitted twice stays pending for good.
	 */
	final void submit(TileRecordData tile) {
		// Use the pending tile list as the synchronized object
		synchronized (pendingTiles) {
			// Submit the tile by adding it into the list
			pendingTiles.add(tile);

			// Process the list for tiles in sequence
			// Keep in mind that the tile may be this one or in the
			// list
			// Keep trying until we do not find the next tile
			TileRecordData t;
			for (;;) {
				int tileX = nextTileX;
				int tileY = nextTileY;
				// Find the tile in the pending list, stop if tile not
				// found
				int index = -1;
				for (int j = 0; j < pendingTiles.size(); j++) {
					t = pendingTiles.get(j);
					if (t.getTileX() == tileX && t.getTileY() == tileY) {
						index = j;
						break;
					}
				}
				if (index < 0) {
					break;
				}

				// Remove the tile from the pending list and add it to
				// the queue
				t = pendingTiles.remove(index);
				outputQueue.addLast(t);

				// Advance to the next tile
				nextTileX += 1;
				// Wrap to the first column of the next row.
				if (nextTileX == tilesPerRow) {
					nextTileX = 0;
					nextTileY += 1;
				}
			}
		}
	}
}
