package com.torvibex.toolx.math.problem;

import java.util.ArrayList;

/**
 * A problem defined by unknown parameters and observations.
 */
public final class ParameterProblem {
	
	private Parameter[] parameters;
	private ObservationEquation[] observations;
	
	/**
	 * Create a problem from the given parameters and observations.
	 * @param parameters
	 * @param observations
	 */
	public ParameterProblem(final Parameter[] parameters, final ObservationEquation[] observations) {
		// At least one parameter is required. The observations may be empty here, but
		// getObservationError then computes 0 / 0 and returns NaN.
		if (parameters.length == 0) {
			throw new IllegalArgumentException(
					"ParameterProblem : There are no parameters to find");
		}
		// Both arrays are kept by reference, and the getters return those same arrays.
		this.parameters = parameters;
		this.observations = observations;
	}
	
	/**
	 * Get the list of parameters used in this problem.
	 * @return
	 */
	public final Parameter[] getParameters() {
		return this.parameters;
	}
	
	/**
	 * Get the number of parameters for this problem.
	 * @return
	 */
	public final int getParameterCount() {
		return this.parameters.length;
	}
	
	/**
	 * Get the parameter with the specified index.
	 * @param index
	 * @return
	 */
	public final Parameter getParameter(final int index) {
		return this.parameters[index];
	}
	
	/**
	 * Get the index of the parameter with the specified name. -1 if the name is
	 * unknown.
	 * @param name
	 * @return
	 */
	public final int indexOfName(final String name) {
		for (int index = 0; index < this.parameters.length; index++) {
			final String parameterName = this.parameters[index].getName();
			// Names are matched exactly, and with duplicate names the first index wins.
			if (parameterName.equals(name)) {
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * Get the list of observations used in this problem.
	 * @return
	 */
	public final ObservationEquation[] getObservations() {
		return this.observations;
	}
	
	/**
	 * Get the number of observations for this problem.
	 * @return
	 */
	public final int getObservationCount() {
		return this.observations.length;
	}
	
	/**
	 * Get the observation with the specified index.
	 * @param index
	 * @return
	 */
	public final ObservationEquation getObservation(final int index) {
		return this.observations[index];
	}
	
	/**
	 * Get the value that the specified equation predicts using the given
	 * parameter values.
	 * @param index the index of the observation;
	 * @param values
	 * @return
	 */
	public final double getObservationPredictedValue(final int index,
			final ParameterValues values) {
		return this.observations[index].getPredictedValue(values);
	}
	
	/**
	 * Get the target (i.e. observed) value of the specified observation.
	 * @param index
	 * @return
	 */
	public final double getObservationTargetValue(final int index) {
		return this.observations[index].getTargetValue();
	}
	
	/**
	 * Get the root-mean-square error of all observations for the specified
	 * parameter values.
	 * @param values
	 * @return
	 */
	public final double getObservationError(final ParameterValues values) {
		// Root mean square of target minus predicted. For example, residuals 3 and -4 give sqrt((9
		// + 16) / 2), about 3.54.
		double square = 0;
		for (int index = 0; index < this.observations.length; index++) {
			final double target = getObservationTargetValue(index);
			final double predicted = getObservationPredictedValue(index, values);
			final double residual = target - predicted;
			square += (residual * residual);
		}
		return Math.sqrt(square / this.observations.length);
	}
	
	/**
	 * Get the root-mean-square error of all observations if the specified
	 * parameter index was set to the specified value.
	 * @param values
	 * @param index
	 * @param value
	 * @return
	 */
	public final double getObservationErrorForValue(final ParameterValues values,
			final int index, final double value) {
		// The value is overwritten in place and then put back, so the caller's values end
		// unchanged unless an observation throws in between.
		final double oldValue = values.setValueByIndex(index, value);
		final double error = getObservationError(values);
		values.setValueByIndex(index, oldValue);
		return error;
	}
	
	/**
	 * Get a list of indexes for an array of parameters. This may be necessary
	 * when only some of the parameters are unknown.
	 * @param parameters
	 * @return
	 */
	public final int[] getParameterIndexes(final ArrayList<Parameter> parameters) {
		final int[] indexes = new int[parameters.size()];
		for (int i = 0; i < indexes.length; i++) {
			final Parameter parameter = parameters.get(i);
			// An unknown name gives -1 in the result, which fails when it is used as an array
			// index.
			indexes[i] = indexOfName(parameter.getName());
		}
		return indexes;
	}

}
