/*
 * Exports a StandardImage, or a wrapped BufferedImage, as two files. The header is built as a
 * DataKey tree and saved by ERMapperInfo.write under the given name. The raw data goes to the same
 * name with its extension trimmed. write first maps the sample data type to a header cell type and
 * fills the header from the image size, the band names and the optional properties datum,
 * projection, dx, dy, x0 and y0. It then calls writeData, which copies the image one row at a time
 * through a one-line output raster into a buffered stream. Stream and FileOutput writing are
 * refused, so only named files can be written.
 */
package com.torvibex.toolx.image.ext.ermapper;

import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * <code>ERMapperWriter</code> writes images as an ERMapper header file and a raw data file.
 */

public final class ERMapperWriter implements I_ImageWriter {

	/**
	 * Writes the raw sample data file, line by line.
	 */

	private static WriteStatus writeData(String fileName, StandardImage image, ProgressMonitor pm)
			throws Exception {

		// Create the output raster

		int width = image.getWidth();
		int height = image.getHeight();
		ImageSampleModel sampleModel;
		int dataType = (sampleModel = image.getSampleModel()).getSampleDataType();
		// write lists both 101 and 102 as Unsigned8BitInteger in the header, so the data of either
		// is written with the layout of 102 to match that one cell type.
		if (dataType == 101) dataType = 102;
		// The output model keeps the source's band count and (converted) data type and fixes the
		// other parameters, so each row has the same layout whatever the source's own layout.
		sampleModel = new ImageSampleModel(sampleModel.getSamplesPerPixel(), 2, dataType, 0, false);
		// Only one line high: this raster is refilled for every row, so memory use stays at one
		// row whatever the image height.
		ImageSampleRaster outRaster = sampleModel.createRaster(width, 1, image.getColorModel());
		RasterCursor outCursor = outRaster.createCursor();
		// This buffer is what each row writes to the stream, so the cast ties the output to a
		// byte-backed raster.
		byte []outBuffer = (byte [])outRaster.getBuffer();
		int nbands = sampleModel.getSamplesPerPixel();
		// Bytes per row. For example, 512 pixels x 3 bands x (16 bits / 8) gives 3072.
		int rasterSize = width * nbands * (sampleModel.getBitsPerSample() / 8);
		ImageSampleRaster inRaster;
		RasterCursor inCursor;

		// Open the output stream

		if(pm != null) pm.newTask("ERMapper Writing ...", 0.0, height - 1);
		// Progress runs from 0 to height - 1 and is set to each finished row index inside the
		// loop.
		BufferedOutputStream outputStream = new BufferedOutputStream(FileSystem.openOutputStream(fileName),
			4096);
		// One holder is reused to carry every sample from the input raster to the output raster.
		SampleValue value = SampleValue.create(0.);
		// The source colour model's special samples are given when reading, and a new
		// SpecialSamples is given when writing.
		SpecialSamples noDataSamples = image.getColorModel().getSpecialSamples();
		SpecialSamples outSamples = new SpecialSamples();

		// Loop to write each line

		try {
		for(int row = 0; row < height; row++) {
			// Each row is grabbed on its own as a width x 1 raster, so the source is never loaded
			// whole.
			inRaster = image.grab(0, row, width, 1);
			(inCursor = inRaster.createCursor()).setPosition(0, 0);
			// Both cursors restart at the row's first pixel. The output cursor and raster are
			// reused across rows.
			outCursor.setPosition(0, 0);
			for(int column = 0; column < width; column++) {

				// Read and write sample values

				for(int band = 0; band < nbands; band++) {
					// Every band of the current pixel is copied through value before both cursors
					// step to the next pixel.
					inRaster.getSample(inCursor, band, value, noDataSamples);
					outRaster.setSample(outCursor, band, value, outSamples);
				}
				inCursor.next();
				outCursor.next();
			}
			// Exactly one row of rasterSize bytes per write, so rows follow each other top to
			// bottom with nothing between them.
			outputStream.write(outBuffer, 0, rasterSize);
			if(pm != null) pm.position(row);
		}
		} finally {
			// Closed in finally, so the stream is released even when grab or write throws, leaving
			// a partial data file.
			outputStream.close();
		}

		// Return no write status

		return null;
	}

