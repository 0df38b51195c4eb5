package org.jeecg.modules.lehuo.files.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

/**
 * Creation and modification time of a file (creation falls back to the modification time where
 * the file system keeps none).
 */
public final class FileTimeUtil {

    private FileTimeUtil() {
    }

    public static Date getCreationTime(File file) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            return new Date(attrs.creationTime().toMillis());
        } catch (IOException | UnsupportedOperationException e) {
            return getModifyTime(file);
        }
    }

    public static Date getModifyTime(File file) {
        long t = file.lastModified();
        return t > 0 ? new Date(t) : new Date();
    }
}
