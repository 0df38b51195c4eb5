/*
 * Template method, registered as i18n, that translates one message code, falling back to a default
 * text or else to the code itself.
 */
package org.jeecg.modules.jmreport.desreport.render.method;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 消息解析器
 */
public class MessageResolver implements TemplateMethodModelEx {
    private final JimuI18nUtils jimuI18nUtils;

    public MessageResolver(JimuI18nUtils jimuI18nUtils) {
        this.jimuI18nUtils = jimuI18nUtils;
    }

    /**
     * 获取指定的消息翻译(i18n多语言)
     *
     * @param arguments 消息编码及默认显示文本
     *                  e.g: i18n("common.button.ok", "确定")
     * @return Object
     * @throws TemplateModelException
     */
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        // The first argument is the code and is required; the optional second argument is the
        // default text.
        if (arguments.isEmpty()) {
            throw new TemplateModelException("Missing message code");
        }
        String code = arguments.get(0).toString();
        String defaultMessage = arguments.size() > 1 ? arguments.get(1).toString() : null;
        // The injected instance is only checked for null; translation itself goes through the
        // static JimuI18nUtils.get. Example: with no instance, i18n("common.button.ok", "确定")
        // returns "确定" and i18n("x") returns "x".
        if (null == this.jimuI18nUtils) {
            if (OkConvertUtils.isNotEmpty(defaultMessage)) {
                return defaultMessage;
            }
            return code;
        }
        return JimuI18nUtils.get(code, OkConvertUtils.isNotEmpty(defaultMessage)? defaultMessage : code);
    }
}
