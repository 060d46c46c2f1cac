package com.torvibex.toolx.math.statistics;

import com.torvibex.toolx.math.DoubleDenseMatrix;
import com.torvibex.toolx.math.DoubleLeastSquares;
import com.torvibex.toolx.math.DoubleMatrix;

/**
 * A class using to create a parabola to the data passed as parameter
 * */
public class ParaboleFit {
    /**
     * Design matrix
     */
    private DoubleMatrix designMatrix;
    /**
     * Computed parameters
     */
    private DoubleMatrix coefficients;
    /**
     * Observations array
     */
    private DoubleMatrix targets;
    /**
     * Residuals (related to the computed parameters)
     */
    private DoubleMatrix residuals;
    /**
     * Work area for the least squares operator
     */
    private DoubleMatrix normalMatrix;
    /**
     * Work area for the least squares operator
     */
    private DoubleMatrix normalInverse;
    /**
     * The work area
     */
    private DoubleMatrix residualWork;
    /**
     * The number of observations
     */
    private int rowCount;
    /**
     * The number of parameters to compute
     */
    private int paramCount;
    /**
     * Data values
     */
    private double[] xValues;
    private double[] yValues;
    /**
     * Number of data points.
     */
    private int pointCount;
    private double standardDeviation;

    /**
     * Create a new Parabole using data provided as parameters
     */
    public ParaboleFit(double[] xValues, double[] yValues, int pointCount) {
        // Only the first pointCount entries are copied, so both arrays must hold at least that
        // many values or the copy throws ArrayIndexOutOfBoundsException.
        this.pointCount = pointCount;
        this.xValues = new double[this.pointCount];
        this.yValues = new double[this.pointCount];
        for(int i=0;i<pointCount;i++) {
            this.xValues[i] = xValues[i];
            this.yValues[i] = yValues[i];
        }
        doIt();
    }

    /**
     * Rebuilds every matrix from xValues and yValues on each call, so calling it again repeats the
     * same fit.
     */
    public void doIt() {
        rowCount = pointCount;
        // Three parameters give the model y = a*x*x + b*x + c, so the vertex of the fitted
        // parabola may lie anywhere.
        paramCount = 3;
        designMatrix = DoubleDenseMatrix.create(rowCount,paramCount);
        targets = DoubleDenseMatrix.create(rowCount,1);
        coefficients = DoubleDenseMatrix.create(paramCount,1);
        residuals = DoubleDenseMatrix.create(rowCount,1);
        normalMatrix = DoubleDenseMatrix.create(paramCount,paramCount);
        normalInverse = DoubleDenseMatrix.create(paramCount,paramCount);
        residualWork = DoubleDenseMatrix.create(rowCount,1);
        // Fill the design matrix
        for (int i=0;i<pointCount;i++) {
            double x = xValues[ i ];
            // Column 0 holds x squared, column 1 x and column 2 the constant term; for example
            // x = 3 gives the row [9, 3, 1].
            designMatrix.setElement(i,0,x*x);
            designMatrix.setElement(i,1,x);
            designMatrix.setElement(i,2,1.0);
            targets.setElement(i,0,yValues[i]);
        }
        // Solve for the parameters
        DoubleLeastSquares.calc(coefficients,designMatrix,targets,normalMatrix,normalInverse);
        // Compute the residuals
        DoubleLeastSquares.residuals(coefficients,designMatrix,targets,residuals,residualWork,false);
        // The residuals must be computed before this line, since msqe reads them together with the
        // observation and parameter counts.
        standardDeviation = DoubleLeastSquares.msqe(residuals,rowCount,paramCount);
    }

    public double getStandardDeviation() {
        return standardDeviation;
    }
}
