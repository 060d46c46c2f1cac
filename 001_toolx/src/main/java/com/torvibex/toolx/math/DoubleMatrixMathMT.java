/*
 * Dense double-matrix arithmetic: element-wise add and subtract, product, inversion and
 * determinant, each checking shapes before anything is written. Each public entry runs serially
 * when the output has fewer than 1000 elements. Otherwise it passes an index range of rows or
 * columns to RangeTask.run, with a runner that calls the matching range helper on its slice, so
 * every helper writes only the rows or columns of its own slice. Inversion and determinant share
 * luDecompose, which overwrites its input with scaled-pivoting Crout LU factors and returns the
 * row swaps. invert then solves one identity column at a time through solveLU, while
 * getDeterminant multiplies the diagonal.
 */
package com.torvibex.toolx.math;

import com.torvibex.tool.task.RangeTask;
import com.torvibex.tool.task.RangeTaskRunner;

public final class DoubleMatrixMathMT {

    public static final int FAST = 0;
    public static final int MEDIUM = 1;
    public static final int SLOW = 2;


    /////////// Add ///////////


    private static void addRange(final DoubleMatrix result, final DoubleMatrix m1, final DoubleMatrix m2, int from, int to) {
        // Fills rows [from, to) of result and leaves every other row alone, which lets separate
        // runners work on disjoint row slices.
        for (int i = from; i < to; i++)
            for (int j = 0; j < result.getColumnCount(); j++)
                result.setElement(i, j, m1.getElement(i, j) + m2.getElement(i, j));
    }

    /**
     * <p> Add 2 double matrices into result one.<br/>result= m1 + m2</p>
     *
     * @param result   Output Result of add process
     * @param m1       Source matrix
     * @param m2       Source matrix
     * @throws RuntimeException In case of source or result matrix dimensions mismatch
     */
    public static void add(final DoubleMatrix result, final DoubleMatrix m1, final DoubleMatrix m2) {

        final int rows = result.getRowCount();
        final int cols = result.getColumnCount();

        // All three matrices must share the result's shape; the check runs before any element is
        // written, so on a mismatch result is left untouched.
        if (rows != m1.getRowCount() || cols != m1.getColumnCount() || rows != m2.getRowCount() || cols != m2.getColumnCount())
            throw new RuntimeException("DoubleMatrixMathMTCannot add matrix " + m1.getSizeDescription() + " with matrix " + m2.getSizeDescription() + " into " + result.getSizeDescription());

        // The threshold is on element count: a 30x30 result (900) runs inline, a 32x32 one (1024)
        // is split by rows through RangeTask.
        boolean small = rows * cols < 1000;

        if (small)
            addRange(result, m1, m2, 0, rows);
        else {
            // The whole row range 0..rows goes to RangeTask, and the runner adds whatever
            // [fromIncl, toExcl) slice it receives.
            RangeTask.run("MatrixAdd", 0, rows, new RangeTaskRunner() {
                public void runTask(int fromIncl, int toExcl) {
                    addRange(result, m1, m2, fromIncl, toExcl);
                }
            });
        }
    }

    /////////// Substract ///////////


    private static void subtractRange(final DoubleMatrix result, final DoubleMatrix m1, final DoubleMatrix m2, int from, int to) {
        // Same row-slice contract as addRange, writing m1 - m2.
        for (int i = from; i < to; i++)
            for (int j = 0; j < result.getColumnCount(); j++)
                result.setElement(i, j, m1.getElement(i, j) - m2.getElement(i, j));
    }

