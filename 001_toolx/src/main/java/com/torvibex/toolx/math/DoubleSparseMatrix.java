package com.torvibex.toolx.math;

import com.torvibex.tool.message.Message;

////////////////////////////////////////////////////////////
//
// sparse matrix
//
////////////////////////////////////////////////////////////


public final class DoubleSparseMatrix implements DoubleMatrix {

	/**
	 * Internal row class
	 */
	protected static final class Row {

		/**** Data 

		              
		/**
		 * Count
		 */
		private int count;

		/**
		 * Indices
		 */
		private int[] indices;

		/**
		 * Actual matrix values (!)
		 */
		private double[] values;

		/**** Construction


		/**
		 * Sets empty
		 */
		protected Row() {
		}

		/**
		 * Sets content
		 *
		 * @param row Row to copy
		 */
		protected Row(DoubleSparseMatrix.Row row) {
			// Both arrays keep the source capacity, but only the first count slots are copied;
			// slots past count stay zero and are never read.
			count = row.count;
			// Rows that never held a value have no arrays yet
			if (row.indices != null) {
				indices = new int[row.indices.length];
				System.arraycopy(row.indices, 0, indices, 0, row.count);
				values = new double[row.values.length];
				System.arraycopy(row.values, 0, values, 0, row.count);
			}
		}


		/**** Processing


		/**
		 * Gets value
		 *
		 * @param column Column
		 * @return Value
		 */
		protected final double get(int column) {
			// Linear scan over the stored entries, which are not sorted; a column with no entry
			// reads as zero.
			for (int i = 0; i < count; i++) {
				if (indices[i] == column) {
					return values[i];
				}
			}
			return 0.0;
		}

		/**
		 * Sets value
		 *
		 * @param column Column
		 * @param value Value
		 */
		protected final void set(int column, double value) {
			// Replace
			for (int i = 0; i < count; i++) {
				// An existing entry is overwritten even by zero, so that entry stays stored and
				// still counts as filled in print().
				if (indices[i] == column) {
					values[i] = value;
					return;
				}
			}
			// Ignore zero
			if (value == 0.0) {
				// A new zero is not stored, so absent entries stay implicit zeros.
				return;
			}
			// Extend
			if (count == 0) {
				// The first value after construction or clear() starts with room for 4 entries.
				indices = new int[4];
				values = new double[4];
			} else if (count == indices.length) {
				int[] temp = indices;
				// Capacity doubles when full, e.g. 4, 8, 16.
				indices = new int[count << 1];
				System.arraycopy(temp, 0, indices, 0, count);
				double[] temp2 = values;
				values = new double[count << 1];
				System.arraycopy(temp2, 0, values, 0, count);
			}
			// Add
			indices[count] = column;
			// Entries are appended in insertion order, not by column.
			values[count] = value;
			count++;
		}

		/**
		 * Scale
		 *
		 * @param factor Factor
		 */
		protected final void scale(double factor) {
			// Only stored entries are scaled; implicit zeros stay zero.
			for (int i = 0; i < count; i++) {
				values[i] *= factor;
			}
		}

		/**
		 * Gets contents
		 *
		 * @param result Result (trusted)
		 */
		protected final void get(double[] result) {
			for (int i = 0; i < count; i++) {
				// Writes only stored columns; the caller zeroes the rest and passes an array at
				// least as long as the largest stored column plus one.
				result[indices[i]] = values[i];
			}
		}

	}


/***** Data ***********************************************************************************/


	/**
	 * Row count
	 */
	private int rowCount;
	
	/**
	 * Column count
	 */
	private int columnCount;
	
	/**
	 * Rows
	 */
	private DoubleSparseMatrix.Row[] rows;

  
/***** Construction **************************************************************************/


	/**
	 * Sets size
	 *
	 * @param rowCount Number of rows
	 * @param columnCount Number of columns
	 */
	public DoubleSparseMatrix(int rowCount, int columnCount) {
		// Check
		if (rowCount <= 0) {
			throw(new IllegalArgumentException("DoubleSparseMatrix : Number of rows "+rowCount+" must be at least 1"));
		}
		if (columnCount <= 0) {
			throw(new IllegalArgumentException("DoubleSparseMatrix : Number of colums "+columnCount+" must be at least 1"));
		}
		// Set
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		// Every row starts as an empty Row, so no row is ever null.
		rows = new DoubleSparseMatrix.Row[rowCount];
		for (int i=0; i<rowCount; i++) {
			rows[i] = new DoubleSparseMatrix.Row();
		}
	}

