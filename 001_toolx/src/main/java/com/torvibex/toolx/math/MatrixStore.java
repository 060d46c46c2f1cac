package com.torvibex.toolx.math;

import com.torvibex.tool.io.FileSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

////////////////////////////////////////////////////////////
//
// matrix tools
//
////////////////////////////////////////////////////////////


public final class MatrixStore {


/***** methods ********************************************************************************/


  /**
   * Writes matrix to disk (as binary double values). Data is written as
   *
   * -- matrix.getRowCount()
   * -- matrix.getColumnCount()
   * --       [double value]
   * --       [double value]
   * --       [double value]
   *
   * @param path Path
   * @param matrix Matrix
   */
  public static void writeElements(String path, DoubleMatrix matrix) throws Exception {
    // Open
    BufferedOutputStream output = new BufferedOutputStream(FileSystem.openOutputStream(path), 65536);
    // Layout: two ints, then all elements row by row as 8-byte doubles; e.g. 2x3 gives 8 + 48 = 56
    // bytes.
    DataOutputStream dataOutput = new DataOutputStream(output);
    try {
      // Write
      int w = matrix.getRowCount();
      // w holds the row count and h the column count.
      int h = matrix.getColumnCount();
      dataOutput.writeInt(w);
      dataOutput.writeInt(h);
      for (int i=0; i<w; i++) {
        for (int j=0; j<h; j++) {
          dataOutput.writeDouble(matrix.getElement(i,j));
        }
      }
      // Close
      dataOutput.flush();
    } finally {
      dataOutput.close();
    }
  }

  /**
   * Reads matrix from disk.
   *
   *   Data is read as
   *
   * -- matrix.getRowCount()
   * -- matrix.getColumnCount()
   * --       [double value]
   * --       [double value]
   * --       [double value]
   *
   * and must have the same row/column count as matrix !!!!
   *
   * @param path Path
   * @param matrix Matrix
   */
  public static void readElements(String path, DoubleMatrix matrix) throws Exception {
    // Open
    BufferedInputStream input = new BufferedInputStream(FileSystem.openInputStream(path), 65536);
    DataInputStream dataInput = new DataInputStream(input);
    try {
      // Read
      int w = dataInput.readInt();
      int h = dataInput.readInt();
      for (int i=0; i<w; i++) {
        for (int j=0; j<h; j++) {
          // Row-major order, matching writeElements.
          matrix.setElement(i, j, dataInput.readDouble());
        }
      }
    } finally {
      // Close
      dataInput.close();
    }
  }


}
// Class: MatrixStore
