package com.torvibex.toolx.math.problem;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.math.DoubleDenseMatrix;
import com.torvibex.toolx.math.DoubleLeastSquares;

/**
 * Solvers that find parameter values minimising the observation errors.
 */
public final class ProblemSolver {
	
	private ProblemSolver() {
	}
	
	/**
	 * Find the values of the parameters given by ranges that will result in a
	 * minimal total error of all the observations. The rest of the parameters
	 * will be kept constant at the specified values.
	 * 
	 * This method does not solve systems of equations. It does _not_ find
	 * parameter values that result in observations to have their exact
	 * prediction value. This method only tries to minimise the errors in least
	 * squares sense.
	 * 
	 * This method first determines the best values for each parameter
	 * separately (by sampling their ranges) and then sets the value of the
	 * parameter that results in the least total observations' error. Then the
	 * values are sampled again, etc.
	 */
	public static void findOneByOne(final ParameterProblem problem, final ParameterValues values,
			final ParameterValueRange[] ranges, final boolean verbose) {
		// An empty range list leaves the values untouched.
		if (ranges.length == 0) {
			return;
		}
		if (verbose) {
			Message.print("ProblemSolver", "Starting one-by-one with error "
					+ values.getObservationError());
		}
		if (verbose) {
			values.print();
		}
		// There are always 20 rounds with no convergence test. Each round sets only one parameter,
		// then halves every range around the current values.
		final int iterations = 20;
		for (int iteration = 0; iteration < iterations; iteration++) {
			final double[] bestValues = new double[ranges.length];
			for (int index = 0; index < ranges.length; index++) {
				final ParameterValueRange range = ranges[index];
				// Each range is searched alone against the same unchanged values, so the best
				// values are not combined.
				bestValues[index] = range.findBestValue(values);
			}
			int bestIndex = 0;
			// The single parameter whose best value lowers the error most is picked, and ties keep
			// the lower index.
			double minError = problem.getObservationErrorForValue(values, ranges[0]
					.getParameterIndex(), bestValues[0]);
			for (int index = 1; index < ranges.length; index++) {
				final ParameterValueRange range = ranges[index];
				final double error = problem.getObservationErrorForValue(
						values, range.getParameterIndex(), bestValues[index]);
				if (error < minError) {
					bestIndex = index;
					minError = error;
				}
			}
			values.setValueByIndex(ranges[bestIndex].getParameterIndex(),
					bestValues[bestIndex]);
			if (verbose) {
				Message.print("ProblemSolver", "Iteration " + iteration + " error "
						+ problem.getObservationError(values));
			}
			if (verbose) {
				values.printByIndex(ranges[bestIndex].getParameterIndex());
			}
			// The caller's range objects are narrowed in place, each side toward the current value
			// by half per round.
			for (int index = 0; index < ranges.length; index++) {
				ranges[index].scaleRange(0.5, values);
			}
		}
		if (verbose) {
			Message.print("ProblemSolver", "Ended with error " + values.getObservationError());
		}
		if (verbose) {
			values.print();
		}
	}
	
	/**
	 * This walks all sample combinations recursively. The depth selects the range, and only the
	 * deepest level evaluates the error. minValues holds the best full set found so far, and each
	 * range's current value is one of its samples.
	 */
	private static void sampleCombinations(final ParameterProblem problem,
			final ParameterValues values, final ParameterValueRange[] ranges, final int index,
			final ParameterValues minValues, final boolean verbose) {
		final ParameterValueRange range = ranges[index];
		final boolean isLast = (index == ranges.length - 1);
		final int parameterIndex = range.getParameterIndex();
		// The last sample is oldValue itself, so the loop leaves this parameter as it found it.
		final double oldValue = values.getValueByIndex(parameterIndex);
		// minError is read again at every call, so deeper levels compare against improvements
		// found in earlier branches.
		double minError = minValues.getObservationError();
		final int sampleCount = range.getSampleCount(true);
		if (verbose) {
			Message.print("ProblemSolver", "Sampling " + sampleCount + " samples for parameter '"
					+ problem.getParameter(parameterIndex).getName() + "'");
		}
		for (int subIndex = 0; subIndex < sampleCount; subIndex++) {
			final double value = range.getSampleValue(true, subIndex, oldValue);
			values.setValueByIndex(parameterIndex, value);
			if (!isLast) {
				sampleCombinations(problem, values, ranges, index + 1, minValues, verbose);
			} else {
				final double error = values.getObservationError();
				// Only a strict improvement replaces the best set, and ties keep the earlier
				// combination.
				if (error < minError) {
					values.copyTo(minValues);
					minError = error;
				}
			}
		}
	}
	
