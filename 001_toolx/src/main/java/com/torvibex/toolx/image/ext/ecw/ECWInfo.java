package com.torvibex.toolx.image.ext.ecw;

/**
 * What the ECW library tells of an open file: its size, bands, compression rate hint,
 * cell size unit (LibNCSECWClient.ECW_CELL_UNITS_*), cell size, origin, datum and projection.
 */
final class ECWInfo {

    final int sizeX;
    final int sizeY;
    final int bandCount;
    final int compressionRate;
    final int cellSizeUnits;
    final double cellIncrementX;
    final double cellIncrementY;
    final double originX;
    final double originY;
    final String datum;
    final String projection;



    ECWInfo(int sizeX, int sizeY, int bandCount, int compressionRate,
            int cellSizeUnits, double cellIncrementX, double cellIncrementY,
            double originX, double originY, String datum, String projection) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.bandCount = bandCount;
        this.compressionRate = compressionRate;
        this.cellSizeUnits = cellSizeUnits;
        this.cellIncrementX = cellIncrementX;
        this.cellIncrementY = cellIncrementY;
        this.originX = originX;
        this.originY = originY;
        this.datum = datum;
        this.projection = projection;
    }

}
