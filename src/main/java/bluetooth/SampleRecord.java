/*
 * Holds one captured sample, meaning its tag, raw payload, length, validity flag, type, and peak
 * and base values. Construction stamps it with the current time both as epoch-millisecond text and
 * as a Date.
 */
package bluetooth;

import java.util.Date;

public class SampleRecord {

    public String tag;
    public byte[] payload;
    public int length;
    public boolean valid;

    public float peakValue = -1.0F;
    public float baseValue = 0.0F;

    public String timeStamp;

    public Date createdDate;
    public int type;

    public SampleRecord(String tag, byte[] payload, int length, boolean valid, int type) {
        this.tag = tag;
        this.payload = payload;
        this.length = length;
        this.valid = valid;
        this.type = type;

        // The two time readings are taken separately, so they can differ by a millisecond.
        StringBuilder sb = new StringBuilder();
        sb.append("");
        long timeMilli = System.currentTimeMillis();
        sb.append(timeMilli);
        this.timeStamp = sb.toString();

        this.createdDate = new Date();
    }
}
