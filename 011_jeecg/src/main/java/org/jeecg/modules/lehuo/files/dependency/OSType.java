/*
 * Names the operating system a dependency command targets; getCurrent picks one from the
 * lower-cased os.name property.
 */
package org.jeecg.modules.lehuo.files.dependency;

/**
 * Operating system a dependency command applies to.
 */
public enum OSType {
    WINDOWS, MAC, LINUX, ALL;

    public static OSType getCurrent() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return WINDOWS;
        }
        if (os.contains("mac")) {
            return MAC;
        }
        // Any other name, or a missing property, gives LINUX; ALL is never returned.
        return LINUX;
    }
}
