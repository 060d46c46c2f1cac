package com.torvibex.toolx.math;

import com.torvibex.tool.message.Message;

////////////////////////////////////////////////////////////
//
// tile matrix
//
////////////////////////////////////////////////////////////


public final class DoubleTileMatrix implements DoubleMatrix {

	/**
	 * Value block
	 */
	private static final class Tile {

		/**** Data

		
		/**
		 * Rows/columns
		 */
		private int rowCount,columnCount;
		
		/**
		 * Data
		 */
		private double[][] values;

	}


/***** Data ***********************************************************************************/


	/**
	 * Rows
	 */
	private int rowCount;
	
	/**
	 * Columns
	 */
	private int columnCount;

	/**
	 * Tiles
	 */
	private Tile[][] tiles;

  
/***** Construction **************************************************************************/


	/**
	 * Sets size
	 *
	 * @param rowCount Number of rows
	 * @param columnCount Number of columns
	 */
	public DoubleTileMatrix(int rowCount, int columnCount) {
		// Check
		if (rowCount <= 0) {
			throw(new IllegalArgumentException("DoubleTileMatrix : Number of rows "+rowCount+" must be at least 1"));
		}
		if (columnCount <= 0) {
			throw(new IllegalArgumentException("DoubleTileMatrix : Number of colums "+columnCount+" must be at least 1"));
		}
		// Set
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		// clear() allocates the tile grid, so it must run before any access.
		clear();
	}

	/**
	 * Sets to fill with matrix
	 *
	 * @param matrix Matrix
	 */
	public DoubleTileMatrix(DoubleMatrix matrix) {
		this(matrix.getRowCount(), matrix.getColumnCount());
		for (int i=0; i<rowCount; i++) {
			for (int j=0; j<columnCount; j++) {
  			setElement(i, j, matrix.getElement(i, j));
			}
		}
	}

  
/***** Size methods ***************************************************************************/


	/**
	 * Gets row count
	 *
	 * @return Row count
	 */
	@Override
	public final int getRowCount() {
		return(rowCount);
	}
	
	/**
	 * Gets column count
	 *
	 * @return Column count
	 */
	@Override
	public final int getColumnCount() {
		return(columnCount);
	}
	
	/**
	 * Gets size as a string
	 *
	 * @return Size
	 */
	@Override
	public final String getSizeDescription() {
		return("("+getRowCount()+","+getColumnCount()+")");
	}


/***** Access times ***************************************************************************/


	/**
	 * Gets column access time
	 *
	 * @return Time
	 */
	@Override
	public final int getColumnAccessTime() {
		// Element access costs the same by row or by column.
		return(0);
	}
	
	/**
	 * Gets row access time
	 *
	 * @return Time
	 */
	@Override
	public final int getRowAccessTime() {
		return(0);
	}


/***** Query methods **************************************************************************/


	/**
	 * Gets a column
	 *
	 * @param column Column index
	 * @param data Data if row has sufficient elements
	 * @param rowLow Lower reference row
	 * @param rowHigh Higher reference row
	 * @return Data
	 */
	@Override
	public final double[] getColumn(int column, double[] data, int rowLow, int rowHigh) {
		if (data == null || (data.length < rowCount)) { data = new double[rowCount]; }
		for (int i=rowLow; i<rowHigh; i++) {
			data[i] = getElement(i, column);
		}
		return(data);
	}

	/**
	 * Gets a row
	 *
	 * @param row Row index
	 * @param data Data if row has sufficient elements
	 * @param columnLow Lower reference column
	 * @param columnHigh Higher reference column
	 * @return Row
	 */
	@Override
	public final double[] getRow(int row, double[] data, int columnLow, int columnHigh) {
		if (data == null || (data.length < columnCount)) { data = new double[columnCount]; }
		for (int i=columnLow; i<columnHigh; i++) {
			data[i] = getElement(row, i);
		}
		return(data);
	}

	/**
	 * Gets element value
	 *
	 * @param row Row
	 * @param column Column
	 * @return Value
	 */
	@Override
	public final double getElement(int row, int column) {
		// The shift by 8 divides by 256 for non-negative indices, e.g. column 600 is in tile 2 at
		// offset 88.
		int columnTile = column >> 8;
		int rowTile = row >> 8;
		Tile tile = tiles[rowTile][columnTile];
		// A tile never written with a nonzero value reads as all zeros.
		if (tile == null) {
			return(0.0);
		}
		return(tile.values[row-(rowTile << 8)][column-(columnTile << 8)]);
	}

	/**
	 * Gets tile, creating if there is none
	 *
	 *	@param rowTile Row tile index
	 *	@param columnTile Column tile index
	 *	@return Tile
	 */
	private Tile getOrCreateTile(final int rowTile, final int columnTile) {
		// The lock makes two threads creating the same tile end up with one shared tile; clear()
		// replaces the array, and with it the lock object.
		synchronized (tiles) {
			Tile tile = tiles[rowTile][columnTile];
			if (tile != null) {
				return(tile);
			}
			int columnStart = columnTile << 8;
			tile = new Tile();
			// Edge tiles hold only the remaining rows and columns, e.g. 600 rows leave 88 in tile
			// 2.
			tile.rowCount = Math.min(rowCount-(rowTile << 8), 256);
			tile.columnCount = Math.min(columnCount-columnStart, 256);
			tile.values = new double[tile.rowCount][tile.columnCount];
			tiles[rowTile][columnTile] = tile;
			return(tile);
		}
	}

