package org.jeecg.modules.jmreport.desreport.render.method;

import java.util.List;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * The SQL templates' {@code isNotEmpty(x)}: true when x has a value (not null, not empty text,
 * not an empty list).
 */
public class NotEmptyMethod implements TemplateMethodModelEx {

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        if (arguments == null || arguments.isEmpty() || arguments.get(0) == null) {
            return false;
        }
        Object value = DeepUnwrap.unwrap((freemarker.template.TemplateModel) arguments.get(0));
        return OkConvertUtils.isNotEmpty(value);
    }
}
