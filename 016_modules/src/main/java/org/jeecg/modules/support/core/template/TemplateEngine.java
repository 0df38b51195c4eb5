package org.jeecg.modules.support.core.template;

import java.util.Map;

/**
 * Stand-in for the renderer of the project's encrypted page templates (016's TemplatePageRenderer), which are not
 * part of this code base: it renders nothing and fails as a missing template does.
 */
public class TemplateEngine {

    public static String process(String template, Map<String, Object> paras) {
        throw new IllegalStateException("template not found: " + template);
    }
}