    /**
     * <p> Substract 2 double matrices into result one.<br/>result= m1 - m2</p>
     *
     * @param result   Output Result of substract process
     * @param m1       Source matrix
     * @param m2       Source matrix
     * @throws RuntimeException In case of source or result matrix dimensions mismatch
     */
    public static void substract(final DoubleMatrix result, final DoubleMatrix m1, final DoubleMatrix m2) {

        final int rows = result.getRowCount();
        final int cols = result.getColumnCount();

        // Same shape rule as add; the result is m1 - m2, so argument order matters.
        if (rows != m1.getRowCount() || cols != m1.getColumnCount() || rows != m2.getRowCount() || cols != m2.getColumnCount())
            throw new RuntimeException("DoubleMatrixMathMTCannot subtract matrix " + m1.getSizeDescription() + " from matrix " + m2.getSizeDescription() + " into " + result.getSizeDescription());

        boolean small = rows * cols < 1000;

        if (small)
            subtractRange(result, m1, m2, 0, rows);
        else {
            RangeTask.run("MatrixSubtract", 0, rows, new RangeTaskRunner() {
                public void runTask(int fromIncl, int toExcl) {
                    subtractRange(result, m1, m2, fromIncl, toExcl);
                }
            });
        }
    }


    /////////// Multiply ///////////


    private static int firstNonZeroIndex(double[] array, int count) {
        // Returns the index of the first non-zero among the first count entries, or count when all
        // are zero; [0, 3, 0, 5, 0] gives 1.
        for (int i = 0; i < count; i++)
            if (array[i] != 0)
                return i;
        return count;
    }

    /**
     * Returns one past the last non-zero entry (an exclusive end), or count when all are zero; [0,
     * 3, 0, 5, 0] gives 4, so the non-zero span is [1, 4). An all-zero array gives first == last
     * == count, which callers use to detect a zero vector.
     */
    private static int lastNonZeroIndex(double[] array, int count) {
        for (int i = 0; i < count; i++)
            if (array[count - 1 - i] != 0)
                return count - i;
        return count;
    }

    /**
     * Sums v1[i] * v2[i] over [from, to), using the same absolute index in both arrays; when from
     * has reached count (an all-zero vector) it returns 0 without looping.
     */
    private static double dotRange(double[] v1, double[] v2, int count, int from, int to) {
        double dot = 0;
        if (from < count) {
            // vector are not null
            for (int i = from; i < to; i++)
                dot += v1[i] * v2[i];
        }
        return dot;
    }

    /**
     * Product for rows [from, to) when result is m1 itself, which forces m2 to be square. Row i of
     * the product depends only on row i of m1, so all cr values are gathered in resultRow and the
     * row is written only after every product for it is known. Only the non-zero span [first,
     * last) of the m1 row is used against m2's columns.
     */
    private static void multiplyRowsRange(DoubleMatrix result, DoubleMatrix m1, DoubleMatrix m2, int from, int to) {
        int rr = result.getRowCount();
        int cr = result.getColumnCount();
        int c1 = m1.getColumnCount();
        double[] row = null, col = null;
        double[] resultRow = new double[cr];

        for (int i = from; i < to; i++) {
            row = m1.getRow(i, row, 0, c1);
            // Search first non zero value in row and last non zero value in cols
            int first = firstNonZeroIndex(row, c1);
            int last = lastNonZeroIndex(row, c1);
            // An all-zero m1 row gives a zero result row without any dot product.
            if (last == first)
                // row is null
                for (int j = 0; j < cr; j++)
                    result.setElement(i, j, 0);
            else {
                for (int j = 0; j < cr; j++) {
                    // Only rows first..last-1 of column j are requested, because the row is zero
                    // outside that span.
                    col = m2.getColumn(j, col, first, last);
                    resultRow[j] = dotRange(row, col, c1, first, last);
                }
                for (int j = 0; j < cr; j++)
                    result.setElement(i, j, resultRow[j]);
            }
        }

    }

