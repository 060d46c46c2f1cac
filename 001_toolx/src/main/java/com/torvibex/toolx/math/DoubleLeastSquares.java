package com.torvibex.toolx.math;

/**
 * This class contains methods to minimize a target function using the 'least
 * squares' method (minimizing the sums of the squares of the error between
 * estimated and real observations).
 * <br>
 * Least-Squares : Minimizing a target function to find a set of unknowns
 * X. Given a set of target values T and a combining matrix A, minimize the
 * distance (T-AX)' (T-AX) for X.
 */
public final class DoubleLeastSquares {

    /**
     * Calculate the best set of unknowns 'u' using matrices A and L.
     * <br> Solve 'At.A.u = At.L' (note : 'L'=T)
     */
    static public void calc(DoubleMatrix u, DoubleMatrix A, DoubleMatrix L,
                            DoubleMatrix t1, DoubleMatrix t2)
            throws ArithmeticException {

        // Shapes for unk unknowns and obs observations: u is unk x 1, L is obs x 1, A is obs x
        // unk, and t1 and t2 are unk x unk.
        if (u.getColumnCount() != 1)
            throw new IllegalArgumentException

                    ("DoubleLeastSquares : 'Unknown' matrix must have only one column");
        int unk = u.getRowCount();

        if (L.getColumnCount() != 1)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Target' matrix must have only one column");
        int obs = L.getRowCount();

        if (A.getColumnCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Design' matrix must have " + unk + " columns");
        if (A.getRowCount() != obs)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Design' matrix must have " + obs + " rows");

        if (t1.getRowCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp1' matrix must have " + unk + " rows");
        if (t1.getColumnCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp1' matrix must have " + unk + " columns");

        if (t2.getRowCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp2' matrix must have " + unk + " rows");
        if (t2.getColumnCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp2' matrix must have " + unk + " columns");

        // At.A has rank at most obs, so with fewer observations than unknowns it cannot be
        // inverted.
        if (obs < unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : Impossible to calculate " + unk +
                            " unknowns with " + obs + " knowns");

        // At.A.u = At.L;

        DoubleMatrix tA = A.transpose().copy(); // a copy: tA is overwritten below and may share A's elements
        // t1 must hold At.A before the inversion step, and t2 must hold the inverse before the
        // final products.
        DoubleMatrixMath.multiply(t1, tA, A); // t1 = At.A
        DoubleMatrixMath.invert(t2, t1); // t2 = inv(t1)
        DoubleMatrixMath.multiply(tA, t2, tA); // tA = t2 . At
        DoubleMatrixMath.multiply(u, tA, L); // u = tA . L

    }

    /**
     * Calculate the best set of unknowns 'u' using matrices A, P and L.
     * <br> Solve 'At.P.A.u = At.P.L' (note : 'L'=T)
     */
    static public void calc(DoubleMatrix u, DoubleMatrix A, DoubleMatrix P,
                            DoubleMatrix L, DoubleMatrix t1,
                            DoubleMatrix t2, DoubleMatrix t3)
            throws ArithmeticException {

        // Shapes as in the unweighted form, plus P as an obs x obs weight matrix and t3 as unk x
        // obs, which receives At.P.
        if (u.getColumnCount() != 1)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Unknown' matrix must have only one column");
        int unk = u.getRowCount();

        if (L.getColumnCount() != 1)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Target' matrix must have only one column");
        int obs = L.getRowCount();

        if (A.getColumnCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Design' matrix must have " + unk + " columns");
        if (A.getRowCount() != obs)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Design' matrix must have " + obs + " rows");

        if (t1.getRowCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp1' matrix must have " + unk + " rows");
        if (t1.getColumnCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp1' matrix must have " + unk + " columns");

        if (t2.getRowCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp2' matrix must have " + unk + " rows");
        if (t2.getColumnCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp2' matrix must have " + unk + " columns");

        if (t3.getRowCount() != unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp3' matrix must have " + unk + " rows");
        if (t3.getColumnCount() != obs)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'Temp3' matrix must have " + obs + " columns");

        if (P.getRowCount() != obs)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'P' matrix must have " + obs + " rows");
        if (P.getColumnCount() != obs)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : 'P' matrix must have " + obs + " columns");

        // At.P.A has rank at most obs, so fewer observations than unknowns cannot give an
        // invertible t1.
        if (obs < unk)
            throw new IllegalArgumentException
                    ("DoubleLeastSquares : Impossible to calculate " + unk +
                            " unknowns with " + obs + " knowns");

        // At.P.A.u = At.P.L

        DoubleMatrix tA = A.transpose().copy(); // a copy: tA is overwritten below and may share A's elements
        // At.P is built once in t3 and reused for the normal matrix and the right-hand side.
        // Example: obs=5, unk=2 gives t3 2x5 and t1 2x2.
        DoubleMatrixMath.multiply(t3, tA, P); // t3 = At.P
        DoubleMatrixMath.multiply(t1, t3, A); // t1 = At.P.A
        DoubleMatrixMath.invert(t2, t1); // t2 = inv(t1)
        DoubleMatrixMath.multiply(tA, t2, t3); // tA = t2.At.P
        DoubleMatrixMath.multiply(u, tA, L); // u = tA.L

    }

    /**
     * Calculate the matrix 'r' of residuals (i.e. differences between observed
     * results 'L' and calculated results 'A.u')
     */
    static public void residuals(DoubleMatrix u, DoubleMatrix A,
                                 DoubleMatrix L, DoubleMatrix r,
                                 DoubleMatrix t1, boolean sum) {

        int obs = A.getRowCount();
        int col;
        // A is obs x col, so u must be col x 1; r, L and t1 must all be obs x 1.
        if ((col = A.getColumnCount()) != u.getRowCount())
            throw new IllegalArgumentException("DoubleLeastSquares : 'Unknown' matrix " +
                    "must have " + col + " columns");
        if (u.getColumnCount() != 1)
            throw new IllegalArgumentException("DoubleLeastSquares : 'Unknown' " +
                    "matrix must have only one column");

        if (obs != L.getRowCount())
            throw new IllegalArgumentException("DoubleLeastSquares : 'Target' " +
                    "matrix must have " + obs + " rows");
        if (L.getColumnCount() != 1)
            throw new IllegalArgumentException("DoubleLeastSquares : 'Target' " +
                    "matrix must have only one column");

        if (obs != r.getRowCount())
            throw new IllegalArgumentException("DoubleLeastSquares : 'residu' " +
                    "matrix must have " + obs + " rows");
        if (r.getColumnCount() != 1)
            throw new IllegalArgumentException("DoubleLeastSquares : 'residu' " +
                    "matrix must have only one column");

        if (obs != t1.getRowCount())
            throw new IllegalArgumentException("DoubleLeastSquares : 'temp1' " +
                    "matrix must have " + obs + " rows");
        if (t1.getColumnCount() != 1)
            throw new IllegalArgumentException("DoubleLeastSquares : 'temp1' " +
                    "matrix must have only one column");

        // t1 receives the calculated results A.u before they are combined with L.
        DoubleMatrixMath.multiply(t1, A, u);
        // The sign is A.u - L, not L - A.u. With sum set, L is added instead.
        if (sum)
            DoubleMatrixMath.add(r, t1, L); // residus = A.u + L
        else
            DoubleMatrixMath.substract(r, t1, L); // residus = A.u - L
    }

    /**
     * Calculate the standard deviation using the 'sum of the square of the
     * errors' square root divided by the number of degrees of liberty
     */
    static public double fault(DoubleMatrix r, int obs, int unk) {
        // r' . r is the sum of squared residuals. Example: r = [1,2,2], obs=5, unk=2 gives
        // sqrt(9/3), about 1.732. With obs equal to unk the divisor is 0, giving Infinity, or NaN
        // when all residuals are 0.
        DoubleMatrix res = DoubleDenseMatrix.create(1, 1);
        DoubleMatrixMath.multiply(res, r.transpose(), r);
        return (Math.sqrt(res.getElement(0, 0) / (obs - unk)));
    }

    /**
     * Calculate the standard deviation using the 'sum of the square of the
     * errors' square root divided by the number of degrees of liberty
     */
    static public double msqe(DoubleMatrix r, int obs, int unk) {
        // Same formula as fault: sqrt(r'.r / (obs - unk)).
        DoubleMatrix res = DoubleDenseMatrix.create(1, 1);
        DoubleMatrixMath.multiply(res, r.transpose(), r);
        return (Math.sqrt(res.getElement(0, 0) / (obs - unk)));
    }

    /**
     * Calculate the standard deviation using the 'sum of the square of the
     * errors' square root divided by the number of degrees of liberty
     */
    static public double msqe(DoubleMatrix A, DoubleMatrix P, int obs, int unk) {
        DoubleMatrix res = DoubleDenseMatrix.create(1, 1);
        DoubleDenseMatrix tAP = DoubleDenseMatrix.create(1, obs);
        DoubleMatrixMath.multiply(tAP, A.transpose(), P); // tAP = At.P
        DoubleMatrixMath.multiply(res, tAP, A);
        return (Math.sqrt(res.getElement(0, 0) / (obs - unk)));
    }

    /**
     * Calculate the weight matrix 'D' using matrix 'A' D = inv(At.A)
     */
    static public void calcWeightMatrix(DoubleMatrix D, DoubleMatrix A,
                                        DoubleMatrix t1) {
        int obs = A.getRowCount();
        int unk = A.getColumnCount();
        // Compute weight D matrix
        DoubleMatrixMath.multiply(t1, A.transpose(), A);
        // t1 must be unk x unk; D receives inv(At.A).
        DoubleMatrixMath.invert(D, t1);
    }
}
