/*
 * Finds the source resources directory while developing, by checking two relative paths under the
 * working directory.
 */
package org.jeecg.modules.chat2bi.common;

import java.io.File;

/**
 * 开发期定位源码资源目录：从工作目录找 031_chat2bi/src/main/resources 或 src/main/resources，找不到返回 null。
 */
public final class DevResourceSupport {

    private DevResourceSupport() {
    }

    public static File resolveResourcesDir() {
        File base = new File(System.getProperty("user.dir", "."));
        // The module-prefixed path is tried first, so running from the parent directory wins over
        // running inside the module.
        for (String rel : new String[]{"031_chat2bi/src/main/resources", "src/main/resources"}) {
            File dir = new File(base, rel);
            if (dir.isDirectory()) {
                return dir;
            }
        }
        return null;
    }
}
