package com.torvibex.toolx.math.problem;

/**
 * An observation whose value can be predicted from parameter values.
 */
public interface ObservationEquation {
	
	/**
	 * Get the target (i.e. observed) value for this observation. This value is
	 * constant for a particular observation.
	 * @return
	 */
	public double getTargetValue();
	
	/**
	 * Get the value that the equation predicts for these values of the
	 * parameters.
	 * @param values
	 * @return
	 */
	public double getPredictedValue(final ParameterValues values);

}
