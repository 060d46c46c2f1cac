/*
 * Holds the DatasetHeader section of an ERMapper header file, together with the CoordinateSpace
 * and RasterInfo blocks nested in it, and reads and writes that text format. read builds a DataKey
 * tree from "Name Begin"/"Name End" blocks and "key = value" lines. It returns null unless all
 * three blocks are present. The getters return child values as strings, with a default when a key
 * is absent. write emits the DatasetHeader tree back out with tab indentation.
 */
package com.torvibex.toolx.image.ext.ermapper;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.io.FileSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * ERMapperInfo class
 */
final class ERMapperInfo {
    /**
     * coordinateSpace and rasterInfo are children of header, so writing header writes them too.
     */
    private DataKey header;
    private DataKey coordinateSpace;
    private DataKey rasterInfo;

    ERMapperInfo(final DataKey header,final DataKey coordinateSpace,final DataKey rasterInfo){
        this.header = header;
        this.coordinateSpace = coordinateSpace;
        this.rasterInfo = rasterInfo;
    }

    final String getVersion(){
        return header.getChildValue("Version","");
    }

    final String getByteOrder(){
        return header.getChildValue("ByteOrder","");
    }

    final String getCoordinateType(){
        return coordinateSpace.getChildValue("CoordinateType","");
    }

    final String getCellType(){
        return rasterInfo.getChildValue("CellType","");
    }

    /**
     * An empty-string default makes ERMapperReader's Integer.parseInt throw NumberFormatException
     * when this key is absent. Offset, registration cells and band count fall back to values that
     * parse.
     */
    final String getNrOfLines(){
        return rasterInfo.getChildValue("NrOfLines","");
    }

    final String getNrOfCellsPerLine(){
        return rasterInfo.getChildValue("NrOfCellsPerLine","");
    }

    final String getRegistrationCellX(){
        return rasterInfo.getChildValue("RegistrationCellX","0");
    }

    final String getRegistrationCellY(){
        return rasterInfo.getChildValue("RegistrationCellY","0");
    }

    final String getNrOfBands(){
        return rasterInfo.getChildValue("NrOfBands","1");
    }

    /**
     * Returns every BandId child; ERMapperReader only uses them when their count equals the band
     * count.
     */
    final DataKey[] getBandIds(){
        return rasterInfo.getChildren("BandId");
    }

    final DataKey getCellInfo(){
        return rasterInfo.getChild("CellInfo");
    }

    final DataKey getRegistrationCoord(){
        return rasterInfo.getChild("RegistrationCoord");
    }

    /**
     * ERMapperImage parses this as the byte offset of pixel data in the data file; absent means 0.
     */
    final String getHeaderOffset(){
        return header.getChildValue("HeaderOffset","0");
    }

    /**
     * Read an ERMapper header file and return an ERMapperInfo object
     * @param path Path to ERMapper file
     * @return ERMapperInfo object
     * @throws Exception If an error occurred
     */
    final static ERMapperInfo read(final String path)throws Exception{
        final DataKey fileData = new DataKey("_ROOT_","");
        DataKey currentKey = fileData;
        final BufferedReader input = new BufferedReader(
                new InputStreamReader(FileSystem.openInputStream(path)));
        String line;
        try{
        while((line=input.readLine())!=null){
            // The block checks come before the '=' split; subtracting 6 strips " Begin" and leaves
            // the block name.
            if(line.endsWith(" Begin")){
                final String keyName = line.substring(0,line.length()-6).trim();
                final DataKey newKey = new DataKey(keyName,"");
                currentKey = currentKey.addChild(newKey);
                continue;
            }
            // The name before End is not compared with the open block; any such line closes the
            // innermost block.
            if(line.endsWith(" End")){
                currentKey = currentKey.getParent();
                continue;
            }
            final int index = line.indexOf('=');
            // Blank lines and other lines without '=' are skipped.
            if(index<0) continue;
            final String keyName = line.substring(0,index).trim();
            String value = line.substring(index+1).trim();
            if(value.startsWith("\"")&&value.endsWith("\"")){
                // Trim the quotation marks
                value = value.substring(1,value.length()-1);
            }
            currentKey.addChild(new DataKey(keyName,value));
        }
        }finally{
            input.close();
        }
        // Here we have read the whole ERS file.
        // Try to get data from the fileData object
        DataKey datasetHeader = fileData.getChild("DatasetHeader");
        // Returning null rather than throwing lets ERMapperReader.open report the header file as
        // failed to open.
        if(datasetHeader==null) return null;
        DataKey coordinateSpace = datasetHeader.getChild("CoordinateSpace");
        if(coordinateSpace==null) return null;
        DataKey rasterInfo = datasetHeader.getChild("RasterInfo");
        if(rasterInfo==null) return null;
        return new ERMapperInfo(datasetHeader,coordinateSpace,rasterInfo);
    }

    private static void writeKey(final BufferedWriter output,final DataKey dataKey,int depth)
            throws Exception{
        // Leaf keys become "name = value" lines; a key with children becomes a Begin/End block,
        // and its own value is not written.
        if(dataKey.getChildCount()==0){
            for(int i=0;i<depth;i++) output.write('\t');
            final String keyName = dataKey.getName();
            String keyValue = dataKey.getValue();
            // Only values containing a space get quotes, so a value read as "abc" with quotes is
            // written back as abc.
            if(keyValue.indexOf(' ')>=0) keyValue = '"'+keyValue+'"';
            output.write(keyName+" = "+keyValue);
            output.newLine();
            return;
        }
        // We have children so we want a begin-end block
        for(int i=0;i<depth;i++) output.write('\t');
        output.write(dataKey.getName()+" Begin");
        output.newLine();
        for(int i=0;i<dataKey.getChildCount();i++) writeKey(output,dataKey.getChildAt(i),depth+1);
        for(int i=0;i<depth;i++) output.write('\t');
        output.write(dataKey.getName()+" End");
        output.newLine();
    }

    /**
     * Write ERS file
     * @param path Path to ERS header file
     * @param erdasInfo ERS info
     * @throws Exception If error
     */
    public static void write(final String path,final ERMapperInfo erdasInfo)throws Exception{
        final BufferedWriter output = new BufferedWriter(
                new OutputStreamWriter(FileSystem.openOutputStream(path)));
        // Only the DatasetHeader tree is written, at depth 0, so it forms the file's single
        // top-level block.
        writeKey(output,erdasInfo.header,0);
        output.close();
    }
}
