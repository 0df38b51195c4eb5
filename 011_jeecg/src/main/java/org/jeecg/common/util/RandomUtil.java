package org.jeecg.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Random picks.
 */
public final class RandomUtil {

    private RandomUtil() {
    }

    /** count distinct elements of the list in random order (all of them when count exceeds its size). */
    public static <T> List<T> newRandomList(List<T> list, int count) {
        List<T> copy = new ArrayList<>(list);
        Collections.shuffle(copy);
        return new ArrayList<>(copy.subList(0, Math.min(count, copy.size())));
    }
}
