/*
 * Holds a matrix of doubles as an array of row arrays and, like the flat version, can present the
 * same storage as its transpose by flipping a flag. Element access swaps indices when the flag is
 * set. Row and column access hand back a stored row array directly whenever the requested line is
 * a stored row, and otherwise gather values into out; the access-time methods report which
 * direction is direct. transpose shares the row arrays, while the copy constructor and copy
 * allocate new ones, and invert uses the copy constructor so this matrix's own storage is not
 * passed on.
 */
package com.torvibex.toolx.math;

/**
 * This class implements a DoubleMatrix that is represented in memory as a set of
 * double values. To allow more efficient use of the 'transpose' operation, the
 * matrix lines can be stored as well as columns.
 *
 */

public final class DoubleDenseMatrix0 implements DoubleMatrix {

    private int rows;
    private int columns;
    /**
     * Indexed [stored row][stored column]; a transposed view reads it as [column][row].
     */
    private double[][] elements;

    private boolean transposed;

    public DoubleDenseMatrix0(int rows, int columns) {
        if (rows < 1) {
            throw new IllegalArgumentException(
                    "DoubleDenseMatrix0 : Number of rows " + rows + " must be at least 1");
        }
        if (columns < 1) {
            throw new IllegalArgumentException(
                    "DoubleDenseMatrix0 : Number of colums " + columns + " must be at least 1");
        }
        this.rows = rows;
        this.columns = columns;
        this.elements = new double[rows][columns];
    }

    /**
     * Copies m's reported elements, so a transposed m becomes a plain, untransposed matrix of the
     * transposed shape.
     */
    public DoubleDenseMatrix0(DoubleMatrix m) {
        this.rows = m.getRowCount();
        this.columns = m.getColumnCount();
        this.elements = new double[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                elements[i][j] = m.getElement(i, j);
            }
        }
    }


    /**
     * The row arrays are used as given, not copied, so they stay shared with the caller; indexing
     * assumes rows arrays of at least columns values each.
     */
    public DoubleDenseMatrix0(int rows, int columns,
                              double[][] elements,
                              boolean transposed) {
        if (rows < 1) {
            throw new IllegalArgumentException(
                    "DoubleDenseMatrix0 : Number of rows " + rows + " must be at least 1");
        }
        if (columns < 1) {
            throw new IllegalArgumentException(
                    "DoubleDenseMatrix0 : Number of colums " + columns + " must be at least 1");
        }
        this.rows = rows;
        this.columns = columns;
        this.elements = elements;
        this.transposed = transposed;
    }


    public final int getRowCount() {
        return (transposed ? columns : rows);
    }

    public final int getColumnCount() {
        return (transposed ? rows : columns);
    }

    public final String getSizeDescription() {
        return "(" + getRowCount() + "," + getColumnCount() + ")";
    }

    public final int getColumnAccessTime() {
        // 0 when a view column is a stored row array, which getColumn returns without copying; 1
        // when values must be gathered one by one.
        return (transposed ? 0 : 1);
    }

    public final int getRowAccessTime() {
        return (transposed ? 1 : 0);
    }

    public final double[] getColumn(int col, double[] out,
                                    int min, int max) {
        if (transposed) {
            // Returns the live stored row: out, min and max are not used, and writes to the
            // returned array change the matrix.
            return elements[col];
        } else {
            int rows = getRowCount();
            if (out == null || out.length < rows)
                out = new double[rows];
            // Only indices min to max-1 are written; other entries of a reused out are left as
            // they were.
            for (int i = min; i < max; i++)
                out[i] = elements[i][col];
            return out;
        }
    }

    public final double[] getRow(int row, double[] out,
                                 int min, int max) {
        if (transposed) {
            int columns = getColumnCount();
            if (out == null || out.length < columns)
                out = new double[columns];
            // View row 'row' is stored column 'row', so entry i comes from stored row i.
            for (int i = min; i < max; i++)
                out[i] = elements[i][row];
            return out;
        } else {
            // As in getColumn, the stored row itself is returned and out, min and max are not
            // used.
            return elements[row];
        }
    }

    public final double getElement(int row, int col) {
        if (transposed)
            return elements[col][row];
        else
            return elements[row][col];
    }

    public final void setElement(int row, int col, double v) {
        if (transposed)
            elements[col][row] = v;
        else
            elements[row][col] = v;
    }

    public final void clear() {
        // Works on stored dimensions, so the result is the same for either view and for every view
        // sharing the rows.
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++) {
                elements[i][j] = 0.0d;
            }
    }

    public final void scale(double val) {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++)
                elements[i][j] *= val;
    }

    public final DoubleMatrix transpose() {
        return new DoubleDenseMatrix0(rows, columns,
                elements, !transposed);
    }

    public final void invert(DoubleMatrix out) throws ArithmeticException {
        DoubleMatrixMath.invert(out, new DoubleDenseMatrix0(this));
    }

    public final double getDeterminant() throws ArithmeticException {
        return DoubleMatrixMath.getDeterminant(this);
    }

    public final DoubleMatrix copy() {
        DoubleDenseMatrix0 result = new DoubleDenseMatrix0(rows, columns);
        // Copies stored rows, not view rows, so the flag must be carried over for the copy to show
        // the same shape.
        for (int i = 0; i < rows; i++)
            System.arraycopy(elements[i], 0,
                    result.elements[i], 0, columns);
        result.transposed = transposed;
        return result;
    }

    public final void print() {
        com.torvibex.tool.message.Message.print
                ("DoubleDenseMatrix0", "Matrix " + getSizeDescription() + " :");
        int rows = getRowCount();
        // Same layout as the flat matrix's print: the first line opens with "[[" and the last
        // closes with "]]", e.g. "[[1.0,2.0]" then "[3.0,4.0]]".
        for (int r = 0; r < rows; r++) {
            StringBuffer buf = new StringBuffer("[");
            if (r == 0)
                buf.append('[');
            for (int c = 0; c < getColumnCount(); c++) {
                if (c > 0)
                    buf.append(',');
                buf.append(getElement(r, c));
            }
            buf.append(']');
            if (r == rows - 1)
                buf.append(']');
            com.torvibex.tool.message.Message.print
                    ("DoubleDenseMatrix0", buf.toString());
        }
    }
}
