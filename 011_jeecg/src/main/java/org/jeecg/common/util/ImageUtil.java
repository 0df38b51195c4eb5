package org.jeecg.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Images embedded in rich text as base64 data URLs.
 */
public final class ImageUtil {

    private static final Pattern DATA_URL = Pattern.compile("data:image/[a-zA-Z+]+;base64,([A-Za-z0-9+/=\\s]+)");

    private ImageUtil() {
    }

    /** The base64 data of the first embedded image of the html, or null. */
    public static String extractFirstBase64Image(String html) {
        if (html == null) {
            return null;
        }
        Matcher m = DATA_URL.matcher(html);
        return m.find() ? m.group(1).replaceAll("\\s", "") : null;
    }

    /** Decodes the base64 data into the file, creating its folder. */
    public static void saveBase64Image(String base64, String outputPath) throws IOException {
        File out = new File(outputPath);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        Files.write(out.toPath(), Base64.getDecoder().decode(base64));
    }
}