	/**
	 * Sets element value
	 *
	 * @param row Row
	 * @param column Column
	 * @param value Value
	 */
	@Override
	public final void setElement(int row, int column, double value) {
		int columnTile = column >> 8;
		int rowTile = row >> 8;
		// The unlocked read serves existing tiles; only creation goes through the lock.
		Tile tile = tiles[rowTile][columnTile];
		if (tile == null) {
			// A zero written to a missing tile allocates nothing.
			if (value == 0.0) {
				return;
			}
			tile = getOrCreateTile(rowTile, columnTile);
		}
		tile.values[row-(rowTile << 8)][column-(columnTile << 8)] = value;
	}


/***** Modification methods *******************************************************************/


	/**
	 * Clears matrix
	 */
	@Override
	public final void clear() {
		// Tile count is rounded up, e.g. 600 columns give (599 >> 8) + 1 = 3 tiles.
		int columnTiles = ((columnCount-1) >> 8)+1;
		// Drops every tile, so all elements read as zero afterwards.
		tiles = new Tile[((rowCount-1) >> 8)+1][columnTiles];
	}

	/**
	 * Scale
	 *
	 * @param value Value
	 */
	@Override
	public final void scale(double value) {
		// Missing tiles stand for zeros and need no scaling.
		for (int i=0; i<tiles.length; i++) {
			for (int j=0; j<tiles[i].length; j++) {
				Tile tile = tiles[i][j];
				if (tile != null) {
					for (int r=0; r<tile.rowCount; r++) {
						for (int c=0; c<tile.columnCount; c++) {
							tile.values[r][c] *= value;
						}
					}
				}
			}
		}
	}


/***** Matrix operations **********************************************************************/


	/**
	 * Returns transpose
	 *
	 * @return Transpose
	 */
	@Override
	public final DoubleMatrix transpose() {
		// Every element is copied, but zeros create no tiles in the transpose.
		DoubleTileMatrix t = new DoubleTileMatrix(columnCount, rowCount);
		for (int i=0; i<rowCount; i++) {
			for (int j=0; j<columnCount; j++) {
				t.setElement(j, i, getElement(i, j));
			}
		}
		return(t);
	}

	/**
	 * Inverts matrix in result
	 *
	 * @param result Result
	 * @exception ArithmeticException Thrown if matrix singular
	 */
	@Override
	public final void invert(DoubleMatrix result) throws ArithmeticException {
		DoubleMatrixMath.invert(result, new DoubleTileMatrix(this));
	}

	/**
	 * Gets matrix determinant
	 *
	 * @return Determinant
	 * @exception ArithmeticException Thrown if not possible
	 */
	@Override
	public final double getDeterminant() throws ArithmeticException {
		return(DoubleMatrixMath.getDeterminant(this));
	}


/***** Copy ***********************************************************************************/


	/**
	 * Returns deep copy
	 *
	 * @return Matrix
	 */
	@Override
	public final DoubleMatrix copy() {
		// Copying through setElement allocates only tiles that hold a nonzero value.
		DoubleTileMatrix copy = new DoubleTileMatrix(rowCount, columnCount);
		for (int i=0; i<rowCount; i++) {
			for (int j=0; j<columnCount; j++) {
				copy.setElement(i, j, getElement(i, j));
			}
		}
		return(copy);
	}


/***** Output *********************************************************************************/


	/**
	 * Prints content
	 */
	@Override
  public final void print() {
    Message.print("DoubleTileMatrix", "Matrix "+getSizeDescription()+" :");
    int h = getRowCount();
    for (int i=0; i<h; i++) {
      StringBuffer buffer = new StringBuffer("[");
      if (i == 0) { buffer.append('['); }
      for (int j=0; j<getColumnCount(); j++) {
        if (j > 0) { buffer.append(','); }
				buffer.append(getElement(i,j));
      }
      buffer.append(']');
      if (i == h-1) { buffer.append(']'); }
      Message.print("DoubleTileMatrix", buffer.toString());
    }
  }

	/**
	 * Prints fill content info
	 *
	 * @param name Name
	 */
  public final void printFillInfo(String name) {
		int tileCount = 0,nonNullTileCount = 0;
		for (int i=0; i<tiles.length; i++) {
			for (int j=0; j<tiles[i].length; j++) {
				Tile tile = tiles[i][j];
				tileCount++;
				if (tile != null) {
					nonNullTileCount++;
				}
			}
		}
		Message.print(
			"DoubleTileMatrix",
			"Tile matrix '"+name+"' uses "+nonNullTileCount+"/"+tileCount+" tile"+
			" ("+(int)((100.0*(double)nonNullTileCount)/(double)tileCount)+"%)");
  }


}
// Class: DoubleTileMatrix
