package org.jeecg.modules.security.core.check;

/**
 * Stand-in for the check of the loader of the project's encrypted classes, which are not part of
 * this code base. It loads and decodes none, and lets no check pass: every call ends in an
 * {@link IllegalStateException}.
 */
public class SecurityChecker {

    public static void check() {
        throw new IllegalStateException("the project's encrypted classes are not part of this code base");
    }
}