	/**
	 * Sets to fill with matrix
	 *
	 * @param matrix Matrix
	 */
	public DoubleSparseMatrix(DoubleMatrix matrix) {
		// Zero elements of the source are skipped by setElement, so only nonzero values take
		// space.
		this.rowCount = matrix.getRowCount();
		this.columnCount = matrix.getColumnCount();
		rows = new DoubleSparseMatrix.Row[rowCount];
		for (int i=0; i<rowCount; i++) {
			rows[i] = new DoubleSparseMatrix.Row();
		}
		for (int i=0; i<rowCount; i++) {
			for (int j=0; j<columnCount; j++)
  			setElement(i, j, matrix.getElement(i, j));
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
		// A column read scans every row, so it is reported slower than a row read.
		return(2);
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
	 * @param rowLow Lower reference row
	 * @param rowHigh Higher reference row
	 * @return Data
	 */
	@Override
	public final double[] getColumn(int column, double[] data, int rowLow, int rowHigh) {
		// Only rows rowLow to rowHigh-1 are written; other slots keep what the caller passed.
		if (data == null || (data.length < rowCount)) { data = new double[rowCount]; }
		for (int i=rowLow; i<rowHigh; i++) {
			data[i] = rows[i].get(column);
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
			data[i] = 0.0;
		}
		// All stored entries are written at their own columns, including those outside columnLow
		// to columnHigh.
		rows[row].get(data);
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
		return(rows[row].get(column));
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
		// Only the column is checked here; a bad row index fails on the rows array.
		if ((column < 0) || (column >= columnCount)) {
			throw(new RuntimeException("DoubleSparseMatrix : Illegal column index "+column+" for column count "+columnCount));
		}
		rows[row].set(column, value);
	}


/***** Modification methods *******************************************************************/


	/**
	 * Clears matrix
	 */
	@Override
	public final void clear() {
		for (int i=0; i<rowCount; i++) {
			// The arrays are left in place, but the next set reallocates them because count is
			// zero.
			rows[i].count = 0;
		}
	}

	/**
	 * Scale
	 *
	 * @param value Value
	 */
	@Override
	public final void scale(double value) {
	  for (int i=0; i<rowCount; i++) {
	  	rows[i].scale(value);
		}
	}


/***** Matrix operations **********************************************************************/


	/**
	 * Returns transpose of matrix
	 *
	 * @return Transpose
	 */
	@Override
	public final DoubleMatrix transpose() {
		// Builds a new matrix; stored entry (i, c) becomes (c, i), and this matrix is unchanged.
		DoubleSparseMatrix t = new DoubleSparseMatrix(columnCount, rowCount);
		for (int i=0; i<rowCount; i++) {
			DoubleSparseMatrix.Row row = rows[i];
			int[] indices = row.indices;
			double[] values = row.values;
			for (int j=0; j<row.count; j++) {
				t.setElement(indices[j], i, values[j]);
			}
		}
		return(t);
	}

	/**
	 * Inverts matrix in result (in-place operations allowed) 
	 *
	 * @param result Result (of same size)
	 * @exception ArithmeticException Thrown if matrix singular
	 */
	@Override
	public final void invert(DoubleMatrix result) throws ArithmeticException {
		DoubleMatrixMath.invert(result, DoubleDenseMatrix.createCopy(this));
	}

	/**
	 * Gets matrix determinant
	 *
	 * @return Determinant
	 * @exception ArithmeticException Thrown if not possible
	 */
	@Override
	public final double getDeterminant() throws ArithmeticException {
		// The determinant is taken from a dense copy, so this matrix is not modified.
		DoubleDenseMatrix temporary = DoubleDenseMatrix.createCopy(this);
		return(DoubleMatrixMath.getDeterminant(temporary));
	}


/***** Copy ***********************************************************************************/


	/**
	 * Returns deep copy
	 *
	 * @return Matrix
	 */
	@Override
	public final DoubleMatrix copy() {
		DoubleSparseMatrix copy = new DoubleSparseMatrix(rowCount, columnCount);
		for (int i=0; i<rowCount; i++) {
			// The empty rows made by the constructor are replaced by independent copies.
			copy.rows[i] = new DoubleSparseMatrix.Row(rows[i]);
		}
		return(copy);
	}


/***** Output *********************************************************************************/


	/**
	 * Prints content
	 */
	@Override
 	public final void print() {
    Message.print("DoubleSparseMatrix", "Matrix "+getSizeDescription()+" :");
    int h = getRowCount();
    for (int i=0; i<h; i++) {
      StringBuffer buffer = new StringBuffer("[");
      // The first row opens with "[[" and the last row closes with "]]".
      if (i == 0) { buffer.append('['); }
      for (int j=0; j<getColumnCount(); j++) {
        if (j > 0) { buffer.append(','); }
					buffer.append(getElement(i, j));
      }
      buffer.append(']');
      if (i == h-1) { buffer.append(']'); }
      Message.print("DoubleSparseMatrix", buffer.toString());
    }
		int filled = 0;
		for (int i=0; i<rowCount; i++) {
			filled += rows[i].count;
		}
		int t = rowCount*columnCount;
		// Stored zeros count as filled; e.g. 3 entries in a 3x4 matrix print 25.0 percent.
		Message.print("DoubleSparseMatrix", "Filled "+filled+" elements of "+t+" ("+(100.0*(double)filled)/(double)t+" percent)");
  }


}
// Class: DoubleSparseMatrix
