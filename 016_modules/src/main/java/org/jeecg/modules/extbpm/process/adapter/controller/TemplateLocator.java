package org.jeecg.modules.extbpm.process.adapter.controller;

/**
 * Stand-in for the lookup of the project's encrypted page templates (016's TemplatePageRenderer), which are not
 * part of this code base: it finds none and fails as a missing template does.
 */
public class TemplateLocator {

    public static String locate(String templateName) {
        throw new IllegalStateException("template not found: " + templateName);
    }
}
