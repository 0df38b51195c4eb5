/*
 * Template method, registered as i18nBundle, that returns one JSON string with the current
 * language, the available languages and the messages selected by the given prefixes.
 */
package org.jeecg.modules.jmreport.desreport.render.method;

import com.alibaba.fastjson.JSONObject;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 获取指定前缀的所有消息(i18n资源文件)
 */
public class MessageBundleResolver implements TemplateMethodModelEx {

    /**
     * 获取指定前缀的所有消息(i18n资源文件)
     *
     * @param arguments 消息前缀列表
     * @return Object
     * @throws TemplateModelException
     */
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        String[] prefixes = new String[arguments.size()];

        for (int i = 0; i < arguments.size(); i++) {
            prefixes[i] = arguments.get(i).toString();
        }

        JSONObject result = new JSONObject();
        if (JimuI18nUtils.isEnabled()) {
            Locale locale = LocaleContextHolder.getLocale();
            result.put("lang", locale.toLanguageTag());
            result.put("langs", JimuI18nUtils.getLangs());
            result.put("messages", JimuI18nUtils.getMessages(locale, prefixes));
        } else {
            // With i18n disabled, the same three keys are returned empty, so the page sees one
            // JSON shape either way.
            result.put("lang", "");
            result.put("langs", new ArrayList<>());
            result.put("messages", new TreeMap<>());
        }
        return result.toJSONString().replace("<", "\\u003c");
    }

}
