// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.util;

import java.math.BigDecimal;

public final class PoiPublicUtil {

    private PoiPublicUtil() {
    }

    /**
     * A sheet number as plain text, without a trailing ".0" or an exponent: 3.0 gives "3".
     */
    public static String doubleToString(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