	/**
	 * Determine the best parameter values by sampling them in all combinations.
	 * This may require a long time, i.e. this method should only be used for
	 * small problems, i.e. problems with few parameters and few samples per
	 * parameter.
	 */
	public static void findInAllCombinations(final ParameterProblem problem,
			final ParameterValues values, final ParameterValueRange[] ranges, final boolean verbose) {
		if (ranges.length == 0) {
			return;
		}
		if (verbose) {
			Message.print("ProblemSolver", "Starting all-combinations with error "
					+ values.getObservationError());
		}
		if (verbose) {
			values.print();
		}
		// This count is used only for logging. Two ranges with stepCount 4 give 6 * 6 = 36, and
		// very large products wrap around in int.
		int totalSampleCount = 1;
		for (int i = 0; i < ranges.length; i++) {
			totalSampleCount *= ranges[i].getSampleCount(true);
		}
		if (verbose) {
			Message.print("ProblemSolver", "Sampling all " + totalSampleCount + " combinations");
		}
		// Starting from a copy makes the initial values the best set unless some sample beats them
		// strictly.
		final ParameterValues minValues = values.copy();
		sampleCombinations(problem, values, ranges, 0, minValues, verbose);
		minValues.copyTo(values);
		if (verbose) {
			Message.print("ProblemSolver", "Ended with error " + values.getObservationError());
		}
		if (verbose) {
			values.print();
		}
	}
	
	/**
	 * Numerically estimate the partial derivative of an observation with
	 * respect to one parameter, using a central difference.
	 */
	private static double getPartial(final ObservationEquation observation,
			final int parameterIndex, final ParameterValues values) {
		final Parameter parameter = values.getProblem().getParameter(parameterIndex);
		final double value = values.getValueByIndex(parameterIndex);
		// The step is 1e-6 in the parameter's own units, but degree angles use 0.001.
		double step = 1e-06;
		if (parameter.getType().equals("Angle") && parameter.getUnit().equals("Degree")) {
			step = 0.001;
		}
		// This is a central difference, (f(v + h/2) - f(v - h/2)) / h, with the divisor taken as
		// the actual high minus low values.
		final double lowValue = value - step * 0.5;
		final double highValue = value + step * 0.5;
		values.setValueByIndex(parameterIndex, lowValue);
		final double lowPredicted = observation.getPredictedValue(values);
		values.setValueByIndex(parameterIndex, highValue);
		final double highPredicted = observation.getPredictedValue(values);
		// The original value is restored, so the values are unchanged after the call unless the
		// observation throws.
		values.setValueByIndex(parameterIndex, value);
		return (highPredicted - lowPredicted) / (highValue - lowValue);
	}
	
