package com.torvibex.toolx.image.ext.ermapper;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The ERMapperImage is the ERMapper implementation
 * of the image API standard representation
 */
public final class ERMapperImage implements StandardImage {
    private ERMapperReader reader;
    private ERMapperInfo info;
    private int offsetX,offsetY,width,height;
    private ImageInfo imageInfo;

    ERMapperImage(final ERMapperReader reader,final ERMapperInfo info,
                      final int offsetX,final int offsetY,final int width,final int height,
                      final ImageInfo imageInfo)throws Exception{
        this.reader = reader;
        this.info = info;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.imageInfo = imageInfo;
    }

    /**
     * Get the width of this image
     * @return Image width in pixels along x-axis
     */
    @Override
    public final int getWidth(){
        return width;
    }

    /**
     * Get the height of this image
     * @return Image height in pixels along y-axis
     */
    @Override
    public final int getHeight(){
        return height;
    }

    /**
     * Get sample model
     * @return Image sample model
     */
    @Override
    public final ImageSampleModel getSampleModel(){
        return imageInfo.getSampleModel();
    }

    /**
     * Get colour model
     * @return Image colour model
     */
    @Override
    public final ImageColorModel getColorModel(){
        return imageInfo.getColorModel();
    }

    /**
     * Get the image geo-transform as an AffineTransform,
     * to be used in coordinate conversion
     * @return AffineTransform, always null here
     */
    @Override
    public final AffineTransform getGeoTransform(){
        return null;
    }

    /**
     * Grab data into a suitable ImageSampleRaster
     * @param startX Start index x (0-based)
     * @param startY Start index y (0-based)
     * @param width Width of data to grab (in pixels)
     * @param height Height of data to grab (in pixels)
     * @return ImageSampleRaster
     * @throws Exception If error
     */
    @Override
    public final ImageSampleRaster grab(
            final int startX,final int startY,final int width,final int height)throws Exception{
        // Correct the start indices with the offset
        int startX_ = startX+offsetX;
        int startY_ = startY+offsetY;
        final ImageSampleModel isModel = imageInfo.getSampleModel();
        final int bytesPerSample = isModel.getBitsPerSample()>>3;
        final int bytesToRead = width*bytesPerSample;
        final int bands = isModel.getSamplesPerPixel();
        final ImageSampleRaster isRaster = isModel.createRaster(width,height,getColorModel());
        final byte[] buffer = (byte[])isRaster.getBuffer();
        int bufferOffset = 0;
        synchronized(reader.getLock()){
            final RandomItemInput input = reader.getInput();
            final long startOffset = Long.parseLong(info.getHeaderOffset());
            final long bandSize = imageInfo.getWidth()*bytesPerSample;
            final long sampleSize = bandSize*bands;
            for(int iHeight=0;iHeight<height;iHeight++){
                // Loop over lines
                for(int iBand=0;iBand<bands;iBand++){
                    // Loop over bands
                    input.seek(startOffset+startY_*sampleSize+iBand*bandSize+
                            startX_*bytesPerSample);
                    input.readBytes(buffer,bufferOffset,bytesToRead);
                    bufferOffset += bytesToRead;
                }
                startY_++;
            }
        }
        return isRaster;
    }

    /**
     * Get buffered image
     * @return BufferedImage
     * @throws Exception If error
     */
    @Override
    public final BufferedImage asBufferedImage()throws Exception{
        return BufferedImageFactory.create(this);
    }

    /**
     * Close the image, nothing to release here
     * @param cancelled : if true then the write process is cancelled
     */
    @Override
    public final void close(final boolean cancelled){}
}
