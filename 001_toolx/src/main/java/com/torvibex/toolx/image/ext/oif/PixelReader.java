package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.raster.RasterTools;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.compression.CompressionManager;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

/**
 * Decompress and read a piece of an OIF file into a buffer of pixels
 */
final class PixelReader {
	/**
	 * Only static methods; no instances are made.
	 */
	private PixelReader() {
	}

	// --------------------------------------------------------------
	//
	// Read
	//
	// --------------------------------------------------------------

	/**
	 * Read the pixels specified by a sub-rectangle into a buffer of ARGB
	 * pixels. The pixels are stored in the buffer line by line starting at
	 * offset 'p0'. The line stride is 'stride'.
	 * 
	 * @param f
	 *            input where the tile records are read from
	 * @param cf
	 *            input where the compressed data is read from
	 * @param fr
	 *            file record
	 * @param imgr
	 *            image record
	 * @param x
	 *            left coordinate of pixels to read
	 * @param y
	 *            top coordinate of pixels to read
	 * @param width
	 *            width of pixels to read
	 * @param height
	 *            height of pixels to read
	 * @param p
	 *            array to store the pixels into
	 * @param p0
	 *            offset in array to start storing pixels
	 * @param stride
	 *            horizontal stride in array
	 */
	public static void read(RandomItemInput f, RandomItemInput cf, FileRecord fr,
			ImageRecord imgr, int x, int y, int width, int height, int[] p,
			int p0, int stride) throws Exception {
		int i, j, i0, i1, j0, j1;
		int tilex, tiley;
		int tx, ty;
		int ox, oy;
		int offset;
		int width1, height1;

		if (f == null) {
			throw new RuntimeException("PixelReader : Input is null");
		}
		if (x < 0) {
			throw new RuntimeException("PixelReader : Illegal x : " + x);
		}
		if (y < 0) {
			throw new RuntimeException("PixelReader : Illegal y : " + y);
		}
		if (x >= imgr.getWidth()) {
			throw new RuntimeException("PixelReader : Illegal x : " + x
					+ ", width is " + imgr.getWidth());
		}
		if (y >= imgr.getHeight()) {
			throw new RuntimeException("PixelReader : Illegal y : " + y
					+ ", height is " + imgr.getHeight());
		}
		if (width <= 0) {
			throw new RuntimeException("PixelReader : Illegal width : " + width);
		}
		if (height <= 0) {
			throw new RuntimeException("PixelReader : Illegal height : "
					+ height);
		}
		if (x + width > imgr.getWidth()) {
			throw new RuntimeException("PixelReader : Illegal extent x : "
					+ (x + width) + ", width is " + imgr.getWidth());
		}
		if (y + height > imgr.getHeight()) {
			throw new RuntimeException("PixelReader : Illegal extent y : "
					+ (y + height) + ", height is " + imgr.getHeight());
		}

		// A new manager is made for each call, so nothing is shared between concurrent reads.
		CompressionManager cm = new CompressionManager();

		// Range of tile columns the request touches. With a tile width of 256, x=300 and width=500
		// this gives columns 1..3, because the last pixel is at 799.
		i0 = imgr.getTileWidth();
		i = Numbers.divInt(x, i0);
		i1 = Numbers.divInt(x + width - 1, i0);

		j0 = imgr.getTileHeight();
		j = Numbers.divInt(y, j0);
		j1 = Numbers.divInt(y + height - 1, j0);

		for (tiley = j; tiley <= j1; tiley++) {
			// Tile records are fetched once per tile row, for columns i..i1 only. They are indexed
			// below by tilex - i.
			TileRecord[] tiles = imgr
					.getTiles(f, fr, i, tiley, i1 - i + 1);

			for (tilex = i; tilex <= i1; tilex++) {
				// Only the first column and row start inside a tile. With x=300, i=1 and i0=256,
				// tx is 44; other tiles start at 0.
				tx = tilex == i ? (x - i * i0) : 0;
				ty = tiley == j ? (y - j * j0) : 0;

				// The last column stops at x+width, and the other columns run to the tile edge.
				// Continuing the example, column 3 gives 800-768=32 pixels and column 1 gives
				// 256-44=212. If the request fits in one tile, both rules apply.
				width1 = tilex == i1 ? (x + width - i1 * i0) - tx : i0 - tx;
				height1 = tiley == j1 ? (y + height - j1 * j0) - ty : j0 - ty;

				if ((width1 > 0) && (height1 > 0)) {
					// Position of this tile's first pixel relative to (x,y) in the output buffer.
					// Column 2 gives 512-300=212, right after the 212 pixels from column 1.
					ox = tilex * i0 + tx - x;
					oy = tiley * j0 + ty - y;
					offset = p0 + oy * stride + ox;
					// A failed tile does not abort the read. It is logged and filled, and the
					// remaining tiles are still read.
					try {
						cm
								.decompress(cf, fr, imgr, tilex, tiley, tiles[tilex
										- i], tx, ty, width1, height1, p, offset,
										stride);
					} catch (Exception ex1) {
						Message.printError("PixelReader", ex1,
								"Error while decompressing tile (" + tilex
										+ "," + tiley + ") of '"
										+ cf.getDescription() + "'");
						Message.print("PixelReader", "Image level size: "
								+ imgr.getWidth() + "," + imgr.getHeight()
								+ " with tile size " + imgr.getTileWidth()
								+ "," + imgr.getTileHeight());
						Message.print("PixelReader", "Tile Y read range: " + j
								+ ".." + j1);
						Message.print("PixelReader", "Tile X read range: " + i
								+ ".." + i1);
						Message.print("PixelReader", "Tile extent: " + tilex
								* i0 + "," + tiley * j0 + " size " + i0 + ","
								+ j0);
						Message.print("PixelReader", "Tile clip: " + tx + ","
								+ ty + " size " + width1 + "," + height1);
						// The failed tile's area is filled with opaque white ARGB pixels so it
						// stays visible in the result.
						int jj = offset;
						for (int yy = 0; yy < height1; yy++) {
							for (int xx = 0; xx < width1; xx++) {
								p[jj++] = 0xFFFFFFFF;
							}
							// Skip the rest of the stride to reach the start of the next row of
							// this tile.
							jj = jj + stride - width1;
						}
					}
				}
			}
		}
	}

