/*
 * Checks least squares and parabola fitting, inversion across dense, sparse, tiled and
 * block-diagonal matrix classes, a singular determinant, in-place squaring, a nonlinear parameter
 * adjustment, and that the multi-threaded product and inverse agree with the single-threaded ones.
 * Start.init runs once before the tests.
 */
package com.torvibex.toolx.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.start.Start;
import com.torvibex.toolx.math.problem.ObservationEquation;
import com.torvibex.toolx.math.problem.Parameter;
import com.torvibex.toolx.math.problem.ParameterProblem;
import com.torvibex.toolx.math.problem.ParameterValues;
import com.torvibex.toolx.math.problem.ProblemSolver;
import com.torvibex.toolx.math.statistics.ParaboleFit;

import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Least squares, parameter problems and the multi-threaded matrix product. */
class MathTest {
    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    @Test
    void fitsALineByLeastSquares() {
        double[] x = {0, 1, 2, 3, 4};
        DoubleDenseMatrix a = DoubleDenseMatrix.create(5, 2);
        DoubleDenseMatrix l = DoubleDenseMatrix.create(5, 1);
        for (int i = 0; i < x.length; i++) {
            a.setElement(i, 0, 1);
            a.setElement(i, 1, x[i]);
            // The noise alternates +0.1, -0.1, +0.1, -0.1, +0.1. Its mean is 0.02 and it has zero
            // covariance with x (weights -2, -1, 0, 1, 2), so the fit is intercept 2.02 and slope
            // exactly 3.
            l.setElement(i, 0, 2 + 3 * x[i] + (i % 2 == 0 ? 0.1 : -0.1));
        }
        DoubleDenseMatrix u = DoubleDenseMatrix.create(2, 1);
        DoubleLeastSquares.calc(u, a, l, DoubleDenseMatrix.create(2, 2), DoubleDenseMatrix.create(2, 2));
        assertEquals(2.02, u.getElement(0, 0), 1e-9);
        assertEquals(3.0, u.getElement(1, 0), 1e-9);
        DoubleDenseMatrix r = DoubleDenseMatrix.create(5, 1);
        DoubleLeastSquares.residuals(u, a, l, r, DoubleDenseMatrix.create(5, 1), false);
        // Residuals are fitted minus observed: at x = 0, 2.02 - 2.1 = -0.08. The five residuals
        // are three of -0.08 and two of 0.12.
        assertEquals(-0.08, r.getElement(0, 0), 1e-9);
        // msqe divides by 5 observations minus 2 unknowns: sqrt((0.0192 + 0.0288) / 3), which is
        // about 0.1265.
        assertEquals(Math.sqrt((3 * 0.08 * 0.08 + 2 * 0.12 * 0.12) / 3), DoubleLeastSquares.msqe(r, 5, 2), 1e-9);
        // y = 2x^2 + 1 exactly: the fitted parabola leaves no deviation.
        assertEquals(0.0, new ParaboleFit(new double[] {-2, -1, 0, 1, 3}, new double[] {9, 3, 1, 3, 19}, 5).getStandardDeviation(), 1e-9);
    }

    @Test
    void fitsAParabolaWithALinearTerm() {
        // y = x^2 + 2x + 1 exactly.
        assertEquals(0.0, new ParaboleFit(new double[] {-2, -1, 0, 1, 3}, new double[] {1, 0, 1, 4, 16}, 5).getStandardDeviation(), 1e-9);
    }

    @Test
    void invertsIntoTheGivenMatrix() {
        // The values are row-major [[4, 7], [2, 6]] with determinant 24 - 14 = 10, so the inverse
        // is [[6, -7], [-2, 4]] / 10.
        DoubleDenseMatrix source = new DoubleDenseMatrix(2, 2, new double[] {4, 7, 2, 6}, false);
        DoubleMatrix[] matrices = {DoubleDenseMatrix.createCopy(source), new DoubleDenseMatrix0(source),
            new DoubleSparseMatrix(source), new DoubleTileMatrix(source)};
        for (DoubleMatrix m : matrices) {
            DoubleDenseMatrix inverse = DoubleDenseMatrix.create(2, 2);
            m.invert(inverse);
            assertArrayEquals(new double[] {0.6, -0.7}, inverse.getRow(0, null, 0, 2), 1e-12);
            assertArrayEquals(new double[] {-0.2, 0.4}, inverse.getRow(1, null, 0, 2), 1e-12);
            // Inverting into a separate matrix must leave the source row unchanged.
            assertArrayEquals(new double[] {4, 7}, m.getRow(0, null, 0, 2), 0);
        }
        // A block diagonal matrix may be inverted in place.
        DoubleSuperDiagMatrix blocks = new DoubleSuperDiagMatrix(2, 1);
        for (int i = 0; i < 4; i++) {
            // i / 2 and i % 2 walk (0,0), (0,1), (1,0), (1,1), copying the 2x2 source into the
            // block matrix.
            blocks.setElement(i / 2, i % 2, source.getElement(i / 2, i % 2));
        }
        blocks.invert(blocks);
        assertArrayEquals(new double[] {-0.2, 0.4}, blocks.getRow(1, null, 0, 2), 1e-12);
    }

