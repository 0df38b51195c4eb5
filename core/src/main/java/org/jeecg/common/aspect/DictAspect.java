/*
 * Around any controller method that returns a Result, it lets the method run. When the payload is
 * a MyBatis-Plus page, it replaces each record with a LinkedHashMap plus one text entry per Dict
 * field. The fields are found once, from the first record's class, and texts come from ISysBaseAPI
 * through a per-page cache. Pages that are empty, start with null or already hold maps pass
 * through unchanged.
 */
package org.jeecg.common.aspect;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.Dict;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.oConvertUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds {@code <field>_dictText}, the dictionary text of each {@link Dict} field, to the records
 * of a page that a controller returns in a {@link Result}. The texts come from the system API.
 */
@Slf4j
@Aspect
@Component
public class DictAspect {

    public static final String DICT_TEXT_SUFFIX = "_dictText";

    /**
     * Read through getIfAvailable at each lookup; with no ISysBaseAPI bean, every text entry is
     * null.
     */
    private final ObjectProvider<ISysBaseAPI> sysBaseApi;

    private final ObjectMapper objectMapper;

    public DictAspect(ObjectProvider<ISysBaseAPI> sysBaseApi, ObjectMapper objectMapper) {
        this.sysBaseApi = sysBaseApi;
        this.objectMapper = objectMapper;
    }

    @Around("execution(org.jeecg.common.api.vo.Result *(..)) && (@within(org.springframework.web.bind.annotation.RestController)"
            + " || @within(org.springframework.stereotype.Controller))")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        Object result = point.proceed();
        // Only a page payload is handled; a list or a single entity inside the Result comes back
        // without texts.
        if (result instanceof Result && ((Result<?>) result).getResult() instanceof IPage) {
            translatePage((IPage<?>) ((Result<?>) result).getResult());
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void translatePage(IPage page) {
        List<?> records = page.getRecords();
        // A Map as the first record has no fields to read, so the page is left as it is.
        if (records == null || records.isEmpty() || records.get(0) == null || records.get(0) instanceof Map) {
            return;
        }
        List<Field> dictFields = dictFields(records.get(0).getClass());
        if (dictFields.isEmpty()) {
            return;
        }
        Map<String, String> cache = new HashMap<>();
        List<Map<String, Object>> translated = new ArrayList<>();
        for (Object record : records) {
            // Converted through Jackson, so map keys and value formats follow the mapper's
            // settings, while the text key uses the Java field name.
            Map<String, Object> json = objectMapper.convertValue(record, LinkedHashMap.class);
            for (Field field : dictFields) {
                Object value;
                try {
                    value = field.get(record);
                } catch (IllegalAccessException e) {
                    continue;
                }
                // Values that oConvertUtils treats as empty get a null text without any lookup.
                json.put(field.getName() + DICT_TEXT_SUFFIX, oConvertUtils.isEmpty(value) ? null
                        : translate(field.getAnnotation(Dict.class), value.toString(), cache));
            }
            translated.add(json);
        }
        // The page now holds maps instead of entities, so later code calling getRecords() sees
        // maps.
        page.setRecords(translated);
    }

    /** The text of each comma-separated value, joined by commas. */
    private String translate(Dict dict, String value, Map<String, String> cache) {
        ISysBaseAPI api = sysBaseApi.getIfAvailable();
        if (api == null) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        for (String key : value.split(",")) {
            // Example: dicCode "sex" with no table and the value "1,2" give the keys "||sex|1" and
            // "||sex|2", which means two translateDict calls, each made once per page, with their
            // texts joined by a comma.
            String cacheKey = dict.dictTable() + "|" + dict.dicText() + "|" + dict.dicCode() + "|" + key;
            String text = cache.computeIfAbsent(cacheKey, k -> oConvertUtils.getString(dict.dictTable().isEmpty()
                    ? api.translateDict(dict.dicCode(), key.trim())
                    : api.translateDictFromTable(dict.dictTable(), dict.dicText(), dict.dicCode(), key.trim())));
            // Values whose text is empty are dropped from the join, so "1,9" with no text for 9
            // yields only the text of 1.
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return String.join(",", texts);
    }

    private static List<Field> dictFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks up to but not including Object, so inherited Dict fields count too; setAccessible
        // lets private fields be read.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Dict.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }
}
