/*
 * Holds the integer codes for Intergraph raster data types as static int fields on a class that
 * cannot be instantiated from outside, so callers read them as DataTypes.BYTE and so on.
 */
package com.torvibex.toolx.image.ext.intergraph;

/**
 Intergraph data types.
 */
public class DataTypes
{
	private DataTypes() {}

	public static int NO_DATA=0;
	public static int PACKED=1;
	public static int BYTE=2;
	public static int WORD=3;
	public static int DWORD=4;
	public static int FLOAT=5;
	public static int DOUBLE=6;
	public static int COMPLEX=7;
	public static int DOUBLE_COMPLEX=8;
	public static int RLE19=9;
	public static int RLE10=10;
	public static int FOM=11;
	public static int DTM=12;
	public static int RLE13=13;
	public static int RLE14=14;
	public static int RLE15=15;
	public static int RLE16=16;
	public static int RLE17=17;
	public static int RLE18=18;
	public static int QUADTREE=19;
	/**
	 * No constants exist for codes 20 to 22; the numbering picks up again at 23.
	 */
	public static int CCITT3=23;
	public static int CCITT4=24;
	public static int RLE25=25;
	public static int RLE26=26;
	public static int RLE27=27;
	public static int UNCOMPRESSED_RGB=28;
	public static int RLE29=29;
	public static int JPEG_GRAYSCALE=30;
	public static int JPEG_RGB=31;
	public static int JPEG_CMYK=32;
	/**
	 * Codes 33 to 64 have no constant here; the next group starts at 65.
	 */
	public static int TILED=65;
	public static int NOT_USED=66;
	public static int CONTINUOUS_TONE=67;
	public static int LINE_ART=68;
	public static int CONTINUOUS_TONE_UNCOMPRESSED=69;
}