    @Test
    void singularMatrixHasZeroDeterminant() {
        // The second row is twice the first, so the determinant is 0. Each call gets its own
        // clone, so the two never share one array.
        double[] values = {1, 2, 3, 2, 4, 6, 1, 0, 1};
        assertEquals(0.0, DoubleMatrixMath.getDeterminant(new DoubleDenseMatrix(3, 3, values.clone(), false)), 1e-9);
        assertEquals(0.0, DoubleMatrixMathMT.getDeterminant(new DoubleDenseMatrix(3, 3, values.clone(), false)), 1e-9);
    }

    @Test
    void squaresInPlace() {
        DoubleDenseMatrix single = new DoubleDenseMatrix(2, 2, new double[] {1, 2, 3, 4}, false);
        DoubleDenseMatrix multi = DoubleDenseMatrix.createCopy(single);
        // The output is also both inputs; [[1, 2], [3, 4]] squared is [[7, 10], [15, 22]], checked
        // with zero tolerance.
        DoubleMatrixMath.multiply(single, single, single);
        DoubleMatrixMathMT.multiply(multi, multi, multi);
        for (DoubleDenseMatrix m : new DoubleDenseMatrix[] {single, multi}) {
            assertArrayEquals(new double[] {7, 10}, m.getRow(0, null, 0, 2), 0);
            assertArrayEquals(new double[] {15, 22}, m.getRow(1, null, 0, 2), 0);
        }
    }

    @Test
    void solvesAParameterProblem() {
        // Distances from three known points to an unknown point (3, 4).
        double[][] stations = {{0, 0}, {10, 0}, {0, 10}, {10, 10}};
        Parameter px = new Parameter("x", Parameter.TYPE_LENGTH, Parameter.UNIT_METER);
        Parameter py = new Parameter("y", Parameter.TYPE_LENGTH, Parameter.UNIT_METER);
        ObservationEquation[] observations = new ObservationEquation[stations.length];
        for (int i = 0; i < stations.length; i++) {
            double[] s = stations[i];
            // The targets are 5, √65, √45 and √85 for the four stations. Each anonymous equation
            // captures its own station and target.
            double target = Math.hypot(3 - s[0], 4 - s[1]);
            observations[i] = new ObservationEquation() {
                public double getTargetValue() {
                    return target;
                }

                public double getPredictedValue(ParameterValues v) {
                    return Math.hypot(v.getValue(px) - s[0], v.getValue(py) - s[1]);
                }
            };
        }
        ParameterProblem problem = new ParameterProblem(new Parameter[] {px, py}, observations);
        // The start is (5, 5). findAllWithAdjustment returns true and updates the values in place
        // to (3, 4).
        ParameterValues values = new ParameterValues(problem, new double[] {5, 5});
        assertTrue(ProblemSolver.findAllWithAdjustment(problem, values, false));
        assertArrayEquals(new double[] {3, 4}, values.getValues(), 1e-6);
    }

    @Test
    void multiThreadedProductEqualsSingleThreaded() {
        // A fixed seed makes the random entries in [-0.5, 0.5) repeat from run to run.
        Random random = new Random(7);
        DoubleDenseMatrix left = DoubleDenseMatrix.create(60, 40);
        DoubleDenseMatrix right = DoubleDenseMatrix.create(40, 50);
        for (DoubleDenseMatrix m : new DoubleDenseMatrix[] {left, right}) {
            for (int i = 0; i < m.getRowCount(); i++) {
                for (int j = 0; j < m.getColumnCount(); j++) {
                    m.setElement(i, j, random.nextDouble() - 0.5);
                }
            }
        }
        DoubleDenseMatrix single = DoubleDenseMatrix.create(60, 50);
        DoubleDenseMatrix multi = DoubleDenseMatrix.create(60, 50);
        DoubleMatrixMath.multiply(single, left, right);
        DoubleMatrixMathMT.multiply(multi, left, right);
        for (int i = 0; i < 60; i++) {
            // Rows are compared within 1e-12 rather than exactly.
            assertArrayEquals(single.getRow(i, null, 0, 50), multi.getRow(i, null, 0, 50), 1e-12);
        }
        DoubleDenseMatrix square = DoubleDenseMatrix.create(40, 40);
        // The 40x40 Gram matrix of 60 random rows serves as a symmetric matrix to invert.
        DoubleMatrixMath.multiply(square, left.transpose(), left);
        DoubleDenseMatrix inverse = DoubleDenseMatrix.create(40, 40);
        DoubleDenseMatrix identity = DoubleDenseMatrix.create(40, 40);
        // A copy is inverted so that square remains intact for the check product.
        DoubleMatrixMathMT.invert(inverse, square.copy());
        DoubleMatrixMathMT.multiply(identity, square, inverse);
        for (int i = 0; i < 40; i++) {
            assertEquals(1.0, identity.getElement(i, i), 1e-9);
            // Each row checks its diagonal and one neighbour off the diagonal, wrapping from the
            // last row to column 0.
            assertEquals(0.0, identity.getElement(i, (i + 1) % 40), 1e-9);
        }
    }
}
