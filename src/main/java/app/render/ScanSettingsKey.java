/*
 * Builds a string key from scan settings: the start, stop and step frequencies with four decimals,
 * the line, sample and update counts, and the distinct values in descending order, each followed
 * by an underscore. The same sorted values are kept in sortedValues.
 */
package app.render;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.HashSet;
import java.util.TreeSet;

public class ScanSettingsKey extends format.ValueFormatter {
    public String key;

    public float startFrequency;
    public float stopFrequency;
    public float stepFrequency;

    public int lines;
    public int samplesPerLine;
    public int updateRate;

    public float[] sortedValues;

    public ScanSettingsKey(float startFrequency, float stopFrequency, float stepFrequency,
                           int lines, int samplesPerLine, int updateRate, float[] values) {
        this.startFrequency = startFrequency;
        this.stopFrequency = stopFrequency;
        this.stepFrequency = stepFrequency;

        this.lines = lines;
        this.samplesPerLine = samplesPerLine;
        this.updateRate = updateRate;

        // Drop duplicates and sort in descending order

        TreeSet<Float> set = new TreeSet<>(new Comparator<Float>() {
            public int compare(Float f1, Float f2) {
                return -f1.compareTo(f2);
            }
        });

        HashSet<Float> distinctValues = new HashSet<>();
        for (int i = 0; i < values.length; i++) {
            distinctValues.add(values[i]);
        }

        set.addAll(distinctValues);

        Object[] sva = set.toArray(new Float[0]);
        float[] sv = new float[sva.length];
        for (int i=0; i<sva.length; i++) {
            sv[i] = (float) sva[i];
        }
        sortedValues = sv;

        StringBuilder valuesBuilder = new StringBuilder();

        // The pattern always gives at least one integer digit and exactly four decimals, so 1.5
        // becomes "1.5000". Distinct floats that round alike yield identical text.
        DecimalFormat df = new DecimalFormat("##0.0000");

        for (int i=0; i<sortedValues.length; i++) {
            valuesBuilder.append(df.format(sortedValues[i]) + "_");
        }


        // Example: values {2, -1, 2} append "2.0000_-1.0000_", so the key ends with an underscore;
        // an empty array leaves it ending in "_ST".
        key = "SCSMGENERAL_DR" + df.format(startFrequency) +
                "_SA" + df.format(stopFrequency) +
                "_SR" + df.format(stepFrequency) +
                "_L" + lines +
                "_S" + samplesPerLine +
                "_U" + updateRate +
                "_ST" + valuesBuilder.toString();
    }
}
