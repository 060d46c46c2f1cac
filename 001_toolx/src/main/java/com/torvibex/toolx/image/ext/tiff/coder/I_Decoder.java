package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Interface to decode the data in the TIFF image file
 * 
 * 
 */
public interface I_Decoder {
	/**
	 * Get the decoding description
	 * 
	 * @return String name
	 */
	public String getDecoderDescription();

	/**
	 * Decode the image sampling data as retrieved in the TIFF file
	 * 
	 * @param input
	 *            Standard input stream from where the raw data are retrieved
	 * @param dataRanges
	 *            Data indices that must be decoded
	 * @param info
	 *            Description of the current image
	 * @param imageTiling
	 *            Size retrieved in the TIFF directory; in pixels.
	 * @param outputRange
	 *            Index range to retrieve image samples; in pixels
	 * @param sampleImage
	 *            Image sample data to be decoded
	 * @param sourceRelative
	 *            Source relative position of the decoder image compared to the
	 *            input data range; in pixels
	 * @throws Exception
	 *             I/O decoding problem
	 */
	public void decode(final RandomItemInput input, final FileRange[] dataRanges, final TIFFInfo info, final Rectangle imageTiling,
			final Rectangle outputRange, final ImageSampleRaster sampleImage, final Point sourceRelative)
			throws Exception;
}
