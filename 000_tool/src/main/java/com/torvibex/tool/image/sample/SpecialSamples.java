package com.torvibex.tool.image.sample;

/**
 * The special sample values of a raster: the missing (no data) value, if any.
 */
public final class SpecialSamples {
    private final Double missing;

    /** No special samples. */
    public SpecialSamples() {
        this(null);
    }

    /** The given missing value (null for none). */
    public SpecialSamples(Double missing) {
        this.missing = missing;
    }

    /** The missing sample value, NaN when there is none. */
    public double getMissingSample() {
        return this.missing == null ? Double.NaN : this.missing;
    }

    /** True when there is a missing value. */
    public boolean hasMissingSample() {
        return this.missing != null;
    }

    /** True when v is the missing value. */
    public boolean isMissing(double v) {
        if (this.missing == null) {
            return false;
        }
        double m = this.missing;
        return v == m || (Double.isNaN(v) && Double.isNaN(m));
    }
}
