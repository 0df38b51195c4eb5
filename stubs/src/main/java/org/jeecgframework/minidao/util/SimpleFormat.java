// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Helpers that SQL templates call as {@code DaoFormat}. */
public class SimpleFormat {

    /** The values of a list or array as SQL string literals joined by commas, for {@code IN (...)}. */
    public String getInStrs(Object values) {
        List<String> literals = new ArrayList<>();
        for (Object value : asList(values)) {
            literals.add("'" + String.valueOf(value).replace("'", "''") + "'");
        }
        return literals.isEmpty() ? "''" : String.join(",", literals);
    }

    protected static Collection<?> asList(Object values) {
        if (values instanceof Collection) {
            return (Collection<?>) values;
        }
        if (values instanceof Object[]) {
            return Arrays.asList((Object[]) values);
        }
        return values == null ? new ArrayList<>() : Arrays.asList(values);
    }
}
