package com.torvibex.toolx.image.ext.erdas;

import com.torvibex.tool.Bits;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;

final class HFAImage {
  private HFAImage parent = null;
  private HFAEntry entry;
  private HFAObject imageNode;
  private HFAObject layerNode;
  private HFAObject rasterNode;
  private HFAObject []blockInfos;
  private int width;
  private int height;
  private int blockWidth;
  private int blockHeight;
  private int pixelType;

  HFAImage(RandomItemInput input,HFAImage parent,HFAEntry entry)throws Exception {
    this.entry=entry;
    //Read the image node
    imageNode=entry.readInt(input);
    //Get the layer node and load its dictionary (if any)
    layerNode=entry.findChild("Ehfa_Layer").readInt(input);
    long dictionaryPtr;
    if ((dictionaryPtr=layerNode.getUnsignedInt("dictionaryPtr"))!=0) {
      MIFDictionary.load(input,dictionaryPtr);
    }
    //Get the raster node
    rasterNode=entry.findChild("RasterDMS").readInt(input);
    //The raster node has the actual block information
    blockInfos=rasterNode.getObjects("blockinfo");
    //Images have dimensions, block dimensions, pixel types
    width=imageNode.getInt("width");
    height=imageNode.getInt("height");
    blockWidth=imageNode.getInt("blockWidth");
    blockHeight=imageNode.getInt("blockHeight");
    pixelType=imageNode.getInt("pixelType");
    if ((pixelType<0)||(pixelType>12)) {
      throw new RuntimeException("HFAImage : Invalid pixel type "+pixelType);
    } else if (pixelType==1) {
      //2-Bit pixels are not supported
      throw new RuntimeException("HFAImage : 2-Bit pixels are not supported");
    } else if (pixelType==2) {
      //4-Bit pixels are not supported
      throw new RuntimeException("HFAImage : 4-Bit pixels are not supported");
    } else if (pixelType==11) {
      //Make sure that 2x32-bit complex pixels are not used
      throw new RuntimeException("HFAImage : Complex (2x32-bit) pixels are"
        +" not supported");
    } else if (pixelType==12) {
      //Make sure that 2x64-bit pixels are not used
      throw new RuntimeException("HFAImage : Complex (2x64-bit) pixels are"
        +" not supported");
    }
    Message.print("HFAImage","Opened image '"+entry.getName()+"'"
      +", size ("+width+","+height+")"
      +", "+blockInfos.length+" blocks");
  }
  final int getWidth() {
    return width;
  }
  final int getHeight() {
    return height;
  }
  final int getPixelType() {
    return pixelType;
  }
  final int countSubsampleLevels() {
    int pow2=2;
    int count=0;
    HFAEntry entry;
    while ((entry=this.entry.findChild("_ss_"+pow2))!=null) {
      pow2<<=1;
      count++;
    }
    return count;
  }
  final AffineTransform getGeoTransform(RandomItemInput input)
    throws Exception {
    HFAEntry mapInfoEntry;
    if ((mapInfoEntry=entry.findChild("Map_Info"))==null) {
      //No geo information
      return null;
    } else {
      HFAObject mapInfo;
      if ((mapInfo=mapInfoEntry.readInt(input))==null) {
        return null;
      }
      HFAObject pixelSize=mapInfo.getObject("pixelSize");
      double xpsize=pixelSize.getDouble("width");
      double ypsize=pixelSize.getDouble("height");
      //Convert the center of upper-left cell to ll
      HFAObject upperLeft=mapInfo.getObject("upperLeftCenter");
      double xorg=upperLeft.getDouble("x")-0.5*xpsize*1.0;
      double yorg=upperLeft.getDouble("y")+0.5*ypsize*1.0;
      return new AffineTransform(xpsize,0,0,-ypsize,xorg,yorg);
    }
  }
  private void copyBytesToBuffer(
      int usz,
      byte []blockBuffer,
      int xoffset, int yoffset,int srcWidth, int srcHeight,
      byte []dstBuffer,int targbuf,int buffGap) {
    int srcbuf=(yoffset*blockWidth+xoffset)*usz;
    int srcXSkip=srcWidth*usz;
    int srcGap=blockWidth*usz;
    for (int y=0;y<srcHeight;y++) {
      System.arraycopy(blockBuffer, srcbuf, dstBuffer, targbuf, srcXSkip);
      srcbuf+=srcGap;
      targbuf+=buffGap;
    }
  }
  private void copyBitsToBuffer(
    byte []blockBuffer,
    int xoffset, int yoffset, int srcWidth, int srcHeight,
    byte []dstBuffer,int targbuf,int buffGap) {
    //Determine how many bytes is needed to scan ONE row of the block
    int rbytes=(blockWidth-1)/8+1;
    //Determine the first bit offset in the source block byte buffer
    int srcbuf=yoffset*rbytes*8+xoffset;
    //We will be skipping one row of bytes (in bits) each time
    int srcXSkip=srcWidth;
    int srcGap=rbytes*8;
    for (int y=0;y<srcHeight;y++) {
      Bits.copyBits(blockBuffer, srcbuf, dstBuffer, targbuf, srcXSkip);
      srcbuf+=srcGap;
      targbuf+=buffGap;
    }
  }
  final void readBlocks(RandomItemInput input,
      int xoffset, int yoffset,int width, int height,
      byte []buffer)throws Exception {
    //Determine the min and max blocks
    int blockXo=xoffset/blockWidth;
    int blockXm=(xoffset+width-1)/blockWidth;
    int blockYo=yoffset/blockHeight;
    int blockYm=(yoffset+height-1)/blockHeight;
    //Get a buffer for reading a single block
    int pixelType=this.pixelType;
    int bsize=MIFItemType.getBitSize(pixelType);
    int usz=bsize>>3;
    int countXBlocks=(this.width-1)/blockWidth+1;
    byte []blockBuffer;
    {
      //Get the buffer size and create it
      int rowbytes=(blockWidth*bsize-1)/8+1;
      int bufSize=rowbytes*blockHeight;
      blockBuffer=new byte[bufSize];
    }
    byte []decompBuffer=new byte[blockBuffer.length];
    //Read the relevant blocks
    for (int blockY=blockYo;blockY<=blockYm;blockY++) {
      for (int blockX=blockXo;blockX<=blockXm;blockX++) {
        int blockIndex=blockY*countXBlocks+blockX;
        //Find the region of the block we require
        int srcXOffset=(blockX==blockXo)?(xoffset-blockXo*blockWidth):0;
        int srcYOffset=(blockY==blockYo)?(yoffset-blockYo*blockHeight):0;
        int srcWidth=(blockX==blockXm)?((xoffset+width)-blockXm*blockWidth-srcXOffset):(blockWidth-srcXOffset);
        int srcHeight=(blockY==blockYm)?((yoffset+height)-blockYm*blockHeight-srcYOffset):(blockHeight-srcYOffset);
        if ((srcWidth>0)&&(srcHeight>0)) {
          int targXOffset=blockX*blockWidth+srcXOffset-xoffset;
          int targYOffset=blockY*blockHeight+srcYOffset-yoffset;
          //Determine the equivalent x and y offset in the output buffer
          int targbuf;
          int buffGap;
          if (bsize==1) {
            //For bit modes, the buffer rounds up to the nearest byte
            int rowlen=(width-1)/8+1;
            buffGap=rowlen<<3;
            targbuf=targYOffset*buffGap+targXOffset;
          } else {
            //Normal buffer...
            buffGap=width*usz;
            targbuf=targYOffset*buffGap+targXOffset*usz;
          }
          try {
            //Read the source block
            int blockDatatype;
            long blockOffset;
            {
              HFAObject blockInfo=blockInfos[blockIndex];
              int fileNo;
              if ((fileNo=blockInfo.getInt("fileCode"))!=0) {
                throw new RuntimeException("HFAImage : "
                    +"Reading multi-file images (fileCode="
                    +fileNo+") not supported");
              }
              boolean isvalid=blockInfo.getInt("logvalid")!=0;
              if (isvalid) {
                //Get the size and datatype, and import the buffer
                blockOffset=blockInfo.getUnsignedInt("offset");
                int blockSize=blockInfo.getInt("size");
                input.seek(blockOffset);
                input.readBytes(blockBuffer,0,blockSize);
                blockDatatype=blockInfo.getInt("compressionType");
              } else {
                //Empty block - provide all zeros
                blockDatatype=0;
                for (int i=0;i<blockBuffer.length;i++) {
                  blockBuffer[i]=0;
                }
              }
            }
            //Only uncompressed blocks can be read
            byte []xBlockBuffer;
            switch (blockDatatype) {
              case 0:xBlockBuffer=blockBuffer;break;
              default:
                throw new RuntimeException("HFAImage : "
                    +"ERDAS two level run-length encoding not supported");
            }
            //Put the block into the output
            if (pixelType==0) {
              //Bit pixels
              copyBitsToBuffer(xBlockBuffer,
                  srcXOffset,srcYOffset,srcWidth,srcHeight,
                  buffer,targbuf,buffGap);
            } else if ((pixelType==3)||(pixelType==4)) {
              //8-Bit pixels
              copyBytesToBuffer(1,xBlockBuffer,
                  srcXOffset,srcYOffset,srcWidth,srcHeight,
                  buffer,targbuf,buffGap);
            } else if ((pixelType==5)||(pixelType==6)) {
              //16-Bit pixels
              copyBytesToBuffer(2,xBlockBuffer,
                  srcXOffset,srcYOffset,srcWidth,srcHeight,
                  buffer,targbuf,buffGap);
            } else if ((pixelType==7)||(pixelType==8)) {
              //32-Bit pixels
              copyBytesToBuffer(4,xBlockBuffer,
                  srcXOffset,srcYOffset,srcWidth,srcHeight,
                  buffer,targbuf,buffGap);
            } else if (pixelType==9) {
              //32-Bit float pixels
              copyBytesToBuffer(4,xBlockBuffer,
                  srcXOffset,srcYOffset,srcWidth,srcHeight,
                  buffer,targbuf,buffGap);
            } else if (pixelType==10) {
              //64-Bit float pixels
              copyBytesToBuffer(8,xBlockBuffer,
                  srcXOffset,srcYOffset,srcWidth,srcHeight,
                  buffer,targbuf,buffGap);
            } else {
              throw new RuntimeException("HFAImage : "
                  +"Reading pixel type '"+pixelType+"'"
                  +" has not been implemented");
            }
          } catch(Exception ex) {
            Message.printError("HFAImage", ex
              , "Error while grabbing block (" + blockX + ","
              + blockY + ") of '" + input.getDescription() + "'");
            throw ex;
          }
        }
      }
    }
  }
}
