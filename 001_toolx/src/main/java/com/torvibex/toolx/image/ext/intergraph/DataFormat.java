package com.torvibex.toolx.image.ext.intergraph;

import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.itemio.RandomAccessFileInput;

import java.awt.image.BufferedImage;

/**
 Decode tiles of Intergraph tiled JPEG images.
 */

public class DataFormat
{
	/**
	 Read the JPEG data of a tile and decode it
	 as a <code>BufferedImage</code>.
	 */
	static BufferedImage decodeTile(RandomAccessFileInput in, TileDirectory td, int tileNo)
			throws Exception
	{
		int usedSize; // Occupied byte size of the tile's JPEG data
		int fileOffset; // Offset of data in file

		fileOffset = td.getTileOffset(tileNo);
		usedSize = td.getTileUsedSize(tileNo);
		in.seek(fileOffset);

		byte[] bytes = new byte[usedSize];
		in.readBytes(bytes,0,usedSize);

		return ImageUtil.decodeJPEG(bytes,0,usedSize);
	}
}
