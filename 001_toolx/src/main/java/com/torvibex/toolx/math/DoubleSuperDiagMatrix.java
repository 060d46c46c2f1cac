package com.torvibex.toolx.math;

import com.torvibex.tool.message.Message;

////////////////////////////////////////////////////////////
//
// super-diagonal matrix
//
////////////////////////////////////////////////////////////


public final class DoubleSuperDiagMatrix implements DoubleMatrix {

	
/***** Data ***********************************************************************************/


	/**
	 * Block size
	 */
	private int blockSize;
	
	/**
	 * Block count
	 */
	private int blockCount;
	
	/**
	 * Row/column count
	 */
	private int size;
	
	/**
	 * Matrices
	 */
	private double[][] blocks;

  
/***** Construction **************************************************************************/


	/**
	 * Sets size
	 *
	 * @param blockSize Block size
	 * @param blockCount Number of blocks
	 */
	public DoubleSuperDiagMatrix(int blockSize, int blockCount) {
		// Check
		if (blockSize <= 0) {
			throw(new IllegalArgumentException("DoubleSuperDiagMatrix : Size of the (n,n) matrices "+blockSize+" must be at least 1"));
		}
		if (blockCount <= 0) {
			throw(new IllegalArgumentException("DoubleSuperDiagMatrix : Number of (n,n) matrices "+blockCount+" must be at least 1"));
		}
		// Set
		this.blockSize = blockSize;
		this.blockCount = blockCount;
		// Square side length, e.g. 3 blocks of 2 give a 6x6 matrix.
		this.size = blockCount*blockSize;
		// Each row keeps only the blockSize entries of its diagonal block; e.g. with blockSize 2,
		// row 3 holds columns 2 and 3.
		this.blocks = new double[size][this.blockSize];
	}

  
/***** Size methods ***************************************************************************/


	/**
	 * Gets row count
	 *
	 * @return Row count
	 */
	@Override
	public final int getRowCount() {
		return(size);
	}
	
	/**
	 * Gets column count
	 *
	 * @return Column count
	 */
	@Override
	public final int getColumnCount() {
		return(size);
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
		// Rows and columns are reached with equal effort.
		return(1);
	}
	
	/**
	 * Gets row access time
	 *
	 * @return Time
	 */
	@Override
	public final int getRowAccessTime() {
		return(1);
	}


/***** Query methods **************************************************************************/


