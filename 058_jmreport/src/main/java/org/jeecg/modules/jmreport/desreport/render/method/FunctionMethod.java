package org.jeecg.modules.jmreport.desreport.render.method;

import freemarker.template.TemplateModel;

/**
 * The templates' shared variable {@code func}; no template or class of the code base calls a
 * member of it.
 */
public class FunctionMethod implements TemplateModel {
}
