/*
 * Represents a square diagonal matrix by storing only its diagonal and answering zero for every
 * off-diagonal position. Reads through getElement, getRow and getColumn supply the zeros, while
 * setElement accepts off-diagonal writes only when the value is zero. Because the matrix equals
 * its transpose, transpose returns the same object. Inversion, determinant and printing work
 * directly on the diagonal values without DoubleMatrixMath.
 */
package com.torvibex.toolx.math;

/**
 * This class implements a DoubleMatrix with a diagonal structure.
 */

public final class DoubleDiagMatrix implements DoubleMatrix {
    private int      size;
    private double[] diagonal;

    public DoubleDiagMatrix(int size) {
        if(size < 1) {
            throw new IllegalArgumentException
                ("DoubleDiagMatrix : Number of rows "+size+" must be at least 1");
        }
        this.size     = size;
        this.diagonal = new double[size];
    }

    public final int getRowCount() {
        return size;
    }

    public final int getColumnCount() {
        return size;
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
        // Clears indices min to max-1, then writes the diagonal entry at col even if col lies
        // outside that range.
        if(out == null || out.length < size)
            out = new double[size];
        for(int i=min;i<max;i++)
            out[i] = 0.0d;
        out[col] = diagonal[col];
        return out;
    }

    public final double[] getRow(int row, double[] out,
                                 int min, int max) {
        if(out == null || out.length < size)
            out = new double[size];
        for(int i=min;i<max;i++)
            out[i] = 0.0d;
        out[row] = diagonal[row];
        return out;
    }

    public final double getElement(int row, int col) {
        if(row == col)
            return diagonal[row];
        else
            return 0.0d;
    }

    public final void setElement(int row, int col, double v) {
        // Zero off-diagonal writes are ignored so that code copying or clearing a full matrix into
        // this one succeeds; any other value throws.
        if(row == col)
            diagonal[row] = v;
        else if(v != 0.0d)
            throw new RuntimeException
                ("DoubleDiagMatrix : Trying to set non-diagonal element ("+
                 row+","+col+") with value "+v);
    }

    public final void clear() {
        for(int i=0;i<size;i++)
            diagonal[i] = 0.0d;
    }

    public final void scale(double val) {
        for(int i=0;i<size;i++)
            diagonal[i] *= val;
    }

    public final DoubleMatrix transpose() {
        // No new object: the same instance serves as both, so a change through one is a change to
        // the other.
        return this;
    }

    public final DoubleMatrix copy() {
        DoubleDiagMatrix result = new DoubleDiagMatrix(size);
        System.arraycopy(diagonal,0,result.diagonal,0,size);
        return result;
    }

    public final void invert(DoubleMatrix out)
        throws ArithmeticException
    {
        // All entries are checked before out is touched, so a singular matrix leaves out
        // unchanged.
        for(int i=0;i<size;i++) {
            if(diagonal[i] == 0.0d)
                throw new ArithmeticException("DoubleDiagMatrix : Singular matrix");
        }
        // Clears off-diagonal entries first, unless out is this matrix, which has none; out must
        // accept diagonal-only writes. Example: diagonal [2,4] becomes [0.5,0.25].
        if(out != this)
            out.clear();
        for(int i=0;i<size;i++)
            out.setElement(i, i, 1.0d/diagonal[i]);
    }

    public final double getDeterminant() throws ArithmeticException
    {
        // Product of the diagonal, e.g. [2,3,0.5] gives 3.0; a zero entry gives 0 with no
        // exception.
        double det = 1.0d;
        for(int i=0; i < size; i++)
            det *= diagonal[i];
        return det;
    }

    public final void print() {
        com.torvibex.tool.message.Message.print
            ("DoubleDiagMatrix","Diagonal Matrix "+getSizeDescription()+" :");
        int rows         = getRowCount();
        // Prints only the diagonal, one value per line, e.g. [2,4] as "[[2.0]" and "[4.0]]".
        for(int r=0;r<rows;r++) {
            StringBuffer buf = new StringBuffer("[");
            if(r==0)
                buf.append('[');
            buf.append(diagonal[r]);
            buf.append(']');
            if(r==rows-1)
                buf.append(']');
            com.torvibex.tool.message.Message.print
                ("DoubleDiagMatrix",buf.toString());
        }
    }
}
