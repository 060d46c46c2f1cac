package com.torvibex.toolx.image.ext.ermapper;

import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;

/**
 * The ERMapperReader class is the implementation of the image API
 * for the ERMapper image format
 */
public final class ERMapperReader implements I_ImageReader {
    static final ImageFormat format = new ImageFormat("ERMapper Image format",
            "ers",false,false,false,true);

    private String path;
    private RandomItemInput input;
    private Object lock = new Object();
    private ERMapperInfo info;
    private ImageInfo imageInfo;

    /**
     * Public constructor
     */
    public ERMapperReader(){
        // Nothing to do here
    }

    /**
     * Get a description of this reader
     * @return Description
     */
    public final String getDescription(){
        return "[ERMapper Reader to '"+path+"']";
    }

    /**
     * Get a list of the supported image formats
     * @return Image format
     */
    @Override
    public final ImageFormat[] getFormats(){
        final ImageFormat[] formats = {
                format
        };
        return formats;
    }

    private static ImageInfo buildImageInfo(final ERMapperInfo info)throws Exception{
        final int width = Integer.parseInt(info.getNrOfCellsPerLine());
        final int height = Integer.parseInt(info.getNrOfLines());
        final int bands = Integer.parseInt(info.getNrOfBands());
        final String cellType = info.getCellType();
        final int sampleType;
        if(cellType.equals("Signed8BitInteger")) sampleType = 103;
        else if(cellType.equals("Unsigned8BitInteger")) sampleType = 102;
        else if(cellType.equals("Signed16BitInteger")) sampleType = 105;
        else if(cellType.equals("Unsigned16BitInteger")) sampleType = 104;
        else if(cellType.equals("Signed32BitInteger")) sampleType = 107;
        else if(cellType.equals("Unsigned32BitInteger")) sampleType = 106;
        else if(cellType.equals("IEEE4ByteReal")) sampleType = 108;
        else if(cellType.equals("IEEE8ByteReal")) sampleType = 109;
        else throw new RuntimeException("ERMapperReader : Unsupported CellType '"+cellType+"'");
        final boolean isBigEndian = info.getByteOrder().equalsIgnoreCase("MSBFirst");
        final ImageSampleModel isModel = new ImageSampleModel(bands,
                2,sampleType,0,isBigEndian);
        final String[] bandIds = new String[bands];
        for(int i=0;i<bands;i++) bandIds[i] = ""+i;
        DataKey[] bandIds_ = info.getBandIds();
        if(bandIds_.length==bands){
            for(int i=0;i<bands;i++){
                bandIds[i] = bandIds_[i].getChildValue("Value",""+i);
            }
        }
        for(int i=0;i<bands;i++)
            Message.print("ERMapperReader","Band"+i+" name is '"+bandIds[i]+"'");
        final ImageColorModel icModel = new ImageColorModel(
                bandIds,null,null,null,false);
        final AffineTransform geoTransform;
        final ERMapperInfo info_ = info;
        findGeoTransform: {
            final DataKey coordKey = info.getRegistrationCoord();
            if(coordKey==null){ geoTransform = null; break findGeoTransform; }
            final double originX,originY;
            final String coordType = info_.getCoordinateType();
            if(coordType.equalsIgnoreCase("EN")){
                originX = Double.parseDouble(coordKey.getChild("Eastings").getValue());
                originY = Double.parseDouble(coordKey.getChild("Northings").getValue());
            }
            else if(coordType.equalsIgnoreCase("LATLONG")){
                originX = Double.parseDouble(coordKey.getChild("Longitude").getValue());
                originY = Double.parseDouble(coordKey.getChild("Latitude").getValue());
            }
            else if(coordType.equalsIgnoreCase("RAW")){
                originX = Double.parseDouble(coordKey.getChild("MetersX").getValue());
                originY = Double.parseDouble(coordKey.getChild("MetersY").getValue());
            }
            else{
                Message.printError("ERMapperReader","Unknown coordinate type '"+coordType+"'");
                geoTransform = null; break findGeoTransform;
            }
            final DataKey cellInfoKey = info_.getCellInfo();
            final double pixelSizeX = (cellInfoKey==null)?1:
                    Double.parseDouble(cellInfoKey.getChildValue("Xdimension","1.0"));
            final double pixelSizeY = (cellInfoKey==null)?1:
                    Double.parseDouble(cellInfoKey.getChildValue("Ydimension","1.0"));
            final double originY_ = originY+Integer.parseInt(info_.getNrOfLines())*pixelSizeY;
            final AffineTransform affineTransform = new AffineTransform(pixelSizeX,0,0,-pixelSizeY,
                    originX,originY_);
            affineTransform.translate(-Integer.parseInt(info_.getRegistrationCellX()),
                    -Integer.parseInt(info_.getRegistrationCellY()));
            geoTransform = affineTransform;
        }
        final AffineTransform inputTransform = geoTransform;
        final AffineTransform outputTransform = (inputTransform==null)?null
                :inputTransform.createInverse();
        return new ImageInfo(0,width,height,new double[]{1},isModel,icModel,
                null,null,null,inputTransform,outputTransform,null);
    }

