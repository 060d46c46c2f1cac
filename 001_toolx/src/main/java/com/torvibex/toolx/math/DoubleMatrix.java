package com.torvibex.toolx.math;

/**
 * This interface defines an abstract access to a set of operations that can be
 * performed on a matrix of floating point double values. Implementing this
 * interface allows you to use the mathematical methods provided
 * by the DoubleMatrixMath class.
 *
 * The 'transpose' operator always returns a matrix that is a 'view' on the
 * original matrix : Data are not copied and any modification on one matrix
 * will influence the other matrix. If a real copy is needed, it must be
 * done explicitely using the 'copy' method.
 *
 *
 */

public interface DoubleMatrix {

    /**
     * Get the number of rows of this matrix.
     */
    int getRowCount();

    /**
     * Get the number of columns of this matrix.
     */
    int getColumnCount();

    /**
     * Get a description string of the form "(rows,columns)"
     */
    String getSizeDescription();

    /**
     * Get an indication of the access time to elements for the 'getColumn'
     * method. 0 means fast access, 1 means relatively slow access.
     */
    int getColumnAccessTime();

    /**
     * Get an indication of the access time to elements for the 'getRow' method.
     * 0 means fast access, 1 means relatively slow access.
     */
    int getRowAccessTime();

    /**
     * Access a column. The result is placed in the given tab.
     *
     * @param col The column index.
     * @param out The array that will receive the result. If 'out' is not
     *         large enough, it will be replaced by a new array.
     * @param min,max The range of row indices to be copied.
     *
     * @return The array containing the result (maybe new array replacing out).
     */
    double[] getColumn(int col, double[] out, int min, int max);

    /**
     * Access a row. The result is placed in the given tab.
     *
     * @param row The row index.
     * @param out The array that will receive the result.
     * @param min,max The range of indices to be copied.
     *
     * @return The array containing the result (maybe new array replacing out).
     */
    double[] getRow(int row, double[] out, int min, int max);

    /**
     * Get a element.
     */
    double getElement(int row, int col);

    /**
     * Set a element.
     */
    void setElement(int row, int col, double value);

    /**
     * Reset all elements of the matrix to 0
     */
    void clear();

    /**
     * Multiply all elements of the matrix by 'value'.
     */
    void scale(double value);

    /**
     * Get the transpose of this matrix as another matrix. If the matrix has
     * 'm' lines and 'n' columns, the transpose will have 'm' columns and 'n'
     * lines. Note that there is no copy involved, its only a representation
     * of the original matrix with lines viewed as columns and vice versa.
     */
    DoubleMatrix transpose();

    /**
     * Calculate the inverse of a matrix.
     */
    void invert(DoubleMatrix out) throws ArithmeticException;

    /**
     * Compute the determinant of a matrix.
     * This matrix should be square.
     */
    double getDeterminant() throws ArithmeticException;


    /**
     * Create a copy of this matrix.
     */
    DoubleMatrix copy();

    /**
     * Print the contents of the matrix. This method is provided for
     * debugging purposes.
     */
    void print();
}
