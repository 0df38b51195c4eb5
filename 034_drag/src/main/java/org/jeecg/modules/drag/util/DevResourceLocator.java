/*
 * Finds the module's src/main/resources directory when the code runs from a source checkout, and
 * returns null when none is found. It checks, in order: the drag.devResourceDir property;
 * jeecg.dev.resourceRoot joined with a fixed module subpath; the directory the classes were loaded
 * from; and finally the working directory.
 */
package org.jeecg.modules.drag.util;

import java.io.File;
import java.security.CodeSource;

/**
 * 开发环境下定位模块的资源目录。
 */
public final class DevResourceLocator {

    public static final String RESOURCE_ROOT_PROPERTY = "jeecg.dev.resourceRoot";

    private static final String DEV_RESOURCE_DIR_PROPERTY = "drag.devResourceDir";

    private static final String RESOURCE_SUBPATH = "jeecg-boot-platform/jeecg-boot-module-drag/src/main/resources";

    private DevResourceLocator() {}

    public static File resolveResourceDir() {
        // An explicit directory property wins outright. If it is set but does not name an existing
        // directory, the result is null and the other strategies are not tried.
        String legacy = System.getProperty(DEV_RESOURCE_DIR_PROPERTY);
        if (legacy != null && !legacy.trim().isEmpty()) {
            File dir = new File(legacy.trim());
            return dir.isDirectory() ? dir : null;
        }
        String root = System.getProperty(RESOURCE_ROOT_PROPERTY);
        if (root != null && !root.trim().isEmpty()) {
            // For example, a root of /work gives
            // /work/jeecg-boot-platform/jeecg-boot-module-drag/src/main/resources, which is used
            // only if it exists as a directory.
            File dir = new File(root.trim(), RESOURCE_SUBPATH);
            return dir.isDirectory() ? dir : null;
        }
        return findResourceDirFromClassPath();
    }

    private static File findResourceDirFromClassPath() {
        try {
            CodeSource cs = DevResourceLocator.class.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null) {
                File classes = new File(cs.getLocation().toURI());
                // Matches a Maven layout where classes load from module/target/classes and
                // resources sit in module/src/main/resources. When classes come from a jar, the
                // location is a file rather than a directory, so this step is skipped.
                if (classes.isDirectory() && "classes".equals(classes.getName())) {
                    File target = classes.getParentFile();
                    if (target != null && "target".equals(target.getName()) && target.getParentFile() != null) {
                        File res = new File(target.getParentFile(), "src/main/resources");
                        if (res.isDirectory()) {
                            return res;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        String userDir = System.getProperty("user.dir");
        if (userDir == null || userDir.trim().isEmpty()) {
            return null;
        }
        File root = new File(userDir.trim());
        File res = new File(root, RESOURCE_SUBPATH);
        // The working directory must contain both a pom.xml and the fixed subpath; otherwise the
        // result is null.
        if (new File(root, "pom.xml").isFile() && res.isDirectory()) {
            return res;
        }
        return null;
    }
}
