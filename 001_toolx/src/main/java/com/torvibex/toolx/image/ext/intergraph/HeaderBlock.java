/*
 * Parses the fixed 1024-byte Intergraph header, then the application packets it points to, and
 * exposes the image size and header size that TileDirectory needs to find the tile records.
 * readHeader must run first: the constructor leaves every field at zero, so the getters return 0
 * until then. main chains the steps in the required order: open the file, read the header, build
 * the TileDirectory, and decode tile 0 through DataFormat.
 */
package com.torvibex.toolx.image.ext.intergraph;

import com.torvibex.tool.dialog.ImageDialog;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.JFrame;

/**
 This represents the header block of an Intergraph image file,
 read from the first 1024 bytes of the file.
 */
public final class HeaderBlock
{
	/**
	 * Fields below are filled by reading a stream over these bytes in order. Their offsets come
	 * only from the read sequence, so inserting, removing or reordering a read shifts every later
	 * field.
	 */
	private byte[] headerBytes; // Fixed: 1024 bytes when loaded

	private int version;

	// Size code of the header; see getHeaderBlockCount()
	private int headerSizeCode;
	/**
	 * Read from the file, but getHeaderBlockCount derives the block count from headerSizeCode
	 * instead.
	 */
	private int headerBlockCount;

	private int applicationType;
	private double scaleX;
	private double scaleY;
	private double offsetX;
	private double offsetY;
	private double offsetZ;
	private double scaleZ;
	private double[] transformMatrix; // Image transform matrix, [16 * 64-bit doubles]

	private int imageWidth;
	private int imageHeight;
	private int levelCount;
	private int colorSpaceType;
	private int flagsByte;
	private double resolutionX;
	private double resolutionY;
	private int dataTypeModifier;
	private byte[] comment1; // Fixed length of 66
	private byte[] comment2; // Fixed length of 66
	private byte[] comment3; // Fixed length of 66
	private byte[] longComment; // Fixed length of 80
	private byte[] dateCreated; // Fixed length of 8
	private byte[] dateModified; // Fixed length of 8

	private byte[] reserved3; // Fixed length 3

	private int flag1;
	private int flag2;
	private int flag3;
	private int flag4;
	private int flag5;
	private int flag6;
	private int flag7;

	private int unitCode;
	private double scaleFactor;

	private int reservedInt1;

	// Tag table file information
	private int colorTableType;
	private int reservedShort2;

	private int reservedInt2;

	// Location and size of application packet (AP) data
	private int appPacketOffset;
	/**
	 * Counted in 16-bit words; readHeader doubles it to get bytes, e.g. 10 words give a 20-byte
	 * packet area.
	 */
	private int appPacketWords;

	private byte[] reserved220; // [= 220 bytes]
	private byte[] reserved256; // [= 256 bytes]

	HeaderBlock()
	{
	}

	/**
	 * Reads byte by byte with InputStream.read(). Past the end, read() returns -1, which is stored
	 * as 0xFF rather than raising an error. A length of 0 yields an empty array. ApplicationPacket
	 * and TileDirectory also use this method.
	 */
	static byte[] readRawBytes(InputStream iis, int length) throws Exception
	{
		byte[] raw = new byte[length];
		for (int i = 0; i<length; i++) raw[i] = (byte)iis.read();
		return raw;
	}

