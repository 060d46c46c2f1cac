package com.torvibex.toolx.math.problem;

import com.torvibex.tool.message.Message;

/**
 * A set of values for the parameters of a problem.
 */
public final class ParameterValues {

	private ParameterProblem problem;
	private double[] values;
	
	/**
	 * Create a parameter values object for the given problem. The length of the
	 * values array must match the number of parameters in the problem.
	 * @param problem
	 * @param values
	 */
	public ParameterValues(final ParameterProblem problem, final double[] values) {
		// The array is kept by reference, so getValues and any outside writes share it with this
		// object.
		if (problem.getParameterCount() != values.length) {
			throw new IllegalArgumentException(
					"ParameterValues : Invalid number of values " + values.length +
					" for " + problem.getParameterCount() + " parameters");
		}
		this.problem = problem;
		this.values = values;
	}
	
	/**
	 * Get the problem this object belongs to.
	 * @return
	 */
	public final ParameterProblem getProblem() {
		return this.problem;
	}
	
	/**
	 * Get the parameter description of the specified value.
	 * @param index
	 * @return
	 */
	public final Parameter getParameter(final int index) {
		return this.problem.getParameter(index);
	}
	
	/**
	 * Get the number of values in this object.
	 * @return
	 */
	public final int getValueCount() {
		return this.values.length;
	}
	
	/**
	 * Get all the parameter values of this object.
	 * @return
	 */
	public final double[] getValues() {
		return this.values;
	}
	
	/**
	 * Get the value belonging to a parameter, i.e. it has the specified index.
	 * @param index
	 * @return
	 */
	public final double getValueByIndex(final int index) {
		return this.values[index];
	}
	
	/**
	 * Get the value belonging to a parameter, i.e. it has the specified name.
	 * @param parameter
	 * @return
	 */
	public final double getValue(final Parameter parameter) {
		// The lookup is by name, so a Parameter object from elsewhere works when its name matches.
		// An unknown name gives -1 and the array access throws.
		final int index = this.problem.indexOfName(parameter.getName());
		return this.values[index];
	}
	
	/**
	 * Set the value belonging to a parameter with the specified index.
	 * @param index
	 * @param value
	 * @return the old value
	 */
	public final double setValueByIndex(final int index, final double value) {
		// The old value is returned so a caller can restore it after a trial evaluation, as
		// getObservationErrorForValue does.
		final double old = this.values[index];
		this.values[index] = value;
		return old;
	}
	
	/**
	 * Set the value belonging to a parameter, i.e. it has the specified name.
	 * @param parameter
	 * @param value
	 * @return the old value
	 */
	public final double setValue(final Parameter parameter, final double value) {
		final int index = this.problem.indexOfName(parameter.getName());
		final double old = this.values[index];
		this.values[index] = value;
		return old;
	}
	
	/**
	 * Get the total observation error of all the observations for this
	 * parameter values object.
	 * @return
	 */
	public final double getObservationError() {
		return this.problem.getObservationError(this);
	}
	
	/**
	 * Print the parameter and its value for the specified index.
	 * @param index
	 */
	public final void printByIndex(final int index) {
		Message.print("ParameterValues", "Parameter " + index + " '"
				+ this.problem.getParameter(index).getName() + "' is " + this.values[index]);
	}
	
	/**
	 * Print the parameters and their values for this object.
	 */
	public final void print() {
		for (int index = 0; index < this.problem.getParameterCount(); index++) {
			printByIndex(index);
		}
	}
	
	/**
	 * Create a copy of this object and its data.
	 * @return
	 */
	public final ParameterValues copy() {
		// A new array is allocated, so changing the copy does not affect this object.
		final ParameterValues result = new ParameterValues(this.problem,
				new double[this.values.length]);
		for (int index = 0; index < this.values.length; index++) {
			result.values[index] = this.values[index];
		}
		return result;
	}
	
	/**
	 * Copy the data of this object to another object.
	 * @param result
	 */
	public final void copyTo(final ParameterValues result) {
		// The result must hold at least this many values. Its problem is not checked.
		for (int index = 0; index < this.values.length; index++) {
			result.values[index] = this.values[index];
		}
	}

}
