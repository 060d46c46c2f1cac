package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderJPEG7;
import com.torvibex.toolx.image.ext.tiff.coder.I_Decoder;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * TIFF pixel reader.
 */
final class PixelReader {
    
    /** TIFF file input. */
    private RandomItemInput input;
    
    /** Information on the file. */
    private TIFFInfo info;
    
    /** The x origin for reading the pixels of a raster. */
    private int x;
    
    /** The y origin for reading the pixels of a raster. */
    private int y;
    
    /** The width to read. */
    private int width;
    
    /** The height to read. */
    private int height;
    
    /** Creates a new instance of PixelReader.
     * @param in The input.
     * @param info The TIFF information.
     * @param x The x to read.
     * @param y The y to read.
     * @param width The width to read.
     * @param height The height to read.
     * @throws Exception If there was problems.
     */
    public PixelReader(RandomItemInput in, TIFFInfo info, int x, int y, int width, int height) throws Exception {
        // A null input is rejected here; info and the area are not checked.
        if(in==null)
            throw new RuntimeException("PixelReader : Input is null");
        this.input = in;
        this.info = info;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Reads the requested raster to a given image sample raster.
     * @param dest The destination sample raster.
     * @throws Exception If there was problems.
     */
    public final void readRaster(ImageSampleRaster dest) throws Exception {
        I_Decoder decoder = info.getDecoder();
        int imageWidth = info.getWidth(), imageHeight = info.getHeight();
        // Inclusive tile index range covering the area; e.g. x=200, width=100, tile width 256
        // gives tiles 0..1.
        int xTile = info.getTileWidth(), xTileSt = x/xTile, xTileEd = (x+width-1)/xTile;
        int yTile = info.getTileHeight(), yTileSt = y/yTile, yTileEd = (y+height-1)/yTile;
        info.getBitsPerPixel();
        int photometricInterpretation = info.getPhotometricInterpretation();
        // DecoderJPEG7 output is treated as RGB already, so no YCbCr conversion is applied to it.
        if(decoder instanceof DecoderJPEG7)
            photometricInterpretation = PhotometricInterpretation.PHOTOMETRIC_RGB;
        // The offset tables hold dn tiles for each of the n planes, so plane i of a tile is at i *
        // dn + indexTile.
        int n = info.getStripsPerPixel();
        FileRange[] fileRanges = new FileRange[n];
        int dn = info.getTileCount()/n;
        for (int yt = yTileSt; yt <= yTileEd; ++yt) {
           for (int xt = xTileSt; xt <= xTileEd; ++xt) {
                int indexTile = yt * info.getTileCountX() + xt;
                for (int i = 0; i < n; ++i) {
                    long offset = info.getTileOffset(i * dn + indexTile);
                    long byteCount = info.getTileByteCount(i * dn + indexTile);
                    fileRanges[i] = new FileRange(offset, (int)byteCount);
                }
                Rectangle rect = new Rectangle(xt * xTile, yt * yTile, xTile, yTile);
                // Strips are clipped to the image so no pixels beyond its edge are read.
                if(info.hasStrips()) {// Don't read pixels outside the image in
                    // strips (no padding issue)
                    if(rect.x+rect.width > imageWidth)
                        rect.width = imageWidth-rect.x;
                    if(rect.y+rect.height > imageHeight)
                        rect.height = imageHeight-rect.y;
                }
                // codeRect is the part of the tile inside the request, in tile coordinates; e.g.
                // x=200, width=100, tile 256: tile 0 covers 200..256, tile 1 covers 0..44.
                int dxTile = xt==xTileSt ? x-xTileSt*xTile : 0;
                int dyTile = yt==yTileSt ? y-yTileSt*yTile : 0;
                int xEdTile = xt==xTileEd ? x+width-xTileEd*xTile : xTile;
                int yEdTile = yt==yTileEd ? y+height-yTileEd*yTile : yTile;
                Rectangle codeRect = new Rectangle(dxTile, dyTile, xEdTile-dxTile, yEdTile-dyTile);
                if(codeRect.width > 0 && codeRect.height > 0) {
                    // Where that part lands in dest; for tile 1 above, dx = 0 + 256 - 200 = 56.
                    int dx = dxTile + xt*xTile - x;
                    int dy = dyTile + yt*yTile - y;
                    Point point = new Point(dx, dy);
                    try {
                        decoder.decode(input, fileRanges, info, rect, codeRect, dest, point);
                        PhotometricInterpretation.toRGB(dest, dx, dy, xEdTile-dxTile, yEdTile-dyTile, photometricInterpretation);
                    }
                    catch(Exception ex) {
                        // A failing tile is logged and skipped, so the remaining tiles are still
                        // read and its area of dest keeps its initial content.
                        Message.printError("PixelReader", ex, "Error while reading raster tile ("+xt+","+yt+") of '"+input.getDescription()+"'");
                    }
                }
            }
        }
    }
}