	private void readHeader(RandomAccessFileInput in) throws Exception
	{
		// Read the header
		headerBytes = new byte[1024];
		in.seek(0);
		in.readBytes(headerBytes,0,1024);
		// The first little-endian short must equal 2312, or the file is rejected before any field
		// is parsed.
		int magicCookie=EndianReader.LITTLE.readBufferShort(headerBytes,0);
		if ( magicCookie!=2312 )
			throw new RuntimeException("HeaderBlock : File '"+in.getDescription()+"' is not a valid INGR file");

		// The stream starts again at offset 0, so the first short read below comes from the same
		// two bytes checked as the cookie.
		InputStream iis = new ByteArrayInputStream(headerBytes);
		{
			// Read first part
			version = EndianReader.LITTLE.readStreamShort(iis);
			headerSizeCode = EndianReader.LITTLE.readStreamShort(iis);
			headerBlockCount = EndianReader.LITTLE.readStreamShort(iis);
			applicationType = EndianReader.LITTLE.readStreamShort(iis);
			scaleX = EndianReader.LITTLE.readStreamDouble(iis);
			scaleY = EndianReader.LITTLE.readStreamDouble(iis);
			offsetX = EndianReader.LITTLE.readStreamDouble(iis);
			offsetY = EndianReader.LITTLE.readStreamDouble(iis);
			offsetZ = EndianReader.LITTLE.readStreamDouble(iis);
			scaleZ = EndianReader.LITTLE.readStreamDouble(iis);
			transformMatrix = new double[16];
			for (int i = 0; i<transformMatrix.length; i++)
				transformMatrix[i] = EndianReader.LITTLE.readStreamDouble(iis);

			imageWidth = EndianReader.LITTLE.readStreamInt(iis);
			imageHeight = EndianReader.LITTLE.readStreamInt(iis);
			levelCount = EndianReader.LITTLE.readStreamShort(iis);
			colorSpaceType = EndianReader.LITTLE.readStreamByte(iis);
			flagsByte = EndianReader.LITTLE.readStreamByte(iis);

			resolutionX = EndianReader.LITTLE.readStreamDouble(iis);
			resolutionY = EndianReader.LITTLE.readStreamDouble(iis);

			dataTypeModifier = EndianReader.LITTLE.readStreamShort(iis);
			comment1 = readRawBytes(iis,66);
			comment2 = readRawBytes(iis,66);
			comment3 = readRawBytes(iis,66);
			longComment = readRawBytes(iis,80);
			dateCreated = readRawBytes(iis,8);
			dateModified = readRawBytes(iis,8);
			reserved3 = readRawBytes(iis,3);

			flag1 = EndianReader.LITTLE.readStreamByte(iis);
			flag2 = EndianReader.LITTLE.readStreamByte(iis);
			flag3 = EndianReader.LITTLE.readStreamByte(iis);
			flag4 = EndianReader.LITTLE.readStreamByte(iis);
			flag5 = EndianReader.LITTLE.readStreamByte(iis);
			flag6 = EndianReader.LITTLE.readStreamByte(iis);
			flag7 = EndianReader.LITTLE.readStreamByte(iis);

			unitCode = EndianReader.LITTLE.readStreamShort(iis);

			scaleFactor = EndianReader.LITTLE.readStreamDouble(iis);

			reservedInt1 = EndianReader.LITTLE.readStreamInt(iis);

			// Read tag table information
			colorTableType = EndianReader.LITTLE.readStreamShort(iis);
			reservedShort2 = EndianReader.LITTLE.readStreamShort(iis);
			reservedInt2 = EndianReader.LITTLE.readStreamInt(iis);

			appPacketOffset = EndianReader.LITTLE.readStreamInt(iis);
			appPacketWords = EndianReader.LITTLE.readStreamInt(iis);

			// These two reserved blocks end the parse exactly at byte 1024: the fields before them
			// take 548 bytes, and 548 + 220 + 256 = 1024.
			reserved220 = readRawBytes(iis,220);
			reserved256 = readRawBytes(iis,256);

			Message.print("HeaderBlock","Image size is ("+imageWidth+","+imageHeight+")");
			Message.print("HeaderBlock","Header size is "+(getHeaderBlockCount()<<9));
			Message.print("HeaderBlock","Application type is "+applicationType);
			Message.print("HeaderBlock","Color table type is "+colorTableType);
			Message.print("HeaderBlock","Data type modifier is "+dataTypeModifier);
			Message.print("HeaderBlock","Start of app packets is "+appPacketOffset);
			Message.print("HeaderBlock","Length of app packets is "+(appPacketWords<<1));
		}

		// Packets are collected only in this local list, so they are parsed and counted but not
		// kept once readHeader returns.
		ArrayList appPackets = new ArrayList();

		// Bytes available for app packets
		int appPacketBytes = 2*appPacketWords;
		byte[] appPacketBytes2;
		// When appPacketWords is 0 the array is empty, and the seek and packet parsing are
		// skipped.
		if ( (appPacketBytes2=new byte[appPacketBytes]).length>0 )
		{
			Message.print("HeaderBlock","Reading app packets");

			// Read new byte buffer
			in.seek(appPacketOffset);
			in.readBytes(appPacketBytes2,0,appPacketBytes2.length);
			iis = new ByteArrayInputStream(appPacketBytes2);

			ApplicationPacket ap;
			int n = appPacketBytes2.length;
			// Each packet needs an 8-byte header, so a shorter tail ends the loop and is reported
			// as remaining. ApplicationPacket rejects a data length larger than the bytes left
			// after its header, so n never goes below zero. Example: 40 bytes with a 12-word
			// packet leave 40 - (8 + 24) = 8, so one more packet is read.
			while ( n>=8 )
			{
				appPackets.add(ap=new ApplicationPacket(iis,this));
				n -= ap.getPacketLength();
				Message.print("HeaderBlock","Read app packet "+ap.getType()+":"+ap.getSubtype());
			}

			Message.print("HeaderBlock","Read "+appPackets.size()+" app packets ("+n+" remaining)");
		}
	}

	final int getImageWidth()
	{
		return imageWidth;
	}

	final int getImageHeight()
	{
		return imageHeight;
	}

	// Number of 512-byte blocks in the header
	private int getHeaderBlockCount()
	{
		// Integer division truncates: a code of 510 gives 512/256 = 2 blocks, and a code of 254
		// gives 1.
		return (headerSizeCode+2)/256;
	}

	final int getHeaderSize()
	{
		// Shifting left by 9 multiplies by 512, so 2 blocks give 1024 bytes. TileDirectory seeks
		// to this offset, and its tile offsets are added to it.
		return getHeaderBlockCount()<<9;
	}

	/**
	 * TileDirectory must be built after readHeader, because it sizes its tile arrays from the
	 * image width and height and seeks to getHeaderSize().
	 */
	public static void main(String[] args) throws Exception
	{
		Message.print("HeaderBlock","Opening file");
		RandomAccessFileInput in = new RandomAccessFileInput("P:/Data/sample.example/RNS41947.cot");
		in.open();

		Message.print("HeaderBlock","Reading header");
		HeaderBlock hb;
		hb = new HeaderBlock();
		hb.readHeader(in);

		Message.print("HeaderBlock","Reading tile directory");
		TileDirectory td=new TileDirectory(in,hb);

		Message.print("HeaderBlock","Reading tile 0");
		BufferedImage img=DataFormat.decodeTile(in,td,0);

		// Show it
		new ImageDialog(img,"tile0",new JFrame("test"));

		Message.print("HeaderBlock","Done");
		in.close();
	}
}
