package org.jeecg.modules.template.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the loader of the project's encrypted classes and templates, which are not part of
 * this code base. It reads and decodes none: every call fails, as a missing resource does.
 */
public class StreamUtil {

    private static final String MISSING = "the project's encrypted templates are not part of this code base";

    public static byte[] read(InputStream in) throws IOException {
        throw new IOException(MISSING);
    }

    public static byte[] read(File file) {
        throw new IllegalStateException(MISSING);
    }

    public static byte[] decodeHex(char[] data) {
        throw new IllegalStateException(MISSING);
    }
}