    /**
     * Product for columns [from, to) when result is m2 itself, which forces m1 to be square.
     * Column j of the product depends only on column j of m2 and on all of m1, so the rr values go
     * to rr2 first and column j is overwritten only after all of them are computed. The non-zero
     * span of m2's column limits the part of each m1 row that is fetched.
     */
    private static void multiplyColumnsRange(DoubleMatrix result, DoubleMatrix m1, DoubleMatrix m2, int from, int to) {
        int rr = result.getRowCount();
        int cr = result.getColumnCount();
        int c1 = m1.getColumnCount();
        double[] col = null;
        double[] col2 = null;
        double[] rr2 = new double[rr];

        for (int j = from; j < to; j++) {
            col2 = m2.getColumn(j, col2, 0, c1);
            // Search first non zero value in column and last non zero value in rows
            int first = firstNonZeroIndex(col2, c1);
            int last = lastNonZeroIndex(col2, c1);
            if (last == first)
                // column is null
                for (int i = 0; i < rr; i++)
                    result.setElement(i, j, 0);
            else {
                for (int i = 0; i < rr; i++) {
                    col = m1.getRow(i, col, first, last);
                    rr2[i] = dotRange(col, col2, c1, first, last);
                }
                for (int i = 0; i < rr; i++)
                    result.setElement(i, j, rr2[i]);
            }
        }

    }

    /**
     * Column-by-column product used when result is neither m1 nor m2: m2's column j and its
     * non-zero span are fetched once, then each element (i, j) is written directly.
     */
    private static void multiplyColumnMajorRange(DoubleMatrix result, DoubleMatrix m1, DoubleMatrix m2, int from, int to) {
        int rr = result.getRowCount();
        int cr = result.getColumnCount();
        int c1 = m1.getColumnCount();
        double[] col = null;
        double[] col2 = null;

        for (int j = from; j < to; j++) {
            col2 = m2.getColumn(j, col2, 0, c1);
            // Search first non zero value in column and last non zero value in rows
            int first = firstNonZeroIndex(col2, c1);
            int last = lastNonZeroIndex(col2, c1);
            if (last == first)
                // column is null
                for (int i = 0; i < rr; i++)
                    result.setElement(i, j, 0);
            else {
                for (int i = 0; i < rr; i++) {
                    col = m1.getRow(i, col, first, last);
                    result.setElement(i, j, dotRange(col, col2, c1, first, last));
                }
            }
        }

    }

    /**
     * Row-by-row counterpart: each m1 row is fetched once, and every element of the result row is
     * written as soon as its dot product is known.
     */
    private static void multiplyRowMajorRange(DoubleMatrix result, DoubleMatrix m1, DoubleMatrix m2, int from, int to) {
        int rr = result.getRowCount();
        int cr = result.getColumnCount();
        int c1 = m1.getColumnCount();
        double[] row = null, col = null;

        for (int i = from; i < to; i++) {
            row = m1.getRow(i, row, 0, c1);
            // Search first non zero value in row and last non zero value in cols
            int first = firstNonZeroIndex(row, c1);
            int last = lastNonZeroIndex(row, c1);
            if (last == first)
                // row is null
                for (int j = 0; j < cr; j++)
                    result.setElement(i, j, 0);
            else
                for (int j = 0; j < cr; j++) {
                    col = m2.getColumn(j, col, first, last);
                    result.setElement(i, j, dotRange(row, col, c1, first, last));
                }
        }

    }

