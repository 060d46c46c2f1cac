package com.torvibex.toolx.math.problem;

/**
 * A named parameter with a type and a unit.
 */
public final class Parameter {
	
	// Possible type values :
	public static final String TYPE_SCALAR = "Scalar"; // just a number
	public static final String TYPE_LENGTH = "Length";
	public static final String TYPE_ANGLE = "Angle";
	public static final String TYPE_INDEX = "Index"; // integer value as double
	
	// Possible unit values :
	public static final String UNIT_NONE = "None";
	public static final String UNIT_METER = "Meter"; // for TYPE_LENGTH
	public static final String UNIT_RAD = "Radian"; // for TYPE_ANGLE
	/**
	 * ProblemSolver.getPartial compares the literal texts "Angle" and "Degree", which equal
	 * TYPE_ANGLE and UNIT_DEG, to choose a larger derivative step.
	 */
	public static final String UNIT_DEG = "Degree"; // for TYPE_ANGLE

	/**
	 * The type and unit are free strings and are not checked against the constants here.
	 */
	private String name;
	private String type;
	private String unit;
	
	/**
	 * Create a new parameter with the given values.
	 * @param name
	 * @param type
	 * @param unit
	 */
	public Parameter(final String name, final String type, final String unit) {
		this.name = name;
		this.type = type;
		this.unit = unit;
	}
	
	/**
	 * Get the name of this parameter.
	 * @return
	 */
	public final String getName() {
		return this.name;
	}
	
	/**
	 * Get the type of this parameter (see TYPE_* constants).
	 * @return
	 */
	public final String getType() {
		return this.type;
	}
	
	/**
	 * Get the unit of this parameter (see UNIT_* constants).
	 * @return
	 */
	public final String getUnit() {
		return this.unit;
	}
	
}
