package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.resource.Resources;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The ColorTableStore class is a static class to load the color table used
 * for RGB8 Idrisi images.
 *
 */
final class ColorTableStore
{
/**
 * Read color map data from an input stream and return an array containing
 * the RGB values
 *
 * @param is input stream.
 * @return the istream as a set of RBG values in ARGB format
 * @exception Exception
 *                thrown if an error occurs.
 */
private static int[] readRgbPalette(InputStream is)
	throws Exception
{
	// skip over the first 18 bytes
	is.read(new byte[18], 0, 18);

	// make a list of RGB colors; stop when the blue byte hits the end
	ArrayList<Integer> list = new ArrayList<Integer>(256);
	// Reads colors as red, green, blue triples and stops only when the blue read hits end of
	// stream, so a trailing one or two bytes that do not make a full triple are dropped.
	int red, green, blue;
	while(true)
	{
		red   = is.read();
		green = is.read();
		if( (blue = is.read()) < 0)
			break;
		// Packs each color as opaque ARGB, e.g. red 0x12, green 0x34, blue 0x56 gives 0xFF123456.
		list.add(Integer.valueOf(0xff000000 | (red << 16) | (green << 8) |
					 blue));
	}

	// make an array to return
	int[] table = new int[list.size()];
	for(int i = 0; i < table.length; i++)
		table[i] = list.get(i).intValue();

	return table;
}

/**
 * load and return the composit look up table for the Idrisi reader
 *
 * @return an array of ints with the color look-up table
 * @exception Exception
 *                thrown if an error occurs.
 */
static int[] loadCompositPalette()
	throws Exception
{
	// Buffered because readRgbPalette reads the stream one byte at a time.
	BufferedInputStream is =
		new BufferedInputStream(
		Resources.create("CODE:/resources_core_toolx/idrisi/COMPOSIT.SMP")
		.getInputStream(), 512);
	int[] ct =  readRgbPalette(is);
	is.close();
	return  ct;
}

/**
 * Creates a new ColorTableStore.
 */
private ColorTableStore()
{
}

}