    /**
     * <p> Multiply 2 double matrices into result one.<br/>result= m1 * m2</p>
     *
     * @param result   Output Result of multiply process
     * @param m1       Source matrix
     * @param m2       Source matrix
     * @throws RuntimeException In case of source or result matrix dimensions mismatch
     */
    public static void multiply(final DoubleMatrix result, final DoubleMatrix m1, final DoubleMatrix m2) {


        // Shapes must satisfy (r x n) * (n x c) into r x c.
        if (m1.getRowCount() != result.getRowCount() || m2.getColumnCount() != result.getColumnCount() || m1.getColumnCount() != m2.getRowCount())
            throw new RuntimeException("DoubleMatrixMathMT : Cannot multiply matrix " + m1.getSizeDescription() + " with " + m2.getSizeDescription() + " into " + result.getSizeDescription());

        boolean small = result.getRowCount() * result.getColumnCount() < 1000;


        // Cas multiplication in place
        if (result == m1) {

            // When m2 is m1 too, its columns would be read from rows already overwritten, so a
            // copy of it is used.
            if (m2 == m1) {
                // The recursive call takes the result == m1 branch with a distinct m2.
                multiply(result, m1, m2.copy());
                return;
            }

            // Here result is m1, so the work is split by rows, because each product row touches
            // only its own row of m1.
            if (small)
                multiplyRowsRange(result, m1, m2, 0, result.getRowCount());
            else {
                RangeTask.run("MatrixMultiply", 0, result.getRowCount(), new RangeTaskRunner() {
                    public void runTask(int fromIncl, int toExcl) {
                        multiplyRowsRange(result, m1, m2, fromIncl, toExcl);
                    }
                });
            }
            return;
        }
        // Cas multiplication in place
        if (result == m2) {

            // Here result is m2, so the split goes by columns, because each product column touches
            // only its own column of m2.
            if (small)
                multiplyColumnsRange(result, m1, m2, 0, result.getColumnCount());
            else {
                RangeTask.run("MatrixMultiply", 0, result.getColumnCount(), new RangeTaskRunner() {
                    public void runTask(int fromIncl, int toExcl) {
                        multiplyColumnsRange(result, m1, m2, fromIncl, toExcl);
                    }
                });
            }
            return;
        }

        // The column-major loop re-reads an m1 row for every element and the row-major loop
        // re-reads an m2 column, so the order whose repeated access is cheaper is chosen.
        boolean colMajor = m1.getRowAccessTime() < m2.getColumnAccessTime();
        // Force column major in particular case were result row count is too low
        if (result.getRowCount() < 10 && result.getColumnCount() > 100)
            colMajor = true;

        // With, for example, a 5 x 200 result, splitting by columns gives RangeTask 200 indices to
        // divide instead of 5 rows.
        if (colMajor) {

            if (small)
                multiplyColumnMajorRange(result, m1, m2, 0, result.getColumnCount());
            else {
                RangeTask.run("MatrixMultiply", 0, result.getColumnCount(), new RangeTaskRunner() {
                    public void runTask(int fromIncl, int toExcl) {
                        multiplyColumnMajorRange(result, m1, m2, fromIncl, toExcl);
                    }
                });
            }
        } else {

            if (small)
                multiplyRowMajorRange(result, m1, m2, 0, result.getRowCount());
            else {
                RangeTask.run("MatrixMultiply", 0, result.getRowCount(), new RangeTaskRunner() {
                    public void runTask(int fromIncl, int toExcl) {
                        multiplyRowMajorRange(result, m1, m2, fromIncl, toExcl);
                    }
                });
            }
        }


    }




    ///////////////////// Keep it classic /////////////////




    private static void computeRowScales(DoubleMatrix matrix, double[] scales, boolean invert, int from, int to) {

        // For each row in [from, to), stores its largest absolute entry, or the reciprocal when
        // invert is set; a row [2, -8, 4] gives 8 or 0.125. An all-zero row gives 0, so its scaled
        // value is 0 and it never wins the pivot search.
        for (int i = from; i < to; i++) {
            double max = 0;
            int cols = matrix.getColumnCount();
            for (int j = 0; j < cols; j++)
                max = Math.max(max, Math.abs(matrix.getElement(i, j)));
            scales[i] = max == 0 ? 0 : (invert ? 1. / max : max);
        }


    }

    /**
     * For each row i in [fromRowInclusive, toRowExclusive), subtracts matrix(i, j) * values[j]
     * over the column range [fromColInclusive, toColExclusive). The two ranges must not overlap,
     * because rows write values that the column range reads; forwardSubstituteColumn passes rows
     * that start at the block's end.
     */
    static void forwardSolveRange(DoubleMatrix matrix, int fromColInclusive, int toColExclusive, double[] values, int fromRowInclusive, int toRowExclusive) {

        for (int i = fromRowInclusive; i < toRowExclusive; i++) {

            double dot = values[i];
            for (int j = fromColInclusive; j < toColExclusive; j++) {
                dot -= matrix.getElement(i, j) * values[j];
            }
            values[i] = dot;

        }

    }

