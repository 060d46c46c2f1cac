package com.torvibex.tool.image;

import com.torvibex.tool.image.sample.SpecialSamples;

/**
 * Says what the samples of an image mean: one name per band (Gray, Red, Green, Blue, Alpha,
 * ColorIndex, ...), an optional ARGB colour table for index bands, the background and missing
 * (no data) sample values, and whether samples are thematic classes (not to be averaged).
 * Instances never change: setColorTable returns a new model.
 */
public final class ImageColorModel {
    private final String[] bandNames;
    private final int[] colorTable;
    private final Double background;
    private final Double missing;
    private final boolean thematic;

    /**
     * Creates a colour model.
     */
    public ImageColorModel(String[] bandNames, int[] colorTable, Double background, Double missing,
            boolean thematic) {
        this.bandNames = bandNames.clone();
        this.colorTable = colorTable;
        this.background = background;
        this.missing = missing;
        this.thematic = thematic;
    }

    /** Default model for a sample model: ARGB, RGB, RGBA, gray or numbered bands. */
    public static ImageColorModel createDefault(ImageSampleModel sm) {
        int n = sm.getSamplesPerPixel();
        String[] names;
        if (sm.isCompatible(StandardModels.SM_4BAND_8BIT_PACKED)) {
            names = new String[]{"Alpha", "Red", "Green", "Blue"};
        } else if (n == 1) {
            names = new String[]{"Gray"};
        } else if (n == 3) {
            names = new String[]{"Red", "Green", "Blue"};
        } else if (n == 4) {
            names = new String[]{"Red", "Green", "Blue", "Alpha"};
        } else {
            names = new String[n];
            for (int i = 0; i < n; i++) {
                names[i] = "Band" + i;
            }
        }
        return new ImageColorModel(names, null, null, null, false);
    }

    /** Returns a copy of this model with another colour table. */
    public ImageColorModel setColorTable(int[] table) {
        return new ImageColorModel(this.bandNames, table, this.background, this.missing,
                this.thematic);
    }

    /** Band names (a copy). */
    public String[] getBandNames() {
        return this.bandNames.clone();
    }

    /** ARGB colour table, or null. */
    public int[] getColorTable() {
        return this.colorTable;
    }

    /** Background sample value, or null. */
    public Double getBackground() {
        return this.background;
    }

    /** Missing (no data) sample value, or null. */
    public Double getMissingValue() {
        return this.missing;
    }

    /** True when samples are classes (thematic), false when they are measures. */
    public boolean hasThematicSamples() {
        return this.thematic;
    }

    /** The special samples (missing value) of this model. */
    public SpecialSamples getSpecialSamples() {
        return new SpecialSamples(this.missing);
    }

    /** Index of the band with this name (case-insensitive), or def when there is none. */
    public int getBandIndex(String name, int def) {
        for (int i = 0; i < this.bandNames.length; i++) {
            if (this.bandNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return def;
    }

    @Override
    public String toString() {
        return "[ImageColorModel " + String.join(",", this.bandNames)
                + (this.colorTable != null ? " table=" + this.colorTable.length : "")
                + (this.missing != null ? " missing=" + this.missing : "") + "]";
    }
}
