package org.jeecg.modules.drag.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 of a text's UTF-8 bytes (the page controller's sign ticket). */
public class Base64Util {

    private Base64Util() {
    }

    public static String encode(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
