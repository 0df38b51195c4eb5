package org.jeecg.modules.template.crypto.check;

/**
 * Stand-in for the template check of the loader of the project's encrypted templates and classes,
 * which are not part of this code base: it loads none and never passes.
 */
public class TemplateCheck {

    public static void check() {
        throw new IllegalStateException("template check failed: the project's encrypted classes are not part of this code base");
    }
}
