package org.jeecg.modules.extbpm.process.adapter.d;

/**
 * Stand-in for a class of the project's encrypted classes, which are not part of this code base:
 * it loads and decodes nothing; using it fails as a missing class does.
 */
public enum e {
    dateFieldEvent;

    static {
        refuse();
    }

    private static void refuse() {
        throw new IllegalStateException("the project's encrypted class d.e is not part of this code base");
    }
}
