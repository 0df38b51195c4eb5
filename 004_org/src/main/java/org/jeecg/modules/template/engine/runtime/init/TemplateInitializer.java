package org.jeecg.modules.template.engine.runtime.init;

/**
 * Stand-in for the start-up of the loader of the project's encrypted templates, which are not part
 * of this code base. It loads and decodes none: every call ends in an
 * {@link IllegalStateException}, as a missing template runtime does.
 */
public class TemplateInitializer {

    public static void initialize() {
        throw new IllegalStateException("the project's encrypted templates are not part of this code base");
    }
}