	// --------------------------------------------------------------
	//
	// Read Raster
	//
	// --------------------------------------------------------------

	/**
	 * Read the pixels specified by a sub-rectangle into a simple sample raster.
	 * The pixels are stored in the raster as specified by the cursor.
	 * 
	 * @param f
	 *            input where the tile records are read from
	 * @param cf
	 *            input where the compressed data is read from
	 * @param fr
	 *            file record
	 * @param imgr
	 *            image record
	 * @param x
	 *            left coordinate of pixels to read
	 * @param y
	 *            top coordinate of pixels to read
	 * @param width
	 *            width of pixels to read
	 * @param height
	 *            height of pixels to read
	 * @param sm
	 *            sample model
	 * @param r
	 *            raster where the pixels are written to
	 * @param c
	 *            cursor positioned at the pixels location in the raster
	 */
	public static void readRaster(RandomItemInput f, RandomItemInput cf,
			FileRecord fr, ImageRecord imgr, int x, int y, int width,
			int height, ImageSampleModel sm, ImageSampleRaster r,
            RasterCursor c) throws Exception {
		int i, j, i0, i1, j0, j1;
		int tilex, tiley;
		int tx, ty;
		int ox, oy;
		int width1, height1;
		int ulx, uly;

		if (f == null) {
			throw new RuntimeException("PixelReader : Input is null");
		}
		if (x < 0) {
			throw new RuntimeException("PixelReader : Illegal x : " + x);
		}
		if (y < 0) {
			throw new RuntimeException("PixelReader : Illegal y : " + y);
		}
		if (x >= imgr.getWidth()) {
			throw new RuntimeException("PixelReader : Illegal x : " + x
					+ ", width is " + imgr.getWidth());
		}
		if (y >= imgr.getHeight()) {
			throw new RuntimeException("PixelReader : Illegal y : " + y
					+ ", height is " + imgr.getHeight());
		}
		if (width <= 0) {
			throw new RuntimeException("PixelReader : Illegal width : " + width);
		}
		if (height <= 0) {
			throw new RuntimeException("PixelReader : Illegal height : "
					+ height);
		}
		if (x + width > imgr.getWidth()) {
			throw new RuntimeException("PixelReader : Illegal extent x : "
					+ (x + width) + ", width is " + imgr.getWidth());
		}
		if (y + height > imgr.getHeight()) {
			throw new RuntimeException("PixelReader : Illegal extent y : "
					+ (y + height) + ", height is " + imgr.getHeight());
		}

		CompressionManager cm = new CompressionManager();

		// The size of tile (0,0) is used as the grid pitch for all tile origins.
		i0 = imgr.getTileWidthAtXY(0, 0);
		i = Numbers.divInt(x, i0);
		i1 = Numbers.divInt(x + width - 1, i0);

		j0 = imgr.getTileHeightAtXY(0, 0);
		j = Numbers.divInt(y, j0);
		j1 = Numbers.divInt(y + height - 1, j0);

		// The cursor's starting position is where pixel (x,y) goes in the raster. It is saved here
		// because setPosition below overwrites it.
		ulx = c.getX();
		uly = c.getY();

		for (tiley = j; tiley <= j1; tiley++) {
			TileRecord[] tiles = imgr
					.getTiles(f, fr, i, tiley, i1 - i + 1);

			for (tilex = i; tilex <= i1; tilex++) {
				tx = tilex == i ? (x - i * i0) : 0;
				ty = tiley == j ? (y - j * j0) : 0;

				width1 = tilex == i1 ? (x + width - i1 * i0) - tx : i0 - tx;
				height1 = tiley == j1 ? (y + height - j1 * j0) - ty : j0 - ty;

				if ((width1 > 0) && (height1 > 0)) {
					// Same placement as in read(), but offset by the cursor's original position in
					// the raster.
					ox = ulx + (tilex * i0 + tx) - x;
					oy = uly + (tiley * j0 + ty) - y;
					// The cursor is repositioned for every tile, so on return it no longer holds
					// its original position.
					c.setPosition(ox, oy);
					try {
						cm.decompressRaster(cf, fr,
								imgr, tilex, tiley, tiles[tilex - i], tx, ty,
								width1, height1, sm, r, c);
					} catch (Exception ex1) {
						// Unlike read(), a failed tile is filled with sample value 0 rather than
						// white. The loop still goes on with the next tile.
						Message.printError("PixelReader", ex1,
								"Error while decompressing tile (" + tilex
										+ "," + tiley + ") of '"
										+ cf.getDescription() + "'");
						// Fill part of raster with 0
						RasterTools.fillPart(r, ox, oy, width1, height1, SampleValue.create(0.0));
					}
				}
			}
		}
	}
}