    /**
     * Computes the entries above the diagonal in the given column (the U part of a Crout step) in
     * blocks of 32 rows. values starts as a copy of that column. Each block is solved serially
     * against its own rows only, because the RangeTask call after each earlier block has already
     * removed that block's contribution from the later rows' values. A column index of 70 gives
     * blocks [0, 32) and [32, 64) and a serial tail [64, 70); below 32 only the tail runs, and
     * column 0 does nothing.
     */
    private static void forwardSubstituteColumn(final DoubleMatrix A, final int column, final double[] values) {

        final int blockSize = 32;
        int blockCount = column / blockSize;

        for (int i = 0; i < column; i++)
            values[i] = A.getElement(i, column);

        for (int b = 0; b < blockCount; b++) {
            int start = b* blockSize;
            int stop = blockSize + b* blockSize;
            for (int i = start; i < stop; i++) {
                double dot = values[i];
                for (int j = start; j < i; j++) {
                    dot -= A.getElement(i, j) * A.getElement(j, column);
                }
                // The solved value is stored in A and copied into values, which both the later row
                // updates and forwardSubstitute read.
                A.setElement(i, column, dot);
                values[i] = A.getElement(i, column);
            }
            final double[] s2 = values;
            final int ib = column;
            final int ist = stop;
            final int ibs = start;
            // Rows from stop up to column have this block's contribution removed from values in
            // slices; they lie outside the block's columns [start, stop), so no slice reads a
            // value that another slice writes.
            RangeTask.run("MatrixCalc0", stop, column, new ForwardSolveRunner(A, ib, ibs, ist, s2));

        }

        // Rows after the last full block are solved serially by the same rule.
        int start = blockCount * blockSize;
        for (int i = start; i < column; i++) {
            double dot = values[i];
            for (int j = start; j < i; j++) {
                dot -= A.getElement(i, j) * A.getElement(j, column);
            }
            A.setElement(i, column, dot);
            values[i] = A.getElement(i, column);
        }

    }

    /**
     * For each row i in [from, to) at or below the diagonal, subtracts from A(i, c) the dot
     * product of row i's first c entries (L multipliers from earlier columns) with solved, the
     * column's U entries above the diagonal. Each row reads only itself and solved, so rows can be
     * split freely.
     */
    private static void updateRows(DoubleMatrix A, int c, double[] solved, int from, int to) {
        for (int i = from; i < to; i++) {
            double val = A.getElement(i, c);
            for (int j = 0; j < c; j++)
                val -= A.getElement(i, j) * solved[j];
            A.setElement(i, c, val);
        }
    }

    private static void forwardSubstitute(final DoubleMatrix A, final int c, final double[] solved) {

        // The work estimate is the number of rows from c down times the dot length: 100 rows at c
        // = 50 gives 2500 and runs inline, while 200 rows at c = 100 gives 10000 and is split by
        // rows.
        final int workSize = (A.getRowCount() - c) * c;
        final int c2 = c;

        if (workSize < 4096) {
            // Run in simple thread
            updateRows(A, c, solved, c, A.getRowCount());
            return;
        }


        RangeTask.run("MatrixCalc2", c, A.getRowCount(), new RangeTaskRunner() {
            public void runTask(int fromRowInclusive, int toRowExclusive) {

                updateRows(A, c2, solved, fromRowInclusive, toRowExclusive);

            }
        });
    }