	public final String getDescription() { return "Orbit ERMapper Writer"; }

	public final ImageFormat[] getFormats() { return new ImageFormat[] {ERMapperReader.format}; }

	/**
	 * Returns null for every format and type, the same value write returns after success.
	 */
	public final WriteStatus canWrite(String format, int type, int notUsed) { return null; }

	public final void printPropertyInfo(String format) {
		System.out.println("Writing ERMapper options not yet available");
	}

	/**
	 * No options editor is offered.
	 */
	public final WriteOptionsEditor getWriteOptionsEditor(String arg) { return null; }

	public final WriteStatus write(String fileName, BufferedImage buffered, Properties properties,
			ProgressMonitor pm) throws Exception {
		// The BufferedImage is wrapped so both entry points share the StandardImage path.
		return write(fileName, new WrapperBufferedImage(buffered), properties, pm);
	}

	public final WriteStatus write(String fileName, StandardImage image, Properties properties,
			ProgressMonitor pm) throws Exception {

		// Write the header

		String headerFileName = fileName, dataFileName = Files.trimExtension(headerFileName);
		// If trimming leaves the name unchanged, header and data would go to one file, so the
		// write stops before anything is written.
		if(dataFileName.equals(headerFileName)) throw new RuntimeException("ERMapperWriter : " +
				"File name has no extension: " + fileName);
		Message.print("ERMapperWriter", "Writing header file '" + headerFileName + "'");
		Properties ioProperties = properties;
		StandardImage sourceImage = image;
		String mapName = headerFileName;

		// Determine the standard data file type

		ImageSampleModel sampleModel;
		int dataType = (sampleModel = sourceImage.getSampleModel()).getSampleDataType();
		sampleModel.hasSignedSamples();
		String cellType = null;
		// Each supported code maps to one cell type. 101 and 102 both become Unsigned8BitInteger,
		// matching the substitution in writeData.
		if(dataType == 101) cellType = "Unsigned8BitInteger";
		if(dataType == 102) cellType = "Unsigned8BitInteger";
		if(dataType == 103) cellType = "Signed8BitInteger";
		if(dataType == 104) cellType = "Unsigned16BitInteger";
		if(dataType == 105) cellType = "Signed16BitInteger";
		if(dataType == 106) cellType = "Unsigned32BitInteger";
		if(dataType == 107) cellType = "Signed32BitInteger";
		if(dataType == 108) cellType = "IEEE4ByteReal";
		if(dataType == 109) cellType = "IEEE8ByteReal";
		// Any other code leaves cellType null and stops here, before the header or data file is
		// created.
		if(cellType == null) throw new RuntimeException("ERMapperWriter : Sample data type " +
				"not supported for writing: " + sampleModel);

		// Create the header file structure

		DataKey datasetHeader = new DataKey("DatasetHeader", "");
		datasetHeader.addChild(new DataKey("Version", "6.0"));
		datasetHeader.addChild(new DataKey("Name", "" + mapName));
		datasetHeader.addChild(new DataKey("DataType", "Raster"));
		// The byte order is fixed in the header. The data bytes are those of the output raster's
		// buffer in writeData.
		datasetHeader.addChild(new DataKey("ByteOrder", "LSBFirst"));
		DataKey coordinateSpace = datasetHeader.addChild(new DataKey("CoordinateSpace", ""));
		// Datum and Projection default to the quoted RAW when the properties lack them, while
		// CoordinateType is always the unquoted RAW.
		coordinateSpace.addChild(new DataKey("Datum", ioProperties.getProperty("datum",
				"\"RAW\"")));
		coordinateSpace.addChild(new DataKey("Projection", ioProperties.getProperty("projection",
				"\"RAW\"")));
		coordinateSpace.addChild(new DataKey("CoordinateType", "RAW"));
		coordinateSpace.addChild(new DataKey("Units", "\"m\""));
		DataKey rasterInfo = datasetHeader.addChild(new DataKey("RasterInfo", ""));
		rasterInfo.addChild(new DataKey("CellType", cellType));
		DataKey cellInfo = rasterInfo.addChild(new DataKey("CellInfo", ""));
		// dx and dy default to -1. Ydimension stores dy negated, so the defaults give Xdimension
		// -1.0 and Ydimension 1.0.
		double dx = Double.parseDouble(ioProperties.getProperty("dx", "-1"));
		double dy = Double.parseDouble(ioProperties.getProperty("dy", "-1"));
		cellInfo.addChild(new DataKey("Xdimension", "" + dx));
		cellInfo.addChild(new DataKey("Ydimension", "" + -dy));
		rasterInfo.addChild(new DataKey("NrOfLines", "" + sourceImage.getHeight()));
		rasterInfo.addChild(new DataKey("NrOfCellsPerLine", "" + sourceImage.getWidth()));
		DataKey registrationCoord = rasterInfo.addChild(new DataKey("RegistrationCoord", ""));
		double x0 = Double.parseDouble(ioProperties.getProperty("x0", "0"));
		double y0 = Double.parseDouble(ioProperties.getProperty("y0", "0"));
		// The registration Y is shifted by height times dy. For example, with y0 0, dy -1 and 100
		// lines, MetersY becomes -100.0.
		y0 += sourceImage.getHeight() * dy;
		registrationCoord.addChild(new DataKey("MetersX", "" + x0));
		registrationCoord.addChild(new DataKey("MetersY", "" + y0));
		rasterInfo.addChild(new DataKey("RegistrationCellX", "0"));
		rasterInfo.addChild(new DataKey("RegistrationCellY", "0"));
		// The band count in the header must agree with the number of BandId entries added next and
		// with the bands writeData writes.
		rasterInfo.addChild(new DataKey("NrOfBands", "" + sampleModel.getSamplesPerPixel()));
		// One BandId per band, named as in the colour model, so the reader knows which is which.
		for(String bandName : sourceImage.getColorModel().getBandNames())
			rasterInfo.addChild(new DataKey("BandId", "")).addChild(new DataKey("Value", bandName));
		// The tree and its CoordinateSpace and RasterInfo nodes go in together, and the header is
		// saved before any data is written.
		ERMapperInfo erMapperInfo = new ERMapperInfo(datasetHeader, coordinateSpace, rasterInfo);
		ERMapperInfo.write(mapName, erMapperInfo);

		// Write the data file

		Message.print("ERMapperWriter", "Writing data file '" + dataFileName + "' (" +
			image.getWidth() + "," + image.getHeight() + ")");
		// writeData's result is not used. Failures reach the caller only as exceptions, and
		// success returns null.
		writeData(dataFileName, image, pm);

		// Return no write status

		return null;
	}

	/**
	 * Stream writing is never offered, since the format needs two named files.
	 */
	public final boolean canWriteStream(String format) { return false; }

	public final WriteStatus writeStream(OutputStream os, StandardImage image, Properties properties,
			ProgressMonitor pm) throws Exception {
		// Reports the refusal as a status instead of throwing, unlike writeFileOutput.
		return new WriteStatus(6, 0, "Cannot stream ERMapper output");
	}

	public final boolean canWriteFileOutput(String format) { return false; }

	public final WriteStatus writeFileOutput(FileOutput fileOutput, StandardImage image,
			Properties properties, ProgressMonitor pm) throws Exception {
		// Always throws, in line with canWriteFileOutput returning false.
		throw new RuntimeException("ERMapperWriter : File output is not implemented");
	}
}
