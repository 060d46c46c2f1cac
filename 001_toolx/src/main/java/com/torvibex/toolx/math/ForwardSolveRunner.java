/*
 * Wraps one block step of forwardSubstituteColumn for RangeTask: for its row slice it calls
 * forwardSolveRange, which subtracts the contributions of the block's columns [columnStart,
 * columnEnd) from the shared values array.
 */
package com.torvibex.toolx.math;

import com.torvibex.tool.task.RangeTaskRunner;

class ForwardSolveRunner implements RangeTaskRunner {

    private DoubleMatrix matrix;
    private int size;
    private int columnStart;
    private int columnEnd;
    private double[] values;

    ForwardSolveRunner(DoubleMatrix matrix, int size, int columnStart, int columnEnd, double[] values) {
        this.matrix = matrix;
        this.size = size;
        this.columnStart = columnStart;
        this.columnEnd = columnEnd;
        this.values = values;
    }

    public void runTask(int fromRowInclusive, int toRowExclusive) {

        DoubleMatrixMathMT.forwardSolveRange(matrix, columnStart, columnEnd, values, fromRowInclusive, toRowExclusive);


    }


}