    /**
     * LU Decompose the matrix in place.
     * NaN or Infinite value are not processed and may result in NaN,Infinite or exception within resulting matrix.<br/>
     *
     * @param matrix Matrix you want to DecomposeLU
     * @return the pivot row index chosen for each column
     */
    private static int[] luDecompose(final DoubleMatrix matrix) {

        final int rc = matrix.getRowCount();
        int[] pivots = new int[rc];
        int rotation = 1;


        final double[] pivotValues = new double[rc];
        if (matrix.getRowCount() != pivotValues.length)
            throw new RuntimeException("DoubleMatrixMathMT : Matrix rows " + matrix.getRowCount() + " do not match pivot count " + pivotValues.length);

        boolean small = matrix.getRowCount() * matrix.getColumnCount() < 1000;

        // pivotValues receives 1 / (largest absolute entry) per row, so the pivot search compares
        // each entry relative to the size of its own row.
        if (small)
            computeRowScales(matrix, pivotValues, true, 0,
                    matrix.getRowCount());
        else {
            RangeTask.run("MatrixGetRowPivots", 0, matrix.getRowCount(), new RangeTaskRunner() {
                public void runTask(int fromIncl, int toExcl) {
                    computeRowScales(matrix, pivotValues, true, fromIncl, toExcl);
                }
            });
        }

        double[] col = new double[rc];
        for (int i = 0; i < rc; i++) {

            // Crout step for column i: first the entries above the diagonal, then the diagonal and
            // below, which need the entries above it that are held in col.
            forwardSubstituteColumn(matrix, i, col);
            forwardSubstitute(matrix, i, col);

            int maxIndex = i;
            double maxScaledValue = 0;
            // Candidate pivots are row i and the rows below it; the strict comparison starting
            // from 0 keeps i when every scaled value is zero.
            for (int j = i; j < rc; j++) {
                double scaledValue = pivotValues[j] * Math.abs(matrix.getElement(j, i));

                if (scaledValue > maxScaledValue) {
                    maxScaledValue = scaledValue;
                    maxIndex = j;
                }
            }

            // The whole row is swapped, including its L multipliers from earlier columns, so the
            // factors stay consistent with the permuted matrix.
            if (maxIndex != i) {
                // Need to swap the two rows...
                for (int p = 0; p < rc; p++) {
                    double a = matrix.getElement(maxIndex, p);
                    matrix.setElement(maxIndex, p, matrix.getElement(i, p));
                    matrix.setElement(i, p, a);
                }

                // ... and move the scale of the swapped row along with it.
                pivotValues[maxIndex] = pivotValues[i];
            }
            // pivotValues[i] is not updated because row i is finished and later searches start at
            // i + 1. pivots[i] records the row swapped with i, or i itself when no swap was made.
            pivots[i] = maxIndex;


            // check singularity
            if (matrix.getElement(i, i) == 0)
                matrix.setElement(i, i, 1e-20);


            // Divide the sub-diagonal part of column i by the pivot.
            double pivotDenominator = 1 / matrix.getElement(i, i);

            // Dividing by the pivot turns these entries into L multipliers; a zero pivot was
            // replaced by 1e-20 just above, so the reciprocal stays finite.
            for (int j = i + 1; j < rc; j++) {
                matrix.setElement(j, i, pivotDenominator * matrix.getElement(j, i));
            }


        }

        return pivots;
    }


    /**
     * Solves LU x = e_k for each k in [from, to) and writes x as column k of result, which is
     * column k of the inverse. Each k writes only its own column and only reads lu and pivots, so
     * column ranges can be handled by separate slices.
     */
    private static void solveColumnsRange(DoubleMatrix lu, int[] pivots, DoubleMatrix result, int from, int to) {

        double[] sol = new double[result.getColumnCount()];

        for (int k = from; k < to; k++) {
            for (int i = 0, rc = lu.getRowCount(); i < rc; i++)
                sol[i] = 0;
            sol[k] = 1;

            // Temporarily disarrange solution according to pivot information; This will make it match the
            // LU decomposed form rather than the original form.
            int startingNonZeroIndex = -1;
            // Applies the swaps in the order luDecompose made them while doing forward
            // substitution with the unit lower triangle. Until the first non-zero entry appears,
            // all earlier sol values are zero, so the inner sum starts at startingNonZeroIndex;
            // for k = 3 with no swaps, rows 0 to 2 stay zero and row 3 keeps 1 with no
            // subtraction.
            for (int i = 0, rc = lu.getRowCount(); i < rc; i++) {
                double tmp = sol[pivots[i]];
                sol[pivots[i]] = sol[i];

                if (startingNonZeroIndex >= 0) {
                    for (int j = startingNonZeroIndex; j < i; j++)
                        tmp -= lu.getElement(i, j) * sol[j];
                } else if (tmp != 0.0) {
                    startingNonZeroIndex = i;
                }
                sol[i] = tmp;
            }


            // Back substitution from the last row upward, dividing by U's diagonal.
            for (int i = 0, rc = lu.getRowCount(); i < rc; i++) {
                int j = lu.getRowCount() - 1 - i;
                double tmp = sol[j];
                for (int l = j + 1; l < lu.getRowCount(); l++) tmp -= lu.getElement(j, l) * sol[l];

                sol[j] = tmp / lu.getElement(j, j);
            }

            for (int i = 0, rc = lu.getRowCount(); i < rc; i++)
                result.setElement(i, k, sol[i]);
        }


    }


