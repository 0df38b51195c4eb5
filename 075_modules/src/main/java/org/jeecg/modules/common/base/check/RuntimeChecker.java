package org.jeecg.modules.common.base.check;

/**
 * Stand-in for the run-time check of the loader of the project's encrypted classes, which are not
 * part of this code base: it loads none and never passes.
 */
public class RuntimeChecker {

    public static void check() {
        throw new IllegalStateException("run-time check failed: the project's encrypted classes are not part of this code base");
    }
}