    /**
     * This method is called to open the reader based on a specific path.
     * @param path Path to actual image
     * @throws Exception If error
     */
    @Override
    public final void open(final String path)throws Exception{
        if(!FileSystem.exists(path))
            throw new FileNotFoundException("ERMapperReader : File not found '"+path+"'");
        this.path = path;
        info = null;
        imageInfo = null;
        final ERMapperReader reader = this;
        if(reader.info==null){
            reader.info = ERMapperInfo.read(reader.path);
            if(reader.info==null)
                throw new RuntimeException("ERMapperReader : Failed to open ERMapper header file '"+
                        reader.path+"'");
            Message.print("ERMapperReader",
                    "Opened ERMapper image '"+reader.path+"'");
            Message.print("ERMapperReader","Version: "+reader.info.getVersion());
            Message.print("ERMapperReader","Image size ("+reader.info.getNrOfCellsPerLine()+
                    ","+reader.info.getNrOfLines()+")");
            Message.print("ERMapperReader","Band count "+reader.info.getNrOfBands());
            Message.print("ERMapperReader","Cell type "+reader.info.getCellType());
            Message.print("ERMapperReader","Byte order '"+reader.info.getByteOrder()+"'");
            reader.imageInfo = buildImageInfo(reader.info);
        }
        final String dataFile = Files.trimExtension(this.path);
        if(!FileSystem.exists(dataFile))
            throw new RuntimeException("ERMapperReader : ERS data file '"+dataFile+"' not found");
        this.input = new RandomAccessFileInput(dataFile);
        this.input.open();
    }

    /**
     * This method will open the reader based on a specific image input,
     * which must be backed by a file.
     * @param input RandomItemInput instance placed at the start position of the stream
     * @throws Exception If error
     */
    @Override
    public final void open(final RandomItemInput input)throws Exception{
        final String imagePath = input.hasFile();
        if(imagePath==null)
            throw new RuntimeException(
                    "ERMapperReader : Cannot read ERMapper from a non-file input");
        this.open(imagePath);
    }

    /**
     * Close the reader releasing the data input
     * @throws Exception If error
     */
    @Override
    public final void close()throws Exception{
        if(input==null) return;
        try{
            input.close();
        }
        catch(final Exception e){
            Message.printError("ERMapperReader",e,"Error while closing input");
        }
        input = null;
        path = null;
    }

    final Object getLock(){
        return lock;
    }

    final RandomItemInput getInput()throws Exception{
        return input;
    }

    private void checkOpen()throws RuntimeException{
        if(info==null)
            throw new RuntimeException("ERMapperReader : This reader is not open");
    }

    /**
     * Get the number of images in this image,
     * this function is exposed to allow the manager implementation
     * to handle multiple-image formats
     * @return Image-count (>=1)
     * @throws Exception If error
     */
    @Override
    public final int getImageCount()throws Exception{
        checkOpen();
        return 1;
    }

    /**
     * Get the image information for a specific image
     * @param iImage Image index
     * @return ImageInfo object
     * @throws Exception If error
     */
    @Override
    public final ImageInfo getImageInfo(final int iImage)throws Exception{
        checkOpen();
        return imageInfo;
    }

    /**
     * Get a whole image
     * @param iImage Image index
     * @return StandardImage object representing the image
     * @throws Exception If error
     */
    @Override
    public final StandardImage getImage(final int iImage)throws Exception{
        checkOpen();
        return getImage(iImage,0,0,
                Integer.parseInt(info.getNrOfCellsPerLine()),
                Integer.parseInt(info.getNrOfLines()),null);
    }

    /**
     * Get a subset of an image at a reduced scale
     * @param iImage Image index
     * @param startX Start index x (0-based)
     * @param startY Start index y (0-based)
     * @param width Width of data to grab (in pixels)
     * @param height Height of data to grab (in pixels)
     * @param reducedScale Reduces scale applied, not used if null
     * @return StandardImage object representing the image
     * @throws Exception If error
     */
    @Override
    public final StandardImage getImage(final int iImage,
                                        final int startX,final int startY,
                                        final int width,final int height,
                                        final MDouble reducedScale)
            throws Exception{
        checkOpen();
        // No scale reduction here
        if(reducedScale!=null) reducedScale.set(1.0);
        return new ERMapperImage(this,info,startX,startY,width,height,imageInfo);
    }
}
