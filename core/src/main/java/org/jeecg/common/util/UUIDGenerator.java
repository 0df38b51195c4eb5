/*
 * Returns a random UUID without its four hyphens, which leaves 32 hex digits.
 */
package org.jeecg.common.util;

import java.util.UUID;

/**
 * A new 32-character id.
 */
public class UUIDGenerator {

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
