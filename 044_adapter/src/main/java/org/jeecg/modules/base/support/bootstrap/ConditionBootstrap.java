package org.jeecg.modules.base.support.bootstrap;

/**
 * Stand-in for the start-up check of the loader of the project's encrypted classes, which are not
 * part of this code base. It loads and decodes none, and lets no check pass: every call ends in an
 * {@link IllegalStateException}.
 */
public class ConditionBootstrap {

    public static void init() {
        throw new IllegalStateException("the project's encrypted classes are not part of this code base");
    }
}
