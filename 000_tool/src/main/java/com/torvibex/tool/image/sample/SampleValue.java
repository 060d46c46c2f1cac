package com.torvibex.tool.image.sample;

/**
 * One sample value read from or written to a raster, as a double, with a flag telling that it
 * is the missing (no data) value of its source.
 */
public final class SampleValue {
    private double value;
    private boolean missing;

    private SampleValue(double value) {
        this.value = value;
    }

    /** Creates a normal sample value. */
    public static SampleValue create(double value) {
        return new SampleValue(value);
    }

    /** The value. */
    public double getValue() {
        return this.value;
    }

    /** True when the value is the missing value of its source. */
    public boolean isMissing() {
        return this.missing;
    }

    /** Sets a normal (not missing) value. */
    public void setNormalValue(double value) {
        this.value = value;
        this.missing = false;
    }

    /** Sets a value that is the missing value of its source. */
    public void setMissingValue(double value) {
        this.value = value;
        this.missing = true;
    }

    @Override
    public String toString() {
        return this.missing ? "missing(" + this.value + ")" : "" + this.value;
    }
}