    /**
     * Same under-1000-elements rule as the other operations, but measured on lu and split by
     * result columns.
     */
    private static void solveLU(final DoubleMatrix lu, final int[] pivots, final DoubleMatrix result) {

        boolean small = lu.getRowCount() * lu.getColumnCount() < 1000;

        if (small)
            solveColumnsRange(lu, pivots, result, 0, result.getColumnCount());
        else {
            RangeTask.run("MatrixSubstitudeLU", 0, result.getColumnCount(), new RangeTaskRunner() {
                public void runTask(int from, int to) {
                    solveColumnsRange(lu, pivots, result, from, to);
                }
            });
        }


    }


    /**
     * matrix is overwritten by its LU factors, so the caller loses its contents. destination must
     * be a different matrix of the same square size, and it receives the inverse.
     */
    public static void invert(DoubleMatrix destination, final DoubleMatrix matrix) throws ArithmeticException {

        if (destination == matrix)
            throw new ArithmeticException("DoubleMatrixMathMT : Cannot invert with result matrix into the matrix parameter");
        if (matrix.getRowCount() != matrix.getColumnCount()) {
            throw new ArithmeticException("DoubleMatrixMathMT : Cannot invert a non-rectangular matrix of size " + matrix.getSizeDescription());
        }
        if (destination.getRowCount() != matrix.getRowCount() || destination.getColumnCount() != matrix.getColumnCount()) {
            throw new ArithmeticException("DoubleMatrixMathMT : Cannot invert a matrix of size " + matrix.getSizeDescription() + " into matrix of size " + destination.getSizeDescription());
        }

        int[] pivots = luDecompose(matrix);

        solveLU(matrix, pivots, destination);


    }


    /**
     * matrix is overwritten by its LU factors. The determinant is the product of U's diagonal with
     * the sign flipped once per recorded swap. For [[0, 1], [1, 0]], rows are swapped at column 0
     * (pivots = [1, 1]) and the diagonal is 1, 1, which gives -1.
     */
    public static double getDeterminant(DoubleMatrix matrix) throws ArithmeticException {

        if (matrix.getRowCount() != matrix.getColumnCount())
            throw new ArithmeticException("DoubleMatrixMathMT : Cannot get determinant of matrix of size " + matrix.getSizeDescription());
        // Decompose matrix putting the result into itself which is allowed.

        int r = matrix.getRowCount();
        int[] pivots = luDecompose(matrix);


        double det = 1;

        for (int i = 0; i < pivots.length; i++) {
            if (pivots[i] != i)
                det = det * -1.0;
        }

        for (int i = 0; i < r; i++)
            det *= matrix.getElement(i, i);


        return det;
    }


    /**
     * Test if 2 ranges are overlap
     *
     * @param startInclude  Start Range A
     * @param endExclude    End Range A
     * @param start2Include Start Range B
     * @param end2Exclude   End Range B
     * @return True if range overlap
     */
    public static boolean overlap(int startInclude, int endExclude, int start2Include, int end2Exclude) {
        // Ranges are half-open: [0, 5) and [5, 8) only touch and do not overlap, while [0, 5) and
        // [4, 8) do.
        if ((start2Include >= endExclude) || (end2Exclude <= startInclude))
            return false;
        return true;
    }


}
