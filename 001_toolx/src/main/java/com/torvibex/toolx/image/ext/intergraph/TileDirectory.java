package com.torvibex.toolx.image.ext.intergraph;

import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;

import java.io.BufferedInputStream;

/**
 Represents the tile directory of an Intergraph tiled image,
 stored right after the header.
 */

final class TileDirectory
{
	// The header block of the image
	private HeaderBlock header;

	// Version number
	private int version;

	// Intergraph reserved
	private int reservedShort1;

	// Intergraph reserved
	private int reservedInt1;

	// Intergraph reserved
	private int reservedShort2;

	// Intergraph reserved
	private int reservedShort3;

	// Intergraph reserved
	private int reservedShort4;

	// Intergraph reserved
	private int reservedShort5;

	// Intergraph reserved
	private int reservedShort6;

	// Data type of the tiles
	private int tileDataType;

	// Intergraph reserved
	private byte[] directoryReserved;

	// Tile width/height
	private int tileSize;

	// Number of tile records
	private int tileCount;

	// Tile records: offset, allocated size and used size
	private int[] tileOffsets;
	private int[] tileAllocSizes;
	private int[] tileUsedSizes;

	TileDirectory(RandomAccessFileInput in, HeaderBlock header) throws Exception
	{
		this.header=header;
		readDirectory(in,header.getHeaderSize());
	}

	private void readDirectory(RandomAccessFileInput in, int offset) throws Exception
	{
		Message.print("TileDirectory","Reading tile directory at "+offset);

		in.seek(offset);
		BufferedInputStream iis = new BufferedInputStream(in.getInputStream(),512);
		{
			// Read first part
			version=EndianReader.LITTLE.readStreamShort(iis);
			reservedShort1=EndianReader.LITTLE.readStreamShort(iis);
			reservedInt1=EndianReader.LITTLE.readStreamInt(iis);
			reservedShort2=EndianReader.LITTLE.readStreamShort(iis);
			reservedShort3=EndianReader.LITTLE.readStreamShort(iis);
			reservedShort4=EndianReader.LITTLE.readStreamShort(iis);
			reservedShort5=EndianReader.LITTLE.readStreamShort(iis);
			reservedShort6=EndianReader.LITTLE.readStreamShort(iis);
			tileDataType=EndianReader.LITTLE.readStreamShort(iis);
			directoryReserved=HeaderBlock.readRawBytes(iis,100);
			tileSize=EndianReader.LITTLE.readStreamInt(iis);
			tileCount=EndianReader.LITTLE.readStreamInt(iis);

			Message.print("TileDirectory","Tile datatype is "+tileDataType);
			Message.print("TileDirectory","Tile size is "+tileSize);


			int imageWidth=header.getImageWidth();
			int imageHeight=header.getImageHeight();

			// Determine number of tiles in the x and y direction
			int tx = (imageWidth-1)/tileSize+1;
			int ty = (imageHeight-1)/tileSize+1;
			int tn = tx*ty;

			tileOffsets=new int[tn];
			tileAllocSizes=new int[tn];
			tileUsedSizes=new int[tn];

			for(int i=0;i<tn;++i)
			{
				tileOffsets[i]=EndianReader.LITTLE.readStreamInt(iis);
				tileAllocSizes[i]=EndianReader.LITTLE.readStreamInt(iis);
				tileUsedSizes[i]=EndianReader.LITTLE.readStreamInt(iis);

				if ( i<=1 )
				{
					Message.print("TileDirectory"," Tile"+i+" offset "+tileOffsets[i]);
					Message.print("TileDirectory"," Tile"+i+" alloc "+tileAllocSizes[i]);
					Message.print("TileDirectory"," Tile"+i+" used "+tileUsedSizes[i]);
				}
			}

			Message.print("TileDirectory","Read "+tn+" tile records ("+tx+","+ty+")");
		}
	}

	final int getTileOffset(int tileNo)
	{
		// Tile offsets are relative to the end of the header
		return header.getHeaderSize()+tileOffsets[tileNo];
	}

	final int getTileUsedSize(int tileNo)
	{
		return tileUsedSizes[tileNo];
	}
}
