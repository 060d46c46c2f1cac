package com.torvibex.toolx.math.problem;

/**
 * A sampled value range for one parameter of a problem.
 */
public final class ParameterValueRange {

	private ParameterProblem problem;
	private int parameterIndex;
	private double minValue;
	private double maxValue;
	private int stepCount;
	
	/**
	 * Create a new range for one parameter.
	 * @param problem
	 * @param parameterIndex
	 * @param minValue
	 * @param maxValue
	 * @param stepCount
	 */
	public ParameterValueRange(final ParameterProblem problem, final int parameterIndex,
			final double minValue, final double maxValue, final int stepCount) {
		// The step count must be at least 1 because it divides in the interpolation. A min equal
		// to max is allowed, and then every sample has that one value.
		if (stepCount <= 0) {
			throw new IllegalArgumentException(
					"ParameterValueRange : Invalid stepcount " + stepCount);
		}
		if (maxValue < minValue) {
			throw new IllegalArgumentException("ParameterValueRange : Invalid min..max range "
					+ minValue + " to " + maxValue);
		}
		this.problem = problem;
		this.parameterIndex = parameterIndex;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.stepCount = stepCount;
	}
	
	/**
	 * Get the index of the variable this object samples.
	 * @return
	 */
	public final int getParameterIndex() {
		return this.parameterIndex;
	}
	
	/**
	 * Get how many subrange divisions this range has.
	 * @param includeCurrent
	 * @return
	 */
	public final int getSampleCount(final boolean includeCurrent) {
		// Grid samples 0..stepCount give stepCount + 1 points. With includeCurrent, one extra slot
		// holds the current value, so stepCount 4 gives 5 or 6.
		return (includeCurrent ? this.stepCount + 2 : this.stepCount + 1);
	}
	
	/**
	 * Get the value for a subrange division. 0 for min, stepCount for max, and
	 * others equally spaced between.
	 * @param includeCurrent
	 * @param sample
	 * @param currentValue
	 * @return
	 */
	public final double getSampleValue(final boolean includeCurrent, final int sample,
			final double currentValue) {
		if (sample == 0) {
			return this.minValue;
		} else if (sample == this.stepCount) {
			return this.maxValue;
		} else if (includeCurrent && sample == this.stepCount + 1) {
			return currentValue;
		} else {
			// With min 0, max 10 and stepCount 4, sample 1 gives 2.5. The two ends are returned
			// directly rather than computed.
			return this.minValue + sample * (this.maxValue - this.minValue) / this.stepCount;
		}
	}
	
	/**
	 * Determine the best value of the parameter by sampling the range.
	 * @param values
	 * @return
	 */
	public final double findBestValue(final ParameterValues values) {
		// The search starts from the current value and its error, so a sample replaces it only
		// when strictly better. Ties keep the earlier value.
		double bestValue = values.getValueByIndex(this.parameterIndex);
		double bestError = this.problem.getObservationError(values);
		for (int index = 0; index <= this.stepCount; index++) {
			double value;
			if (index == 0) {
				value = this.minValue;
			} else if (index == this.stepCount) {
				value = this.maxValue;
			} else {
				value = this.minValue + index * (this.maxValue - this.minValue) / this.stepCount;
			}
			final double error = this.problem.getObservationErrorForValue(values,
					this.parameterIndex, value);
			if (error < bestError) {
				bestValue = value;
				bestError = error;
			}
		}
		return bestValue;
	}
	
	/**
	 * Multiply this range with the specified scale, relative to the value the
	 * parameter has in the given values. Values outside the current MinMax
	 * range are not accepted, i.e. the parameter range can only become
	 * smaller.
	 * @param scale
	 * @param values
	 */
	public final void scaleRange(final double scale, final ParameterValues values) {
		if (scale <= 0.0) {
			throw new IllegalArgumentException("ParameterValueRange : Invalid scale " + scale);
		}
		// Each side shrinks toward the current value by the scale, and a value outside the range
		// gives that side zero width. With min 0, max 10, value 4 and scale 0.5, the new range is
		// 2 to 7.
		final double value = values.getValueByIndex(this.parameterIndex);
		double lowerSized = value - this.minValue;
		if (lowerSized < 0.0) {
			lowerSized = 0.0;
		}
		double upperSized = this.maxValue - value;
		if (upperSized < 0.0) {
			upperSized = 0.0;
		}
		final double newMinValue = value - scale * lowerSized;
		final double newMaxValue = value + scale * upperSized;
		// Each bound only moves inward, so a scale above 1 leaves the range as it is.
		if (newMinValue > this.minValue) {
			this.minValue = newMinValue;
		}
		if (newMaxValue < this.maxValue) {
			this.maxValue = newMaxValue;
		}
	}

}
