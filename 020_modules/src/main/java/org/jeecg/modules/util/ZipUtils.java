package org.jeecg.modules.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packs a folder into a zip. */
public class ZipUtils {

    /**
     * Writes every file under srcDir into out as a zip and closes out; with keepDirStructure the
     * entries keep their sub-folder paths, else they lie flat.
     */
    public static void toZip(String srcDir, OutputStream out, boolean keepDirStructure) throws IOException {
        File root = new File(srcDir);
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, root, "", keepDirStructure);
        }
    }

    private static void add(ZipOutputStream zip, File file, String path, boolean keepDirStructure) throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = keepDirStructure ? path + f.getName() : f.getName();
            if (f.isDirectory()) {
                add(zip, f, name + "/", keepDirStructure);
            } else {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(f.toPath(), zip);
                zip.closeEntry();
            }
        }
    }
}