	/**
	 * Gets a column
	 *
	 * @param column Column index
	 * @param data Data if row has sufficient elements
	 * @return Data
	 * @param rowLow Lower reference row
	 * @param rowHigh Higher reference row
	 */
	@Override
	public final double[] getColumn(int column, double[] data, int rowLow, int rowHigh) {
		if (data == null || (data.length < size)) { data = new double[size]; }
		for (int i=rowLow; i<rowHigh; i++) {
			data[i] = 0.0;
		}
		// Start of the block holding this column, e.g. column 5 with blockSize 2 gives columns 4
		// to 5.
		int columnLow = (column/blockSize)*blockSize;
		int columnHigh = columnLow+blockSize;
		// When the ranges meet, every row of the block is written, even rows outside rowLow to
		// rowHigh.
		if (DoubleMatrixMath.overlap(rowLow, rowHigh, columnLow, columnHigh)) {
			int ele = column-columnLow;
			for (int i=columnLow; i<columnHigh; i++) {
				data[i] = blocks[i][ele];
			}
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
		if (data == null || (data.length < size)) { data = new double[size]; }
		for (int i=columnLow; i<columnHigh; i++) {
			data[i] = 0.0;
		}
		int rowLow = (row/blockSize)*blockSize;
		int rowHigh = rowLow+blockSize;
		if (DoubleMatrixMath.overlap(columnLow, columnHigh, rowLow, rowHigh)) {
			// The row's block entries land at columns rowLow to rowLow+blockSize-1.
			System.arraycopy(blocks[row], 0, data, rowLow, blockSize);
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
		int rowBlock = row/blockSize;
		int columnBlock = column/blockSize;
		if (rowBlock == columnBlock) {
			// Offset inside the block, e.g. column 5 with blockSize 2 gives index 1.
			return(blocks[row][column-columnBlock*blockSize]);
		} else {
			return(0.0);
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
		int rowBlock = row/blockSize;
		int columnBlock = column/blockSize;
		if (rowBlock == columnBlock) {
			blocks[row][column-columnBlock*blockSize] = value;
		} else {
			// Zero writes outside the blocks are accepted silently, so a matrix that is zero off
			// the blocks can be copied in element by element.
			if (value != 0.0) {
				throw(new RuntimeException("DoubleSuperDiagMatrix : Trying to set non-diagonal element ("+row+","+column+") with value "+value));
			}
		}
	}


/***** Modification methods *******************************************************************/


	/**
	 * Clears matrix
	 */
	@Override
	public final void clear() {
		for (int i=0; i<size; i++) {
			for (int j=0; j<blockSize; j++) {
				blocks[i][j] = 0.0;
			}
		}
	}

	/**
	 * Scale
	 *
	 * @param value Value
	 */
	@Override
	public final void scale(double value) {
	  for (int i=0; i<size; i++) {
			for (int j=0; j<blockSize; j++) {
				blocks[i][j] *= value;
			}
		}
	}


/***** Matrix operations **********************************************************************/


	/**
	 * Returns in-place transpose
	 *
	 * @return Transpose
	 */
	@Override
	public final DoubleMatrix transpose() {
		// Allocate backup
		double[][] backup = new double[blockSize][blockSize];
		// Transpose
		for (int i=0,i0=0; i<blockCount; i++,i0+=blockSize) {
			// Copy
			for (int j=0; j<blockSize; j++) {
				// A copy of the block is needed because transposing in place would overwrite
				// values still to be read.
				System.arraycopy(blocks[i0+j], 0, backup[j], 0, blockSize);
			}
			// Transpose
			for (int j=0; j<blockSize; j++) {
				for (int k=0; k<blockSize; k++) {
					blocks[i0+j][k] = backup[k][j];
				}
			}
		}
		// Returns this matrix itself, so every holder of it sees the transposed values.
		return(this);
	}

	/**
	 * Returns deep copy
	 *
	 * @return Matrix
	 */
	@Override
	public final DoubleMatrix copy() {
		DoubleSuperDiagMatrix copy = new DoubleSuperDiagMatrix(blockSize, blockCount);
		for (int i=0; i<size; i++) {
			System.arraycopy(blocks[i], 0, copy.blocks[i], 0, blockSize);
		}
		return(copy);
	}

	/**
	 * Inverts matrix in result (in-place operations allowed)
	 *
	 * @param result Result
	 * @exception ArithmeticException Thrown if matrix singular
	 */
	@Override
	public final void invert(DoubleMatrix result) throws ArithmeticException {
		// Clear
		if (result != this) { result.clear(); }
		// Create temporary
		double[] values = new double[blockSize*blockSize];
		DoubleDenseMatrix temporary = new DoubleDenseMatrix(blockSize, blockSize, values, false);
		// Create temporary
		double[] values2 = new double[blockSize*blockSize];
		DoubleDenseMatrix temporary2 = new DoubleDenseMatrix(blockSize, blockSize, values2, false);
		// Process
		for (int i=0,i0=0; i<blockCount; i++,i0+=blockSize) {
			// Fill
			for (int i1=0; i1<blockSize; i1++) {
				// Each block is copied row by row into values, the array given to temporary,
				// before it is inverted.
				System.arraycopy(blocks[i0+i1], 0, values, i1*blockSize, blockSize);
			}
			// Invert
			DoubleMatrixMath.invert(temporary2, temporary);
			// Set
			for (int i1=0; i1<blockSize; i1++) {
				for (int j1=0; j1<blockSize; j1++) {
					// Only the diagonal blocks of result are set; the clear() above leaves every
					// other entry at zero.
					result.setElement(i0+i1, i0+j1, temporary2.getElement(i1, j1));
				}
			}
		}
	}

	/**
	 * Gets matrix determinant
	 *
	 * @return Determinant
	 * @exception ArithmeticException Thrown if not possible
	 */
	@Override
	public final double getDeterminant() throws ArithmeticException {
// !!! overflow ?
		double det = 1.0;
		double[] values = new double[blockSize*blockSize];
		DoubleDenseMatrix temporary = new DoubleDenseMatrix(blockSize, blockSize, values, false);
		for (int i=0,i0=0; i<blockCount; i++,i0+=blockSize) {
			for (int i1=0; i1<blockSize; i1++) {
				System.arraycopy(blocks[i1+i0], 0, values, i1*blockSize, blockSize);
			}
			double result = DoubleMatrixMath.getDeterminant(temporary);
			// A singular block makes the whole product zero, so the remaining blocks are skipped.
			if (result == 0.0) { return(0.0); }
			// The determinant is the product of the block determinants, e.g. 2 and 3 give 6.
			det *= result;
		}
		return(det);
	}


/***** Output *********************************************************************************/


	/**
	 * Prints content
	 */
	@Override
  public final void print() {
    Message.print("DoubleSuperDiagMatrix", "Super Diagonal Matrix "+getSizeDescription()+" ("+blockCount+" matrices of size "+blockSize+") : ");
    for (int i=0,i0=0; i<blockCount; i++,i0+=blockSize) {
    	Message.print("DoubleSuperDiagMatrix", "Submatrix "+i+" :");
	    for (int i1=0; i1<blockSize; i1++) {
  	    StringBuffer buffer = new StringBuffer("[");
    	  if (i1 == 0) { buffer.append('['); }
      	for (int j1=0; j1<blockSize; j1++) {
        	if (j1 > 0) { buffer.append(','); }
					// Only the diagonal blocks are printed; entries outside them are always zero.
					buffer.append(getElement(i1+i0,j1+i0));
	      }
  	    buffer.append(']');
    	  if (i1 == blockSize-1) { buffer.append(']'); }
      	Message.print("DoubleSuperDiagMatrix", buffer.toString());
	    }
		}
  }


}
// Class: DoubleSuperDiagMatrix
