package com.torvibex.toolx.math.statistics;

/**
 * calculate the mean value and the mean square deviation for a set of value
 * */
public class Statistics {
    /**
     * The observations set
     */
    private double[] values;
    /**
     * The number of data points. The length of the provided input array can
     * be greater than the number of data points loaded.
     */
    private int count0;
    /**
     * The mean value
     */
    private double meanValue;
    /**
     * The mean-square deviation
     */
    private double meanDeviation;

    /**
     * Create a 'Stat' object to compute the mean vector and the mean square
     * deviation based on the provided observations
     */
    public Statistics(int[] values0) {
        this(values0,values0.length);
    }

    /**
     * Create a 'Stat' object to compute the mean vector and the mean square
     * deviation based on the provided observations
     */
    public Statistics(int[] values0,int count0) {
        super();
        // A smaller count0 uses only the leading values; a negative count0 passes this check but
        // fails when the array is allocated.
        if (values0.length<count0)
            throw new IllegalArgumentException("Specified "+count0+" observations while only "+values0.length+" were found.");
        this.count0 = count0;
        this.values = new double[this.count0];
        for (int i=0;i<this.count0;i++) this.values[i] = (double)values0[i];
        computeMeanAndDeviation(); 
    }

    /**
     * Create a 'Stat' object to compute the mean value and the mean square
     * deviation based on the provided observations
     */
    public Statistics(double[] values0) {
        this(values0,values0.length);
    }

    /**
     * Create a 'Stat' object to compute the mean value and the mean square
     * deviation based on the provided observations
     */
    public Statistics(double[] values0,int count0) {
        super();
        if (values0.length<count0)
            throw new IllegalArgumentException("Specified "+count0+" observations while only "+values0.length+" were found.");
        this.count0 = count0;
        this.values = new double[this.count0];
        System.arraycopy(values0,0,this.values,0,this.count0);
        computeMeanAndDeviation(); 
    }

    /**
     * Return the mean value of the observations
     */
    public double getMeanValue() {
        return meanValue;
    }
	
    /**
     * Return the mean-square deviation
     */
    public double getMeanDeviation() {
        return meanDeviation;
    }
	
    /**
     * Compute the mean value and the mean-square deviation of the data points
     * based on the current observations array set.
     */
    private void computeMeanAndDeviation(){
        double total = 0;
        double tmp = 0;
        // Two passes are used: the mean has to be known before the deviations around it can be
        // summed.
        for (int i=0; i<count0; i++){
            total+=values[i];
        }
        // With count0 equal to zero this is 0.0/0.0, so both the mean and the deviation become
        // NaN.
        meanValue = total / (double)count0;
        for (int i=0; i<count0; i++){
            tmp+=(values[i] - meanValue) * (values[i] - meanValue);
        }
        // Divides by count0, not count0 - 1. For 1, 2, 3 the mean is 2, the squared deviations sum
        // to 2, and the result is sqrt(2/3), about 0.816.
        meanDeviation = Math.sqrt(tmp / count0);
    }
}