	/**
	 * Adjust the given parameters to get a least squares solution for them. The
	 * parameters to adjust must be given by index. Other parameters are kept
	 * constant.
	 * @return Whether we could successfully adjust the parameters. If an
	 *         iteration produces larger errors, this method will break its loop
	 *         and return false.
	 */
	public static boolean findWithAdjustment(final ParameterProblem problem,
			final ParameterValues values, int parameterIndexes[], final boolean verbose) {
		// Set up the parameters and matrices for the adjustment:
		if (parameterIndexes == null) {
			// A null index list means all parameters are adjusted.
			parameterIndexes = new int[problem.getParameterCount()];
			for (int i = 0; i < parameterIndexes.length; i++) {
				parameterIndexes[i] = i;
			}
		}
		final int parameterCount = parameterIndexes.length;
		final int observationCount = problem.getObservationCount();
		// There must be at least as many observations as adjusted parameters.
		if (observationCount < parameterCount) {
			throw new IllegalArgumentException("ProblemSolver : Cannot find " + parameterCount
					+ " parameters with only " + observationCount + " observations");
		}
		// The matrices are allocated once and reused in every iteration.
		final DoubleDenseMatrix delta = DoubleDenseMatrix.create(parameterCount, 1);
		final DoubleDenseMatrix partials = DoubleDenseMatrix.create(observationCount,
				parameterCount);
		final DoubleDenseMatrix residuals = DoubleDenseMatrix.create(observationCount, 1);
		final DoubleDenseMatrix workMatrix1 = DoubleDenseMatrix.create(parameterCount,
				parameterCount);
		final DoubleDenseMatrix workMatrix2 = DoubleDenseMatrix.create(parameterCount,
				parameterCount);
		// Start the iteration:
		if (verbose) {
			Message.print("ProblemSolver", "Starting adjustment with error "
					+ values.getObservationError());
		}
		if (verbose) {
			for (int i = 0; i < parameterIndexes.length; i++) {
				Message.print("ProblemSolver", "Adjusting parameter " + parameterIndexes[i]
						+ " (" + problem.getParameter(parameterIndexes[i]).getName() + ")");
			}
		}
		if (verbose) {
			Message.print("ProblemSolver", "The initial parameter values are:");
		}
		if (verbose) {
			values.print();
		}
		final int iterations = 12;
		for (int iteration = 0; iteration < iterations; iteration++) {
			if (verbose) {
				Message.print("ProblemSolver", "Iteration " + (iteration + 1) + ":");
			}
			// Calculate the remaining error vector and the Jacobian matrix:
			for (int row = 0; row < observationCount; row++) {
				// The residual is target minus predicted, and the resulting delta is added to the
				// parameters below.
				final double residual = problem.getObservationTargetValue(row)
						- problem.getObservationPredictedValue(row, values);
				residuals.setElement(row, 0, residual);
				for (int col = 0; col < parameterCount; col++) {
					final double value = getPartial(problem
							.getObservation(row), parameterIndexes[col], values);
					partials.setElement(row, col, value);
				}
			}
			// Calculate the delta vector from Jacobian and error:
			DoubleLeastSquares.calc(delta, partials, residuals, workMatrix1, workMatrix2);
			if (verbose) {
				for (int row = 0; row < parameterCount; row++) {
					Message.print("ProblemSolver", "Change "
							+ problem.getParameter(parameterIndexes[row]).getName() + ": "
							+ delta.getElement(row, 0));
				}
			}
			// This is the squared length of delta, so the limit 1e-6 below is a step length of
			// 1e-3.
			double changeSquareSum = 0;
			for (int row = 0; row < parameterCount; row++) {
				changeSquareSum += Numbers.square(delta.getElement(row, 0));
			}
			if (verbose) {
				Message.print("ProblemSolver", "Change size: " + changeSquareSum);
			}
			// Calculate the remaining error from this new delta:
			final ParameterValues values2 = values.copy();
			for (int row = 0; row < parameterCount; row++) {
				final int parIndex = parameterIndexes[row];
				values2.setValueByIndex(parIndex, values.getValueByIndex(parIndex)
						+ delta.getElement(row, 0));
			}
			if (verbose) {
				Message.print("ProblemSolver", "Remaining error " + values2.getObservationError());
			}
			// Copy the new values or break the iteration loop:
			if (values2.getObservationError() >= values.getObservationError()) {
				if (verbose) {
					Message.print("ProblemSolver",
							"Breaking iteration loop because the error increases");
				}
				return false;
			} else {
				values2.copyTo(values);
			}
			// Stop the iteration if the changes are small enough:
			if (iteration > 0 && changeSquareSum < 1e-6) {
				break;
			}
		}
		if (verbose) {
			Message.print("ProblemSolver", "Ended with remaining error "
					+ values.getObservationError());
		}
		if (verbose) {
			Message.print("ProblemSolver", "The final parameter values are:");
		}
		if (verbose) {
			values.print();
		}
		return true;
	}
	
	/**
	 * Iterate adjustments, using all the parameters. See findWithAdjustment.
	 * This will not work if a linear dependency exists between the equations!
	 * @return Whether we could successfully adjust the parameters. If an
	 *         iteration produces larger errors, this method will break its loop
	 *         and return false.
	 */
	public static boolean findAllWithAdjustment(final ParameterProblem problem,
			final ParameterValues values, final boolean verbose) {
		return findWithAdjustment(problem, values, null, verbose);
	}
	
}
