package com.torvibex.toolx.math;

/**
 * Hold parameters for least squares calculations. These object are used to
 * hold all the intermediate level objects required to calculate a
 * least square result.<br> <br> The parameters include :<br> <b>u</b> : An
 * unknowns matrix (i.e. X / u) <br> <b>A</b> : A design matrix (i.e. X / A)
 * <br> <b>L</b> : A targets matrix (i.e. X / L) <br> <b>t1</b> : A temporary
 * matrix <br> <b>t2</b> : A temporary matrix
 */
public final class DoubleLeastSquaresParameters {
    /**
     * Sizes of the current views; the arrays may be longer after a reset to smaller sizes.
     */
    private int unknownCount; // Current number of unknowns
    private int knownCount; // Current number of knowns

    private double[] unknowns; // Matrix of unknowns
    private double[] design; // Design matrix
    private double[] targets; // Targets matrix
    private double[] temp1;
    private double[] temp2;

    /**
     * Method to reset the length needed for least squares computation. The
     * arrays are reallocated when a larger size is requested.
     *
     * @param unk Number of unknowns.
     * @param obs Number of knowns.
     */
    final public void reset(int unk, int obs) {

        // New arrays are made only when either size grows past the current one, and their old
        // contents are not kept. Smaller sizes reuse the existing arrays.
        if (unk > unknownCount || obs > knownCount) {
            unknowns = new double[unk];
            design = new double[obs * unk];
            targets = new double[obs];

            temp1 = new double[unk * unk];
            temp2 = new double[unk * unk];
        }

        unknownCount = unk;
        knownCount = obs;
    }

    /**
     * Get the unknowns matrix for least squares computation
     */
    final public DoubleDenseMatrix getU() {
        // Each getter wraps the shared array in a new untransposed view, so views taken before a
        // reallocating reset keep the old arrays.
        return (new DoubleDenseMatrix(unknownCount, 1, unknowns, false));
    }

    /**
     * Get the design matrix for least squares computation
     */
    final public DoubleDenseMatrix getA() {
        // Row-major with unknownCount columns: element (i,j) is design[i*unknownCount+j].
        return (new DoubleDenseMatrix(knownCount, unknownCount, design, false));
    }

    /**
     * Get the targets matrix for least squares computation
     */
    final public DoubleDenseMatrix getL() {
        return (new DoubleDenseMatrix(knownCount, 1, targets, false));
    }

    /**
     * Get work matrix #1 for least squares computation
     */
    final public DoubleDenseMatrix getT1() {
        return (new DoubleDenseMatrix(unknownCount, unknownCount, temp1, false));
    }

    /**
     * Get work matrix #2 for least squares computation
     */
    final public DoubleDenseMatrix getT2() {
        return (new DoubleDenseMatrix(unknownCount, unknownCount, temp2, false));
    }
}
