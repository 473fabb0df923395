package format;

import java.math.BigDecimal;

/**
 * Base of the scan settings, and the formatting of spoken values.
 */
public class ValueFormatter {

    /**
     * One decimal, rounded half up, e.g. 61.25 gives "61.3".
     */
    public static String format(BigDecimal value) {
        return value.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
