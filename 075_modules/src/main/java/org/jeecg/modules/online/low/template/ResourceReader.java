package org.jeecg.modules.online.low.template;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the resource reader of the loader of the project's encrypted templates and classes
 * (TemplateLoader, EncryptedTemplateLoader), which are not part of this code base: it reads and
 * loads none, and fails as a missing resource does.
 */
public class ResourceReader {

    private static final String MISSING = "encrypted resource not found: the project's encrypted resources are not part of this code base";

    public static byte[] readStream(InputStream in) throws IOException {
        throw new IOException(MISSING);
    }

    public static byte[] readFile(File file) {
        throw new IllegalStateException(MISSING);
    }

    public static byte[] toBytes(char[] key) {
        throw new IllegalStateException(MISSING);
    }
}
