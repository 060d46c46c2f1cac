/*
 * Stores a rows-by-columns matrix of doubles in one flat array in row-major order, and can present
 * that same array as its transpose by flipping a flag instead of moving data. The stored rows and
 * columns never change; the count and element methods swap them when the flag is set, and all
 * other element access goes through those. transpose shares the array, so writes through either
 * view, as well as clear and scale, show in both. copy and createCopy allocate new storage,
 * inversion works on a fresh copy, and determinant work is passed to DoubleMatrixMath.
 */
package com.torvibex.toolx.math;

/**
 * This class implements a DoubleMatrix that is represented in memory as a set of
 * linear double values.
 * To allow more efficient use of the 'transpose' operation, the matrix lines
 * can be stored as well as columns.
 */
public final class DoubleDenseMatrix implements DoubleMatrix {
    /**
     * Dimensions of the backing array, not of the view; a transposed view reports them swapped.
     */
    private int    rows;
    private int    columns;
    private double[] elements;

    private boolean transposed;

    /**
     * The array is kept as given, not copied, and indexing assumes at least rows*columns values
     * laid out row-major for the stored shape; only the counts are checked.
     */
    public DoubleDenseMatrix(int rows, int columns,
                             double[] elements,
                             boolean transposed) {
        if(rows < 1) {
            throw new IllegalArgumentException
                ("DoubleDenseMatrix : Number of rows "+rows+" must be at least 1");
        }
        if(columns < 1) {
            throw new IllegalArgumentException
                ("DoubleDenseMatrix : Number of colums "+columns+" must be at least 1");
        }
        this.rows       = rows;
        this.columns    = columns;
        this.elements   = elements;
        this.transposed = transposed;
    }


    public static DoubleDenseMatrix create(int rows, int columns) {
        return new DoubleDenseMatrix(rows, columns,
                                     new double[rows*columns],
                                     false);
    }

    public static DoubleDenseMatrix createCopy(DoubleMatrix m) {
        DoubleDenseMatrix res =
            create(m.getRowCount(),m.getColumnCount());
        // res is never transposed, so its loop bounds equal m's reported row and column counts.
        for(int i=0;i<res.rows;i++)
            for(int j=0;j<res.columns;j++)
                res.setElement(i,j,m.getElement(i,j));
        return res;
    }

    public final int getRowCount() {
        return (transposed ? columns : rows);
    }

    public final int getColumnCount() {
        return (transposed ? rows : columns);
    }

    public final String getSizeDescription() {
        return "("+ getRowCount()+","+ getColumnCount()+")";
    }

    public final int getColumnAccessTime() {
        return 1;
    }

    public final int getRowAccessTime() {
        return 1;
    }

    public final double[] getColumn(int col, double[] out,
                                    int min, int max) {
        int rows = getRowCount();
        // Only indices min to max-1 are filled; a large enough out keeps its other entries, and a
        // short or null one is replaced by a zeroed array of full length.
        if(out == null || out.length<rows)
            out = new double[rows];
        for(int i=min;i<max;i++)
            out[i] = getElement(i,col);
        return out;
    }

    public final double[] getRow(int row, double[] out,
                                 int min, int max) {
        int columns = getColumnCount();
        if(out == null || out.length<columns)
            out = new double[columns];
        for(int i=min;i<max;i++)
            out[i] = getElement(row, i);
        return out;
    }

    public final double getElement(int row, int col) {
        // Example: stored 2x3 viewed transposed as 3x2; view element (2,1) maps to stored (1,2),
        // index 1*3+2 = 5.
        if(transposed)
            return elements[col*columns + row];
        else
            return elements[row*columns + col];
    }

    public final void setElement(int row, int col, double v) {
        if(transposed)
            elements[col*columns + row] = v;
        else
            elements[row*columns + col] = v;
    }

    public final void clear() {
        for(int i=0;i<elements.length;i++)
            elements[i] = 0.0d;
    }

    public final void scale(double val) {
        for(int i=0;i<elements.length;i++)
            elements[i] *= val;
    }

    /**
     * Shares the array and keeps the stored sizes, so transposing twice gives a view equal to the
     * original.
     */
    public final DoubleMatrix transpose() {
        return new DoubleDenseMatrix(rows,columns,
                                     elements, !transposed);
    }

    public final void invert(DoubleMatrix out) throws ArithmeticException {
        // The copy gives the inversion routine separate storage, so this matrix is left as it was.
        DoubleMatrixMath.invert(out, createCopy(this));
    }

    public final double getDeterminant() throws ArithmeticException
    {
        return DoubleMatrixMath.getDeterminant(this);
    }

    public final DoubleMatrix copy() {
        DoubleDenseMatrix result = create(rows,columns);
        for(int i=0;i<elements.length;i++)
            result.elements[i] = elements[i];
        // The raw array is copied in stored order, so the flag must be carried over for the copy
        // to show the same shape.
        result.transposed = transposed;
        return result;
    }

    public final void print() {
        com.torvibex.tool.message.Message.print
            ("DoubleDenseMatrix","Matrix "+getSizeDescription()+" :");
        int rows = getRowCount();
        for(int r=0;r<rows;r++) {
            StringBuffer buf;
            (buf=new StringBuffer()).append("[");
            // Example: a 2x2 view [1,2;3,4] prints "[[1.0,2.0]" then "[3.0,4.0]]"; a single row
            // gets both brackets, as "[[5.0]]".
            if(r==0)
                buf.append("[");
            for(int c=0;c<getColumnCount();c++) {
                if(c>0)
                    buf.append(",");
                buf.append(""+getElement(r,c));
            }
            buf.append("]");
            if(r==rows-1)
                buf.append("]");
            com.torvibex.tool.message.Message.print
                ("DoubleDenseMatrix",buf.toString());
        }
    }
}
